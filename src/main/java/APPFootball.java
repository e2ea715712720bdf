/*
 * Runs the game as a screen-level state machine: each show method stores a state code in state,
 * builds a screen and hands it to the GameView. The view calls back handleState when that screen
 * finishes and handleCommand when a menu item is chosen. handleState then reads the finished
 * screen (match score, news type, flag choice) to pick the next screen, so state must match the
 * screen that is showing. Training, friendly and cup play are told apart by matchKind, and cup
 * rounds halve teamCodes until one pair is left. Pausing keeps the live screen and state in
 * pendingScreen and savedState for the continue command.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Football game MIDlet.
 */
public class APPFootball extends MIDlet {

    /** Current screen identifier. */
    private byte state;
    /** Kind of match being played: 1 training, 2 friendly, 3 cup. */
    private byte matchKind;
    /** Shared game context. */
    private GameContext context;
    /** View / screen manager. */
    private GameView screenManager;
    /** Currently selected team codes. */
    private byte[] teamCodes;
    /** True if the 8 teams mode is selected. */
    private boolean extendedMode;
    /** The screen that was paused. */
    private Screen pendingScreen;
    /** State to restore when leaving the pause menu. */
    private byte savedState;
    /** Are we starting the app. */
    private boolean started;

    /** Class ctor. */
    public APPFootball() {
        // The display is set on the shared context before GameView is built, so the view receives
        // a context that already holds it.
        this.context = new GameContext();
        this.context.display = Display.getDisplay(this);
        this.screenManager = new GameView(context, this);
        started = false;
    }

    /** Start the application. */
    protected final void startApp()
            throws MIDletStateChangeException {
        // The first start shows the title. Any later start is a resume after pauseApp, so it only
        // unpauses the view and ignores any exception from doing so.
        if (!started) {
            started = true;
            showTitle();
        } else {
            try {
                screenManager.setPaused(false);
            } catch (Exception e) {
            }
        }
    }

    /** Terminate the application. */
    protected final void destroyApp(boolean flag)
            throws MIDletStateChangeException {
        // Clears the view's back reference to this MIDlet.
        screenManager.app = null;
    }

    /** Pause the application. */
    public final void pauseApp() {
        // GameView's loop starts in its constructor and can call this before screenManager is set.
        if (screenManager == null)
            return;
        screenManager.setPaused(true);
        // Only a running match (state 2) or a standalone shoot-out (state 9) is moved into the
        // pause menu; on other screens the view is only paused.
        if (state == 2 || state == 9) {
            pauseGame();
        }
        // Requests garbage collection while the app is in the background.
        System.gc();
    }

