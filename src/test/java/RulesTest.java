/*
 * Checks single rules of play through the running game: how answers are counted, the score
 * formula, name entry, the size and storage of the results list, and when the trial timer fires.
 * Several tests set the canvas's fields directly and call its private finishTest through
 * Phone.call, so they reach a case without playing it out.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The rules that the jobs rest on, each through the running program. */
public class RulesTest {
  IqTestCanvas game;

  @After public void tearDown() throws Exception { Phone.stop(); }

  /** Moves the answer cursor from the first answer to the given one and picks it. */
  private void answer(int choice) throws Exception {
    // Answers sit three to a row, so choice % 3 gives the number of '6' presses, and choices 3 to
    // 5 add one '8'.
    for (int i = 0; i < choice % 3; i++) Phone.press('6');
    if (choice >= 3) Phone.press('8');
    Phone.press('5');
  }

  @Test public void rightAnswerCountsWrongDoesNotAndScoreFollowsTheCount() throws Exception {
    game = Phone.toMenu(true);
    Phone.toFirstQuestion();
    answer(game.targetAnswer);
    assertEquals(1, game.correctCount);
    Phone.waitFor("the second question", () -> game.reveal == 1536);
    // (targetAnswer + 1) % 6 is always one of the other answers, so the count stays at 1.
    answer((game.targetAnswer + 1) % 6);
    assertEquals(1, game.correctCount);

    // Up to five right answers give 15 each; from six on, 90 and 2.5 for each beyond six.
    int[][] cases = {{0, 0}, {5, 75}, {6, 90}, {10, 100}};
    for (int[] c : cases) {
      game.correctCount = c[0];
      Phone.call(game, "finishTest");
      assertEquals(c[1], game.score);
    }
    assertEquals(900, game.renderer.screenId);
  }

  @Test public void emptyNameGivesTheDateAndLessThanDeletes() throws Exception {
    game = Phone.toMenu(true);
    Phone.toFirstQuestion();
    game.correctCount = 0;
    Phone.call(game, "finishTest");
    Phone.press("55");
    assertEquals(2, game.renderer.nameLen);
    Phone.press("888666666"); // the last row ends in '<'
    assertEquals('<', game.renderer.charRows[game.renderer.rowIndex].charAt(game.renderer.charIndex));
    // Each '5' on '<' deletes one character, so two bring the name back to empty.
    Phone.press("55");
    assertEquals(0, game.renderer.nameLen);
    Phone.press('#');
    Phone.waitFor("the results", () -> game.renderer.screenId == 400);
    // An empty name is stored as the date and time, in the form dd.mm.yyyy hh:mm.
    assertTrue(IqTestCanvas.scores[1][0], IqTestCanvas.scores[1][0].matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
  }

  @Test public void resultsKeepTheLast32AndSurviveTheStoreRoundTrip() throws Exception {
    game = Phone.toMenu(true);
    // The Cyrillic letter makes the store round trip cover non-ASCII names, and 125400 + 33 * 1000
    // = 158400 is shown as 02:38.
    for (int i = 1; i <= 33; i++) game.addResult("P\u0416" + i, 125400 + i * 1000, 100 + i);
    assertEquals(32, IqTestCanvas.scoreCount);
    assertEquals("P\u041633", IqTestCanvas.scores[32][0]);
    assertEquals("P\u041631", IqTestCanvas.scores[31][0]);
    assertEquals("02:06", IqTestCanvas.scores[1][1]);
    // Written before the stop, so the restart reads these rows back from the store.
    IqTestCanvas.saveResults();
    Phone.stop();

    game = Phone.toMenu(false);
    assertEquals(32, IqTestCanvas.scoreCount);
    assertEquals("P\u041633", IqTestCanvas.scores[32][0]);
    assertEquals("02:38", IqTestCanvas.scores[32][1]);
    assertEquals("133", IqTestCanvas.scores[32][2]);
  }

  @Test public void trialTimerRunsOnlyInPlay() throws Exception {
    game = Phone.toMenu(true);
    game.idleStart = System.currentTimeMillis() - 60000;
    Thread.sleep(500);
    assertNull("no trial message over the menus", game.messageLines);
    Phone.toFirstQuestion();
    Thread.sleep(500);
    // Entering play does not fire the message at once, even with idleStart already 60000 back over
    // the menus.
    assertNull(game.messageLines);
    game.idleStart -= 40000;
    Phone.waitFor("the trial message", () -> game.messageLines != null);
    assertEquals(game.questionTable[2][1], game.footerLabels[1]);
    Phone.press('#');
    // A '#' right after the message appears leaves it open.
    assertNotNull("closing waits out the key block", game.messageLines);
  }
}
