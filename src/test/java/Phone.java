import java.io.File;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as MicroEmulator runs it, with no window, and presses its keys. The record store
 * lies in files under user.home, which the build points into target/.
 */
final class Phone {
  static IqTestCanvas canvas;

  /** Starts the program with an empty record store. */
  static IqTestCanvas startFresh() throws Exception {
    // Removing this tree empties the record store that lies in files under user.home.
    deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    return start();
  }

  /** Starts the program and waits for its splash text. */
  static IqTestCanvas start() throws Exception {
    // A phone loads the classes anew for each run; here they stay, so their statics start over.
    NET_Lizard.instance = null;
    IqTestCanvas.scoreCount = 0;
    IqTestCanvas.signatureValid = false;
    IqTestCanvas.debugGrid = false;
    IqTestCanvas.allowAllQuestions = false;
    IqTestCanvas.shuffleImages = true;
    // The system class loader keeps the game's statics shared with the tests. "file" keeps records
    // between runs.
    Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--rms", "file", "NET_Lizard"});
    // The splash counts as shown once its text is set and splashOffset is back at 0.
    waitFor("the splash text", () -> NET_Lizard.instance != null && NET_Lizard.instance.canvas != null
        && NET_Lizard.instance.canvas.splashText != null && NET_Lizard.instance.canvas.splashOffset == 0);
    canvas = NET_Lizard.instance.canvas;
    return canvas;
  }

  /** Starts the program and leaves the splash for the main menu. */
  static IqTestCanvas toMenu(boolean fresh) throws Exception {
    if (fresh) startFresh(); else start();
    press('5');
    waitFor("the main menu", () -> !canvas.splashActive && canvas.renderer.screenId == 200);
    return canvas;
  }

  /** From the main menu through the intro, both texts, to the first question. */
  static void toFirstQuestion() throws Exception {
    choose(201);
    // bottomRevealed counts in 256ths, so >> 8 gives whole images. For example, 1536 >> 8 is 6.
    waitFor("the intro", () -> !canvas.inMenu && canvas.introVisible
        && canvas.bottomRevealed >> 8 == canvas.bottomIntroImages.length);
    press('5');
    waitFor("the second text", () -> canvas.introStage == 1);
    press('5');
    // reveal stops at 1536, which is 6 << 8, once the question is fully drawn.
    waitFor("the first question", () -> !canvas.introVisible && canvas.reveal == 1536);
  }

  /** Ends the program if it still runs. */
  static void stop() throws Exception {
    if (canvas != null && canvas.gameThread.isAlive()) {
      // The join gives the loop up to 5 seconds to end.
      canvas.quit();
      canvas.gameThread.join(5000);
    }
    canvas = null;
  }

  /** Presses and releases a key, as a user does, and gives the game loop time for it. */
  static void press(int key) throws Exception {
    canvas.keyPressed(key);
    // Holding the key 120 ms lets the loop see it down before the release.
    Thread.sleep(120);
    canvas.keyReleased(key);
    // pendingKey goes back to 0 once the loop has taken the key. The pause after it gives the loop
    // time to act on the key.
    waitFor("the key to be taken", () -> canvas.pendingKey == 0);
    Thread.sleep(250);
  }

  static void press(String keys) throws Exception {
    // Each character is pressed as its own key code, as the phone gives digits, '*' and '#'.
    for (int i = 0; i < keys.length(); i++) press(keys.charAt(i));
  }

  /** Walks the main menu's cursor down to the item with this action and selects it. */
  static void choose(int action) throws Exception {
    int guard = 0;
    // The walk gives up after 40 steps, so an action missing from the menu cannot loop forever.
    while (canvas.renderer.itemActions[itemUnderCursor()] != action) {
      if (++guard > 40) throw new AssertionError("no menu item " + action);
      press('8');
      // This leaves time for the cursor's move to finish before the next check.
      Thread.sleep(400);
    }
    press('5');
  }

  static int itemUnderCursor() throws Exception {
    return (Integer) call(canvas.renderer, "getCursorIndex");
  }

  /** Calls one of the program's own private methods. */
  static Object call(Object target, String method) throws Exception {
    // getDeclaredMethod finds only a method declared in the target's own class and taking no
    // arguments.
    Method m = target.getClass().getDeclaredMethod(method);
    m.setAccessible(true);
    return m.invoke(target);
  }

  interface Condition { boolean holds() throws Exception; }

  static void waitFor(String what, Condition c) throws Exception {
    // The condition is checked every 50 ms for up to 20 seconds.
    long end = System.currentTimeMillis() + 20000;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(50);
    }
  }

  static boolean midletRuns() {
    return MIDletBridge.getCurrentMIDlet() == NET_Lizard.instance && Display.getDisplay(NET_Lizard.instance).getCurrent() == canvas;
  }

  private static void deleteTree(File f) {
    File[] children = f.listFiles();
    // listFiles gives null for a plain file or a missing path, so both end the recursion.
    if (children != null) for (File c : children) deleteTree(c);
    f.delete();
  }
}
