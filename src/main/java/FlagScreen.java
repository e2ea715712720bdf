/*
 * Runs a flag picker: eight flags cut from one vertical strip image are laid out as two rows of
 * four, and each lower-row cell is gated by the game's unlocked table. Keys move a cursor that
 * wraps around the eight cells and skips the chosen and locked ones. The first confirm records the
 * flag and opens a TextScroller dialog, and the second confirm passes control to the app through
 * handleState. The host view is asked to redraw, and setCountdown(1) asks for another update while
 * the dialog still animates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Flag selection screen.
final class FlagScreen implements Screen {
    GameContext game;
    GameView navigator;
    Image flagsImage;
    /**
     * Holds -1 until a flag is confirmed; after that the chosen cell is drawn empty and the cursor
     * can no longer land on it.
     */
    int chosenIndex;
    int cursor;
    /**
     * Created only on the first confirm, so null means no choice yet or that its images failed to
     * load.
     */
    TextScroller dialog;

    public FlagScreen(GameContext game, GameView navigator) {
        this.navigator = navigator;
        this.game = game;
    }

    // clear cursor and selection when entering the screen
    public final void start() {
        this.cursor = 0;
        this.chosenIndex = -1;
    }

    // load flags image and dialog images from the jar
    public final void load() throws Exception {
        this.flagsImage = Image.createImage("/Flags.png");
        if (this.dialog != null) {
            this.dialog.loadImages();
            this.navigator.setCountdown(1);
        }
    }

    // release flags image and dialog images
    public final void unload() {
        this.flagsImage = null;
        if (this.dialog != null) {
            this.dialog.release();
        }
    }

    public final void update() {
        // Animation continues only while the dialog's update reports a change, and each true
        // result re-arms the countdown for one more tick.
        if (this.dialog != null && this.dialog.update()) {
            this.navigator.redraw();
            this.navigator.setCountdown(1);
        }
    }

    // keys 1/9 and 2/15 move by a row, 3/11 and 4/13 by one flag, 5/12 selects
    public final void keyPress(int keyCode) {
        switch (keyCode) {
            case 1:
            case 9:
                this.moveCursor(-4);
                return;
            case 2:
            case 15:
                this.moveCursor(4);
                return;
            case 3:
            case 11:
                this.moveCursor(-1);
                return;
            case 4:
            case 13:
                this.moveCursor(1);
                return;
            case 5:
            case 12:
                if (this.chosenIndex == -1) {
                    this.chosenIndex = this.cursor;
                    // The dialog is keyed by the chosen flag; if its images fail to load, the
                    // screen carries on without it.
                    this.dialog = new TextScroller(this.game, this.chosenIndex);
                    try {
                        this.dialog.loadImages();
                    } catch (Exception ex) {
                        this.dialog = null;
                    }
                    // Moves the cursor off the cell just chosen, because moveCursor skips
                    // chosenIndex.
                    this.moveCursor(1);
                    return;
                }
                this.navigator.app.handleState();
                break;
        }
    }

    // move cursor by delta (col moves +/-1, row moves +/-4); skip selected and locked flags
    private void moveCursor(int delta) {
        do {
            // After the first jump, delta collapses to one cell in the same direction, so blocked
            // cells are skipped one at a time. From cursor 2, a +4 move lands on 6; if unlocked[2]
            // and unlocked[3] are false, it goes on to 7 and then wraps to 0. The loop ends
            // because at most one of cells 0 to 3 is the chosen one.
            this.cursor += delta;
            if (this.cursor < 0) {
                this.cursor += 8;
            } else if (this.cursor > 7) {
                this.cursor -= 8;
            }
            if (delta < 0) {
                delta = -1;
            } else {
                delta = 1;
            }
        } while (this.cursor == this.chosenIndex || (this.cursor > 3 && !this.game.unlocked[this.cursor - 4]));
        // When the cursor rests on cells 1 to 3 and the unlocked entry with that same index is
        // false, the dialog shows strings[35] with its '#' markers filled by strings[27 + cursor]
        // and then strings[31 + cursor]. Any other cell clears the dialog.
        if (this.dialog != null && this.cursor > 0 && this.cursor < 4 && !this.game.unlocked[this.cursor]) {
            String head;
            String middle;
            String text = GameContext.replaceMarker(
                    middle = GameContext
                            .replaceMarker(head = this.game.strings[35], "#", this.game.strings[27 + this.cursor]),
                    "#", this.game.strings[27 + this.cursor + 4]);
            this.dialog.setText(text);
            this.navigator.setCountdown(1);
        } else if (this.dialog != null) {
            this.dialog.reset();
        }
        this.navigator.redraw();
    }

    // draw flag grid menu with cursor, locked overlay, title, and dialog
    public final void paint(Graphics g) {
        int width = this.flagsImage.getWidth();
        // The image stacks the eight flags vertically, so each cell is one eighth of its height.
        int cellHeight = this.flagsImage.getHeight() >> 3;
        // Shift binds looser than plus, so this is (width + 4) * 4: a 30-pixel flag gives a
        // 136-pixel grid, with 4 pixels per cell for outline and gap.
        int gridWidth = width + 4 << 2;
        int gridHeight = cellHeight + 4 << 1;
        int gridX = GameContext.width - gridWidth >> 1;
        int gridY = GameContext.height - gridHeight >> 1;

        g.setColor(65280);
        g.fillRect(0, 0, GameContext.width, GameContext.height);

        int cellX = gridX;
        int cellY = gridY;
        for (int i = 0; i < 8; i++) {
            // A locked lower-row cell shows only a filled block and the chosen cell is left as
            // bare background. The cursor cell gets a one-pixel outline around the flag, which is
            // drawn at +1.
            if (i > 3 && !this.game.unlocked[i - 4]) {
                g.setColor(32768);
                g.fillRect(cellX + 1, cellY + 1, width, cellHeight);
            } else if (i != this.chosenIndex) {
                if (i == this.cursor) {
                    g.setColor(16777215);
                    g.drawRect(cellX, cellY, width + 1, cellHeight + 1);
                }
                g.drawRegion(this.flagsImage, 0, cellHeight * i, width, cellHeight, 0, cellX + 1, cellY + 1, 0x14);
            }
            if (i == 3) {
                cellX = gridX;
                cellY += cellHeight + 4;
            } else {
                cellX += width + 4;
            }
        }

        g.setFont(this.game.font);
        g.setColor(0);
        // Centres the title in the band above the grid; the text changes once a flag is chosen.
        int titleY = (gridY >> 1) - (this.game.fontHeight >> 1);
        if (this.chosenIndex == -1) {
            g.drawString(this.game.strings[6], GameContext.width >> 1, titleY, 0x11);
        } else {
            g.drawString(this.game.strings[0], GameContext.width >> 1, titleY, 0x11);
        }

        // Centres the cursor flag's name in the band between the grid bottom and the screen
        // bottom.
        int hintY = gridY + gridHeight + (GameContext.height - (gridY + gridHeight) >> 1)
                - (this.game.fontHeight >> 1);
        g.drawString(this.game.strings[27 + this.cursor], GameContext.width >> 1, hintY, 0x11);

        if (this.dialog != null) {
            this.dialog.paint(g);
        }
    }

    public final int getChosenIndex() {
        return this.chosenIndex;
    }

    public final int getCursor() {
        return this.cursor;
    }
}
