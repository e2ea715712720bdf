/*
 * Checks the game's rule code directly, without playing a match: fixed-point Point arithmetic,
 * Walker steering, Sprite bounces and results, text wrapping and markers, shirt recolouring,
 * language tables, the prefs record and the cup draw. The host is started once for the class
 * through Phone, since fonts, images and RecordStore calls need it. The prefs and cup tests work
 * on the shared Phone.context and Phone.app. The locale test restarts the host over an emptied
 * store, which replaces those shared objects and drops any prefs saved before it, so no test may
 * rely on another's writes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on. Fonts, images and the record store need the running host. */
public class RulesTest {
  @BeforeClass
  public static void host() throws Exception {
    // On the first call the host starts with an empty in-memory store.
    Phone.start(true);
  }

  /**
   * Builds a point straight from raw sixteenths, since the constructor takes whole units (3
   * becomes raw 48).
   */
  private static Point raw(int x, int y) {
    Point p = new Point(0, 0);
    p.setXY(x, y);
    return p;
  }

  @Test
  public void pointKeepsFourFractionalBitsAndTakesSquareRoots() {
    Point p = new Point(3, -2);
    assertEquals(48, p.getRawX());
    assertEquals(-32, p.getRawY());
    // setXY takes raw values; the whole part rounds down, so raw -1 reads as -1 and raw 17 as 1.
    p.setXY(-1, 17);
    assertEquals(-1, p.getX());
    assertEquals(1, p.getY());
    // 80 is four times 20, the integer root of 400; the root of 0 is expected to come back above
    // zero.
    assertEquals(80, Point.isqrt(400));
    assertTrue(Point.isqrt(0) > 0);
    p = raw(48, 64);
    // The 48-64 vector has raw length 80, so scaling it to 16 gives 48*16/80 = 9.6 and 64*16/80 =
    // 12.8, cut down to 9 and 12.
    p.limit(16);
    assertEquals(9, p.getRawX());
    assertEquals(12, p.getRawY());
    p = raw(360, 7);
    p.setLength(14);
    assertEquals(315, p.getRawX());
    assertEquals(0, p.getRawY());
    assertEquals(25, new Point(0, 0).distanceSquared(new Point(3, 4)));
    p = raw(-3, 5);
    // Halving rounds toward minus infinity: -3 gives -2 and 5 gives 2.
    p.halve();
    assertEquals(-2, p.getRawX());
    assertEquals(2, p.getRawY());
  }

  @Test
  public void walkerRunsToItsTargetStopsAndFacesItsWay() {
    Walker w = new Walker(100, 100, true, 1);
    // After one frame toward a target 40 units lower on both axes the walker faces 5; the loop
    // then runs at least once and fails after 200 frames if the walker never stops within 4 units
    // of the target.
    w.scheduleTarget(60, 60, 3);
    w.advance();
    assertEquals(5, w.getFacing());
    int frames = 0;
    while (!w.getStep().isZero() || frames == 0) {
      w.advance();
      assertTrue("the walker never stops", ++frames < 200);
    }
    assertEquals(60, w.getPosition().getX(), 4);
    assertEquals(60, w.getPosition().getY(), 4);
    w.setManual(true);
    w.setFacing(0);
    w.turnTo(2, false);
    w.advance();
    assertEquals(1, w.getFacing());
    w.turnTo(1, true);
    w.advance();
    assertEquals(2, w.getFacing());
    w.turnTo(5, false);
    w.advance();
    assertEquals(5, w.getFacing());
    w.placeAt(100, 50, 0);
    // Flipping mirrors y so that the old and new values sum to 384: 50 becomes 334.
    w.flipSide();
    assertEquals(334, w.getPosition().getY());
  }

