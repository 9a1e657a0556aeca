/*
 * Checks the Resources loaders, decode and wrapText against the program's jar. Missing names give
 * null instead of throwing, a table row keeps its trailing empty cell after the tab split, and
 * wrapped lines stay within the width.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {
  static IqTestCanvas game;

  /**
   * A single start serves every test here, and it supplies the game's font for the wrap checks.
   */
  @BeforeClass public static void setUp() throws Exception { game = Phone.toMenu(true); }

  @AfterClass public static void tearDown() throws Exception { Phone.stop(); }

  @Test public void missingResourcesGiveNullAndTablesKeepEmptyCells() throws Exception {
    assertNull(Resources.instance.loadTable("no_tbl"));
    assertNull(Resources.instance.loadText("no_text"));
    assertNull(Resources.instance.loadBytes("no_c"));
    assertFalse(Resources.instance.exists("/99_0.png"));
    assertTrue(Resources.instance.exists("/01_0.png"));
    String[][] famous = Resources.instance.loadTable("famous_tbl");
    assertArrayEquals(new String[] {"Famous people", ""}, famous[0]);
    assertEquals(2, famous[1].length);
    assertEquals(5 * 6, Resources.instance.loadBytes("arrows_c").length);
  }

  @Test public void decodeGivesAKeyNotText() throws Exception {
    assertEquals("1684368640", Resources.decode(IqTestCanvas.TEXT_RESOURCE_NAME));
    assertEquals("1_-2_3", Resources.decode(new int[] {1, -2, 3}));
  }

  @Test public void wrapBreaksAtSpacesWithinTheWidthAndAtLineBreaks() throws Exception {
    FontRenderer font = game.font;
    int width = font.stringWidth("aaaa bbbb");
    // The width fits "aaaa bbbb" exactly, so the line breaks at the second space. The two '\r'
    // give "cccc" and then an empty line, and the unbroken run of d's is cut where it reaches the
    // width.
    String[] lines = Resources.wrapText("aaaa bbbb cccc\r\rdddddddddddddddddddd", font, width, true);
    assertEquals("aaaa bbbb", lines[0]);
    assertEquals("cccc", lines[1]);
    assertEquals("", lines[2]);
    for (int i = 3; i < lines.length; i++) assertTrue(font.stringWidth(lines[i]) <= width);
    String joined = "";
    for (int i = 3; i < lines.length; i++) joined += lines[i];
    assertEquals("dddddddddddddddddddd", joined);
    // Without breaks, the '\r' counts as a space.
    assertArrayEquals(new String[] {"aaaa bbbb", "cccc"}, Resources.wrapText("aaaa\rbbbb cccc", font, width, false));
  }
}
