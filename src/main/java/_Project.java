/*
 * MIDlet entry point. The first startApp builds a GameCanvas with this MIDlet and starts its
 * thread, and later calls go to resumeApp. startGame publishes this instance and running in static
 * fields, and quit clears them before notifyDestroyed; destroyApp calls quit.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class _Project extends MIDlet {
	
	public static _Project instance;
	public static boolean running = false;
	
	public GameCanvas game;

	public void startApp() throws MIDletStateChangeException {
		if (startCount == 0) {
			(new GameCanvas(this)).startThread();
			startCount++;
		} else {
			resumeApp();
		}
	}
	
	public static int startCount = 0;

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		quit();
	}

	public final void quit() {
		_Project.instance = null;
		_Project.running = false;
		notifyDestroyed();
	}

	public void startGame() {
		_Project.instance = this;
		_Project.running = true;
		game = new GameCanvas();
		game.init();
	}
	
	public _Project() {
	}

	public void resumeApp() {
	}

	public void init() {
		this.startGame();
	}

	public void resume() {
		this.resumeApp();
	}
}