  @Test
  public void ballBouncesOffTheSidesAndTellsGoalsFromNearMisses() {
    // The central x of 128 yields 1 at the high-y end and 2 at the low-y end, x 95 and 160 at
    // those ends yield 3 and 4, and a ball in mid-pitch yields 0.
    int[][] cases = { // x, y, speed y, result
        {128, 350, 160, 1}, {128, 34, -160, 2}, {95, 350, 160, 3}, {160, 34, -160, 4}, {128, 200, 160, 0}};
    for (int[] c : cases) {
      Sprite ball = new Sprite(c[0], c[1]);
      ball.getVelocity().setXY(0, c[2]);
      assertEquals(Arrays.toString(c), c[3], ball.update());
    }
    Sprite ball = new Sprite(24, 200);
    ball.getVelocity().setXY(-160, 0);
    ball.update();
    // At 10 units a frame the ball would reach x 14 from 24; it instead ends at 26 with its x
    // speed turned positive.
    assertTrue(ball.getVelocity().getRawX() > 0);
    assertEquals(26, ball.getPosition().getX());
    Walker carrier = new Walker(100, 100, true, 4);
    // Once a carrier is set, update puts the ball at the carrier's x and 8 more than its y, here
    // (100, 108).
    ball.setTarget(carrier);
    ball.update();
    assertEquals(100, ball.getPosition().getX());
    assertEquals(108, ball.getPosition().getY());
  }

  @Test
  public void wrapTextBreaksAtSpacesHyphensAndBars() {
    Font font = Phone.context.font;
    // One pixel over four a's, so "aaaa a" cannot fit; a longer word, as in the last two cases,
    // keeps a line of its own rather than being split.
    int width = font.stringWidth("aaaa") + 1;
    assertArrayEquals(new String[] {"aaaa", "aaaa", "aa"}, GameContext.wrapText("aaaa aaaa aa", width, font));
    // The hyphen stays at the end of the first line, and each bar ends a line, so "||" leaves an
    // empty line; width 1000 keeps spaces from breaking.
    assertArrayEquals(new String[] {"aaaa-", "bbbb"}, GameContext.wrapText("aaaa-bbbb", font.stringWidth("aaaa-bb"), font));
    assertArrayEquals(new String[] {"a", "", "b"}, GameContext.wrapText("a||b", 1000, font));
    assertArrayEquals(new String[] {"aaaaaaaaa", "aa"}, GameContext.wrapText("aaaaaaaaa aa", width, font));
    assertArrayEquals(new String[] {"aa", "aaaaaaaaa"}, GameContext.wrapText("aa aaaaaaaaa", width, font));
  }

  @Test
  public void replaceMarkerFillsTheFirstMarkerOnly() {
    String story = "# beat #!";
    // Each call fills only the first marker, so two calls fill both in order; a story without the
    // marker comes back as the same instance.
    assertEquals("Albion beat Hollin!", GameContext.replaceMarker(GameContext.replaceMarker(story, "#", "Albion"), "#", "Hollin"));
    assertSame(story, GameContext.replaceMarker(story, "%", "x"));
    assertEquals("Albion won", GameContext.replaceMarker("%s won", "%s", "Albion"));
  }

  @Test
  public void recolouredSheetsTakeEachTeamColourAndKeepTheRest() throws Exception {
    Image[] sheets = new Image[2];
    // One sheet is made per colour: pixel (5, 8) takes the colour while (5, 1) keeps its grey, and
    // the mask drops the alpha byte getRGB returns.
    GameContext.loadRecoloredImages(sheets, "/player.png", new int[] {0xFF0000, 0x00FF00});
    int[] shirt = new int[1];
    int[] head = new int[1];
    sheets[0].getRGB(shirt, 0, 1, 5, 8, 1, 1);
    sheets[0].getRGB(head, 0, 1, 5, 1, 1, 1);
    assertEquals(0xFF0000, shirt[0] & 0xFFFFFF);
    assertEquals(0x282828, head[0] & 0xFFFFFF);
    sheets[1].getRGB(shirt, 0, 1, 5, 8, 1, 1);
    assertEquals(0x00FF00, shirt[0] & 0xFFFFFF);
  }

