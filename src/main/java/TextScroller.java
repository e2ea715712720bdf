import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * News view scroller.
 */
public final class TextScroller {

    /** Finite state machine states. */
    private byte state = 0;
    /** Cached manager portrait. */
    private Image buffer;
    /** Height of scroll window. */
    private int windowHeight;
    /** Wrapped text lines. */
    private String[] lines;
    /** Text height beyond the scroll window. */
    private int overflow;
    /** Remaining text scroll in pixels. */
    private int scrollLeft;
    /** Window offset below its final position. */
    private int topOffset;
    /** Portrait offset below its final position. */
    private int scrollOffset;
    /** Frames left in the current phase. */
    private int timer;
    /** Update mark. True if scroller should update this round. */
    private boolean flipped;
    /** Height of the portrait. */
    private int cellHeight;
    /** Width of the portrait. */
    private int cellWidth;
    /** Index of the portrait in the sheet. */
    private int index;
    /** Reference to the shared game context. */
    private GameContext context;

    /* ------------------------------------------------------------------ */
    /* Lifecycle                                                           */
    /* ------------------------------------------------------------------ */
    /** Create an instance of a text scroller. */
    TextScroller(GameContext context, int index) {
        this.index = index;
        this.context = context;
    }

    /** Load the manager portrait. */
    public final void loadImages() throws Exception {
        if (buffer != null) {
            return;
        }
        Image image = Image.createImage("/Managers.png");
        cellWidth = image.getWidth() >> 1;
        cellHeight = image.getHeight() >> 2;
        buffer = Image.createImage(cellWidth, cellHeight);
        Graphics g = buffer.getGraphics();
        g.drawImage(image, -((index >> 2) * cellWidth), -((index & 3) * cellHeight),
                Graphics.LEFT | Graphics.TOP);
    }

    /** Release the portrait. */
    public final void release() {
        buffer = null;
    }

    /* ------------------------------------------------------------------ */
    /* Rendering                                                           */
    /* ------------------------------------------------------------------ */
    /** Render the scroller. */
    final void paint(Graphics g) {

        if (state == 0) {
            return;
        }

        final int DX = cellWidth + 2;

        int y1 = GameContext.height - windowHeight + topOffset;

        if (y1 >= GameContext.height) {
            return;
        }

        int tx = y1 + scrollLeft - overflow;

        g.setColor(0);
        g.fillRect(0, y1, GameContext.width, windowHeight);

        int y = scrollOffset + GameContext.height - cellHeight;

        // draw cached portrait
        g.drawImage(buffer, 1, y + 1,
                Graphics.LEFT | Graphics.TOP);

        g.drawRect(0, y, (cellWidth) + 1, cellHeight + 1);

        g.setColor(0xFFFFFF);
        g.setFont(context.font);

        // render the lines
        g.setClip(0, y1, GameContext.width, GameContext.height - y1);
        for (int i = 0; i < lines.length; i++) {
            // draw line on screen
            g.drawString(lines[i], DX, tx, Graphics.LEFT | Graphics.TOP);
            tx = tx + context.fontHeight;
            if (tx > GameContext.height) {
                break;
            }
        }
        g.setClip(0, 0, GameContext.width, GameContext.height);
    }

    /* ------------------------------------------------------------------ */
    /* State machine                                                       */
    /* ------------------------------------------------------------------ */
    /** Update the object. */
    public final boolean update() {

        if (state == 0) {
            return false;
        }

        switch (state) {

            case 1: // start

                // decrement offset
                topOffset = GameContext.approach(topOffset);
                scrollOffset = GameContext.approach(scrollOffset);

                // check to update
                if (topOffset == 0) {
                    flipped = true;
                    state = 2;
                }
                break;

            case 2: // draw text

                scrollOffset = GameContext.approach(scrollOffset);

                if (flipped) {
                    scrollLeft--;
                }

                flipped = !flipped;

                if (scrollLeft <= 0) {

                    // put limit
                    scrollLeft = 0;

                    // check to update
                    if (scrollOffset == 0) {
                        state = 3;
                        timer = 20;
                    }
                }
                break;

            case 3: // pause

                // decrement the timer
                --timer;

                // check to update
                if (timer == 0) {
                    state = 4;
                    timer = 20;
                }
                break;

            case 4: // finish

                // decrement the timer
                --timer;

                topOffset = GameContext.recede(topOffset);
                scrollOffset = GameContext.recede(scrollOffset);

                // check to update
                if (timer == 0) {
                    state = 0;
                }
                break;
            default:
        }
        return true;
    }

    /** Set the text to be printed. */
    final void setText(String text) {

        // word-wrap the text
        lines = GameContext.wrapText(text, GameContext.width - cellWidth - 2, context.font);

        // reset state
        scrollOffset = cellHeight;
        state = 1;

        // calculate scrolling parameters
        int totalHeight = lines.length * context.fontHeight;
        int height = buffer.getHeight();

        if (totalHeight > height) {
            overflow = totalHeight - height;
            windowHeight = height;
        } else {
            overflow = 0;
            windowHeight = totalHeight;
        }

        // update scroll offsets
        scrollLeft = overflow;
        topOffset = windowHeight;
    }

    /** Reset the scroller. */
    final void reset() {
        // reset state
        state = 0;
        lines = new String[0];
        scrollLeft = 0;
        scrollOffset = cellHeight;
    }

    /** Skip to the next phase. */
    final void skip() {
        if (state == 1) {
            scrollLeft = 0;
            scrollOffset = 0;
        } else if (state == 4) {
            state = 0;
        }
    }

    /** Return true if the scroller is active. */
    final boolean isActive() {
        if (state != 0) {
            return true;
        }
        return false;
    }
}