    /* ------------------------------------------------------------------ */
    /* State machine                                                       */
    /* ------------------------------------------------------------------ */
    /** Handle the transitions from the current state. */
    public final void handleState() {
        // Called when the current screen is done. The branch is chosen by the state code set when
        // that screen was shown, and each branch ends by showing the next screen, which sets a new
        // state.
        switch (state) {
            case 2:
            case 11:
                {
                    int score;
                    // State 2 is the board match and state 11 the shoot-out after a drawn match.
                    // Both report a signed score whose sign decides the outcome: above zero goes
                    // on as a win, zero as a draw, below zero as a loss.
                    if (state == 2) {
                        score = ((Board) screenManager.getScreen()).getScore();
                    } else {
                        score = ((PenaltyScreen) screenManager.getScreen()).getScore();
                    }

                    int opponent = 0;

                    switch (matchKind) {
                        case 1:
                            // Training only needs a positive score. Winning sets trainingWon,
                            // which enables the friendly, 4-team, 8-team and penalty items of the
                            // play menu.
                            if (score > 0) {
                                showNews(2);
                                context.trainingWon = true;
                            } else {
                                showNews(1);
                            }
                            break;

                        case 2:

                            // A friendly result picks one of five news items by score: -3 or lower
                            // gives news 4, -1 gives 6, 2 or more gives 8. A draw instead goes to
                            // penalties seeded with the board's wins and losses, and that result
                            // comes back here through state 11 with matchKind still 2.
                            if (score < -2) {
                                showNews(4);
                            } else if (score == -2) {
                                showNews(5);
                            } else if (score == -1) {
                                showNews(6);
                            } else if (score == 0) {
                                Board board = (Board) screenManager.getScreen();
                                showPenalties(board.getWins(), board.getLosses());
                            } else if (score == 1) {
                                showNews(7);
                            } else {
                                showNews(8);
                            }

                            // a win over team 1, 2 or 3 unlocks team 5, 6 or 7
                            opponent = context.getOpponent();

                            // Only a positive score against opponent codes 1 to 3 sets that index
                            // in unlocked.
                            if (score > 0 && opponent < 4 && opponent > 0) {
                                context.unlocked[opponent] = true;
                            }
                            break;

                        case 3:

                            // Cup draws go to penalties the same way. teamCodes.length tells the
                            // round: 2 means only the final pair is left, and 4 or 8 means more
                            // rounds follow.
                            if (score == 0) {
                                Board board = (Board) screenManager.getScreen();
                                showPenalties(board.getWins(), board.getLosses());
                            } else if (score > 0) {
                                // Winning with two teams left ends the cup with news 15 and sets
                                // unlocked[0]. A win with 4 or 8 teams gives news 16 or 17, whose
                                // handlers below halve teamCodes for the next round.
                                if (teamCodes.length == 2) {
                                    showNews(15);
                                    context.unlocked[0] = true;
                                } else if (teamCodes.length == 4) {
                                    showNews(16);
                                } else {
                                    showNews(17);
                                }
                            } else {
                                // A cup loss ends the run with news 20, 19 or 18 by round, and
                                // each of these returns to the play menu.
                                if (teamCodes.length == 2) {
                                    showNews(20);
                                } else if (teamCodes.length == 4) {
                                    showNews(19);
                                } else {
                                    showNews(18);
                                }
                            }
                            break;

                        default:
                    }
                    break;
                }
            case 3: // news
                {
                    // The news type decides what follows. Kick-off news sets matchKind before the
                    // match starts, because the result branch above needs it; cup-progress news
                    // advances the bracket; result news ends the run.
                    NewsScreen news = (NewsScreen) screenManager.getScreen();
                    switch (news.getType()) {
                        // Type 0 is the training briefing, the only one that passes true to
                        // openKickoff.
                        case 0:
                            matchKind = 1;
                            openKickoff(true);
                            break;
                        case 3:
                            matchKind = 2;
                            openKickoff(false);
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            matchKind = 3;
                            openKickoff(false);
                            break;
                        // After a win with 4 teams left, the list is halved to the final pair. The
                        // news before the final is 11 in the 4-team mode and 14 in the 8-team
                        // mode, and both lead back to the kick-off cases above.
                        case 16:
                            reduceTeams();
                            if (!extendedMode) {
                                showNews(11);
                            } else {
                                showNews(14);
                            }
                            break;
                        // After a first-round win in the 8-team mode, the list is halved to 4 and
                        // the pairings screen is shown again; its timeout reaches state 8 and news
                        // 13.
                        case 17:
                            reduceTeams();
                            showPairings();
                            break;
                        case 18:
                        case 19:
                        case 20:
                        case 15:
                        case 2:
                        case 1:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            // Clearing teamCodes and matchKind ends any tournament, so the next
                            // cup starts again from generateTeams.
                            teamCodes = null;
                            matchKind = 0;
                            showPlayMenu();
                            break;
                        default:
                    }
                    break;
                }
            // Help (4) and options (5) return to the main menu, while about (6) below returns to
            // the options menu it was opened from.
            case 5:
            case 4:
            case 15:
                showMainMenu();
                break;
            case 6:
                showOptionsMenu();
                break;
            case 7: // flag screen
                {
                    // The two values read from the flag screen become the context pair that news 3
                    // and the friendly after it use.
                    FlagScreen flagScreen = (FlagScreen) screenManager.getScreen();
                    context.setPair(flagScreen.getChosenIndex(), flagScreen.getCursor());
                    showNews(3);
                    break;
                }
            case 8: // tournament screen
                // Reached when the pairings screen times out. The 4-team mode has only its opening
                // news 10; the 8-team mode shows 12 before the first round and 13 once the list is
                // down to 4.
                if (!extendedMode) {
                    showNews(10);
                } else {
                    if (teamCodes.length == 4) {
                        showNews(13);
                    } else {
                        showNews(12);
                    }
                }
                break;
            // State 9 is the standalone shoot-out from the play menu; its result is not scored,
            // and it just returns to the play menu.
            case 9:
                showPlayMenu();
                break;
            case 12: // title
                // The title leads to the language menu until the context reports a locale set.
                if (!context.localeSet) {
                    showLanguageMenu();
                } else {
                    showMainMenu();
                }
                break;
            default:
        }
    }

