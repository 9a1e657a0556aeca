import javax.microedition.lcdui.Canvas;

/**
 * Full screen canvas, so that getWidth() and getHeight() are the whole screen's.
 */
public abstract class BaseCanvas extends Canvas {
  protected BaseCanvas() {
    // Set in the constructor, so the first size the game reads already covers the whole screen.
    setFullScreenMode(true);
  }
  
  /**
   * The phone already gives the codes the game expects: -1 to -4 for the arrows, -5 for fire,
   * -6 and -7 for the soft keys, and the digits, '*' and '#' as their characters.
   */
  static int translateKey(int keyCode) {
    // Codes are passed through unchanged, so each key test compares against the phone's own codes.
    return keyCode;
  }
}
