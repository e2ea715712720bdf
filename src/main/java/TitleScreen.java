/*
 * Shows a logo and then the title image, each for 70 loop ticks, over a solid background with a
 * sound playing. Any key, or the second timeout, returns control to the app.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TitleScreen implements Screen {

    GameView canvas;
    Image image;
    GameContext game;
    boolean titleShown;

    public TitleScreen(GameContext gcontext, GameView v) {
        canvas = v;
        game=gcontext;
    }

    public final void start() {
        titleShown= false;
    }

    public final void load()
        throws Exception
    {
        canvas.setCountdown(70);
        // titleShown decides the image, so a reload after a pause shows the image that was already
        // up.
        if(!titleShown)
            image = Image.createImage("/logo.png");
        else
            image = Image.createImage("/title.png");
        game.sound.play((byte)4);
    }

    public final void unload() {
        image = null;
        game.sound.releaseMusic();
    }

    public final void paint(Graphics g) {
        g.setColor(0x55cc);
        g.fillRect(0, 0, GameContext.width, GameContext.height);
        // Anchor 3 centres the image.
        g.drawImage(image, GameContext.width >> 1, GameContext.height >> 1, 3);
    }

    public final void keyPress(int k) {
        game.sound.stopSound();
        canvas.app.handleState();
    }

    public final void update() {
        // The first timeout swaps in the title and waits another 70 ticks; the second hands
        // control on.
        if(!titleShown) {
            try {
                image = Image.createImage("/title.png");
            } catch(Exception e) { }
            canvas.redraw();
            canvas.setCountdown(70);
            titleShown = true;
        } else {
          canvas.app.handleState();
        }
    }
}
