/*
 * Wraps a loaded M3G scene graph. It looks up objects by user ID to change visibility, textures
 * and animations, and it forwards rendering to a SceneRenderer. animationControllers and
 * animationDurations are parallel arrays whose first animationCount entries getAnimation searches.
 * animate shifts the clock by timeOffset before passing it to the scene.
 */
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;

public final class Scene3D {
    public Object3D scene;
    public Node root;
    /**
     * Each array is fixed at 8 entries. getAnimation reads indices below animationCount, so an
     * animationCount above 8 throws ArrayIndexOutOfBoundsException once the search passes index 7.
     */
    public int[] animationDurations = new int[8];
    public AnimationController[] animationControllers = new AnimationController[8];
    public int[] sourceControllerIds = new int[8];
    public int animationCount;
    public int timeOffset;

    public final Object3D findObject(int userID) {
        return this.scene.find(userID);
    }

    public final void setVisible(Object3D object, boolean visible) {
        // The cast runs before the null check. A null object passes through and is ignored, but an
        // object that is not a Node throws ClassCastException.
        Node node = (Node) object;
        if (node != null) {
            node.setRenderingEnable(visible);
        }
    }

    /**
     * Returns null when the ID is absent from the scene. duration stays -1 unless one of the
     * first animationCount controllers carries this ID. The found object must be an
     * AnimationController.
     */
    public final AnimationTrack2 getAnimation(int animationID) {
        Object3D object3D = this.scene.find(animationID);
        if (object3D != null) {
            int duration = -1;
            for (int i = 0; i < this.animationCount; i++) {
                if (animationID == this.animationControllers[i].getUserID()) {
                    duration = this.animationDurations[i];
                    break;
                }
            }
            return new AnimationTrack2(this, (AnimationController) object3D, duration);
        }
        return null;
    }

    public final void animate(int time) {
        // For example, time 5000 with timeOffset 2000 animates the scene at 3000.
        int animationTime = time - this.timeOffset;
        this.scene.animate(animationTime);
    }

    public final void accept(SceneRenderer renderer, Matrix transform) {
        renderer.renderNode(this, transform);
    }

    public final void accept(SceneRenderer renderer) {
        renderer.renderWorld(this);
    }

    public final void setTexture(int userID, Image2D texture) {
        // Only submesh 0 and texture unit 0 are updated. A missing mesh, appearance or texture
        // leaves the scene unchanged.
        Mesh mesh = (Mesh) this.scene.find(userID);
        if (mesh != null) {
            Appearance appearance = mesh.getAppearance(0);
            if (appearance != null) {
                Texture2D texture2d = appearance.getTexture(0);
                if (texture2d != null) {
                    texture2d.setImage(texture);
                }
            }
        }
    }
}
