/**
 * Supplies the application's canvas by building a GameCanvas from this MIDlet and its inherited
 * display.
 */
public class Jaws3DMIDlet extends vBaseMIDlet
{
  public final BaseGameCanvas createCanvas()
  {
    return new GameCanvas(this, super.display);
  }
}
