/**
 * Repeatedly calls the view's run on its own thread until an exception stops it.
 */
final class GameLoop extends Thread {
	private GameView canvas;

    GameLoop(GameView v)
    {
    	canvas = v;
    }

    public final void run()
    {

		try {
			while(true) {
	    		canvas.run();
	    	}
		} catch(Exception ex) {
		}
    }

}