    /** Perform actions for generic commands. */
    public final void handleCommand(int cmd) {

        // screen stays null unless an ItemMenu is showing. The toggle commands and the language
        // check below call it, so they need a menu on screen.
        ItemMenu screen = null;

        if (screenManager.getScreen() instanceof ItemMenu) {
            screen = (ItemMenu) screenManager.getScreen();
        }

        switch (cmd) {
            case 0: // play
                showPlayMenu();
                break;
            case 1: // options
                showOptionsMenu();
                break;
            case 2:
                showHelpPage();
                break;
            case 3: // exit
                // if in the pause menu
                if (state == 10) {
                    // drop the paused screen
                    pendingScreen = null;
                    // Leaving a paused training match goes to the main menu, and any other paused
                    // match to the play menu; the break skips saving and exiting the app.
                    if (matchKind == 1) {
                        showMainMenu();
                    } else {
                        showPlayMenu();
                    }
                    break;
                }
                //
                // Exit from game
                //
                try {
                    // Settings are saved before the MIDlet is destroyed and the platform notified;
                    // any exception is ignored.
                    context.save();
                    destroyApp(true);
                    notifyDestroyed();
                } catch (Exception e) {
                }
                break;
            case 5:
                // Training pairs team 1 against team 0 before its news, because showNews reads the
                // pair from the context.
                context.setPair(1, 0);
                showNews(0);
                break;
            case 6:
                showFlagScreen();
                break;
            case 7: // 4 teams
                generateTeams(false);
                showPairings();
                break;
            case 8: // 8 teams
                generateTeams(true);
                showPairings();
                break;
            case 9:
                // The standalone shoot-out uses the same pair and passes -1 for both tallies,
                // which showPenalties maps to state 9 instead of 11.
                context.setPair(1, 0);
                showPenalties(-1, -1);
                break;
            case 10: // main menu
                showMainMenu();
                break;
            case 11: // turn sound on
                context.soundEnabled = true;
                context.sound.enabled = true;
                // Each toggle swaps the item for its opposite, so the menu keeps offering the
                // command that undoes the change; showOptionsMenu uses the same pairing when it
                // builds the menu.
                screen.replaceItem(11, 12);
                break;
            case 12: // turn sound off
                context.soundEnabled = false;
                context.sound.enabled = false;
                screen.replaceItem(12, 11);
                break;
            case 13: // turn vibration on
                context.vibrationEnabled = true;
                screen.replaceItem(13, 14);
                break;
            case 14: // turn vibration off
                context.vibrationEnabled = false;
                screen.replaceItem(14, 13);
                break;
            case 15: // about
                showAboutPage();
                break;
            case 16: // match length 4 minutes
                // Match length cycles through 2, 4 and 6 minutes, and the item shown is the
                // command for the next length. With 4 minutes set, item 17 is shown; choosing it
                // sets 6 and shows 18.
                context.matchMinutes = 4;
                screen.replaceItem(16, 17);
                break;
            case 17: // match length 6 minutes
                context.matchMinutes = 6;
                screen.replaceItem(17, 18);
                break;
            case 18: // match length 2 minutes
                context.matchMinutes = 2;
                screen.replaceItem(18, 16);
                break;
            case 19: // continue

                // open the old screen
                screenManager.pushScreen(pendingScreen, false);

                pendingScreen = null;
                state = savedState;
                break;
            case 20: // language
                showLanguageMenu();
                // Returns rather than breaks, so the state 13 check below does not close the
                // language menu as soon as it opens.
                return;
            case 21:
                // Language codes follow the menu's display order 21, 23, 22, 24, 25, so the items
                // as shown set languages 0 to 4 in turn.
                context.setLanguage(0);
                break;
            case 22:
                context.setLanguage(2);
                break;
            case 23:
                context.setLanguage(1);
                break;
            case 24:
                context.setLanguage(3);
                break;
            case 25:
                context.setLanguage(4);
                break;
            case 127: // pause the game
                // Falls through to the empty default, so the state check below still runs, now
                // with state 10.
                pauseGame();
            default:
        }
        // After a language command the language menu closes: the reused menu is cleared with
        // clearLabels and the main menu is built.
        if (state == 13) {
            screen.clearLabels();
            showMainMenu();
        }
    }

