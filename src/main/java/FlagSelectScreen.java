/*
 * Shows the pairings of the current tournament round on a green panel, two flags per pair joined
 * by a line, and moves on by itself. start lays out the panel and decides whether it must scroll,
 * and paint draws from that layout. update first scrolls the panel one pixel per call up to
 * maxScroll, then counts timer down from 60 and calls the MIDlet's handleState. Team codes select
 * rows of an eight-row flag sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tournament pairings screen.
 */
final class FlagSelectScreen
        implements Screen {

    /** Flag image. */
    private Image flagImage;
    /** Screen manager. */
    GameView manager;
    /** Selected teams. */
    private final byte[] teamCodes;
    /** Context. */
    private GameContext context;
    /** Height of the panel. */
    private int panelHeight;
    /** Number of pixels scrolled. */
    private int scrollAmount;
    /** Max scroll distance in pixels. */
    private int maxScroll;
    /** true if the screen scrolls. */
    private boolean scrolling;
    /** Time before proceeding. */
    private int timer;

    /* ------------------------------------------------------------------ */
    /* Lifecycle                                                           */
    /* ------------------------------------------------------------------ */
    /**
     * Create a screen showing the pairs of flags of a tournament round.
     *
     * @param context reference to the game context
     * @param manager reference to the game view
     * @param teamCodes array of team codes
     */
    public FlagSelectScreen(GameContext context, GameView manager,
            byte[] teamCodes) {
        this.manager = manager;
        this.teamCodes = teamCodes;
        this.context = context;
        // After any scrolling, 60 update calls pass before the screen hands control back.
        timer = 60;
    }

    /** Compute the layout. */
    public final void start() {
        // Panel height is a 5-pixel margin, the title line, 2, two round headings of fontHeight+10
        // each in the 8-team mode (the << applies to the whole sum), 5, and 22 per pair. With
        // fontHeight 12 and 8 teams this is 5+12+2+44+5+88 = 156; with 4 teams it is 68.
        panelHeight = 5 + context.fontHeight + 2 + (teamCodes.length == 8 ? context.fontHeight + 5 + 5 << 1 : 0) + 5
                + 22 * (teamCodes.length >> 1);
        scrollAmount = 0;
        if (panelHeight > manager.getHeight()) {
            // A panel taller than the view scrolls by its excess plus 20, so with the 10-pixel top
            // offset used in paint its bottom ends 10 pixels above the bottom of the view.
            maxScroll = panelHeight - manager.getHeight() + 20;
            scrolling = true;
            return;
        }
        scrolling = false;
        maxScroll = 0;
    }

    /** Load flag images. */
    public final void load() throws Exception {
        flagImage = Image.createImage("/Flags.png");
        manager.setCountdown(1);
    }

    /** Unload flags. */
    public final void unload() {
        flagImage = null;
    }

    /* ------------------------------------------------------------------ */
    /* Rendering                                                           */
    /* ------------------------------------------------------------------ */
    /** Render the pairings. */
    public final void paint(Graphics g) {
        int cellWidth = flagImage.getWidth();
        // The flag sheet stacks 8 flags vertically, so a team code is its row.
        int cellHeight = flagImage.getHeight() >> 3;
        g.setColor(0xFF00);
        g.fillRect(0, 0, GameContext.width, GameContext.height);

        int extended = teamCodes.length == 8 ? 1 : 0;

        int y;

        // A panel that fits is centred vertically; otherwise it starts 10 pixels down and moves up
        // by scrollAmount.
        if (panelHeight < GameContext.height) {
            y = GameContext.height - panelHeight >> 1;
        } else {
            y = 10 - scrollAmount;
        }

        g.setColor(0x8000);
        g.fillRect(10, y, GameContext.width - 20, panelHeight);

        g.setColor(0x0);
        g.drawRect(10, y, GameContext.width - 20, panelHeight);

        int teams = 0;

        // The title string depends on round size: 1 for 8 teams, 14 for 4, 17 for the final pair.
        if (teamCodes.length == 8) {
            teams = 1;
        } else if (teamCodes.length == 4) {
            teams = 14;
        } else {
            teams = 17;
        }

        g.setColor(0x0);
        g.fillRect(10, y, GameContext.width - 20, context.fontHeight);

        g.setColor(0xFFFFFF);
        g.setFont(context.font);
        g.drawString(context.strings[teams],
                GameContext.width >> 1, y, Graphics.TOP | Graphics.HCENTER);

        y = y + context.fontHeight + 5;

        int ox;
        // Centres two flags plus the 10-pixel line between them.
        ox = GameContext.width - (cellWidth << 1) - 10 >> 1;


        for (int j = 0; j < teamCodes.length; j += 2) {

            // In the 8-team mode a heading precedes pair 0 and pair 2 (j equal to 4), using
            // strings 2 and 3.
            if (extended != 0 && (j == 0 || j == 4)) {
                y = y + 5;
                g.drawString(context.strings[2 + (j >> 2)],
                        GameContext.width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y = y + context.fontHeight + 5;
            }

            // flag 1
            int x = ox;
            g.drawRegion(flagImage, 0, cellHeight * teamCodes[j], cellWidth, cellHeight,
                    0, x, y,
                    Graphics.LEFT | Graphics.TOP);

            x = x + cellWidth;

            // arrow line
            if (j == 0 && (timer & 0x4) == 0) {
                g.setColor(0x0);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawLine(x, y + (cellHeight >> 1), x + 10, y + (cellHeight >> 1));

            x = x + 10;

            // flag 2
            g.drawRegion(flagImage, 0, cellHeight * teamCodes[j + 1], cellWidth, cellHeight,
                    0, x, y,
                    Graphics.LEFT | Graphics.TOP);

            y = y + cellHeight + 5;
        }
    }

    /** Process a key pressed event. */
    public final void keyPress(int keyCode) {
    }

    /* ------------------------------------------------------------------ */
    /* State machine                                                       */
    /* ------------------------------------------------------------------ */
    /** Update the screen. */
    public final void update() {
        // Scrolling runs to its end first; only then does the countdown start, and reaching zero
        // hands control to the MIDlet's handleState, which finds state 8.
        if (!scrolling) {
            timer--;
            if (timer <= 0) {
                manager.app.handleState();
            }
        } else {
            scrollAmount++;
            if (scrollAmount > maxScroll) {
                scrollAmount = maxScroll;
                scrolling = false;
            }
        }
        manager.setCountdown(1);
        manager.redraw();
    }
}
