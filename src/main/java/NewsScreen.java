/*
 * Shows a framed news item: a picture split into a top slice and a footer, with word-wrapped body
 * text between them and a scrolling headline. load() builds the text from text block 2 according
 * to the item type. The countdown then drives update(), which starts the headline, keeps it
 * scrolling one tick at a time, and finally hands control to the app.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class NewsScreen implements Screen {

    private final byte type;
    GameView   canvas;
    private GameContext      game;
    final int         prefixIndex, suffixIndex;
    javax.microedition.lcdui.Image      picture;
    String            lines[], headline;
    TextScroller      box;
    boolean           started;

    public NewsScreen(GameContext gcontext, GameView v, byte type, int i,int i1) {
        this.canvas = v;
        this.type = type;
        prefixIndex = i;
        suffixIndex = i1;
        started = false;
        game=gcontext;
    }

    public final void start() {
        box = new TextScroller(game, game.getTeam());
    }

    public final void load()
        throws Exception
    {
        picture = Image.createImage("/news.png");
        String [] tmp = game.loadText(2);
        // Each type owns two strings: the body at 2 * type and the headline right after it. For
        // example, type 3 uses entries 6 and 7.
        headline = tmp[(type << 1) + 1];
        box.loadImages();
        String s2 = tmp[type << 1];
        // Each index fills the next # marker with entry 27 + index of game.strings; -1 leaves the
        // marker in place.
        if(prefixIndex != -1)
            s2 = GameContext.replaceMarker(s2, "#", game.strings[27+prefixIndex]);
        if(suffixIndex != -1)
            s2 = GameContext.replaceMarker(s2, "#", game.strings[27+suffixIndex]);
        lines = GameContext.wrapText(s2.toUpperCase(), picture.getWidth() - 2, game.font);
        // A reload after a pause, with started already true, resumes at once instead of waiting 40
        // ticks.
        if(started)
            canvas.setCountdown(1);
        else
            canvas.setCountdown(40);
    }

    public final void unload() {
        picture = null;
        lines = null;
        box.release();
    }

    public final void paint(Graphics g) {
        int i = lines.length * game.fontHeight;
        int j = picture.getWidth() + 2;
        int k = picture.getHeight() + 2 + i;
        int imageWidth;
        int l;
        // height of the picture part shown above the text
        if((imageWidth = picture.getWidth()) == 120)
            l = 40;
        else if(imageWidth == 94)
            l = 32;
        else
            l = 50;
        // Centres the box. Worked example with a 120x60 picture and 3 lines of 10 px: width 122
        // and height 92. The top slice is 40, the text band runs from y+41 to y+71, and the 20 px
        // footer is drawn from y+71.
        int i1 = GameContext.width - j >> 1;
        int j1 = GameContext.height - k >> 1;
        g.setColor(0xff00);
        g.fillRect(0, 0, GameContext.width, GameContext.height);
        g.setColor(0xffffff);
        int textY = j1 + 1 + l;
        g.fillRect(i1 + 1, textY, j - 2, i);
        g.setFont(game.font);
        g.setColor(0);
        for(int k1 = 0; k1 < lines.length; k1++) {
            g.drawString(lines[k1], i1 + (j >> 1), textY, 17);
            textY += game.fontHeight;
        }

        // Black shadow, 5 px wide, along the right and bottom edges.
        g.fillRect(i1 + j, j1 + 5, 5, k);
        g.fillRect(i1 + 5, j1 + k, j - 5, 5);
        g.drawRect(i1, j1, j - 1, k - 1);
        int footer = picture.getHeight() - l;
        g.drawRegion(picture, 0, 0, imageWidth, l, 0, i1 + 1, j1 + 1, 20);
        g.drawRegion(picture, 0, l, imageWidth, footer, 0, i1 + 1, j1 + k - footer - 1, 20);
        box.paint(g);
    }

    public final void keyPress(int k) {
        // A key pressed before the headline starts brings the start forward to the next tick;
        // after that, a key skips ahead in the scroller.
        if(!started)
            canvas.setCountdown(1);
        else
            box.skip();
    }

    public final void update() {
        if(!started) {
            started = true;
            box.setText(headline);
            canvas.setCountdown(1);
        } else if(box.update())
		{
            canvas.setCountdown(1);
            canvas.redraw();
		}
        else
			canvas.app.handleState();
    }

    public final byte getType() {
        return type;
    }}