    /** Open a match on the board. */
    private void openKickoff(boolean userStart) {
        state = 2;
        Board board = new Board(context, screenManager, userStart);
        screenManager.setScreen(board);
    }

    /** Reuse the current item menu or create a new one. */
    private ItemMenu getMenu() {
        // Reusing the showing ItemMenu keeps one menu instance across menu changes. restart
        // prepares it for the addItem calls that follow, and the caller still passes it to
        // setScreen.
        ItemMenu menu;
        if (screenManager.getScreen() instanceof ItemMenu) {
            menu = (ItemMenu) screenManager.getScreen();
            menu.restart();
        } else {
            menu = new ItemMenu(context, screenManager);
        }
        return menu;
    }

    /** Show the main menu. */
    private void showMainMenu() {

        state = 0; // main menu

        ItemMenu menu = getMenu();

        menu.addItem(0);
        menu.addItem(1);
        menu.addItem(2);
        menu.addItem(3);

        screenManager.setScreen(menu);
    }

    /** Show the play menu. */
    private void showPlayMenu() {

        state = 1; // play menu

        ItemMenu menu = getMenu();

        menu.addItem(5);
        // Items 6 to 9 are added with trainingWon as their state, so they follow whether training
        // has been won.
        menu.addItemWithState(6, context.trainingWon);
        menu.addItemWithState(7, context.trainingWon);
        menu.addItemWithState(8, context.trainingWon);
        menu.addItemWithState(9, context.trainingWon);
        menu.addItem(10);

        screenManager.setScreen(menu);
    }

    /** Show a news screen of the given type. */
    private void showNews(int type) {
        state = 3; // news
        // The news reads the current team and opponent from the context, so callers set the pair
        // first.
        NewsScreen news = new NewsScreen(context, screenManager, (byte) type, context.getTeam(), context.getOpponent());
        screenManager.setScreen(news);
    }

    /** Show the help page. */
    private void showHelpPage() {

        state = 4;

        // Help and about share MenuScreen and differ only in the last argument: 0 here, 1 for
        // about.
        MenuScreen menu = new MenuScreen(context, screenManager, 3, 0);

        screenManager.setScreen(menu);
    }

    /** Show the options menu. */
    private void showOptionsMenu() {
        state = 5;

        ItemMenu menu = getMenu();
        menu.addItem(20);

        // Each option adds the item that switches it the other way: with sound off, item 11 (turn
        // on) is shown; with sound on, item 12.
        if (!context.soundEnabled) {
            menu.addItem(11);
        } else {
            menu.addItem(12);
        }

        if (!context.vibrationEnabled) {
            menu.addItem(13);
        } else {
            menu.addItem(14);
        }

        // Any length other than 2 or 4 minutes shows item 18.
        if (context.matchMinutes == 2) {
            menu.addItem(16);
        } else if (context.matchMinutes == 4) {
            menu.addItem(17);
        } else {
            menu.addItem(18);
        }

        menu.addItem(15);
        menu.addItem(10);

        screenManager.setScreen(menu);
    }

    /** Show the language menu. */
    private void showLanguageMenu() {
        state = 13; // language menu

        ItemMenu menu = getMenu();

        menu.addItem(21);
        menu.addItem(23);
        menu.addItem(22);
        menu.addItem(24);
        menu.addItem(25);

        screenManager.setScreen(menu);
    }

