/*
 * Drives the game end to end through Phone, pressing keys as a user does and reading the canvas's
 * fields to check each screen it reaches. Each test starts the program itself, most from an empty
 * record store. Screens are told apart by renderer.screenId, such as 200 for the main menu, and
 * Phone.choose walks the cursor to a menu item by its action number. Anything that changes over
 * time is checked through Phone.waitFor, which polls for up to twenty seconds.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** One test a job, each from the program's start, with the keys a user presses. */
public class JobsTest {
  IqTestCanvas game;

  /**
   * Runs even after a failed assertion, so a game thread that is still alive does not carry over
   * into the next test.
   */
  @After public void tearDown() throws Exception { Phone.stop(); }


  private void answerAll() throws Exception {
    while (game.gameActive) {
      // Copied before the press so the wait can tell that the index has moved on and not just the
      // reveal.
      int question = game.questionIndex;
      Phone.press('5');
      // Waiting for the reveal to reach 1536, the value toFirstQuestion also waits for, keeps the
      // next '5' from landing while the next question is still coming in.
      Phone.waitFor("the next question", () -> game.questionIndex > question && (!game.gameActive || game.reveal == 1536));
    }
  }

  @Test public void splashThenFiveOpensTheMainMenu() throws Exception {
    game = Phone.startFresh();
    assertTrue(game.splashActive);
    assertEquals(game.renderer.menuStrings[11][0], game.splashText);
    assertTrue(Phone.midletRuns());
    Phone.press('5');
    Phone.waitFor("the main menu", () -> !game.splashActive && game.renderer.screenId == 200);
    // One '8' and a '5' from the main menu land on screen 400.
    Phone.press('8');
    Phone.press('5');
    assertEquals(400, game.renderer.screenId);
  }

  @Test public void takeTheTestMovePauseAndConfirm() throws Exception {
    game = Phone.toMenu(true);
    Phone.toFirstQuestion();
    // Just after the first question shows, timeLeft lies in the 10000 just below 1800000.
    assertTrue(game.timeLeft <= 1800000 && game.timeLeft > 1790000);
    // The prompt is wrapped into at least two lines, and joining the first two with a space gives
    // back the sentence.
    assertEquals("Which figure completes the row?", game.promptLines[0] + " " + game.promptLines[1]);
    // From (0,0), '6' moves one column right and '8' one row down, and '1' then brings the cursor
    // back to (0,0) in one press.
    Phone.press('6');
    Phone.press('8');
    assertEquals(1, game.cursorCol);
    assertEquals(1, game.cursorRow);
    Phone.press('1');
    assertEquals(0, game.cursorCol);
    assertEquals(0, game.cursorRow);
    Phone.press('#');
    assertEquals(700, game.renderer.screenId);
    // Action 704 on screen 700 leads to 600, where '#' goes back to 700, and 701 resumes play.
    Phone.choose(704);
    assertEquals(600, game.renderer.screenId);
    Phone.press('#');
    assertEquals(700, game.renderer.screenId);
    Phone.choose(701);
    assertTrue(game.gameActive);
    assertFalse(game.inMenu);
    Phone.press('#');
    Phone.choose(704);
    // Leaving play this way ends on the main menu with the question images released.
    Phone.choose(601);
    assertEquals(200, game.renderer.screenId);
    assertNull(game.questionImages);
  }

  @Test public void finishTheTestStoresTheResultThatOutlivesARestart() throws Exception {
    game = Phone.toMenu(true);
    Phone.toFirstQuestion();
    answerAll();
    assertEquals(900, game.renderer.screenId);
    // After the last answer, screen 900 takes a name, and '#' stores it as result 1 with the score
    // written as text in column 2.
    Phone.press("5665"); // A, then b and c, then c
    Phone.press('#');
    assertEquals(400, game.renderer.screenId);
    assertEquals(1, IqTestCanvas.scoreCount);
    assertEquals("Ac", IqTestCanvas.scores[1][0]);
    assertEquals("" + game.score, IqTestCanvas.scores[1][2]);
    Phone.press('5');
    assertEquals(500, game.renderer.screenId);
    Phone.press('5');
    assertEquals(405, game.renderer.screenId);
    Phone.press('5');
    assertEquals(200, game.renderer.screenId);
    assertFalse(game.renderer.afterTest);
    // Phone.start resets scoreCount to 0, so the 1 seen after this restart can only come from the
    // record store.
    Phone.stop();

    game = Phone.toMenu(false);
    assertEquals(1, IqTestCanvas.scoreCount);
    assertEquals("Ac", IqTestCanvas.scores[1][0]);
    Phone.choose(400);
    assertEquals(400, game.renderer.screenId);
    // trim() makes the check ignore any spaces around the name in the list cell.
    assertEquals("Ac", game.renderer.listItems[1][0].trim());
  }

