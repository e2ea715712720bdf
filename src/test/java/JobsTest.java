/*
 * Drives the game through the Phone helper, one JUnit test per feature, by pressing keys, choosing
 * menu items by id and reading private fields by name. The shared helpers build up a start state
 * in order: mainMenu starts fresh in English, training and openedMode go on from there into a
 * mode, and kickOff waits until the Board reports state 0. Phone.context is the GameContext
 * instance, so tests check saved settings on it directly. Phone.start(false) is used after
 * choosing 3 on the main menu to check what a second start reads back from the preference record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** One test a job, through APPFootball as MicroEmulator runs it. */
public class JobsTest {
  /**
   * Item ids the main menu is expected to show; 3 on it ends the run.
   */
  private static final List<Integer> MAIN = Arrays.asList(0, 1, 2, 3);
  /**
   * Item ids the play menu is expected to show; mode tests pick 5, 6, 7 or 9 from it.
   */
  private static final List<Integer> PLAY = Arrays.asList(5, 6, 7, 8, 9, 10);

  /** A first start in English, on the main menu. */
  private static void mainMenu() throws Exception {
    Phone.start(true);
    Phone.press(Phone.FIRE);
    Phone.choose(21);
    assertEquals(MAIN, Phone.items());
  }

  /** Waits for the match and its kick-off, pressing keys to hurry the training lines. */
  private static Board kickOff() {
    Phone.await("the match", () -> Phone.screen() instanceof Board);
    Board board = (Board) Phone.screen();
    // Presses FIRE once per check until the board's state reaches 0.
    while ((Integer) Phone.get(board, "currentState") != 0) {
      Phone.press(Phone.FIRE);
    }
    return board;
  }

  /** From a first start to the kick-off of a training match. */
  private static Board training() throws Exception {
    mainMenu();
    Phone.choose(0);
    Phone.choose(5);
    assertEquals(0, Phone.news());
    return kickOff();
  }

  /** From a first start, as if the training match were won, into the play menu's item id. */
  private static void openedMode(int id) throws Exception {
    mainMenu();
    // Sets the flag in memory instead of winning the training match, so the other play items can
    // be chosen.
    Phone.context.trainingWon = true;
    Phone.choose(0);
    Phone.choose(id);
  }

  @Test
  public void startShowsTheTitleThenTheLanguageMenuOrOnceSavedTheMainMenu() throws Exception {
    Phone.start(true);
    // The first start shows item 21, which mainMenu uses for English, among five ids.
    assertEquals(Arrays.asList(21, 23, 22, 24, 25), Phone.items());
    Phone.choose(21);
    Phone.choose(3);
    Phone.start(false);
    Phone.press(Phone.FIRE);
    assertEquals(MAIN, Phone.items());
  }

  @Test
  public void languageMenuReloadsTheMenusInTheChosenLanguage() throws Exception {
    Phone.start(true);
    Phone.press(Phone.FIRE);
    Phone.choose(23);
    assertEquals(MAIN, Phone.items());
    // Choosing 23 gives German labels, so the first label reads "Spielen".
    assertEquals("Spielen", ((String[]) Phone.get(Phone.screen(), "labels"))[0]);
    Phone.choose(1);
    Phone.choose(20);
    Phone.choose(25);
    assertEquals(MAIN, Phone.items());
    assertEquals("Jugar", ((String[]) Phone.get(Phone.screen(), "labels"))[0]);
    // Language 4 is the index the GameContext constructor gives an "es" locale.
    assertEquals(4, Phone.context.language);
  }

  @Test
  public void menusLeadToThePlayMenuTheHelpAndAboutPagesAndBack() throws Exception {
    mainMenu();
    Phone.choose(0);
    assertEquals(PLAY, Phone.items());
    Phone.press(Phone.DOWN);
    // One DOWN press is expected to leave selected at 5.
    assertEquals(5, (int) (Integer) Phone.get(Phone.screen(), "selected"));
    Phone.choose(10);
    Phone.choose(2);
    Phone.await("the help page", () -> Phone.screen() instanceof MenuScreen);
    assertEquals("HOW TO PLAY", ((String[]) Phone.get(Phone.screen(), "lines"))[0]);
    Phone.press(Phone.DOWN);
    // Scrolling moves by one line, and that line is GameContext.fontHeight.
    assertEquals(Phone.context.fontHeight, (int) (Integer) Phone.get(Phone.screen(), "scrollOffset"));
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(MAIN, Phone.items());
    Phone.choose(1);
    Phone.choose(15);
    Phone.await("the about page", () -> Phone.screen() instanceof MenuScreen);
    assertEquals("APPFOOTBALL", ((String[]) Phone.get(Phone.screen(), "lines"))[0]);
    Phone.press(Phone.FIRE);
    assertEquals(Arrays.asList(20, 12, 14, 16, 15, 10), Phone.items());
  }

