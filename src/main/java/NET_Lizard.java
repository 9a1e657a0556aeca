import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: opens the game canvas once and ends when the game loop asks it to.
 */
public final class NET_Lizard extends MIDlet {
  static NET_Lizard instance;
  
  IqTestCanvas canvas;
  
  protected final void startApp() {
    instance = this;
    // startApp runs again after each pause, so the canvas and its loop are made only the first
    // time.
    if (this.canvas == null) {
      this.canvas = new IqTestCanvas();
      this.canvas.start();
    } 
  }
  
  protected final void pauseApp() {}
  
  protected final void destroyApp(boolean unconditional) {}
  
  static void exitApp() {
    // instance is set in startApp, so this needs startApp to have run.
    instance.notifyDestroyed();
  }
}
