/*
 * Hosts the game's full-screen canvas and drives it from a single loop thread. Each pass of run()
 * does one of three things: loads the next queued screen, hands a buffered key to the current
 * screen, or sleeps to pace frames. It then counts down towards the current screen's update().
 * Screens are switched by queuing them with pushScreen or setScreen, and the loop unloads the old
 * screen and loads the new one on its own thread. Key events are turned into small game codes kept
 * in pendingKey until the loop delivers them. While no screen is loaded, paint draws a loading bar
 * of repeated background tiles.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas implements Runnable {

    public APPFootball app;
    private Screen screen;
    /**
     * Screens waiting to be loaded. The loop takes from the front, while getScreen reports the
     * last one added.
     */
    private Vector screenQueue = new Vector();
    private GameContext context;
    private boolean paused;
    private int progress;
    private Image background;
    /**
     * Loop passes left before the current screen's update() is called; 0 means no update is
     * scheduled.
     */
    private int countdown;
    /**
     * Key codes that must arrive in this order; cheatIndex counts how many have matched so far.
     */
    private static final byte[] cheatCode={'#', '*', '#', '#'};
    private int cheatIndex;
    private long lastFrameTime;

    /**
     * Translated game code waiting for the loop; 0 means no key.
     */
    private int pendingKey;

    private Graphics graphics;
    private GameLoop loopThread;

    public GameView(GameContext gcontext, APPFootball app) {
        // Passing false keeps keyPressed events coming instead of suppressing game keys.
        super(false);
        this.app = app;
        context= gcontext;
        progress = 0;
        countdown = 0;
        paused = false;
        lastFrameTime = 0;
        pendingKey = 0;

        setFullScreenMode(true);

        graphics = getGraphics();
        countdown = 0;
        cheatIndex = 0;
        try {
            // If the image fails to load, background stays null and paint draws nothing while no
            // screen is loaded.
            background = Image.createImage("/sw.png");
        } catch (Exception e) {}
        context.display.setCurrent(this);
        GameContext.width = getWidth();
        GameContext.height = getHeight();
        // The loop starts last, so the screen size is already recorded when it first runs.
        loopThread = new GameLoop(this);
        loopThread.start();
    }

    public final void setScreen(Screen screen) {
        pushScreen(screen,true);
    }

    private boolean visible = true;
    private boolean notifyPending = false;

    protected final void hideNotify() {
        visible = false;
        notifyPending = true;
    }

    protected final void showNotify() {
        visible = true;
        notifyPending = true;
    }

    public final void pushScreen(Screen s, boolean flag) {
        // Pushing the current screen again queues it, so the loop unloads it and loads it afresh.
        if(screen == s)
        {
            screenQueue.addElement(s);
            return;
        }
        // With nothing else queued, the current screen is unloaded at once, so the loading bar
        // shows until the loop loads s.
        if(screenQueue.isEmpty())
            disposeScreen();
        // Removing s first keeps it in the queue only once and moves it to the end.
        screenQueue.removeElement(s);
        screenQueue.addElement(s);
        // start() runs here on the caller's thread; load() runs later on the loop thread.
        if(flag && s != null)
            s.start();
    }

    public final Screen getScreen() {
        if (!screenQueue.isEmpty()) {
            return (Screen)screenQueue.lastElement();
        }
        return screen;
    }

    public final void keyPressed(int k) {
        // Any earlier code that was not consumed is dropped.
        pendingKey = 0;
        if(screen == null)
            return;
        // A matching key advances the sequence, and after all four keys 17 is stored. That 17
        // survives only when the last key maps to no game code below, because otherwise the final
        // assignment overwrites pendingKey.
        if(k == cheatCode[cheatIndex])
        {
            cheatIndex++;
            if(cheatIndex == cheatCode.length)
            {
                cheatIndex = 0;
                pendingKey = 17;
            }
        }
        else
        {
            cheatIndex = 0;
        }
        // Digits 0 to 9 become codes 7 to 16, and the listed raw codes become 5 and 6. Other keys
        // go through getGameAction: UP gives 1, DOWN 2, LEFT 3, RIGHT 4 and FIRE 5. Anything else
        // returns without setting a code.
        int g =0;
        switch(k) {
        case 48: // '0'
            g = 7;
            break;

        case 49: // '1'
            g = 8;
            break;

        case 50: // '2'
            g = 9;
            break;

        case 51: // '3'
            g = 10;
            break;

        case 52: // '4'
            g = 11;
            break;

        case 53: // '5'
            g = 12;
            break;

        case 54: // '6'
            g = 13;
            break;

        case 55: // '7'
            g = 14;
            break;

        case 56: // '8'
            g = 15;
            break;

        case 57: // '9'
            g = 16;
            break;
        default:
            switch(k) {
            case -21:
            case -6:
            case 21:
                g = 5;
                break;

            case -22:
            case -7:
            case 22:
                g = 6;
                break;
            default:
                switch(getGameAction(k)) {
                    case 1:
                        g = 1;
                        break;
                    case 2:
                        g = 3;
                        break;
                    case 6:
                        g = 2;
                        break;
                    case 5:
                        g = 4;
                        break;
                    case 8:
                        g = 5;
                        break;
                    default:
                        return;
                }
                break;
        }
        break;
        }
        pendingKey = g;
    }

    public final void setProgress(int i) {
        progress = i;
        // Redraws at once, so callers can advance the loading bar without waiting for the loop.
        redraw();
    }

    public final void paint(Graphics g) {
        // The size is refreshed on every paint, so screens that lay out from GameContext.width and
        // height follow size changes.
        GameContext.width = getWidth();
        GameContext.height = getHeight();
        if(screen == null) {
            if(background != null) {
                g.setColor(0x3194);
                g.fillRect(0, 0, getWidth(), background.getHeight() + 2);
                // Progress n draws n + 1 tiles side by side from x 0; anchor 20 is top-left.
                for(int i = 0; i <= progress; i++)
                    g.drawImage(background, i * background.getWidth(), 1, 20);
                return;
            }
        } else {
            g.setClip(0, 0, getWidth(), getHeight());
            screen.paint(g);
        }
    }

    public final synchronized void setPaused(boolean pause) {
        if(pause == paused)
            return;
        paused = pause;
        // Pausing queues the current screen again and unloads it, so the loop loads it again on
        // resume.
        if(pause && screen != null) {
            screenQueue.addElement(screen);
            disposeScreen();
        }
    }

    public final void setCountdown(int i) {
        countdown = i;
    }

    /**
     * Called endlessly by GameLoop; each call performs one step.
     */
    public final void run() {
        long currentMilis;

        if (paused) {
            // While paused, the app is started again once the canvas is shown or a show
            // notification has arrived.
            if(isShown() || notifyPending & visible) {
                try {
                    app.startApp();
                } catch (Exception e) {}
            }
        } else if(isShown() && (!notifyPending || visible)) {

            // Screen switch: the old screen is unloaded and memory collected before the new one
            // loads.
            if(!screenQueue.isEmpty()) {
                try {
                    disposeScreen();
                    System.gc();
                    Screen scr=(Screen)screenQueue.firstElement();
                    screenQueue.removeElementAt(0);
                    scr.load();
                    screen=scr;

                } catch(Exception e) {
                    // If loading fails, screen stays null and the loading bar is drawn with 11
                    // tiles.
                    progress = 10;
                }
                // Keys pressed during loading are discarded.
                pendingKey = 0;
                redraw();
            } else {
                try {

                    // A pending key is delivered without the frame sleep.
                    if(pendingKey != 0 && screen!=null)	{
                        Screen s;
                        (s = screen).keyPress(pendingKey);
                        pendingKey = 0;
                    }
                    else {
                    // Pacing works in two steps: sleep until 50 ms after the last stamp, then
                    // sleep 10 ms more before stamping. If 20 ms have passed, it sleeps 30 then
                    // 10, so idle passes are at least about 60 ms apart.
                    if((currentMilis = System.currentTimeMillis()) - lastFrameTime < 50L){
                        Thread.sleep(50L - (currentMilis - lastFrameTime));
                        }
                        Thread.sleep(10L);
                        lastFrameTime = System.currentTimeMillis();
                    }

                    // When the countdown reaches zero, update() is called once. Screens that need
                    // regular ticks set the countdown again from update(), for example with
                    // setCountdown(1) on every tick.
                    if(countdown > 0 && screen != null){
                        if(--countdown == 0)
                            screen.update();
                    }
                } catch (Exception ex){}
            }
        } else{
            // A hidden canvas while running pauses the app.
            app.pauseApp();
        }
    }

    final void disposeScreen() {
        if(screen != null)
        {
            // Clearing the countdown keeps a pending update() from reaching the next screen.
            countdown = 0;
            progress = 0;
            screen.unload();
            screen = null;
        }
    }

    final void redraw() {
        // Paints straight into the off-screen buffer and flushes it. Screens call this from
        // update() on the loop thread.
        paint(graphics);
        flushGraphics();
    }

}