  @Test public void referenceScreensShowAndScrollTheirRows() throws Exception {
    game = Phone.toMenu(true);
    for (int screen = 401; screen <= 410; screen++) {
      Phone.choose(screen);
      assertEquals(screen, game.renderer.screenId);
      // Each screen from 401 to 410 must show more than three rows, except 404, which needs only
      // one.
      assertTrue(screen + " rows", game.renderer.itemCount > (screen == 404 ? 0 : 3));
      if (screen == 403) {
        String first = game.renderer.tableRows[1][1];
        // On 403, '6' pages the table to index 1 and changes its cells.
        Phone.press('6');
        assertEquals(1, game.renderer.tableIndex);
        assertNotEquals(first, game.renderer.tableRows[1][1]);
      }
      if (screen == 404) {
        Phone.press('6');
        // The map moves over time rather than at once, hence the wait.
        Phone.waitFor("the map to move", () -> game.renderer.mapOffX != 0);
      } else {
        Phone.press('8');
        assertEquals(2, game.renderer.selectedRow);
      }
      Phone.press('#');
      assertEquals(200, game.renderer.screenId);
    }
  }

  @Test public void helpAndAboutScrollAndAboutTogglesItsSwitches() throws Exception {
    game = Phone.toMenu(true);
    Phone.choose(1100);
    assertEquals(1100, game.renderer.screenId);
    assertEquals("|HELP", game.renderer.textLines[0]);
    int pos = game.renderer.scrollPos;
    Phone.waitFor("the text to scroll", () -> game.renderer.scrollPos > pos);
    Phone.press('#');
    assertEquals(200, game.renderer.screenId);
    Phone.choose(1200);
    assertEquals("|I.Q.TEST", game.renderer.textLines[0]);
    // Read first so each check holds whatever value the start left a switch at.
    boolean grid = IqTestCanvas.debugGrid, all = IqTestCanvas.allowAllQuestions, shuffle = IqTestCanvas.shuffleImages;
    Phone.press("#85");
    assertEquals(!grid, IqTestCanvas.debugGrid);
    assertEquals(200, game.renderer.screenId);
    Phone.choose(1200);
    Phone.press("#25");
    assertEquals(!all, IqTestCanvas.allowAllQuestions);
    Phone.choose(1200);
    Phone.press("#15");
    assertEquals(!shuffle, IqTestCanvas.shuffleImages);
    // The debug grid stays flipped after the other two toggles, so each key string flips only its
    // own switch.
    assertEquals(!grid, IqTestCanvas.debugGrid);
  }

  @Test public void trialMessageFromTheMenuListsItsLinesAndCloses() throws Exception {
    game = Phone.toMenu(true);
    assertTrue(IqTestCanvas.signatureValid);
    Phone.choose(290);
    Phone.waitFor("the trial message", () -> game.messageLines != null);
    assertEquals(2, game.resultCount);
    assertTrue(game.hasLocalText);
    // The sleeps let the message's key block run out before keys are pressed.
    Thread.sleep(1600);
    Phone.press('8');
    Phone.press('8');
    assertEquals(1, game.selectedLine);
    Phone.press('5');
    assertFalse(game.hasLocalText);
    assertEquals("2222", game.propValues[1]);
    assertFalse("the send option stays off", game.hasAnswers);
    Thread.sleep(2100);
    Phone.press('#');
    assertNull(game.messageLines);
    assertEquals(200, game.renderer.screenId);
  }

  @Test public void trialTimeoutDuringPlayEndsTheTest() throws Exception {
    game = Phone.toMenu(true);
    Phone.toFirstQuestion();
    // idleStart is a millisecond time, so moving it back 40000 makes 40 seconds seem to have
    // passed.
    game.idleStart -= 40000;
    Phone.waitFor("the trial message", () -> game.messageLines != null);
    assertEquals(1, game.failCount);
    Thread.sleep(1600);
    Phone.press('#');
    assertNull(game.messageLines);
    assertEquals(200, game.renderer.screenId);
    assertFalse(game.gameActive);
  }

  @Test public void exitAsksThenEndsTheMidlet() throws Exception {
    game = Phone.toMenu(true);
    Phone.choose(299);
    assertEquals(600, game.renderer.screenId);
    Phone.choose(602);
    assertEquals(200, game.renderer.screenId);
    Phone.choose(299);
    Phone.choose(601);
    // After 601 confirms the exit, the game thread ends within five seconds, and the emulator no
    // longer holds this MIDlet as current.
    game.gameThread.join(5000);
    assertFalse(game.gameThread.isAlive());
    assertNotSame(NET_Lizard.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
  }
}
