/*
 * Keeps one child of a layout group visible at a time. setSelectedIndex hides the previous child
 * and shows the new one, selectNext steps forward with wrap-around, and onStart hides every child
 * before showing the remembered one or the first.
 */
import java.io.IOException;

public final class ChoiceGroup extends LayoutGroup {
   public int selectedIndex = -1;

   public ChoiceGroup(BaseGameCanvas canvas) {
      super(canvas, 0);
      this.kind = 6;
   }

   public final void setSelectedIndex(int index) {
      if (index != this.selectedIndex) {
         Widget previous = this.getChild(this.selectedIndex);
         Widget current = this.getChild(index);
         this.selectedIndex = index;
         if (previous != null) {
            previous.visible = false;
            previous.invalidate();
         }

         if (current != null) {
            current.visible = true;
            current.invalidate();
         }

      }
   }

   /**
    * Wraps past the last child: with three children, index 2 moves to 0.
    */
   public final void selectNext() {
      int nextIndex;
      if (this.selectedIndex == this.childCount - 1) {
         nextIndex = 0;
      } else {
         nextIndex = this.selectedIndex + 1;
      }

      this.setSelectedIndex(nextIndex);
   }

   public final void onStart() throws IOException {
      for(Widget child = this.firstChild; child != null; child = child.next) {
         child.visible = false;
      }

      super.onStart();
      int startIndex;
      if (this.selectedIndex >= 0 && this.selectedIndex < this.childCount) {
         startIndex = this.selectedIndex;
      } else {
         startIndex = 0;
      }

      // Cleared so setSelectedIndex does not return early on an unchanged index, which would leave
      // that child hidden by the loop above.
      this.selectedIndex = -1;
      this.setSelectedIndex(startIndex);
   }
}