  @Test
  public void everyLanguageHoldsEachSectionWhole() throws Exception {
    GameContext text = new GameContext();
    // Expected string count of each section; every language must match, and the two strings
    // checked below read the same in all five.
    int[] counts = {158, 52, 42, 2, 36};
    for (byte language = 0; language < 5; language++) {
      text.language = language;
      for (int section = 0; section < 5; section++) {
        assertEquals("language " + language + " section " + section, counts[section], text.loadText(section).length);
      }
      assertEquals("Albion", text.loadText(4)[27]);
      assertEquals("Español", text.loadText(1)[50]);
    }
  }

  @Test
  public void deviceLocalePicksOneOfTheFiveLanguagesUntilPrefsAreSaved() throws Exception {
    // Restarts over an empty store so no saved prefs are read.
    Phone.start(true);
    try {
      System.setProperty("microedition.locale", "it-IT");
      GameContext italian = new GameContext();
      assertEquals(3, italian.language);
      assertTrue(italian.localeSet);
      assertEquals("Gioca", italian.loadText(1)[0]);
      System.setProperty("microedition.locale", "pt-BR");
      GameContext other = new GameContext();
      assertEquals(0, other.language);
      assertFalse(other.localeSet);
    } finally {
      // Cleared so GameContext objects built later do not see the locale.
      System.clearProperty("microedition.locale");
    }
  }

  @Test
  public void prefsRecordKeepsEverySettingInItsByte() throws Exception {
    GameContext saved = Phone.context;
    saved.setLanguage(3);
    saved.matchMinutes = 6;
    saved.soundEnabled = false;
    saved.vibrationEnabled = true;
    saved.bestTotal = 9;
    saved.bestMatch = 2;
    saved.trainingWon = true;
    saved.unlocked = new boolean[] {false, true, false, true};
    saved.save();
    byte[] record = RecordStore.openRecordStore("prefs", false).getRecord(1);
    // After a leading 1 come language, minutes, sound, vibration, best total, best match, training
    // flag and the four unlock flags, one byte each, booleans as 0 or 1.
    assertArrayEquals(new byte[] {1, 3, 6, 0, 1, 9, 2, 1, 0, 1, 0, 1}, record);
    GameContext read = new GameContext();
    assertEquals(3, read.language);
    assertEquals(6, read.matchMinutes);
    assertFalse(read.soundEnabled);
    assertTrue(read.trainingWon);
    assertArrayEquals(saved.unlocked, read.unlocked);
  }

  @Test
  public void teamsSharingAShirtColourMakeTheSecondChange() {
    Pitch field = new Pitch();
    field.setTeams(0, 2);
    assertArrayEquals(new int[] {0xFF, 0xFFFFFF}, field.teamColors);
    field.setTeams(1, 3);
    assertArrayEquals(new int[] {0xFFFFFF, 0x808080}, field.teamColors);
    field.setTeams(6, 4);
    assertArrayEquals(new int[] {0xFF0000, 0xFF00}, field.teamColors);
  }

  @Test
  public void cupDrawsEveryTeamOnceWithThePlayersFirstAndEachRoundKeepsOneOfAPair() throws Exception {
    Method draw = APPFootball.class.getDeclaredMethod("generateTeams", boolean.class);
    Method halve = APPFootball.class.getDeclaredMethod("reduceTeams");
    draw.setAccessible(true);
    halve.setAccessible(true);
    // The draw is private, so it is invoked by reflection on the shared app and read back from
    // teamCodes.
    draw.invoke(Phone.app, true);
    byte[] teams = Phone.get(Phone.app, "teamCodes");
    HashSet<Byte> all = new HashSet<>();
    for (byte team : teams) {
      all.add(team);
    }
    assertEquals(8, all.size());
    assertEquals(1, teams[0]);
    assertEquals(teams[1], Phone.context.getOpponent());
    halve.invoke(Phone.app);
    byte[] half = Phone.get(Phone.app, "teamCodes");
    assertEquals(4, half.length);
    assertEquals(1, half[0]);
    for (int i = 1; i < 4; i++) {
      // Slot i after halving holds one team of the pair at 2i and 2i+1.
      assertTrue(half[i] == teams[2 * i] || half[i] == teams[2 * i + 1]);
    }
    assertEquals(half[1], Phone.context.getOpponent());
    assertNotEquals(half[1], half[2]);
  }
}
