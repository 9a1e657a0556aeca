/*
 * Runs a timed picture-matching test on a MIDP canvas, and owns the game thread, key handling,
 * painting and the stored results. start() shows the canvas and starts run(), which first steps a
 * splash state machine through updateLoad and paint. It then loops: it reads the key latched by
 * keyPressed and keyReleased, routes it to the menu renderer, the intro or the board, advances
 * animations in updateTimers and repaints at a capped rate. startGame loads the board, intro and
 * question table; each answer press scores and loads the next question, and finishTest hands
 * control back to the MenuScreen. A 40-second idle timer in checkTimeout can replace every screen
 * with a scrollable message built by buildMessage, and results persist through loadScores and
 * saveResults.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IqTestCanvas extends BaseCanvas implements Runnable {
  int promptX;
  
  int promptHeight;
  
  /**
   * Canvas size, set in the constructor and read by static drawing helpers such as drawProgress.
   */
  static int screenWidth;
  
  /**
   * Current top of the question panel; updateTimers moves it toward targetPromptY by a quarter of
   * promptHeight each frame.
   */
  int promptY;
  
  /**
   * 0 keeps the panel on screen; handleKey sets it to -promptHeight once a key is pressed on the
   * board, which slides the panel up out of view.
   */
  int targetPromptY;
  
  int maxTextWidth;
  
  /**
   * Resting y of the timer bar, one font line plus 2 px above the bottom edge; barY slides up to
   * it.
   */
  int minBarY;
  
  /**
   * True from loadQuestions until endIntro; it picks the intro or the board in drawGame, handleKey
   * and updateTimers.
   */
  boolean introVisible;
  
  /**
   * Milliseconds left, starting at 1,800,000 (30:00); updateTimers subtracts frameMillis from it.
   */
  int timeLeft;
  
  int score;
  
  public static String title = "I.Q.TEST";
  
  static int screenHeight;
  
  boolean looping = true;
  
  int barY;
  
  /**
   * 0-based slot of the correct answer on the board, in the form row * 3 + col, after any shuffle.
   */
  int targetAnswer;
  
  /**
   * Number of answers given so far; the progress label shows it plus one, out of maxQuestions.
   */
  int questionIndex;
  
  /**
   * Row of q_tbl being loaded; nextQuestion scans forward from it.
   */
  int startQuestion;
  
  int correctCount;
  
  /**
   * Answers needed to finish: at most 40 unless allowAllQuestions is set, and never more than
   * questionTotal.
   */
  int maxQuestions;
  
  /**
   * Number of question image sets found by countImages.
   */
  int questionTotal;
  
  /**
   * Board cursor; handleKey keeps cursorCol in 0..2 and cursorRow in 0..1.
   */
  int cursorCol;
  
  int cursorRow;
  
  boolean running;
  
  /**
   * Length of the previous main-loop pass in ms, used to advance every countdown and animation.
   */
  static long frameMillis;
  
  String[] promptLines;
  
  /**
   * Text table loaded in run(). buildMessage reads row 0 as message parts, row 1 as texts for the
   * numbered properties, row 2 as footer labels, row 3 as the default text, and rows from 4 on as
   * selectable entries.
   */
  String[][] questionTable;
  
  String[] footerLabels;
  
  /**
   * Decided once in run(); it gates loading of questionTable and every call to checkTimeout.
   */
  static boolean signatureValid = false;
  
  /**
   * Top of the board image. It starts one image height above the screen and slides down to
   * menuTopY; board and intro drawing wait until it arrives.
   */
  int backgroundY;
  
  int menuTopY;
  
  /**
   * Intro reveal counters in 8-bit fixed point: the value >> 8 is the number of images drawn in
   * each row.
   */
  int topRevealed;
  
  int bottomRevealed;
  
  Image arrowImage;
  
  Image questionImages[];
  
  Image qrImage;
  
  byte[] qrData;
  
  Image qrSmallImage;
  
  byte[] qrSmallData;
  
  String[][] qrTable;
  
  /**
   * The name arrays below are turned into strings by Resources.decode where they are used; the
   * first three give the application property names read into propValues.
   */
  static final int FIRST_PROPERTY_NAME[] = new int[] { 1399353202, 1949126261, 1835165042 };
  
  static final int SECOND_PROPERTY_NAME[] = new int[] { 1131373669 };
  
  static final int THIRD_PROPERTY_NAME[] = new int[] { 1348565357, 1701737517, 1415936116 };
  
  /**
   * Prefix for the numbered properties prefix1 to prefix3 read in buildMessage.
   */
  static final int NUMBERED_PROPERTY_PREFIX[] = new int[] { 1197567333, 754974720 };
  
  /**
   * If this property is present, isProbeEnabled returns false.
   */
  static final int BLOCKING_PROPERTY_NAME[] = new int[] { 1852798035, 1297285120 };
  
  /**
   * Class name probed with Class.forName in isClassAvailable.
   */
  static final int[] PROBE_CLASS_NAME = new int[] { 1784772193, 2016311145, 1919249509, 1936928365, 1702064993, 1734962791, 776824179, 1935763301 };
  
  /**
   * Resource searched by containsBytes at thread start.
   */
  static final int CHECKED_RESOURCE_NAME[] = new int[] { 1296389185, 759778886, 793592142, 1229342035, 1412320582 };
  
  /**
   * Property read at thread start and compared with EXPECTED_PROPERTY_VALUE; its decoded name is
   * also the text searched for in the resource.
   */
  static final int CHECKED_PROPERTY_NAME[] = new int[] { 1399874915, 1768319331, 1635019119, 1845493760 };
  
  static final int[] EXPECTED_PROPERTY_VALUE = new int[] { 1296647248, 758263344 };
  
  /**
   * Name of the text table loaded into questionTable.
   */
  static final int[] TEXT_RESOURCE_NAME = new int[] { 1684368640 };
  
  /**
   * Toggled by the key sequence on screen 1200 in handleMenuKey; when set, drawBoard paints a
   * corner square green while the cursor is on the correct answer and red otherwise.
   */
  static boolean debugGrid = false;
  
  /**
   * Lifts the 40-question cap and turns off the random jump to extra questions in nextQuestion.
   */
  static boolean allowAllQuestions = false;
  
  /**
   * When set, loadQuestion shuffles the six answer images.
   */
  static boolean shuffleImages = true;
  
  /**
   * Answers shown on the board in 8-bit fixed point: reveal >> 8 images, up to 1536 for all six.
   */
  int reveal;
  
  /**
   * Tallest text block drawn so far in drawResults; it only grows, so the box keeps its size as
   * the list scrolls.
   */
  int listMaxHeight;
  
  Image topIntroImages[];
  
  Image bottomIntroImages[];
  
  /**
   * One flag per q_tbl row; 1 means already asked or excluded on narrow screens.
   */
  byte[] usedQuestions;
  
  /**
   * 0 while the first intro text shows, 1 after the first 5 press loads the second; it also picks
   * the intro soft key label.
   */
  int introStage;
  
  String[][] idTable;
  
  int introTextHeight;
  
  int[] introImageUsed;
  
  /**
   * Counts idle timeouts reached by the clock, not those forced by stop().
   */
  int failCount;
  
  /**
   * One-shot flag for star, the select code and 0: run clears it after a single processInput, so
   * these keys act once per press.
   */
  boolean keyDownFlag;
  
  /**
   * Set for every other key; it stays true so a held key is handled on each pass, subject to
   * repeatDelay.
   */
  boolean keyHeld;
  
  /**
   * Key being handled, already mapped to a digit code; 0 means none.
   */
  int pendingKey;
  
  /**
   * Translated code before the mapping to digits, used for the key sequence on screen 1200.
   */
  int lastKey;
  
  /**
   * Key handled on the previous pass; a change resets repeat timing and locks.
   */
  int lastKeyPrev;
  
  /**
   * Code that soft key -7 is mapped to; the constructor sets KEY_POUND.
   */
  int selectKeyCode;
  
  /**
   * Pressed flags indexed by key code minus KEY_POUND (35): 40 slots cover codes 35 to 74, so
   * KEY_NUM5 (53) is slot 18. Negative codes throw and the catch ignores them.
   */
  boolean[] keyState;
  
  /**
   * True once the main loop has taken the current key; keyReleased uses it to decide whether to
   * clear pendingKey at once.
   */
  boolean noKeyHeld;
  
  /**
   * Set when a key is released before the loop has handled it, so the loop handles it once and
   * then clears pendingKey.
   */
  boolean keyReleasedFlag;
  
  boolean layoutReady;
  
  boolean boardReady;
  
  /**
   * Row 0 holds the header; row i + 1 holds name, mm:ss and points for entry i, which sits at
   * index i in scoreMinutes, scoreSeconds and scorePoints.
   */
  static String[][] scores;
  
  /**
   * Number of stored entries, at most 32.
   */
  static int scoreCount;
  
  static int[] scoreMinutes;
  
  static int[] scoreSeconds;
  
  static int[] scorePoints;
  
  /**
   * Number of '*' entries listed by buildMessage; it bounds selectedLine.
   */
  int resultCount;
  
  static long lastFrameTime;
  
  Image backgroundImage;
  
  Image timerBar;
  
  Image shdw2;
  
  Image shdw3;
  
  Image shdw4;
  
  /**
   * When set, paint draws only the progress bar from progressPercent (0 to 100).
   */
  static boolean showingScore;
  
  static int progressPercent;
  
  Image splashImage;
  
  String splashText;
  
  /**
   * Blink counter for the splash caption; -1 keeps it hidden during the first splash image.
   */
  int splashAlpha;
  
  /**
   * Splash step: 1 loads the first image, 2 slides it, 3 initialises and loads the second image, 4
   * fades it, 5 waits for key 5. updateLoad acts on 1, 3 and 6, and paint moves 2 to 3 and 4 to 5.
   */
  int splashState;
  
  /**
   * Pixels left in the slide of the first splash image; paint subtracts splashStep from it on each
   * frame, and splashOffset does the same for the second image.
   */
  int splashY;
  
  int splashStep;
  
  int splashOffset;
  
  /**
   * Menu screen object created in initLevel; it supplies the fonts, menu strings, soft keys and
   * the intro text box.
   */
  MenuScreen renderer;
  
  boolean inMenu;
  
  /**
   * Recomputed each frame from the renderer screen; while it is true and paused is not,
   * checkTimeout keeps resetting the idle clock.
   */
  boolean msgVisible;
  
  /**
   * Wrapped lines of the idle message; non-null means paint shows only drawResults and keys go to
   * processInputMenu.
   */
  String[] messageLines;
  
  /**
   * Index of the first message line shown.
   */
  int listScroll;
  
  int listX;
  
  int listY;
  
  int textWidth;
  
  /**
   * Pixel height for message lines; divided by font height plus lineGap, it gives the visible line
   * count.
   */
  int listHeight;
  
  int lineGap;
  
  int margin;
  
  /**
   * Start of the idle period in ms. 0 means restart the period now; 1 is the marker set by stop()
   * that makes checkTimeout fire on its next call.
   */
  long idleStart;
  
  FontRenderer font;
  
  FontRenderer smallFont;
  
  String[] propNames;
  
  /**
   * Values of the three properties, or of the table-row fallback; [0] and [1] are needed for the
   * values text and are passed to ScoreSaver.submit.
   */
  String[] propValues;
  
  /**
   * True while the message lists selectable '*' entries from the table instead of property values.
   */
  boolean hasLocalText;
  
  /**
   * When true, the footer shows the confirm label and 5 is accepted in processInputMenu.
   */
  boolean hasAnswers;
  
  /**
   * Screens under 127 px high get no bars around the message.
   */
  boolean smallScreen;
  
  /**
   * True while the test is running; only then does the loop call updateTimers.
   */
  boolean gameActive;
  
  /**
   * Set by stop() and cleared when the message closes; while it is set, the idle clock is neither
   * frozen nor reset by msgVisible.
   */
  boolean paused;
  
  /**
   * Index among the '*' lines of the highlighted entry; it also picks table row 4 + selectedLine
   * in buildMessage.
   */
  int selectedLine;
  
  /**
   * When true, the message begins with the table's intro part and may switch to the '*' list.
   */
  boolean showIntro;
  
  /**
   * Time in ms before which the confirm and exit keys of the message are ignored and the footer is
   * hidden.
   */
  long popupUntil;
  
  /**
   * Ms until a held board key moves again; set to 500 on the first press of a key.
   */
  int repeatDelay;
  
  /**
   * Locks set by an answer press; run clears both when the key is released or changes, so one
   * press gives one answer.
   */
  boolean moveLocked;
  
  boolean actionLocked;
  
  /**
   * State of the key sequence on screen 1200: after pound, a press of 2, 8 or 1 arms it, then 5
   * toggles the matching flag.
   */
  boolean poundPressed;
  
  boolean cheatArmed;
  
  int cheatKey;
  
  /**
   * Ms left for the up and down arrow nudge on the intro screen.
   */
  int[] feedbackTimers;
  
  boolean splashActive;
  
  /**
   * Counted down by frameMillis each frame while positive; this class only counts it down.
   */
  public static int menuTimer;
  
  long frameDelayNs;
  
  long frameDelayMs;
  
  /**
   * Runs run(); it is created in the constructor and started by start().
   */
  Thread gameThread;
  
  public IqTestCanvas() {
    this.gameActive = true;
    this.repeatDelay = 0;
    this.idleStart = 0L;
    this.failCount = 0;
    this.popupUntil = 0L;
    this.showIntro = true;
    this.hasLocalText = false;
    this.resultCount = 1;
    this.propNames = new String[] { Resources.decode(FIRST_PROPERTY_NAME), Resources.decode(SECOND_PROPERTY_NAME), Resources.decode(THIRD_PROPERTY_NAME) };
    this.propValues = new String[this.propNames.length];
    this.hasAnswers = false;
    this.margin = 3;
    this.textWidth = screenWidth - 4;
    this.listHeight = screenHeight - 10 - this.margin;
    this.listX = screenWidth - this.textWidth >> 1;
    this.listY = screenHeight - this.listHeight >> 1;
    this.listMaxHeight = 0;
    this.lineGap = 2;
    this.listScroll = 0;
    this.frameDelayNs = 7L;
    this.frameDelayMs = this.frameDelayNs;
    this.paused = false;
    this.selectKeyCode = KEY_POUND;
    this.keyHeld = false;
    this.keyDownFlag = false;
    this.pendingKey = 0;
    this.keyState = new boolean[40];
    this.noKeyHeld = true;
    this.keyReleasedFlag = false;
    this.poundPressed = false;
    this.cheatArmed = false;
    this.moveLocked = false;
    this.actionLocked = false;
    this.feedbackTimers = new int[] { 0, 0 };
    this.splashY = 0;
    this.splashActive = false;
    screenWidth = getWidth();
    screenHeight = getHeight();
    // The thread is only created here; start() runs it.
    this.gameThread = new Thread(this);
  }
  
  /**
   * Draws one frame synchronously and pads it to 77 ms. Example: if repaint and serviceRepaints
   * take 20 ms, the thread sleeps 57 ms, and a frame of 77 ms or more gets no sleep. This caps the
   * loop near 13 frames a second.
   */
  private final void throttleFrame() {
    long frameStart = System.currentTimeMillis();
    repaint();
    serviceRepaints();
    long now = System.currentTimeMillis();
    long elapsed = now - frameStart;
    // keep at least 77 ms per frame
    if (elapsed < 77L)
      try {
        Thread.sleep(77L - elapsed);
      } catch (Exception ex) {} 
  }
  
  /**
   * Stores one result, converting the time in ms to minutes and seconds. Example: 75500 ms gives
   * 75 s, that is 1 min 15 s, shown as 01:15. Once 32 entries exist, each new one overwrites slot
   * 31, so the count stays 32.
   */
  final void addResult(String name, int ms, int points) {
    if (scoreCount >= 32)
      scoreCount = 31; 
    int index = scoreCount;
    int totalSec = ms / 1000;
    int min = totalSec / 60;
    int sec = totalSec - min * 60;
    // Row 0 of scores is the header, so entry i goes in row i + 1.
    scores[index + 1][0] = name;
    scores[index + 1][1] = formatTime(min, sec);
    scores[index + 1][2] = "" + points;
    scoreMinutes[index] = min;
    scoreSeconds[index] = sec;
    scorePoints[index] = points;
    scoreCount++;
  }
  
  /**
   * Hides the message and sets idleStart to the marker 1; run() skips the rest of its passes while
   * that marker is set. paused stays set until processInputMenu closes the message.
   */
  public final void stop() {
    this.paused = true;
    this.msgVisible = false;
    this.messageLines = null;
    this.idleStart = 1L;
  }
  
  /**
   * Releases the locks set by an answer press or by the intro 5 press.
   */
  private void clearFlags() {
    this.moveLocked = false;
    this.actionLocked = false;
  }
  
  /**
   * Removes leading and trailing spaces only; other whitespace stays, and null is returned as is.
   */
  private static String trim(String str) {
    if (str == null)
      return str; 
    while (str.length() > 0 && str.charAt(0) == ' ')
      str = str.substring(1, str.length()); 
    while (str.length() > 0 && str.charAt(str.length() - 1) == ' ')
      str = str.substring(0, str.length() - 1); 
    return str;
  }
  
  /**
   * Wraps text to textWidth with the large font into messageLines and scrolls to the top. If
   * wrapping throws, messageLines stays null, so no message appears.
   */
  private final void loadText(String text) {
    try {
      this.messageLines = Resources.wrapText(text, this.font, this.textWidth, true);
      this.listScroll = 0;
    } catch (Exception ex) {
      this.messageLines = null;
    } 
  }
  
  /**
   * Runs on each loop pass. While msgVisible is true and paused is not, the idle clock is held at
   * zero and any message is cleared. While a message is up nothing else happens. Otherwise, 40 s
   * after the period started, it rebuilds the message with the intro part and blocks its keys for
   * 1.5 s.
   */
  private final void checkTimeout() {
    boolean pauseCheck = this.msgVisible;
    if (this.paused)
      pauseCheck = false; 
    if (pauseCheck) {
      this.idleStart = 0L;
      this.messageLines = null;
      return;
    } 
    if (this.messageLines != null)
      return; 
    long timeout = 40000L;
    long now = System.currentTimeMillis();
    // A clock that went backwards restarts the period.
    if (this.idleStart == 0L || this.idleStart > now)
      this.idleStart = now; 
    if (now >= this.idleStart + timeout) {
      // Values 1 and 2 are markers, not times, so they are not counted as failures.
      if (this.idleStart > 2L)
        this.failCount++; 
      this.idleStart = 2L;
      this.idleStart = 0L;
      this.hasAnswers = isProbeEnabled();
      this.showIntro = true;
      buildMessage();
      // Keys in the new message are ignored until popupUntil passes; see processInputMenu.
      this.popupUntil = System.currentTimeMillis() + 1500L;
    } 
  }
  
  private void drawPrompt(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    // The question panel slides vertically with promptY. Its height is promptHeight, one font line
    // per label plus one spare line.
    fillTranslucentRect(g, 0, this.promptY, screenWidth, this.promptHeight, 25087, 192);
    // Text starts a quarter line below the panel top, and each label line sits one font height
    // lower.
    int offset = this.promptY + (this.font.getHeight() >> 2);
    for (int i = 0; i < this.promptLines.length; i++) {
      this.font.drawString(g, this.promptLines[i], this.promptX, offset, 20);
      offset += this.font.getHeight();
    } 
  }
  
  /**
   * Paints one game frame: a black fill, the renderer background centred, then the board image and
   * its shadows. On the intro it draws the images and text with one soft key whose label depends
   * on introStage; otherwise it draws the board, prompt panel and timer with two soft keys. Later
   * calls draw over earlier ones, so the prompt panel covers the board.
   */
  private void drawGame(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    try {
      // A missing renderer background is ignored and the frame continues.
      g.drawImage(this.renderer.background, screenWidth >> 1, screenHeight >> 1, 3);
    } catch (Exception ex) {}
    drawBackground(g);
    if (this.introVisible) {
      drawIntro(g);
      if (this.introStage != 0) {
        this.renderer.drawSoftKeys(g, this.renderer.menuStrings[3][5], null);
      } else {
        this.renderer.drawSoftKeys(g, this.renderer.menuStrings[3][4], null);
      } 
    } else {
      drawBoard(g);
      drawPrompt(g);
      drawTimer(g);
      this.renderer.drawSoftKeys(g, this.renderer.menuStrings[3][0], this.renderer.menuStrings[3][2]);
    } 
  }
  
  /**
   * Draws the board image hanging from backgroundY and tiles shadow images along its bottom and
   * right edges. shdw3 sits at the bottom-right corner, shdw2 repeats across the bottom under a
   * clip as wide as the board, and shdw4 repeats down the right side under a clip as tall as the
   * board, so partial tiles are cut off. Any failure, such as a released shadow image, skips the
   * remaining shadows.
   */
  private void drawBackground(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawImage(this.backgroundImage, screenWidth >> 1, this.backgroundY, 17);
    try {
      int x = (screenWidth >> 1) + (this.backgroundImage.getWidth() >> 1);
      int y = this.backgroundY + this.backgroundImage.getHeight();
      g.drawImage(this.shdw3, x, y, 0);
      x = (screenWidth >> 1) - (this.backgroundImage.getWidth() >> 1);
      y = this.backgroundY + this.backgroundImage.getHeight();
      int to = x + this.backgroundImage.getWidth();
      g.setClip(x, y, this.backgroundImage.getWidth(), this.shdw2.getHeight());
      while (x < to) {
        g.drawImage(this.shdw2, x, y, 0);
        x += this.shdw2.getWidth();
      } 
      x = (screenWidth >> 1) + (this.backgroundImage.getWidth() >> 1);
      y = this.backgroundY;
      to = y + this.backgroundImage.getHeight();
      g.setClip(x, y, this.shdw4.getWidth(), this.backgroundImage.getHeight());
      while (y < to) {
        g.drawImage(this.shdw4, x, y, 0);
        y += this.shdw4.getHeight();
      } 
    } catch (Exception ex) {}
  }
  
  /**
   * Draws a loading bar three quarters of the screen wide, filled to progressPercent, with the
   * percentage below it. Example: on a 240×320 screen barW is 180, barH is 10 so the bar is 20 px
   * high, and 50 % fills 90 px.
   */
  private static void drawProgress(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    int barW = screenWidth - (screenWidth >> 2);
    int barH = screenHeight >> 5;
    g.setColor(16777215);
    g.fillRect(screenWidth - barW >> 1, (screenHeight >> 1) - barH, barW * progressPercent / 100, barH << 1);
    String pct = "" + progressPercent + "%";
    g.drawString(pct, screenWidth >> 1, (screenHeight >> 1) + g.getFont().getHeight(), 17);
  }
  
  /**
   * Draws the question image in a highlight frame in the upper half and up to six answers in a 3×2
   * grid below, each a third of the inner width. reveal >> 8 answers are drawn in reading order,
   * so the grid fills in over several frames. The cursor frame is drawn before the image in its
   * cell, and a progress label goes at the top right.
   */
  private void drawBoard(Graphics g) {
    // Nothing is drawn until the board has slid into place.
    if (this.backgroundY < this.menuTopY)
      return; 
    int qHeight = this.backgroundY + this.backgroundImage.getHeight() - this.font.getHeight();
    int qWidth = this.backgroundImage.getWidth() - this.font.getHeight();
    int top = this.font.getHeight() + (this.font.getHeight() >> 1);
    int y = top + (qHeight >> 2);
    g.setClip(0, 0, screenWidth, screenHeight);
    this.questionImages[0].getHeight();
    drawHighlight(g, screenWidth >> 1, y, qWidth, (qHeight >> 1) + 4, 3);
    g.drawImage(this.questionImages[0], screenWidth >> 1, y, 3);
    int imgW = qWidth / 3;
    int imgH = (qHeight >> 1) / 3;
    // Answer images are centred on their points, so the first row starts half an answer height
    // plus a quarter more below the question area.
    int startY = top + (qHeight >> 1) + (imgH >> 1) + (imgH >> 2);
    int startX = (screenWidth >> 1) - imgW;
    int x = startX, imageIndex = 1, shown = 0;
    int hiW = imgW + 4, hiH = imgH + 4;
    for (int row = 0; row < 2; row++) {
      for (int col = 0; col < 3; col++) {
        // reveal counts in 256ths, so 768 shows the first three answers.
        if (shown < this.reveal >> 8) {
          if (this.cursorCol == col && this.cursorRow == row) {
            g.setColor(24831);
            drawCursorFrame(g, x, startY, hiW, hiH, 3);
          } 
          g.drawImage(this.questionImages[imageIndex], x, startY, 3);
          x += imgW;
          imageIndex++;
          shown++;
        } 
      } 
      startY += imgH + (this.font.getHeight() >> 1);
      x = startX;
    } 
    if (debugGrid) {
      // Cell number in the same row * 3 + col form as targetAnswer.
      int selected = this.cursorRow * 3 + this.cursorCol;
      g.setColor(255, 0, 0);
      if (selected == this.targetAnswer)
        g.setColor(0, 255, 0); 
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRect(screenWidth - 8, 0, 8, 8);
    } 
    int rightEdge = (screenWidth >> 1) + (qWidth >> 1);
    String progress = this.renderer.menuStrings[6][0] + (this.questionIndex + 1) + "/" + this.maxQuestions;
    int topY = y - (qHeight >> 2);
    // Shift binds more loosely than minus, so the y is (topY − small font height) / 2; anchor 24
    // is TOP | RIGHT, so the label ends at rightEdge.
    this.smallFont.drawString(g, progress, rightEdge, topY - this.smallFont.getHeight() >> 1, 24);
  }
  
  /**
   * Draws a frame of solid edges plus four corner sprites from the atlas image. Byte 2 of data
   * gives the corner width and byte 3 gives the corner height. thickness is the edge thickness in
   * pixels.
   */
  private static void drawNinePatch(Graphics g, Image img, byte[] data, int x, int y, int width, int height, int anchor, int thickness) {
    if (img != null || data != null) {
      int edge = MenuScreen.readByte(data, 0, 2);
      int horz = MenuScreen.readByte(data, 0, 3);
      int ox = 0, oy = 0;
      // Anchor bits move x and y to the top-left corner: RIGHT subtracts the width and HCENTER
      // half of it, while BOTTOM and VCENTER do the same for the height. Example: anchor 3
      // (HCENTER | VCENTER) with width 100 moves x left by 50.
      if ((anchor & Graphics.RIGHT) > 0)
        ox = 0 - width; 
      if ((anchor & Graphics.HCENTER) > 0)
        ox -= width >> 1; 
      if ((anchor & Graphics.BOTTOM) > 0)
        oy = 0 - height; 
      if ((anchor & Graphics.VCENTER) > 0)
        oy -= height >> 1; 
      x += ox;
      y += oy;
      // Side edges leave out horz pixels at each end and the top and bottom edges leave out edge
      // pixels, where the corner sprites go.
      g.fillRect(x, y + horz, thickness, height - horz * 2);
      g.fillRect(x + width - thickness, y + horz, thickness, height - horz * 2);
      g.fillRect(x + edge, y, width - edge * 2, thickness);
      // Corner sprites 0 to 3 are placed top-left, top-right, bottom-left and bottom-right.
      MenuScreen.drawSpriteClipped(g, img, data, 0, x, y);
      MenuScreen.drawSpriteClipped(g, img, data, 1, x + width - edge, y);
      g.fillRect(x + edge, y + height - thickness, width - edge * 2, thickness);
      MenuScreen.drawSpriteClipped(g, img, data, 2, x, y + height - horz);
      MenuScreen.drawSpriteClipped(g, img, data, 3, x + width - edge, y + height - horz);
    } 
  }
  
  /**
   * Frames the question image with the qr sprites and 2-pixel edges in the highlight colour.
   */
  private void drawHighlight(Graphics g, int x, int y, int width, int height, int anchor) {
    g.setColor(24831);
    drawNinePatch(g, this.qrImage, this.qrData, x, y, width, height, anchor, 2);
  }
  
  /**
   * Fills the rectangle with the color at alpha (0 transparent, 255 opaque), one row at a time.
   * The rectangle is cut to the clip first, since drawRGB may not clip on every phone.
   */
  static void fillTranslucentRect(Graphics g, int x, int y, int width, int height, int color, int alpha) {
    int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
    int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
    x = Math.max(x, g.getClipX());
    y = Math.max(y, g.getClipY());
    // Empty after clipping, so there is nothing to draw; a rectangle fully above or below the clip
    // instead gives a row loop that does not run.
    if (right <= x)
      return; 
    // One row of ARGB pixels is built once and drawn for every line. Example: alpha 192 puts 0xC0
    // in the top byte, and the color keeps only its low 24 bits.
    int[] row = new int[right - x];
    for (int i = 0; i < row.length; i++)
      row[i] = alpha << 24 | color & 0xFFFFFF; 
    for (; y < bottom; y++)
      g.drawRGB(row, 0, row.length, x, y, row.length, 1, true); 
  }
  
  /**
   * Frames the cursor cell with the qrs sprites and 1-pixel edges.
   */
  private void drawCursorFrame(Graphics g, int x, int y, int width, int height, int anchor) {
    g.setColor(16187392);
    drawNinePatch(g, this.qrSmallImage, this.qrSmallData, x, y, width, height, anchor, 1);
  }
  
  /**
   * Draws the two rows of four intro images, revealed top then bottom in the same 8-bit fixed point
   * as the answers. The scroll text appears once the top row is complete.
   */
  private void drawIntro(Graphics g) {
    if (this.backgroundY < this.menuTopY)
      return; 
    int qHeight = this.backgroundY + this.backgroundImage.getHeight() - this.font.getHeight();
    int qWidth = this.backgroundImage.getWidth() - this.font.getHeight();
    int imgW = qWidth / 4;
    int imgH = (qHeight >> 1) / 3;
    int boxTop = this.font.getHeight() + imgH;
    int pad = this.font.getHeight() - (this.font.getHeight() >> 2);
    // The top row is centred vertically between pad and boxTop.
    int y = pad + (boxTop - pad >> 1);
    int startX = (screenWidth >> 1) - (qWidth >> 1) + (this.font.getHeight() >> 1) + (imgW >> 2);
    int x = startX;
    g.setClip(0, 0, screenWidth, screenHeight);
    int imgCount = this.topRevealed >> 8, i;
    for (i = 0; i < imgCount; i++) {
      g.drawImage(this.topIntroImages[i], x, y, 3);
      x += imgW;
    } 
    x = startX;
    // The bottom row is centred between the end of the text box and half a line above the board's
    // bottom edge.
    int lowerTop = boxTop + this.introTextHeight;
    int lowerBottom = this.backgroundY + this.backgroundImage.getHeight() - (this.font.getHeight() >> 1);
    y = lowerTop + (lowerBottom - lowerTop >> 1);
    int imgCount2 = this.bottomRevealed >> 8;
    for (i = 0; i < imgCount2; i++) {
      g.drawImage(this.bottomIntroImages[i], x, y, 3);
      x += imgW;
    } 
    // The text box appears only once every top image is shown.
    if (this.topRevealed >> 8 == this.topIntroImages.length) {
      int boxX = (screenWidth >> 1) - (qWidth >> 1);
      this.renderer.drawTextLines(g, boxX, boxTop, qWidth, this.introTextHeight);
    } 
    int offset = 0;
    if (this.feedbackTimers[0] > 0)
      offset = 1; 
    // Both arrows come from one image holding two halves: the upper half is clipped for the top
    // arrow, and the lower half, drawn half an image higher, for the bottom one. A pending
    // feedback timer shifts an arrow one pixel away from the text.
    int arrowX = (screenWidth >> 1) + (qWidth >> 1) - this.arrowImage.getWidth() * 2;
    int arrowY = boxTop - (this.arrowImage.getHeight() >> 1) * 2;
    g.setClip(arrowX, arrowY - offset, this.arrowImage.getWidth(), this.arrowImage.getHeight() >> 1);
    g.drawImage(this.arrowImage, arrowX, arrowY - offset, 20);
    offset = 0;
    if (this.feedbackTimers[1] > 0)
      offset = 1; 
    arrowY = boxTop + this.introTextHeight + (this.arrowImage.getHeight() >> 1) * 2;
    g.setClip(arrowX, arrowY + offset, this.arrowImage.getWidth(), this.arrowImage.getHeight() >> 1);
    g.drawImage(this.arrowImage, arrowX, arrowY + offset - (this.arrowImage.getHeight() >> 1), 20);
  }
  
  /**
   * Draws the mm:ss of timeLeft centred on the timer bar image, clipped to a box two font heights
   * wider than the text. Example: 1,799,500 ms gives 1799 s, that is 29 min 59 s, shown as 29:59.
   */
  private void drawTimer(Graphics g) {
    int totalSec = this.timeLeft / 1000;
    int min = totalSec / 60;
    int sec = totalSec - min * 60;
    String timeStr = formatTime(min, sec);
    int centerX = screenWidth >> 1;
    int boxW = this.font.stringWidth(timeStr) + this.font.getHeight() * 2;
    g.setClip(centerX - (boxW >> 1), this.barY, boxW, this.font.getHeight() + 2);
    g.drawImage(this.timerBar, centerX, this.barY + (this.font.getHeight() + 2 >> 1), 3);
    this.smallFont.drawString(g, timeStr, screenWidth >> 1, this.barY + (this.font.getHeight() >> 1) + 1, 3);
  }
  
  /**
   * Releases the question images and converts the number of correct answers into score. Up to
   * 5 correct answers give 15 per answer. Above that it is 90 plus 2.5 per answer beyond 5,
   * rounded down. Example: 10 correct gives 90 + (4*5>>1) = 100.
   */
  private void finishTest() {
    clearImages();
    if (this.correctCount > 5) {
      // Example: 6 correct give 90 + 0 = 90 and 7 give 92, while 5 give 75.
      this.score = 90 + ((this.correctCount - 6) * 5 >> 1);
    } else {
      this.score = 15 * this.correctCount;
    } 
    // Screen ids 900, 500 and 400 are handed to the renderer in this order.
    this.renderer.afterTest = true;
    this.gameActive = false;
    this.inMenu = true;
    this.renderer.enterScreen(900);
    this.renderer.nextScreen = 500;
    this.renderer.pendingScreen = 400;
  }
  
  /**
   * Loads the named resource as bytes and reports whether the characters of data appear in it at
   * any offset. Each char is compared with the signed byte value, so only characters 0 to 127 can
   * match. It returns false when the resource does not load or data is longer than it. Example: 3
   * characters in a 10-byte resource are tried at offsets 0 to 7.
   */
  private static boolean containsBytes(String template, String data) {
    boolean found = false;
    String input = new String(data);
    int inLen = input.length();
    byte[] pattern = Resources.instance.loadBytes(template);
    if (pattern == null)
      return found; 
    if (data == null || input == "")
      return found; 
    int patLen = pattern.length;
    if (inLen > patLen)
      return found; 
    int diff = patLen - inLen;
    for (int dataPos = 0; dataPos <= diff; dataPos++) {
      int matched = 0;
      for (int i = 0; i < inLen && input.charAt(i) == pattern[dataPos + i]; i++)
        matched++; 
      if (matched == inLen) {
        found = true;
        break;
      } 
    } 
    return found;
  }
  
  /**
   * Drops every board and question image and table, then asks for a garbage collection to free
   * heap.
   */
  final void clearImages() {
    this.qrImage = null;
    this.qrData = null;
    this.qrSmallImage = null;
    this.qrSmallData = null;
    this.timerBar = null;
    this.shdw2 = null;
    this.shdw3 = null;
    this.shdw4 = null;
    this.qrTable = null;
    this.questionImages = null;
    this.backgroundImage = null;
    System.gc();
  }
  
  /**
   * Handles one game key on the intro or the board. On the board, digits 1 to 9 move the cursor
   * like a keypad (1 up-left, 3 up-right, 7 down-left, 9 down-right), 5 answers and pound opens
   * the menu. Moves wait for repeatDelay, so a held key moves once, pauses 500 ms, then moves
   * every frame until it is released.
   */
  private void handleKey(int keyCode) {
    if (this.actionLocked)
      return; 
    // On the intro screen, 2 and 8 scroll the text and flash an arrow for 250 ms. 5 works only
    // after the second row is fully shown: the first press loads the second text and the second
    // press leaves for the questions.
    if (this.introVisible) {
      switch (keyCode) {
        case KEY_NUM2:
          this.renderer.scrollInput = -1;
          this.feedbackTimers[0] = 250;
          return;
        case KEY_NUM8:
          this.renderer.scrollInput = 1;
          this.feedbackTimers[1] = 250;
          return;
        case KEY_NUM5:
          this.actionLocked = true;
          // actionLocked is set even when the press does nothing, so holding 5 cannot act twice.
          if (this.bottomRevealed >> 8 == this.bottomIntroImages.length)
            if (this.introStage == 0) {
              int x = this.backgroundImage.getWidth() - this.font.getHeight();
              this.renderer.loadText(Resources.instance.loadText("st1"), x, this.introTextHeight);
              this.introStage++;
            } else if (this.introStage > 0) {
              endIntro();
            }  
          return;
      } 
      return;
    } 
    if (keyCode == KEY_POUND) {
      showMenu();
      return;
    } 
    // Keys do nothing on the board while it is still sliding in.
    this.boardReady = (this.backgroundY >= this.menuTopY);
    if (this.boardReady) {
      // Any key hides the prompt panel by sliding it above the screen.
      this.targetPromptY = -this.promptHeight;
      this.renderer.targetSoftKeyStyle = 1;
      if (this.repeatDelay <= 0) {
        // A new key starts the 500 ms repeat delay; the same held key keeps moving once that delay
        // has run out.
        if (this.lastKeyPrev != keyCode)
          this.repeatDelay = 500; 
        switch (keyCode) {
          case KEY_NUM1:
            this.cursorCol--;
            this.cursorRow--;
            break;
          case KEY_NUM2:
            this.cursorRow--;
            break;
          case KEY_NUM3:
            this.cursorCol++;
            this.cursorRow--;
            break;
          case KEY_NUM4:
            this.cursorCol--;
            break;
          case KEY_NUM6:
            this.cursorCol++;
            break;
          case KEY_NUM7:
            this.cursorCol--;
            this.cursorRow++;
            break;
          case KEY_NUM8:
            this.cursorRow++;
            break;
          case KEY_NUM9:
            this.cursorCol++;
            this.cursorRow++;
            break;
          case KEY_NUM5:
            this.actionLocked = true;
            this.moveLocked = true;
            // Example: the cursor at row 1, col 1 picks cell 4.
            if (this.cursorRow * 3 + this.cursorCol == this.targetAnswer)
              this.correctCount++; 
            this.questionIndex++;
            this.renderer.popupTarget = this.renderer.buttonThird;
            // The last answer ends the test instead of loading another question.
            if (this.questionIndex >= this.maxQuestions) {
              finishTest();
              break;
            } 
            nextQuestion();
            break;
        } 
        // Clamping after the switch keeps diagonal moves at the grid edge partly working: 9 at col
        // 2 and row 0 only moves down.
        if (this.cursorCol < 0)
          this.cursorCol = 0; 
        if (this.cursorCol >= 3)
          this.cursorCol = 2; 
        if (this.cursorRow < 0)
          this.cursorRow = 0; 
        if (this.cursorRow >= 2)
          this.cursorRow = 1; 
      } 
    } 
  }
  
  /**
   * Shows this canvas and starts the game thread; a Thread may be started only once, so a second
   * call throws.
   */
  final void start() {
    Display.getDisplay(NET_Lizard.instance).setCurrent(this);
    this.gameThread.start();
  }
  
  /**
   * Performs the loading work of the splash steps. Step 1 loads /lz.png to slide in; step 3 runs
   * initGame, waits 2.5 s, loads /or.png with a caption from the menu strings and starts its fade;
   * step 6 drops the image and ends the splash. Steps 2, 4 and 5 need nothing here: paint advances
   * 2 and 4, and a 5 press ends step 5 in handleInput.
   */
  private void updateLoad() {
    this.splashActive = true;
    try {
      switch (this.splashState) {
        case 1:
          this.splashImage = Resources.loadImage("/lz.png");
          // splashY is the start offset of the slide; paint subtracts splashStep (1) each frame,
          // and its overlay alpha falls with it from 255 to 0.
          this.splashY = screenHeight >> 4;
          this.splashStep = 1;
          this.splashState = 2;
          // -1 keeps the caption hidden on the first image.
          this.splashAlpha = -1;
          this.splashOffset = 0;
          return;
        case 3:
          initGame();
          System.gc();
          try {
            Thread.sleep(2500L);
          } catch (Exception ex) {}
          this.splashImage = Resources.loadImage("/or.png");
          this.splashY = 0;
          this.splashOffset = screenHeight >> 4;
          this.splashState = 4;
          this.splashText = this.renderer.menuStrings[11][0];
          this.splashAlpha = 0;
          return;
        case 6:
          this.splashImage = null;
          this.splashActive = false;
          System.gc();
          return;
      } 
    } catch (Exception ex) {}
  }
  
  /**
   * Builds the idle message text and wraps it into messageLines. propValues come from application
   * properties; if either of the first two is missing, they come from table row 4 + selectedLine,
   * whose next column may add extra text. On the intro pass with such a row, the values are
   * dropped and the message lists every '*' row of the table for selection instead. Parts are
   * joined with '\r'.
   */
  private final void buildMessage() {
    if (this.font == null)
      this.font = FontRenderer.getDefault(); 
    this.hasLocalText = false;
    this.hasAnswers = isProbeEnabled();
    this.footerLabels = this.questionTable[2];
    String keyPrefix = Resources.decode(NUMBERED_PROPERTY_PREFIX);
    this.messageLines = null;
    // Under 127 px high no bars are drawn, so two fewer lines are taken off below.
    this.smallScreen = (screenHeight < 127);
    this.textWidth = screenWidth - 8;
    // Height left after a margin at top and bottom, a 5 px gap and one line for the footer; larger
    // screens lose two more lines to the bars above and below the list.
    this.listHeight = screenHeight - 5 - 2 * this.margin - (this.font.getHeight() + this.lineGap);
    if (!this.smallScreen)
      this.listHeight -= 2 * (this.font.getHeight() + this.lineGap); 
    String[] props = new String[3];
    boolean found = false;
    int i;
    for (i = 0; i < props.length; i++) {
      // Numbered properties are named prefix1 to prefix3; if any is present, the extra block is
      // added at the end.
      props[i] = NET_Lizard.instance.getAppProperty(keyPrefix + (i + 1));
      if (props[i] != null)
        found = true; 
    } 
    for (i = 0; i < this.propValues.length; i++) {
      try {
        this.propValues[i] = null;
        this.propValues[i] = NET_Lizard.instance.getAppProperty(this.propNames[i]);
      } catch (Exception ex) {
        this.propValues[i] = null;
      } 
    } 
    // Fallback needs only one of the first two values to be missing.
    boolean fallback = (this.propValues[0] == null || this.propValues[1] == null);
    String extraText = null;
    if (fallback) {
      for (i = 0; i < this.propValues.length; i++) {
        try {
          // Columns 1 to 3 of the row supply the three values and column 4 the extra text; short
          // rows throw and leave null.
          this.propValues[i] = this.questionTable[4 + this.selectedLine][i + 1];
        } catch (Exception ex) {
          this.propValues[i] = null;
        } 
      } 
      try {
        extraText = this.questionTable[4 + this.selectedLine][this.propValues.length + 1];
      } catch (Exception ex) {}
      // On the intro pass a usable row switches to list mode, and the values are cleared so the
      // text below takes the list branch.
      if (this.showIntro && this.propValues[0] != null && this.propValues[1] != null) {
        this.selectedLine = 0;
        this.hasLocalText = true;
        for (i = 0; i < this.propValues.length; i++)
          this.propValues[i] = null; 
        extraText = null;
      } 
    } 
    boolean hasValues = false;
    String text = "" + this.questionTable[0][0] + '\r' + this.questionTable[0][1];
    // Later passes leave out the table's leading part [0][0].
    if (!this.showIntro)
      text = this.questionTable[0][1]; 
    if (this.propValues[0] != null && this.propValues[0].length() > 0 && this.propValues[1] != null && this.propValues[1].length() > 0) {
      text = text + this.questionTable[0][2] + this.propValues[0] + this.questionTable[0][3] + this.propValues[1] + '\r';
      hasValues = true;
    } else if (this.hasLocalText) {
      text = text + this.questionTable[2][3] + '\r' + '\r' + this.questionTable[2][4] + '\r' + '\r';
      int count = 0;
      for (int pos = 0; pos < this.questionTable.length; pos++) {
        try {
          // Runs until pos + 4 passes the table end, where the resulting exception ends the loop.
          // Only rows with at least three columns whose first cell starts with '*' are listed.
          if (this.questionTable[pos + 4] != null && this.questionTable[pos + 4].length >= 3)
            if (this.questionTable[pos + 4][0] != null && this.questionTable[pos + 4][0].charAt(0) == '*') {
              text = text + this.questionTable[pos + 4][0] + '\r';
              count++;
            }  
        } catch (Exception ex) {
          break;
        } 
      } 
      this.resultCount = count;
      hasValues = true;
      this.hasAnswers = true;
    } else {
      text = text + this.questionTable[3][0] + '\r' + this.questionTable[3][1];
    } 
    if (this.propValues[2] != null && this.propValues[2].length() > 0)
      text = text + '\r' + this.propValues[2] + '\r'; 
    if (extraText != null)
      text = text + '\r' + extraText + '\r'; 
    // Without values or a list there is nothing to confirm, so the footer confirm label is hidden.
    if (!hasValues)
      this.hasAnswers = false; 
    if (found) {
      // The first property value is read again here rather than taken from propValues.
      text = text + '\r' + this.questionTable[1][0] + this.questionTable[1][1] + this.questionTable[1][2] + NET_Lizard.instance.getAppProperty(this.propNames[0]) + this.questionTable[1][3] + '\r' + '\r';
      for (i = 0; i < 3; i++) {
        if (props[i] != null)
          text = text + props[i] + '\r'; 
      } 
    } 
    loadText(text);
    this.listScroll = 0;
  }
  
  /**
   * Counts question sets by probing /01_0.png to /60_0.png, with each number padded to two digits,
   * so 7 becomes /07_0.png. Gaps are allowed, so the count need not equal the highest number
   * present. It ends with a collection and a 200 ms pause.
   */
  private static int countImages() {
    int index = 1;
    int count = 0;
    for (int i = 0; i < 60; i++) {
      String num = "";
      if (index < 10)
        num = num + "0"; 
      num = num + index;
      index++;
      if (Resources.instance.exists("/" + num + "_0.png"))
        count++; 
    } 
    System.gc();
    try {
      Thread.sleep(200L);
    } catch (Exception ex) {}
    return count;
  }
  
  /**
   * True when the class named by PROBE_CLASS_NAME loads and the BLOCKING_PROPERTY_NAME property is
   * absent; buildMessage and checkTimeout store the result in hasAnswers.
   */
  private static boolean isProbeEnabled() {
    boolean ok = (isClassAvailable() > 0);
    if (ok) {
      String flag2 = NET_Lizard.instance.getAppProperty(Resources.decode(BLOCKING_PROPERTY_NAME));
      if (flag2 != null)
        ok = false; 
    } 
    return ok;
  }
  
  /**
   * While hidden, running is false, so the loop stops reading keys and drawing frames but keeps
   * sleeping 7 ms per pass and still runs the idle check when signatureValid is set.
   */
  public final void hideNotify() {
    try {
      this.running = false;
      super.hideNotify();
    } catch (Exception ex) {}
  }
  
  /**
   * Opens the record store before initLevel reads the saved results.
   */
  private void initGame() {
    Resources.openStore();
    this.looping = initLevel();
    lastFrameTime = System.currentTimeMillis();
    frameMillis = 0L;
  }
  
  /**
   * Creates the renderer and takes its fonts, allocates 32 result slots plus the header row, loads
   * the saved results and counts the question sets. It starts in the menu with no game running and
   * returns true, which keeps the main loop going.
   */
  private boolean initLevel() {
    resetInput();
    clearFlags();
    this.renderer = new MenuScreen();
    this.renderer.init(this);
    this.inMenu = true;
    this.gameActive = false;
    this.font = this.renderer.fontLarge;
    this.smallFont = this.renderer.fontMedium;
    scores = new String[33][3];
    scoreMinutes = new int[32];
    scoreSeconds = new int[32];
    scorePoints = new int[32];
    scores[0][0] = this.renderer.menuStrings[10][0];
    scores[0][1] = "";
    scores[0][2] = "";
    loadScores();
    this.questionTotal = countImages();
    return true;
  }
  
  private void loadIntro() {
    // The layout here uses the board height without backgroundY. computeLayout must run first so
    // that menuTopY is set for introTextHeight.
    int qHeight = this.backgroundImage.getHeight() - this.font.getHeight();
    int qWidth = this.backgroundImage.getWidth() - this.font.getHeight();
    int imgH = (qHeight >> 1) / 3;
    // The first row of aid_tbl lists image numbers to draw from; each pick loads /NN_T.png with T
    // from 1 to 6.
    this.idTable = Resources.instance.loadTable("aid_tbl");
    this.arrowImage = loadImage("/a2.png");
    this.introImageUsed = new int[this.idTable[0].length];
    int i;
    for (i = 0; i < this.introImageUsed.length; i++)
      this.introImageUsed[i] = 0; 
    this.introStage = 0;
    this.topIntroImages = new Image[4];
    this.bottomIntroImages = new Image[4];
    // pick random images, retrying until one loads
    for (i = 0; i < this.topIntroImages.length; i++) {
      String num;
      int type, index, imageId;
      // Picks a random entry whose introImageUsed flag is still 0. introImageUsed is never set here,
      // so images can repeat. A null image repeats the same index.
      do {
        index = Resources.random(this.idTable[0].length);
        imageId = Integer.parseInt(this.idTable[0][index]);
      } while (this.introImageUsed[index] != 0);
      num = "";
      if (imageId < 10)
        num = num + "0"; 
      num = num + imageId;
      type = Resources.random(6) + 1;
      this.topIntroImages[i] = loadImage("/" + num + "_" + type + ".png");
      if (this.topIntroImages[i] == null)
        i--; 
    } 
    for (i = 0; i < this.bottomIntroImages.length; i++) {
      String num;
      int type, index, imageId;
      do {
        index = Resources.random(this.idTable[0].length);
        imageId = Integer.parseInt(this.idTable[0][index]);
      } while (this.introImageUsed[index] != 0);
      num = "";
      if (imageId < 10)
        num = num + "0"; 
      num = num + imageId;
      type = Resources.random(6) + 1;
      this.bottomIntroImages[i] = loadImage("/" + num + "_" + type + ".png");
      if (this.bottomIntroImages[i] == null)
        i--; 
    } 
    // introTextHeight is the height of the scroll text box between the two rows of images.
    this.introTextHeight = this.menuTopY + qHeight - imgH * 2 - this.font.getHeight();
    this.topRevealed = 0;
    this.bottomRevealed = 0;
    // The first intro text, st0, fills a box qWidth wide; the first 5 press later replaces it with
    // st1 at the same width.
    this.renderer.loadText(Resources.instance.loadText("st0"), qWidth, this.introTextHeight);
  }
  
  /**
   * Prepares a new test. It loads the board, frame, timer and shadow images and q_tbl, puts 30
   * minutes on the clock, decides how many answers are needed and marks questions that cannot be
   * used, then lays out the board and loads the intro. layoutReady is set last, so updateTimers
   * leaves everything alone until then.
   */
  private void loadQuestions() {
    loadBackground();
    this.timeLeft = 1800000;
    this.qrImage = loadImage("/qr.png");
    this.qrData = Resources.instance.loadBytes("qr_c");
    this.qrSmallImage = loadImage("/qrs.png");
    this.qrSmallData = Resources.instance.loadBytes("qrs_c");
    this.timerBar = loadImage("/shdw.png");
    this.shdw2 = loadImage("/shdw2.png");
    this.shdw3 = loadImage("/shdw3.png");
    this.shdw4 = loadImage("/shdw4.png");
    this.qrTable = Resources.instance.loadTable("q_tbl");
    this.correctCount = 0;
    this.maxTextWidth = screenWidth - 8;
    this.promptX = 4;
    this.questionIndex = 0;
    if (!allowAllQuestions) {
      // Example: 35 sets found require 35 answers, while 60 found require 40.
      this.maxQuestions = 40;
      if (this.questionTotal < this.maxQuestions)
        this.maxQuestions = this.questionTotal; 
    } else {
      this.maxQuestions = this.questionTotal;
    } 
    this.startQuestion = 0;
    this.introVisible = true;
    this.usedQuestions = new byte[this.qrTable.length];
    int i;
    // Screens narrower than 220 px skip every question whose column 3 is not 0, by marking it
    // used.
    if (screenWidth < 220) {
      for (i = 0; i < this.qrTable.length; i++) {
        if (Integer.parseInt(this.qrTable[i][3]) != 0)
          this.usedQuestions[i] = 1; 
      } 
    } else {
      for (i = 0; i < this.qrTable.length; i++)
        this.usedQuestions[i] = 0; 
    } 
    computeLayout();
    loadIntro();
    this.layoutReady = true;
  }
  
  /**
   * Forgets any latched key, so a press made during loading or a screen change is not handled
   * afterwards.
   */
  private void resetInput() {
    this.pendingKey = 0;
    this.lastKey = 0;
    this.noKeyHeld = true;
    this.keyReleasedFlag = false;
  }
  
  /**
   * Latches a key for the main loop: it translates the key, maps navigation and soft keys to digit
   * codes, and records whether the key acts once or repeats.
   */
  protected final void keyPressed(int keyCode) {
    int action = BaseCanvas.translateKey(keyCode);
    this.lastKey = action;
    // navigation and soft keys are mapped onto the digit keys
    if (action == -1)
      action = KEY_NUM2; 
    if (action == -2)
      action = KEY_NUM8; 
    if (action == -3)
      action = KEY_NUM4; 
    if (action == -4)
      action = KEY_NUM6; 
    if (action == -6 || action == -5)
      action = KEY_NUM5; 
    if (action == -7)
      action = this.selectKeyCode; 
    // Star, the select code and 0 act once per press; every other key repeats while held.
    if (action == KEY_STAR || action == this.selectKeyCode || action == KEY_NUM0) {
      this.keyDownFlag = true;
      this.keyHeld = false;
    } else {
      this.keyHeld = true;
      this.keyDownFlag = false;
    } 
    this.noKeyHeld = false;
    // The previous key is kept so handlers can tell a new key from a held one.
    this.lastKeyPrev = this.pendingKey;
    this.pendingKey = action;
    try {
      // Codes outside 35 to 74 fall outside keyState and are ignored.
      this.keyState[action - KEY_POUND] = true;
    } catch (Exception ex) {}
  }
  
  /**
   * Applies the same mapping as keyPressed so the released flag matches. If the loop has already
   * taken the press, pendingKey is cleared now; otherwise keyReleasedFlag lets the loop handle the
   * press once and clear it afterwards, so a quick tap is not lost.
   */
  protected final void keyReleased(int keyCode) {
    int action = BaseCanvas.translateKey(keyCode);
    if (action == -1)
      action = KEY_NUM2; 
    if (action == -2)
      action = KEY_NUM8; 
    if (action == -3)
      action = KEY_NUM4; 
    if (action == -4)
      action = KEY_NUM6; 
    if (action == -6 || action == -5)
      action = KEY_NUM5; 
    if (action == -7)
      action = this.selectKeyCode; 
    try {
      this.keyState[action - KEY_POUND] = false;
    } catch (Exception ex) {}
    if (this.noKeyHeld) {
      this.pendingKey = 0;
      return;
    } 
    this.keyReleasedFlag = true;
  }
  
  /**
   * Handles keys while the message is shown. 2 and 8 move the highlight among '*' entries or
   * scroll; 5 confirms and pound closes, both only after popupUntil. In list mode 5 rebuilds the
   * message without the intro part; otherwise it passes propValues[1] and propValues[0] to
   * ScoreSaver.submit, ignoring any failure, and closes like pound.
   */
  private final void processInputMenu() {
    // skipTimeout is true once popupUntil has passed.
    boolean skipTimeout = (System.currentTimeMillis() > this.popupUntil);
    if (this.messageLines == null)
      return; 
    switch (this.pendingKey) {
      // Case labels are the Canvas codes: 50 is KEY_NUM2, 56 KEY_NUM8, 35 KEY_POUND and 53
      // KEY_NUM5.
      case 50:
        if (this.hasLocalText && this.selectedLine > 0) {
          this.selectedLine--;
        } else if (this.listScroll > 0) {
          this.listScroll--;
        } 
        return;
      case 56:
        // The scroll limit is the line count minus the visible lines. Example: 20 lines with 8
        // visible stop at listScroll 12, and further presses then move the highlight down.
        if (this.listScroll < this.messageLines.length - this.listHeight / (this.font.getHeight() + this.lineGap)) {
          this.listScroll++;
        } else if (this.hasLocalText && this.selectedLine < this.resultCount - 1) {
          this.selectedLine++;
        } 
        return;
      case 35:
      case -7:
        break;
      case 53:
        if (!skipTimeout)
          return; 
        if (!this.hasAnswers)
          return; 
        if (this.hasLocalText) {
          this.hasLocalText = false;
          this.showIntro = false;
          buildMessage();
          this.pendingKey = 0;
          this.keyReleasedFlag = false;
          // The rebuilt message blocks its keys for 2 s.
          this.popupUntil = System.currentTimeMillis() + 2000L;
          return;
        } 
        try {
          ScoreSaver.submit(this.propValues[1], this.propValues[0]);
        } catch (Exception ex) {}
        break;
      default:
        return;
    } 
    if (!skipTimeout)
      return; 
    // Closing clears the message and paused, returns to the menu and drops the key.
    this.messageLines = null;
    this.paused = false;
    returnToMenu();
    this.pendingKey = 0;
    this.keyReleasedFlag = false;
  }
  
  /**
   * Runs processInputMenu for a latched key, then drops the key if it was already released.
   */
  private final void updateMenu() {
    this.noKeyHeld = true;
    processInputMenu();
    if (this.keyReleasedFlag) {
      this.pendingKey = 0;
      this.keyReleasedFlag = false;
    } 
  }
  
  /**
   * Routes the latched key to the splash, the menu renderer or the game, and records it as the
   * previous key for the repeat and lock checks.
   */
  private final void handleInput() {
    this.noKeyHeld = true;
    if (this.splashActive) {
      // 5 closes the splash only once the second image has finished fading and its caption blinks.
      if (this.pendingKey == KEY_NUM5 && this.splashAlpha >= 0 && this.splashOffset == 0) {
        this.splashImage = null;
        System.gc();
        this.splashActive = false;
        resetInput();
        clearFlags();
      } 
    } else if (this.inMenu) {
      handleMenuKey(this.pendingKey);
    } else {
      handleKey(this.pendingKey);
    } 
    this.lastKeyPrev = this.pendingKey;
  }
  
  /**
   * Handles the latched key, then clears it if it was released before or during handling.
   */
  private final void processInput() {
    handleInput();
    if (this.keyReleasedFlag) {
      this.pendingKey = 0;
      this.keyReleasedFlag = false;
    } 
  }
  
  private void loadBackground() {
    this.backgroundImage = loadImage("/bg_q1.png");
  }
  
  /**
   * Returns null when the image cannot be loaded; loadIntro and loadQuestion rely on that to retry
   * or skip.
   */
  private static Image loadImage(String path) {
    try {
      return Resources.loadImage(path);
    } catch (Exception ex) {
      return null;
    } 
  }
  
  /**
   * Reads the iqresults record written by saveResults: one count byte, then for each entry a name
   * length byte, two bytes per character with the high byte first, and one byte each for minutes,
   * seconds and points, read as 0 to 255. Example: name "AB" at 1:15 with 100 points is 2, 0, 65,
   * 0, 66, 1, 15, 100. If reading fails, the entries read so far stay.
   */
  private void loadScores() {
    try {
      byte[] raw = Resources.readRecord("iqresults");
      int pos = 1;
      scoreCount = raw[0];
      for (int i = 0; i < scoreCount; i++) {
        byte nameLen = raw[pos++];
        scores[i + 1][0] = new String();
        for (int j = 0; j < nameLen; j++) {
          // (high << 8) + low rebuilds the character.
          char ch = (char)(((raw[pos++] & 0xFF) << 8) + (raw[pos++] & 0xFF));
          scores[i + 1][0] = scores[i + 1][0] + ch;
        } 
        scoreMinutes[i] = raw[pos++] & 0xFF;
        scoreSeconds[i] = raw[pos++] & 0xFF;
        scorePoints[i] = raw[pos++] & 0xFF;
        scores[i + 1][1] = formatTime(scoreMinutes[i], scoreSeconds[i]);
        scores[i + 1][2] = "" + scorePoints[i];
      } 
    } catch (Exception ex) {} 
  }
  
  /**
   * Passes menu keys to the renderer, with each diagonal handled as two steps and moveLocked and
   * repeatDelay reset between them.
   */
  private void handleMenuKey(int keyCode) {
    if (this.moveLocked)
      return; 
    // On screen 1200, once pound has been pressed, a press of 8, 2 or 1 (read as lastKey) arms the
    // sequence and a following 5 toggles debugGrid, allowAllQuestions or shuffleImages. Pound
    // there is turned into -7, which no case below handles.
    if (this.renderer.screenId == 1200) {
      if (this.cheatArmed && this.lastKey == KEY_NUM5) {
        if (this.cheatKey == KEY_NUM8)
          debugGrid = !debugGrid; 
        if (this.cheatKey == KEY_NUM2)
          allowAllQuestions = !allowAllQuestions; 
        if (this.cheatKey == KEY_NUM1)
          shuffleImages = !shuffleImages; 
      } 
      if (this.poundPressed && (this.lastKey == KEY_NUM2 || this.lastKey == KEY_NUM8 || this.lastKey == KEY_NUM1)) {
        this.cheatArmed = true;
        this.cheatKey = this.lastKey;
      } else {
        this.cheatArmed = false;
      } 
      if (this.lastKey == KEY_POUND) {
        keyCode = -7;
        this.poundPressed = true;
      } 
    } 
    switch (keyCode) {
      case KEY_NUM1:
        this.renderer.onLeft();
        this.moveLocked = false;
        this.repeatDelay = 0;
        this.renderer.onUp();
        return;
      case KEY_NUM2:
        this.renderer.onUp();
        return;
      case KEY_NUM3:
        this.renderer.onRight();
        this.moveLocked = false;
        this.repeatDelay = 0;
        this.renderer.onUp();
        return;
      case KEY_NUM4:
        this.renderer.onLeft();
        return;
      case KEY_NUM6:
        this.renderer.onRight();
        return;
      case KEY_NUM7:
        this.renderer.onLeft();
        this.moveLocked = false;
        this.repeatDelay = 0;
        this.renderer.onDown();
        return;
      case KEY_NUM8:
        this.renderer.onDown();
        return;
      case KEY_NUM9:
        this.renderer.onRight();
        this.moveLocked = false;
        this.repeatDelay = 0;
        this.renderer.onDown();
        return;
      case KEY_POUND:
        this.renderer.handleAction();
        return;
      case KEY_NUM5:
        this.renderer.onFire();
        return;
    } 
  }
  
  /**
   * Draws whichever layer is active, in priority order: the message, the splash, the progress bar,
   * then the menu or the game. Each layer catches its own exceptions, so an exception ends only
   * that frame.
   */
  public final void paint(Graphics g) {
    if (this.messageLines != null) {
      try {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawResults(g);
      } catch (Exception ex) {}
      return;
    } 
    if (this.splashActive) {
      try {
        if (this.splashImage != null) {
          g.setClip(0, 0, screenWidth, screenHeight);
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
          // The first image starts splashY pixels below centre and rises one splashStep per paint;
          // at 0, step 2 moves on to 3.
          g.drawImage(this.splashImage, (screenWidth >> 1) - (this.splashImage.getWidth() >> 1), (screenHeight >> 1) - (this.splashImage.getHeight() >> 1) + this.splashY, 20);
          if (this.splashY != 0) {
            this.splashY -= this.splashStep;
            if (this.splashY <= 0) {
              this.splashY = 0;
              if (this.splashState == 2)
                this.splashState++; 
            } 
          } 
          // The second image does not move: splashOffset only drives its fade, and at 0 step 4
          // moves on to 5.
          if (this.splashOffset != 0) {
            this.splashOffset -= this.splashStep;
            if (this.splashOffset <= 0) {
              this.splashOffset = 0;
              if (this.splashState == 4)
                this.splashState++; 
            } 
          } 
          // A black overlay fades the image in. Example: on a 320 px screen the slide is 20 px, so
          // alpha starts at 255 and drops about 13 per frame.
          if (this.splashState <= 4) {
            int alpha = 0;
            if (this.splashState == 2)
              alpha = 255 * this.splashY / (screenHeight >> 4); 
            if (this.splashState == 4)
              alpha = 255 * this.splashOffset / (screenHeight >> 4); 
            fillTranslucentRect(g, (screenWidth >> 1) - (this.splashImage.getWidth() >> 1), (screenHeight >> 1) - (this.splashImage.getHeight() >> 1) + this.splashY, this.splashImage.getWidth(), this.splashImage.getHeight(), 0, alpha);
          } 
          // The caption blinks: the counter gains 32 per frame, the text shows while it is above
          // 128, and past 256 it wraps down by 256. So values 160 to 288 show the text and 32 to
          // 128 hide it.
          if (this.splashAlpha >= 0 && this.splashOffset == 0) {
            this.splashAlpha += 32;
            if (this.splashAlpha > 128) {
              int size = this.font.getHeight() + (this.font.getHeight() >> 1);
              fillTranslucentRect(g, 0, (screenHeight >> 1) - (size >> 1), screenWidth, size, 0, 64);
              this.font.drawString(g, this.splashText, screenWidth >> 1, screenHeight >> 1, 3);
              if (this.splashAlpha > 256)
                this.splashAlpha -= 256; 
            } 
          } 
        } 
      } catch (Exception ex) {}
      return;
    } 
    if (showingScore) {
      try {
        drawProgress(g);
      } catch (Exception ex) {}
      return;
    } 
    try {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (this.inMenu) {
        this.renderer.paint(g);
      } else {
        drawGame(g);
      } 
    } catch (Exception ex) {}
  }
  
  /**
   * Leaves play for screen 700 with soft key style 0; resumeGame restores style 1.
   */
  private void showMenu() {
    this.inMenu = true;
    this.gameActive = false;
    this.renderer.enterScreen(700);
    this.renderer.targetSoftKeyStyle = 0;
  }
  
  /**
   * The main loop ends after its current pass, then closes the store and exits.
   */
  public final void quit() {
    this.looping = false;
  }
  
  /**
   * Frees the test images and shows screen 200; processInputMenu calls it when the message closes.
   */
  public final void returnToMenu() {
    clearImages();
    this.renderer.enterScreen(200);
    this.gameActive = false;
    this.inMenu = true;
  }
  
  /**
   * Sets the start and end points of the slide-in animations. The timer bar starts two lines below
   * the screen and stops one line plus 2 px above its bottom; the board starts fully above the
   * screen and stops at menuTopY, which goes negative when board and bar together reach the screen
   * height. Example: screen 320, board 300 and bar 30 give menuTopY −10.
   */
  private void computeLayout() {
    this.barY = screenHeight + this.font.getHeight() * 2;
    this.minBarY = screenHeight - (this.font.getHeight() + 2);
    this.backgroundY = -this.backgroundImage.getHeight();
    this.menuTopY = 0;
    if (this.backgroundImage.getHeight() + this.timerBar.getHeight() >= screenHeight)
      this.menuTopY = screenHeight - this.backgroundImage.getHeight() - this.timerBar.getHeight(); 
  }
  
  /**
   * Leaves play for the confirm screen: the game stays stopped until resumeGame or returnToMenu.
   */
  public final void pauseGame() {
    this.inMenu = true;
    this.gameActive = false;
  }
  
  /**
   * Shows the trial message now: stop() marks the idle period as expired, so the next
   * checkTimeout builds the message as it does when the time runs out.
   */
  public final void runExtraAction() {
    stop();
  }
  
  /**
   * Returns to play; the clock and animations continue from where pauseGame left them.
   */
  public final void resumeGame() {
    this.inMenu = false;
    this.gameActive = true;
    this.renderer.targetSoftKeyStyle = 1;
  }
  
  /**
   * Game thread body. Before the loop it decides signatureValid from the CHECKED_PROPERTY_NAME
   * property and resource, and if it is set loads the text table, where a failed load ends the
   * loop at once. Each pass then steps the splash, runs the idle check, handles keys, freezes or
   * resumes the idle clock, updates the menu or game and draws a frame, measuring frameMillis for
   * the next pass.
   */
  public final void run() {
    int pauseNo = 0;
    long pauseDelay = 0L;
    String appValue = null;
    try {
      appValue = NET_Lizard.instance.getAppProperty(Resources.decode(CHECKED_PROPERTY_NAME));
    } catch (Exception ex) {}
    String appTrimmed = trim(appValue);
    // signatureValid becomes true when the resource contains the property's name, or else when the
    // property is missing, empty or not equal to EXPECTED_PROPERTY_VALUE; an exception in that
    // comparison also sets it.
    if (!signatureValid)
      signatureValid = containsBytes(Resources.decode(CHECKED_RESOURCE_NAME), Resources.decode(CHECKED_PROPERTY_NAME)); 
    if (!signatureValid)
      try {
        if (appTrimmed == null || appTrimmed.length() < 1 || !equalStrings(appTrimmed, Resources.decode(EXPECTED_PROPERTY_VALUE)))
          signatureValid = true; 
      } catch (Exception ex) {
        signatureValid = true;
      }  
    if (signatureValid)
      try {
        Resources.decode(TEXT_RESOURCE_NAME);
        this.questionTable = Resources.instance.loadTable(Resources.decode(TEXT_RESOURCE_NAME));
        if (this.questionTable == null || this.questionTable[0] == null || (this.questionTable[0]).length <= 0)
          this.looping = false; 
      } catch (Exception ex) {
        this.looping = false;
      }  
    Resources.init();
    this.running = true;
    this.splashActive = true;
    this.splashState = 1;
    // The splash starts at step 1, which updateLoad handles on the first pass.
    while (this.looping) {
      if (this.splashActive)
        updateLoad(); 
      try {
        Thread.sleep(7L);
      } catch (Exception ex) {}
      lastFrameTime = System.currentTimeMillis();
      if (signatureValid)
        checkTimeout(); 
      if (this.running) {
        // A latched key is handled while it is fresh (keyDownFlag) or held; while the message is
        // shown, keys go to updateMenu instead.
        if (this.pendingKey != 0 && (this.keyDownFlag || this.keyHeld))
          if (this.messageLines == null) {
            processInput();
            this.keyDownFlag = false;
          } else {
            this.noKeyHeld = true;
            updateMenu();
            this.frameDelayNs = 500L;
            if (this.frameDelayMs > 7L)
              this.frameDelayNs = 35L; 
          }  
        // While the stop() marker is set, the rest of the pass, drawing included, is skipped until
        // checkTimeout replaces it.
        if (this.idleStart == 1L)
          continue; 
        int pauseValue = 0;
        // The idle clock pauses while a message state shows with a real start time, or during the
        // splash, but never while paused is set.
        if (this.msgVisible && this.idleStart > 10L)
          pauseValue = 1; 
        if (this.splashActive)
          pauseValue = 1; 
        if (this.paused)
          pauseValue = 0; 
        // keep the idle timer frozen while a pause is in effect
        if (pauseValue != pauseNo) {
          // Example: paused 15 s into the period and resumed 10 s later, idleStart becomes now −
          // 15 s, so 25 s of the 40 remain.
          if (pauseValue != 0) {
            pauseDelay = System.currentTimeMillis() - this.idleStart;
          } else {
            this.idleStart = System.currentTimeMillis() - pauseDelay;
          } 
          pauseNo = pauseValue;
        } 
        if (pauseValue != 0)
          this.idleStart = 0L; 
        // Releasing a key or switching to another drops the answer locks and the repeat delay.
        if (this.pendingKey == 0 || (this.lastKeyPrev != 0 && this.lastKeyPrev != this.pendingKey)) {
          clearFlags();
          this.repeatDelay = 0;
        } 
        if (!this.splashActive) {
          // msgVisible is false on screen 700 and during play; on screen 600 it depends on whether
          // 700 came before it.
          if (this.renderer.screenId == 600) {
            this.msgVisible = (this.renderer.prevScreen != 700);
          } else {
            this.msgVisible = (!this.gameActive && this.renderer.screenId != 700);
          } 
          if (this.gameActive)
            updateTimers(); 
          if (this.inMenu)
            this.renderer.update(); 
          // Timers count down by the length of the previous pass, so they run in real time
          // whatever the frame rate.
          if (menuTimer > 0)
            menuTimer -= frameMillis; 
          if (this.repeatDelay > 0)
            this.repeatDelay -= frameMillis; 
        } 
        throttleFrame();
      } 
      // frameMillis spans the whole pass, sleeps and drawing included.
      frameMillis = System.currentTimeMillis() - lastFrameTime;
    } 
    // After quit() or a failed table load, the store is closed and the application exits.
    Resources.closeStore();
    Resources.release();
    NET_Lizard.exitApp();
  }
  
  /**
   * Writes the results in the format loadScores reads. Each entry takes 4 + 2 × name length bytes,
   * so the 36 reserved per entry fit names of up to 16 characters. Minutes, seconds and points are
   * stored as single bytes, keeping their low 8 bits. An exception while filling the buffer skips
   * the write.
   */
  static void saveResults() {
    try {
      byte[] temp = new byte[scoreCount * 36 + 1];
      int pos = 0;
      temp[pos++] = (byte)scoreCount;
      for (int i = 0; i < scoreCount; i++) {
        temp[pos++] = (byte)scores[i + 1][0].length();
        for (int j = 0; j < scores[i + 1][0].length(); j++) {
          char ch = scores[i + 1][0].charAt(j);
          temp[pos++] = (byte)(ch >> 8 & 0xFF);
          temp[pos++] = (byte)(ch & 0xFF);
        } 
        temp[pos++] = (byte)scoreMinutes[i];
        temp[pos++] = (byte)scoreSeconds[i];
        temp[pos++] = (byte)scorePoints[i];
      } 
      Resources.writeRecord("iqresults", temp);
    } catch (Exception ex) {}
  }
  
  /**
   * Loads q_tbl row qIndex: it marks the row used, wraps its column 1 text into promptLines and
   * reads the answer from column 2. Images are /NN_0.png for the question and /NN_1.png to
   * /NN_6.png for the answers, where NN is qIndex + 1 padded to two digits. It returns false when
   * the question image or the row fails, so nextQuestion can try the next row, and it resets the
   * cursor and reveal for the new board.
   */
  private boolean loadQuestion(int qIndex) {
    try {
      this.usedQuestions[qIndex] = 1;
      this.promptLines = Resources.wrapText(this.qrTable[qIndex][1], this.font, this.maxTextWidth, true);
      // Column 2 counts answers from 1; the board counts from 0.
      this.targetAnswer = Integer.parseInt(this.qrTable[qIndex][2]) - 1;
      String num = "";
      if (qIndex + 1 < 10)
        num = num + "0"; 
      num = num + (qIndex + 1);
      if (this.questionImages == null)
        this.questionImages = new Image[7]; 
      this.questionImages[0] = loadImage("/" + num + "_" + 0 + ".png");
      if (this.questionImages[0] == null)
        return false; 
      boolean[] used = new boolean[6];
      boolean targetDone = false;
      int i;
      if (shuffleImages) {
        // shuffle the six answers and follow the correct one to its new place
        for (i = 0; i < 6; i++) {
          int index;
          do {
            index = Resources.random(6);
          } while (used[index]);
          this.questionImages[i + 1] = loadImage("/" + num + "_" + (index + 1) + ".png");
          used[index] = true;
          // Example: answer 3 gives targetAnswer 2; if slot 4 draws file _3, targetAnswer becomes
          // 4, the middle of the lower row.
          if (index == this.targetAnswer && !targetDone) {
            this.targetAnswer = i;
            targetDone = true;
          } 
        } 
      } else {
        for (i = 0; i < 6; i++)
          this.questionImages[i + 1] = loadImage("/" + num + "_" + (i + 1) + ".png"); 
      } 
      this.promptHeight = this.font.getHeight() * this.promptLines.length + this.font.getHeight();
      this.targetPromptY = 0;
      // Only the first question drops the panel in from three panel heights above the screen;
      // later panels slide back from wherever the previous one was.
      if (this.questionIndex == 0) {
        this.targetPromptY = 0;
        this.promptY = -this.promptHeight * 3;
      } 
      this.cursorCol = 0;
      this.cursorRow = 0;
      this.reveal = 0;
      try {
        Thread.sleep(100L);
      } catch (Exception ex) {}
      return true;
    } catch (Exception ex) {
      return false;
    } 
  }
  
  /**
   * Picks and loads the next unused question. Usually it scans forward from questionIndex; with a
   * 1 in 10 chance, when questions beyond maxQuestions are still unused, it first jumps to a
   * random one of them. Rows that are used or fail to load are skipped, and running past
   * questionTotal ends the test.
   */
  private void nextQuestion() {
    this.startQuestion = this.questionIndex;
    int count;
    if (!allowAllQuestions && (count = this.questionTotal - this.maxQuestions) > 0) {
      int pool = 0;
      for (int i = this.maxQuestions; i < this.questionTotal; i++) {
        if (this.usedQuestions[i] == 0)
          pool++; 
      } 
      if (pool > 0) {
        int r = Resources.random(1000);
        // r below 100 out of 1000 gives the 10 % chance.
        if (r < 100)
          do {
            // Example: 50 sets with 40 needed give count 10, so the jump lands on rows 40 to 49.
            this.startQuestion = this.maxQuestions + Resources.random(count);
          } while (this.usedQuestions[this.startQuestion] != 0); 
      } 
    } 
    do {
      if (this.usedQuestions[this.startQuestion] == 0) {
        while (!loadQuestion(this.startQuestion) && this.startQuestion <= this.questionTotal)
          this.startQuestion++; 
        if (this.startQuestion > this.questionTotal) {
          finishTest();
          System.gc();
        } 
        return;
      } 
      this.startQuestion++;
    } while (this.startQuestion <= this.questionTotal);
    finishTest();
    System.gc();
  }
  
  /**
   * Resumes key handling and drawing after hideNotify.
   */
  public final void showNotify() {
    try {
      super.showNotify();
      this.running = true;
    } catch (Exception ex) {}
  }
  
  /**
   * Compares two strings character by character; two nulls are equal, and a single null is not.
   */
  private static boolean equalStrings(String first, String second) {
    if (first != null && second == null)
      return false; 
    if (first == null && second != null)
      return false; 
    if (first == null && second == null)
      return true; 
    if (first != null && second != null) {
      int lenFirst = first.length();
      int lenSecond = second.length();
      if (lenFirst != lenSecond)
        return false; 
      for (int i = 0; i < lenFirst; i++) {
        if (first.charAt(i) != second.charAt(i))
          return false; 
      } 
      return true;
    } 
    return false;
  }
  
  /**
   * Loads the test and hands input and timers from the menu to the game; the intro shows first
   * because loadQuestions sets introVisible.
   */
  public final void startGame() {
    loadQuestions();
    this.inMenu = false;
    this.gameActive = true;
  }
  
  /**
   * Drops the intro images and table, clears input so the 5 press that ended the intro does not
   * answer a question, and loads the first question.
   */
  private void endIntro() {
    this.topIntroImages = null;
    this.bottomIntroImages = null;
    this.idTable = null;
    this.introVisible = false;
    this.arrowImage = null;
    System.gc();
    try {
      Thread.sleep(100L);
    } catch (Exception ex) {}
    resetInput();
    clearFlags();
    nextQuestion();
  }
  
  /**
   * Pads each part to two digits: (5, 7) gives 05:07 and (12, 30) gives 12:30, while values of 100
   * or more print in full.
   */
  private static String formatTime(int min, int sec) {
    String minStr = "";
    String secStr = "";
    if (min < 10)
      minStr = "0"; 
    if (sec < 10)
      secStr = "0"; 
    return minStr + min + ":" + secStr + sec;
  }
  
  /**
   * Returns 1 if the named class loads and 0 on any exception.
   */
  private static int isClassAvailable() {
    try {
      Class.forName(Resources.decode(PROBE_CLASS_NAME));
      return 1;
    } catch (Exception ex) {
      return 0;
    } 
  }
  
  /**
   * Advances one frame of the game animations. In play it runs the clock, slides the prompt panel,
   * reveals answers at 192/256 of an image per frame (all six after 8 frames) and raises the timer
   * bar by screenHeight/128. On the intro it reveals images at half an image per frame, the bottom
   * row after the top one, and counts down the arrow nudges. In both cases the board first slides
   * down by 1/16 of its height per frame.
   */
  private void updateTimers() {
    if (!this.layoutReady)
      return; 
    if (!this.introVisible) {
      // The clock keeps running and finishTest runs every frame while timeLeft is negative.
      this.timeLeft -= frameMillis;
      if (this.timeLeft < 0)
        finishTest(); 
      int promptStep = this.promptHeight >> 2;
      if (promptStep < 1)
        promptStep = 0; 
      if (this.promptY < this.targetPromptY) {
        this.promptY += promptStep;
        if (this.promptY > this.targetPromptY)
          this.promptY = this.targetPromptY; 
      } 
      if (this.promptY > this.targetPromptY) {
        this.promptY -= promptStep;
        if (this.promptY < this.targetPromptY)
          this.promptY = this.targetPromptY; 
      } 
      // Answers appear only once the board is in place.
      if (this.backgroundY >= this.menuTopY && this.reveal < 1536) {
        this.reveal += 192;
        if (this.reveal >= 1536)
          this.reveal = 1536; 
      } 
      // Example: on a 320 px screen the bar rises 2 px per frame.
      if (this.barY > this.minBarY) {
        int timerStep = screenHeight >> 7;
        if (timerStep < 1)
          timerStep = 0; 
        this.barY -= timerStep;
        if (this.barY < this.minBarY)
          this.barY = this.minBarY; 
      } 
    } else if (this.backgroundY >= this.menuTopY) {
      if (this.topRevealed < this.topIntroImages.length << 8) {
        this.topRevealed += 128;
        if (this.topRevealed > this.topIntroImages.length << 8)
          this.topRevealed = this.topIntroImages.length << 8; 
      } 
      if (this.topRevealed == this.topIntroImages.length << 8 && this.bottomRevealed < this.bottomIntroImages.length << 8) {
        this.bottomRevealed += 128;
        if (this.bottomRevealed > this.bottomIntroImages.length << 8)
          this.bottomRevealed = this.bottomIntroImages.length << 8; 
      } 
      for (int i = 0; i < 2; i++) {
        if (this.feedbackTimers[i] > 0)
          this.feedbackTimers[i] -= frameMillis; 
      } 
    } 
    if (this.backgroundY < this.menuTopY) {
      int bgStep = this.backgroundImage.getHeight() >> 4;
      if (bgStep < 1)
        bgStep = 0; 
      this.backgroundY += bgStep;
      if (this.backgroundY > this.menuTopY)
        this.backgroundY = this.menuTopY; 
    } 
    // The intro text scrolls only once the board is in place, while the soft keys update every
    // frame.
    if (this.backgroundY >= this.menuTopY)
      this.renderer.updateTextScroll(); 
    this.renderer.updateSoftKeys();
  }
  
  /**
   * Draws the message as a centred box holding as many lines as fit in listHeight, with bars above
   * and below on larger screens and a footer strip at the bottom. Lines starting with '*' are list
   * entries: they are drawn without the '*', and the one matching selectedLine sits on a
   * highlight. The footer shows the confirm label (entry 2 in list mode, else 0) and, at the
   * right, label 1, both only after popupUntil.
   */
  private final void drawResults(Graphics g) {
    try {
      int lineCount;
      int lineHeight = this.font.getHeight() + this.lineGap;
      int lineX = this.listX + 1;
      int drawn = 0;
      // Example: listHeight 200 with a 14 px font and a gap of 2 shows 12 lines.
      int maxVisible = this.listHeight / (this.font.getHeight() + this.lineGap);
      if ((lineCount = this.messageLines.length - this.listScroll) > maxVisible)
        lineCount = maxVisible; 
      int drawHeight = lineHeight * lineCount;
      if (drawHeight < this.listMaxHeight)
        drawHeight = this.listMaxHeight; 
      this.listMaxHeight = drawHeight;
      int boxHeight = drawHeight + 7;
      // The box is centred in the space above the footer line; >> applies to the whole difference.
      int startY = screenHeight - lineHeight - 1 - drawHeight >> 1;
      if (lineX - 4 < 0)
        lineX = 4; 
      if (lineX + this.textWidth > screenWidth)
        lineX = screenWidth - this.textWidth; 
      if (startY - 4 < 0)
        startY = 4; 
      if (startY + drawHeight > screenHeight)
        startY = screenHeight - drawHeight; 
      int lineY = startY - 4;
      int boxW = screenWidth;
      g.setColor(38, 43, 23);
      g.fillRect(0, lineY, boxW, boxHeight);
      g.setColor(0);
      g.drawRect(0, lineY, boxW - 1, boxHeight - 1);
      if (!this.smallScreen) {
        int edge = this.font.getHeight();
        g.setColor(115, 0, 0);
        g.fillRect(0, lineY - edge, screenWidth, edge);
        g.fillRect(0, lineY + boxHeight, screenWidth, edge);
        g.setColor(255, 255, 255);
        // small triangles drawn line by line in the top and bottom bars
        int inset = edge / 3;
        int rows = edge - 2 * inset;
        int dir = -1;
        int grow = 2;
        // The first pass draws rows that widen by 2 px and shift left by 1, giving an upward
        // triangle near the right of the top bar; the second pass reverses both, giving a downward
        // triangle in the bottom bar.
        int x = screenWidth - rows - 2 * inset;
        int width = 1;
        int y = lineY - edge + inset;
        for (int step = 0; step < 2; step++) {
          for (int row = 0; row < rows; row++) {
            g.drawLine(x, y, x + width, y);
            y++;
            x += dir;
            width += grow;
          } 
          y = lineY + boxHeight + inset;
          dir = -dir;
          grow = -grow;
          width += grow;
        } 
        g.setColor(0);
        // Its height works out to boxHeight + 2 × edge + 1, enclosing both bars and the box.
        g.drawRect(0, lineY - edge - 1, screenWidth - 1, lineY + boxHeight + edge - (lineY - edge - 1));
      } 
      int textY = startY + this.lineGap / 2;
      int selectable = 0;
      int line = this.listScroll;
      for (; line < this.messageLines.length & drawn < maxVisible; drawn++, line++) {
        if (this.messageLines[line] != null && this.messageLines[line].length() > 0 && this.messageLines[line].charAt(0) == '*') {
          if (selectable == this.selectedLine) {
            int cursorHeight = this.font.getHeight() - this.font.leading;
            g.setColor(255, 255, 255);
            // The white band reaches 1 px above and below the inner band, leaving a 1 px outline
            // at top and bottom.
            g.fillRect(0, textY - 2 + 1, screenWidth, cursorHeight + 4);
            g.setColor(76, 89, 39);
            g.fillRect(0, textY - 1 + 1, screenWidth, cursorHeight + 2);
          } 
          // The substring from index 1 leaves out the '*'.
          this.font.drawSubstring(g, this.messageLines[line], 1, this.messageLines[line].length() - 1, lineX, textY, 20);
          selectable++;
        } else {
          this.font.drawString(g, this.messageLines[line], lineX, textY, 20);
        } 
        textY += lineHeight;
      } 
      int bottomY = screenHeight - lineHeight - 1;
      int labelIndex = this.hasLocalText ? 2 : 0;
      g.setColor(38, 43, 23);
      g.fillRect(0, bottomY, screenWidth, screenHeight - bottomY);
      bottomY++;
      int centerY = bottomY + (screenHeight - bottomY - this.font.getHeight()) / 2;
      boolean skipTimeout = (System.currentTimeMillis() > this.popupUntil);
      if (skipTimeout) {
        if (this.hasAnswers)
          this.font.drawString(g, this.footerLabels[labelIndex], lineX, centerY, 20); 
        // Label 1 is placed so that it ends lineX pixels from the right edge.
        int buttonRight = boxW - this.font.stringWidth(this.footerLabels[1]) - lineX;
        this.font.drawString(g, this.footerLabels[1], buttonRight, centerY, 20);
      } 
    } catch (Exception ex) {}
  }
}