  @Test
  public void optionsAreSavedOnExitAndReadAtTheNextStart() throws Exception {
    mainMenu();
    Phone.choose(1);
    Phone.choose(12);
    Phone.choose(14);
    Phone.choose(16);
    // Each toggle swaps its item for a neighbouring id: 12 becomes 11, 14 becomes 13 and 16
    // becomes 17.
    assertEquals(Arrays.asList(20, 11, 13, 17, 15, 10), Phone.items());
    // The sound player is updated at once, before anything is saved.
    assertFalse(Phone.context.sound.enabled);
    Phone.choose(10);
    Phone.choose(3);
    Phone.start(false);
    Phone.press(Phone.FIRE);
    assertEquals(MAIN, Phone.items());
    assertFalse(Phone.context.soundEnabled);
    assertFalse(Phone.context.vibrationEnabled);
    // After the restart, matchMinutes is expected to read back as 4.
    assertEquals(4, Phone.context.matchMinutes);
    Phone.choose(1);
    assertEquals(Arrays.asList(20, 11, 13, 17, 15, 10), Phone.items());
  }

  @Test
  public void winningTheTrainingMatchOpensTheOtherModes() throws Exception {
    training();
    Phone.cheat();
    // news is expected to be 0 when training starts and 2 after the win.
    assertEquals(2, Phone.news());
    assertEquals(PLAY, Phone.items());
    assertEquals(Arrays.asList(true, true, true, true, true, true), Phone.get(Phone.screen(), "enabled"));
  }

  @Test
  public void friendlyPicksBothTeamsPassesLockedOnesAndAWinUnlocksATeam() throws Exception {
    openedMode(6);
    Phone.await("the flag screen", () -> Phone.screen() instanceof FlagScreen);
    FlagScreen flags = (FlagScreen) Phone.screen();
    Phone.press(Phone.LEFT);
    // The cursor wraps, so LEFT from flag 0 lands on flag 3.
    assertEquals(3, flags.getCursor());
    Phone.press(Phone.RIGHT);
    assertEquals(0, flags.getCursor());
    Phone.press(Phone.FIRE);
    assertEquals(0, flags.getChosenIndex());
    assertEquals(1, flags.getCursor());
    String[] hint = Phone.get(flags.dialog, "lines");
    // The dialog's lines are joined with spaces to compare the whole hint.
    assertEquals("Beat Borealis to unlock Fennland", String.join(" ", hint));
    Phone.press(Phone.FIRE);
    assertEquals(3, Phone.news());
    assertEquals(0, Phone.context.getTeam());
    assertEquals(1, Phone.context.getOpponent());
    kickOff();
    Phone.cheat();
    assertEquals(8, Phone.news());
    // Only the beaten opponent, index 1, becomes unlocked.
    assertArrayEquals(new boolean[] {false, true, false, false}, Phone.context.unlocked);
  }

  @Test
  public void fourTeamCupPairsTheTeamsSettlesADrawOnPenaltiesAndUnlocksATeam() throws Exception {
    openedMode(7);
    Phone.await("the pairings", () -> Phone.screen() instanceof FlagSelectScreen);
    byte[] draw = Phone.get(Phone.app, "teamCodes");
    assertEquals(4, draw.length);
    // The first pairing code is expected to be 1.
    assertEquals(1, draw[0]);
    assertEquals(10, Phone.news());
    Board board = kickOff();
    // Moves the start back by one second more than the match length, so with matchMinutes 2 it
    // moves back by 121,000 ms.
    Phone.set(board, "matchStartTime", System.currentTimeMillis() - (Phone.context.matchMinutes * 60 + 1) * 1000L);
    Phone.await("the shoot-out", () -> Phone.screen() instanceof PenaltyScreen);
    // A score of 0 is expected at the shoot-out, and the draw is settled there.
    assertEquals(0, board.getScore());
    Phone.cheat();
    assertEquals(16, Phone.news());
    byte[] final2 = Phone.get(Phone.app, "teamCodes");
    assertEquals(1, final2[0]);
    // The final opponent is one of the other pair's two teams.
    assertTrue(final2[1] == draw[2] || final2[1] == draw[3]);
    assertEquals(11, Phone.news());
    kickOff();
    Phone.cheat();
    assertEquals(15, Phone.news());
    assertTrue(Phone.context.unlocked[0]);
    assertEquals(PLAY, Phone.items());
  }

