/*
 * Shows a vertically centred list of menu items inside a tiled frame, with a TextScroller panel
 * for the selected item's description. Items are kept as two parallel Vectors of item ids and
 * enabled flags. Each id indexes the label table from GameContext.loadText(1), where entry 2*id is
 * the item name and 2*id+1 its description. Callers run start once, add items, then call load
 * before painting, and restart empties the lists for another session. update runs every tick via
 * setCountdown(1) to scroll an over-long selected name, and confirming passes the selected item id
 * to the app's handleCommand.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrolling list menu screen.
final class ItemMenu implements Screen {
    GameView host;
    private GameContext game;
    /**
     * Item ids, kept index-for-index with enabled; every add and restart changes both lists
     * together.
     */
    private Vector indices;
    private Vector enabled;
    private String[] labels;
    /**
     * Marquee offset in pixels for the selected name, grown by update and wrapped in paint.
     */
    private int scroll;
    private int selected;
    private TextScroller tip;
    private Image topEdge;
    private Image bottomEdge;
    private Image leftEdge;
    private Image rightEdge;
    private Image title;
    /**
     * Set while the first selection's description still has to be shown; load clears it once the
     * labels are available.
     */
    private boolean textPending;

    public ItemMenu(GameContext game, GameView host) {
        this.host = host;
        this.indices = new Vector();
        this.enabled = new Vector();
        this.textPending = false;
        this.game = game;
    }

    // append an item with default enabled state
    public final void addItem(int itemId) {
        this.indices.addElement(new Integer(itemId));
        this.enabled.addElement(new Boolean(true));
    }

    // append an item with explicit enabled state
    public final void addItemWithState(int itemId, boolean on) {
        this.indices.addElement(new Integer(itemId));
        this.enabled.addElement(new Boolean(on));
    }

    // swap the first occurrence of oldId to newId
    public final void replaceItem(int oldId, int newId) {
        // Only the first matching position changes, and the redraw runs even when no item matched.
        for (int i = 0; i < this.indices.size(); i++) {
            if (this.getItemIndex(i) == oldId) {
                this.indices.setElementAt(new Integer(newId), i);
                break;
            }
        }
        host.redraw();
    }

    // first-time menu setup: selection cursor and description scroller
    public final void start() {
        this.selected = 0;
        this.scroll = 0;
        // restart reuses this scroller, so start has to have run before restart.
        this.tip = new TextScroller(this.game, 1);
        this.textPending = true;
    }

    // reset for a fresh menu session, keeping the description scroller
    public final void restart() {
        this.selected = 0;
        this.scroll = 0;
        this.textPending = true;
        // These are new empty lists, so items must be added again before the next load, which
        // reads the selected item.
        this.indices = new Vector();
        this.enabled = new Vector();
        this.tip.reset();
    }

    public final void clearLabels() {
        this.labels = null;
    }

    // lazy-load menu labels + chrome graphics; first description becomes active
    public final void load() throws Exception {
        if (this.labels == null) {
            // Labels survive across load calls and are read again only after clearLabels or
            // unload.
            this.labels = game.loadText(1);
        }

        this.tip.loadImages();

        // Needs at least one item, because the selected position is looked up directly.
        int labelIndex = (this.getItemIndex(this.selected) << 1) + 1;
        if (this.textPending && labelIndex < this.labels.length && this.labels[labelIndex].length() > 0) {
            this.textPending = false;
            this.tip.setText(this.labels[labelIndex]);
        }

        if (this.title == null) {
            this.title = Image.createImage("/MB_gtry.png");
        }

        if (this.topEdge == null) {
            // The frame is built once into screen-wide and screen-tall strips and cached until
            // unload. Source tiles: 10-pixel corners at source x 0 and 24, the top row at y 0 and
            // the bottom row at y 40, a 14-pixel middle piece at x 10, and 4-pixel side pieces of
            // 23 rows at y 17.
            Image edgeImage = Image.createImage("/MB_edg.png");
            this.topEdge = Image.createImage(GameContext.width, 18);
            this.bottomEdge = Image.createImage(GameContext.width, 19);

            // Side strips fill the height left between the top and bottom parts: on a 320-pixel
            // screen, 320 - 37 - 16 = 267.
            int sideHeight = GameContext.height - 37;
            sideHeight -= 16;
            this.leftEdge = Image.createImage(4, sideHeight);
            this.rightEdge = Image.createImage(4, sideHeight);

            Graphics topGraphics = this.topEdge.getGraphics();
            Graphics bottomGraphics = this.bottomEdge.getGraphics();
            Graphics leftGraphics = this.leftEdge.getGraphics();
            Graphics rightGraphics = this.rightEdge.getGraphics();

            int rightX = GameContext.width - 10;
            topGraphics.drawRegion(edgeImage, 0, 0, 10, 18, 0, 0, 0, 20);
            topGraphics.drawRegion(edgeImage, 24, 0, 10, 18, 0, rightX, 0, 20);
            bottomGraphics.drawRegion(edgeImage, 0, 40, 10, 19, 0, 0, 0, 20);
            bottomGraphics.drawRegion(edgeImage, 24, 40, 10, 19, 0, rightX, 0, 20);

            // Middle pieces repeat between the corners and the last one is cut to fit. With width
            // 240, rightX is 230, pieces start at 10, 24, up to 220, and the piece at 220 is 10
            // pixels wide.
            for (int x = 10; x < rightX; x += 14) {
                int segment = 14;
                if (x + 14 > rightX) {
                    segment = rightX - x;
                }
                topGraphics.drawRegion(edgeImage, 10, 0, segment, 18, 0, x, 0, 20);
                bottomGraphics.drawRegion(edgeImage, 10, 40, segment, 19, 0, x, 0, 20);
            }

            for (int x = 0; x < sideHeight; x += 23) {
                int segment = 23;
                if (x + 23 > sideHeight) {
                    segment = sideHeight - x;
                }
                leftGraphics.drawRegion(edgeImage, 0, 17, 4, segment, 0, 0, x, 20);
                rightGraphics.drawRegion(edgeImage, 30, 17, 4, segment, 0, 0, x, 20);
            }
        }

        this.host.setCountdown(1);
    }

    public final void unload() {
        this.labels = null;
        this.topEdge = null;
        this.bottomEdge = null;
        this.leftEdge = null;
        this.rightEdge = null;
        this.title = null;
        this.tip.release();
    }

    public final void update() {
        this.tip.update();
        // Scroll grows 2 pixels per tick and the countdown is re-armed each time, so the menu
        // repaints continuously.
        this.scroll += 2;
        this.host.redraw();
        this.host.setCountdown(1);
    }

    public final void keyPress(int gameKey) {
        switch (gameKey) {
        case 1:
        case 9:
            this.moveSelection(-1);
            return;
        case 2:
        case 15:
            this.moveSelection(1);
            return;
        case 5:
        case 12:
            // The app receives the item id, not its list position.
            this.host.app.handleCommand(this.getItemIndex(this.selected));
            return;
        case 0x11:
            // enable all items
            for (int i = 0; i < this.enabled.size(); i++) {
                this.enabled.setElementAt(new Boolean(true), i);
            }
            this.host.redraw();
            return;
        default:
            return;
        }
    }

    // step selection by delta skipping disabled items, reset description
    private void moveSelection(int delta) {
        int index = this.selected;
        // Walks past disabled items; if no enabled item lies in that direction, the selection,
        // scroll and description stay as they were.
        while ((index += delta) >= 0 && index < this.indices.size()) {
            if (((Boolean) this.enabled.elementAt(index)).booleanValue()) {
                this.selected = index;
                int labelIndex = (this.getItemIndex(index) << 1) + 1;
                // A missing or empty description clears the panel rather than leaving the previous
                // text.
                if (this.labels != null && labelIndex < this.labels.length && this.labels[labelIndex].length() > 0) {
                    this.tip.setText(this.labels[labelIndex]);
                } else {
                    this.tip.reset();
                }
                this.scroll = 0;
                this.host.redraw();
                return;
            }
        }
    }

    // draw border, title, item list with selection highlight and scrolling names
    public final void paint(Graphics g) {
        g.setColor(0x2963ff);
        g.fillRect(0, 0, GameContext.width, GameContext.height);

        g.drawImage(this.topEdge, 0, 2, 20);
        g.drawImage(this.title, GameContext.width >> 1, GameContext.height - 16, 0x11);
        g.drawImage(this.bottomEdge, 0, GameContext.height - 35, 20);
        g.drawImage(this.leftEdge, 0, 20, 20);
        g.drawImage(this.rightEdge, GameContext.width - 4, 20, 20);

        g.setColor(0x3194);
        // Clips to the inner area of the frame, so rows and long names cannot paint over the
        // border.
        g.setClip(4, 21, GameContext.width - 8, GameContext.height - 56);
        g.fillRect(0, 0, GameContext.width, GameContext.height);

        int textWidth = GameContext.width - 8;
        int rowY;
        int labelWidth;
        if (this.labels == null) {
            return;
        }

        g.setFont(this.game.font);
        // Shift binds looser than minus, so this is (height - 15 - fontHeight * count) / 2. For
        // example, height 320, font height 16 and five items start the list at 112.
        rowY = GameContext.height - 15 - this.game.fontHeight * this.indices.size() >> 1;
        g.setColor(0);

        String label;
        for (int i = 0; i < this.indices.size(); i++) {
            // Disabled rows get a dimmer colour, and the selected row gets a full-width bar with
            // dark text.
            if (!((Boolean) this.enabled.elementAt(i)).booleanValue()) {
                g.setColor(8421504);
            } else if (i == this.selected) {
                g.setColor(16777215);
                g.fillRect(0, rowY, GameContext.width, this.game.fontHeight);
                g.setColor(0);
            } else {
                g.setColor(16777215);
            }

            label = this.labels[this.getItemIndex(i) << 1];
            labelWidth = this.game.font.stringWidth(label);
            // A selected name wider than the area scrolls: scroll wraps after labelWidth + 20
            // pixels, and a second right-anchored copy trails the first by that same distance, so
            // the loop runs on with a 20-pixel gap. An unselected long name is left-aligned and
            // cut by the clip, and a short one is centred.
            if (i == this.selected && labelWidth > textWidth) {
                if (this.scroll > labelWidth + 20) {
                    this.scroll -= labelWidth + 20;
                }
                g.drawString(label, labelWidth + 4 - this.scroll, rowY + this.game.fontAscent, 0x18);
                g.drawString(label, (labelWidth << 1) + 24 - this.scroll, rowY + this.game.fontAscent, 0x18);
            } else if (labelWidth > textWidth) {
                g.drawString(label, 4, rowY + this.game.fontAscent, 0x14);
            } else {
                g.drawString(label, GameContext.width >> 1, rowY + this.game.fontAscent, 0x11);
            }
            rowY += this.game.fontHeight;
        }

        // The clip is lifted before the description panel paints, so the panel is not cut to the
        // list area.
        g.setClip(0, 0, GameContext.width, GameContext.height);

        if (this.tip != null) {
            this.tip.paint(g);
        }
    }

    // return item id at position
    private int getItemIndex(int position) {
        return ((Integer) this.indices.elementAt(position)).intValue();
    }
}