    /** Show the about page. */
    private void showAboutPage() {

        state = 6;

        MenuScreen menu = new MenuScreen(context, screenManager, 3, 1);

        screenManager.setScreen(menu);
    }

    /** Show the flag screen. */
    private void showFlagScreen() {

        state = 7; // flag screen

        FlagScreen flags = new FlagScreen(context, screenManager);

        screenManager.setScreen(flags);
    }

    /** Draw random opponents for a 4 or 8 team tournament. */
    private void generateTeams(boolean eightTeams) {

        // extendedMode records the 8-team mode after teamCodes has been halved, because a length
        // of 4 occurs in both modes.
        if (eightTeams) {
            teamCodes = new byte[8];
            extendedMode = true;
        } else {
            teamCodes = new byte[4];
            extendedMode = false;
        }

        Random random = new Random();
        int[] values = new int[8];

        // Each of the codes 0 to 7 gets a random key in 0..65535; taking codes by descending key
        // gives a random order.
        for (int i = 0; i < 8; i++) {
            values[i] = random.nextInt() & 0xFFFF;
        }

        teamCodes[0] = 1;

        // exclude the first team
        values[1] = -1;

        // Each pass takes the code with the largest remaining key and sets its key to -1 so it is
        // not taken again. For 4 teams, code 1 is followed by three distinct codes drawn from 0
        // and 2 to 7. Consecutive entries form the pairs, and the first pair, holding code 1,
        // becomes the context pair.
        for (int i = 1; i < teamCodes.length; i++) {
            int max = -1;
            int value = 0;
            for (int j = 0; j < 8; j++) {
                if (values[j] > value) {
                    max = j;
                    value = values[j];
                }
            }
            teamCodes[i] = (byte) max;
            values[max] = -1;
        }
        context.setPair(teamCodes[0], teamCodes[1]);
    }

    /** Halve the team list, keeping the first team and one team of each other pair. */
    private void reduceTeams() {

        // Halves the list. Slot 0 keeps code 1, and each later slot i takes one team of the pair
        // at 2i and 2i+1 by a random bit, so the other pairings are settled by chance. Example:
        // [1,a,b,c,d,e,f,g] becomes [1, b or c, d or e, f or g], and the beaten teamCodes[1] is
        // dropped.
        byte[] array = new byte[teamCodes.length >> 1];

        array[0] = teamCodes[0];

        Random random = new Random();

        for (int i = 1; i < array.length; i++) {

            if ((random.nextInt() & 1) != 0) {
                array[i] = teamCodes[i << 1];
            } else {
                array[i] = teamCodes[(i << 1) + 1];
            }
        }
        teamCodes = array;
        // The new first pair is the user's next match.
        context.setPair(teamCodes[0], teamCodes[1]);
    }

    /** Show the tournament pairings screen. */
    private void showPairings() {

        state = 8; // flags screen

        FlagSelectScreen flags = new FlagSelectScreen(context, screenManager, teamCodes);

        screenManager.setScreen(flags);
    }

    /** Show a penalty screen. */
    private void showPenalties(int scored, int conceded) {
        // Tallies of -1 mark the standalone shoot-out (state 9). Real tallies from a drawn match
        // give state 11, whose result handleState scores.
        if (scored == -1) {
            state = 9;
        } else {
            state = 11;
        }
        PenaltyScreen screen = new PenaltyScreen(context, screenManager, scored, conceded);
        screenManager.setScreen(screen);
    }

    /** Pause the current game. */
    private void pauseGame() {
        // The current screen and state are kept so command 19 can push them back; command 3 from
        // this menu discards them.
        pendingScreen = screenManager.getScreen();
        savedState = state;
        state = 10; // pause menu
        ItemMenu menu = getMenu();
        menu.addItem(19);
        menu.addItem(3);
        screenManager.setScreen(menu);
    }

    /** Show the title screen. */
    private void showTitle() {
        state = 12; // title
        screenManager.setScreen(new TitleScreen(context, screenManager));
    }
}