  @Test
  public void penaltyChallengeScoresGuessesAndKeepsItsRecord() throws Exception {
    openedMode(9);
    Phone.await("the challenge", () -> Phone.screen() instanceof PenaltyScreen);
    PenaltyScreen penalties = (PenaltyScreen) Phone.screen();
    // A fresh start has bestTotal and bestMatch at 0, which gives this banner.
    assertEquals("Record: 0 goals in 0 matches", String.join(" ", (String[]) Phone.get(penalties.banner, "lines")));
    Phone.await("the first match", () -> penalties.phase == 2);
    Phone.cheat();
    // one shot each way: a right guess scores, or saves
    for (int round = 1; round <= 2; round++) {
      int turn = round;
      Phone.await("shot " + round, () -> penalties.matchIndex == 1 && penalties.round == turn && penalties.phase == 3);
      // the zone is picked after the phase is set: read it a frame later
      int frame = penalties.timer;
      Phone.await("the zone drawn", () -> penalties.timer != frame);
      // Presses the digit key that matches the zone, so each guess is right.
      Phone.press('0' + penalties.targetZone);
      Phone.await("the shot taken", () -> penalties.phase == 5);
    }
    assertEquals(1, penalties.goalsScored);
    assertEquals(0, penalties.goalsConceded);
    // with no more guesses the player's shots are saved and theirs go in, until round 10
    assertEquals(PLAY, Phone.items());
    // The expected record is 4 goals over 2 matches once guessing stops.
    assertEquals("4 goals", penalties.mainMessage);
    assertEquals("in 2 matches", penalties.subMessage);
    Phone.choose(10);
    Phone.choose(3);
    Phone.start(false);
    // Reads the record back through the constructor, which loads bytes 5 and 6 of the saved
    // record.
    assertEquals(4, Phone.context.bestTotal);
    assertEquals(2, Phone.context.bestMatch);
  }

  @Test
  public void matchKeysMoveThePlayerAGoalCountsAndHalfTimeSwitchesSides() throws Exception {
    Board board = training();
    Walker player = Phone.get(board, "selected");
    int x = player.getPosition().getX();
    Phone.press(Phone.RIGHT);
    Phone.await("the player running right", () -> player.getPosition().getX() > x + 4);
    Sprite ball = Phone.get(board, "selector");
    ball.setTarget(null);
    // Sends the ball along y at the far end, 354 on the 384-pixel field, to score without playing.
    ball.getVelocity().setXY(0, 100);
    ball.getPosition().set(128, 354);
    // the prompt is set after the score and the side, so wait for both
    Phone.await("the goal", () -> board.getScore() == 1 && Phone.context.strings[7] == Phone.get(board, "prompt"));
    Phone.await("the next kick-off", () -> (Integer) Phone.get(board, "currentState") == 0);
    // Moves the start back by half the match plus one second, so with matchMinutes 2 it moves back
    // by 61,000 ms.
    Phone.set(board, "matchStartTime", System.currentTimeMillis() - (Phone.context.matchMinutes * 30 + 1) * 1000L);
    // Half time is expected to flip the board and show strings[8].
    Phone.await("half time", () -> (Boolean) Phone.get(board, "boardFlipped") && Phone.context.strings[8] == Phone.get(board, "prompt"));
    // second half: the player leaving the flipped view hands control to the one nearest the ball
    Phone.await("the second-half kick-off", () -> (Integer) Phone.get(board, "currentState") == 0);
    Walker[] units = Phone.get(board, "units");
    // Picks the first unit on the other side from the starting player to hold the ball.
    Walker carrier = Arrays.stream(units).filter(w -> w.isReversed() != player.isReversed()).findFirst().get();
    carrier.getPosition().set(128, 300);
    ball.setTarget(carrier);
    frames(board, 3);
    // renderAngleY is expected to be 0 three frames after the ball is handed to the carrier.
    assertEquals(0, (int) Phone.get(board, "renderAngleY"));
    Walker away = Phone.get(board, "selected");
    away.getPosition().set(128, 40);
    frames(board, 3);
    // Moving the selected player to y 40 should pass control to another unit within three frames.
    assertNotSame(away, Phone.get(board, "selected"));
  }

  private static void frames(Board board, int count) {
    // Counts from the current frame, so the wait covers count new frames.
    int start = Phone.get(board, "frameCounter");
    Phone.await(count + " frames", () -> (Integer) Phone.get(board, "frameCounter") >= start + count);
  }

  @Test
  public void pauseMenuContinuesTheSameMatchOrLeavesIt() throws Exception {
    Board board = training();
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals(Arrays.asList(19, 3), Phone.items());
    Phone.choose(19);
    Phone.await("the match again", () -> Phone.screen() != null && !(Phone.screen() instanceof ItemMenu));
    // Resuming must return the same Board object, not a new match.
    assertSame(board, Phone.screen());
    Phone.press(Phone.RIGHT_SOFT);
    Phone.choose(3);
    assertEquals(MAIN, Phone.items());
  }

  @Test
  public void cheatCodeEndsTheMatchThreeGoalsUpOnlyWhenTypedInOrder() throws Exception {
    Board board = training();
    Phone.press('#', '*', '1', '#', '#');
    // The cheat keys typed in the wrong order must not set the score to 3.
    assertNotEquals(3, board.getScore());
    Phone.cheat();
    assertEquals(3, board.getScore());
    // State 5 is expected once the cheat ends the match.
    Phone.await("full time", () -> (Integer) Phone.get(board, "currentState") == 5);
  }
}
