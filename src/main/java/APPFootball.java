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
    /** Secondary state identifier. */
    private byte subState;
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
        this.context = new GameContext();
        this.context.display = Display.getDisplay(this);
        this.screenManager = new GameView(context, this);
        started = false;
    }

    /** Start the application. */
    protected final void startApp()
            throws MIDletStateChangeException {
        if (!started) {
            started = true;
            showSplash();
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
        screenManager.app = null;
    }

    /** Pause the application. */
    public final void pauseApp() {
        // GameView's loop starts in its constructor and can call this before screenManager is set.
        if (screenManager == null)
            return;
        screenManager.setPaused(true);
        if (state == 2 || state == 9) {
            pauseGame();
        }
        System.gc();
    }

    /* ------------------------------------------------------------------ */
    /* State machine                                                       */
    /* ------------------------------------------------------------------ */
    /** Handle the transitions from the current state. */
    public final void handleState() {
        switch (state) {
            case 2:
            case 11:
                {
                    int score;
                    if (state == 2) {
                        score = ((Board) screenManager.getScreen()).getScore();
                    } else {
                        score = ((PenaltyScreen) screenManager.getScreen()).getScore();
                    }

                    int rounds = 0;

                    switch (subState) {
                        case 1:
                            if (score > 0) {
                                showSelection(2);
                                context.trainingWon = true;
                            } else {
                                showSelection(1);
                            }
                            break;

                        case 2:

                            if (score < -2) {
                                showSelection(4);
                            } else if (score == -2) {
                                showSelection(5);
                            } else if (score == -1) {
                                showSelection(6);
                            } else if (score == 0) {
                                Board board = (Board) screenManager.getScreen();
                                showMatchResult(board.getWins(), board.getLosses());
                            } else if (score == 1) {
                                showSelection(7);
                            } else {
                                showSelection(8);
                            }

                            // unlock the current slot on a positive result
                            rounds = context.getOpponent();

                            if (score > 0 && rounds < 4 && rounds > 0) {
                                context.unlocked[rounds] = true;
                            }
                            break;

                        case 3:

                            if (score == 0) {
                                Board board = (Board) screenManager.getScreen();
                                showMatchResult(board.getWins(), board.getLosses());
                            } else if (score > 0) {
                                if (teamCodes.length == 2) {
                                    showSelection(15);
                                    context.unlocked[0] = true;
                                } else if (teamCodes.length == 4) {
                                    showSelection(16);
                                } else {
                                    showSelection(17);
                                }
                            } else {
                                if (teamCodes.length == 2) {
                                    showSelection(20);
                                } else if (teamCodes.length == 4) {
                                    showSelection(19);
                                } else {
                                    showSelection(18);
                                }
                            }
                            break;

                        default:
                    }
                    break;
                }
            case 3: // news
                {
                    NewsScreen news = (NewsScreen) screenManager.getScreen();
                    switch (news.getType()) {
                        case 0:
                            subState = 1;
                            openKickoff(true);
                            break;
                        case 3:
                            subState = 2;
                            openKickoff(false);
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            subState = 3;
                            openKickoff(false);
                            break;
                        case 16:
                            reduceTeams();
                            if (!extendedMode) {
                                showSelection(11);
                            } else {
                                showSelection(14);
                            }
                            break;
                        case 17:
                            reduceTeams();
                            showFlags();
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
                            teamCodes = null;
                            subState = 0;
                            showSettings();
                            break;
                        default:
                    }
                    break;
                }
            case 5:
            case 4:
            case 15:
                showMainMenu();
                break;
            case 6:
                showPauseMenu();
                break;
            case 7: // flag screen
                {
                    FlagScreen flagScreen = (FlagScreen) screenManager.getScreen();
                    context.setPair(flagScreen.getChosenIndex(), flagScreen.getCursor());
                    showSelection(3);
                    break;
                }
            case 8: // tournament screen
                if (!extendedMode) {
                    showSelection(10);
                } else {
                    if (teamCodes.length == 4) {
                        showSelection(13);
                    } else {
                        showSelection(12);
                    }
                }
                break;
            case 9:
                showSettings();
                break;
            case 12: // title
                if (!context.localeSet) {
                    showHelpMenu();
                } else {
                    showMainMenu();
                }
                break;
            default:
        }
    }

    /** Perform actions for generic commands. */
    public final void handleCommand(int cmd) {

        ItemMenu screen = null;

        if (screenManager.getScreen() instanceof ItemMenu) {
            screen = (ItemMenu) screenManager.getScreen();
        }

        switch (cmd) {
            case 0: // play
                showSettings();
                break;
            case 1: // settings
                showPauseMenu();
                break;
            case 2:
                showGameMenu();
                break;
            case 3: // exit
                // if in the pause menu
                if (state == 10) {
                    // drop the paused screen
                    pendingScreen = null;
                    if (subState == 1) {
                        showMainMenu();
                    } else {
                        showSettings();
                    }
                    break;
                }
                //
                // Exit from game
                //
                try {
                    context.save();
                    destroyApp(true);
                    notifyDestroyed();
                } catch (Exception e) {
                }
                break;
            case 5:
                context.setPair(1, 0);
                showSelection(0);
                break;
            case 6:
                showPlayScreen();
                break;
            case 7: // 4 teams
                generateTeams(false);
                showFlags();
                break;
            case 8: // 8 teams
                generateTeams(true);
                showFlags();
                break;
            case 9:
                context.setPair(1, 0);
                showMatchResult(-1, -1);
                break;
            case 10: // main menu
                showMainMenu();
                break;
            case 11: // turn sound on
                context.soundEnabled = true;
                context.sound.enabled = true;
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
            case 15: // confirm restart
                showConfirm();
                break;
            case 16: // match length 4 minutes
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
            case 20: // help
                showHelpMenu();
                return;
            case 21:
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
                pauseGame();
            default:
        }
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
    private void showSettings() {

        state = 1; // play menu

        ItemMenu menu = getMenu();

        menu.addItem(5);
        menu.addItemWithState(6, context.trainingWon);
        menu.addItemWithState(7, context.trainingWon);
        menu.addItemWithState(8, context.trainingWon);
        menu.addItemWithState(9, context.trainingWon);
        menu.addItem(10);

        screenManager.setScreen(menu);
    }

    /** Show a news screen of the given type. */
    private void showSelection(int type) {
        state = 3; // news
        NewsScreen news = new NewsScreen(context, screenManager, (byte) type, context.getTeam(), context.getOpponent());
        screenManager.setScreen(news);
    }

    /** Show the text screen opened from the main menu. */
    private void showGameMenu() {

        state = 4;

        MenuScreen menu = new MenuScreen(context, screenManager, 3, 0);

        screenManager.setScreen(menu);
    }

    /** Show the options menu. */
    private void showPauseMenu() {
        state = 5;

        ItemMenu menu = getMenu();
        menu.addItem(20);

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

    /** Show the help menu. */
    private void showHelpMenu() {
        state = 13; // help menu

        ItemMenu menu = getMenu();

        menu.addItem(21);
        menu.addItem(23);
        menu.addItem(22);
        menu.addItem(24);
        menu.addItem(25);

        screenManager.setScreen(menu);
    }

    /** Show confirmation screen to restart a match. */
    private void showConfirm() {

        state = 6;

        MenuScreen menu = new MenuScreen(context, screenManager, 3, 1);

        screenManager.setScreen(menu);
    }

    /** Show the flag screen. */
    private void showPlayScreen() {

        state = 7; // flag screen

        FlagScreen flags = new FlagScreen(context, screenManager);

        screenManager.setScreen(flags);
    }

    /** Draw random opponents for a 4 or 8 team tournament. */
    private void generateTeams(boolean eightTeams) {

        if (eightTeams) {
            teamCodes = new byte[8];
            extendedMode = true;
        } else {
            teamCodes = new byte[4];
            extendedMode = false;
        }

        Random random = new Random();
        int[] values = new int[8];

        for (int i = 0; i < 8; i++) {
            values[i] = random.nextInt() & 0xFFFF;
        }

        teamCodes[0] = 1;

        // exclude the first team
        values[1] = -1;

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
        context.setPair(teamCodes[0], teamCodes[1]);
    }

    /** Show the tournament pairings screen. */
    private void showFlags() {

        state = 8; // flags screen

        FlagSelectScreen flags = new FlagSelectScreen(context, screenManager, teamCodes);

        screenManager.setScreen(flags);
    }

    /** Show a penalty screen. */
    private void showMatchResult(int score, int sets) {
        if (score == -1) {
            state = 9;
        } else {
            state = 11;
        }
        PenaltyScreen screen = new PenaltyScreen(context, screenManager, score, sets);
        screenManager.setScreen(screen);
    }

    /** Pause the current game. */
    private void pauseGame() {
        pendingScreen = screenManager.getScreen();
        savedState = state;
        state = 10; // pause menu
        ItemMenu menu = getMenu();
        menu.addItem(19);
        menu.addItem(3);
        screenManager.setScreen(menu);
    }

    /** Show the title screen. */
    private void showSplash() {
        state = 12; // title
        screenManager.setScreen(new TitleScreen(context, screenManager));
    }
}
