package WeldeLio;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's full-screen canvas, joining the MIDlet and the phone to WeldeLioCanvas. Keys and
 * ticks both run on the phone's event thread, so they never run the state machine at the same
 * time, and what they return becomes a state change, a paint or the end of the MIDlet.
 */
class WeldeLioCanvasProxy extends Canvas implements Runnable {
	/**
	 * ms between ticks, about 20 fps.
	 */
	public static final int TICK_MS = 50;

	protected WeldeLio_2 mlet;
	public WeldeLioCanvas game;
	// a tick is waiting on the event thread; the timer adds no other until it has run
	private volatile boolean tickQueued = false;

	public WeldeLioCanvasProxy(WeldeLio_2 mlet, String version) {
		this.mlet = mlet;
		setFullScreenMode(true);
		game = new WeldeLioCanvas(mlet, getWidth(), getHeight(), version);
	}

	/**
	 * Enters the logo, which Tick paints once the canvas shows, and starts ticking.
	 */
	public void init() {
		game.iSetState(WeldeLioCanvas.SS_LOGO);
		kickStartTick();
	}

	/**
	 * (Re)starts the timer that hands a tick to the event thread every TICK_MS.
	 */
	public void kickStartTick() {
		if (game.timer != null) {
			game.timer.cancel();
		}
		game.timer = new Timer();
		game.timerTask = new TimerTask() {
			public void run() {
				if (!tickQueued) {
					tickQueued = true;
					mlet.display.callSerially(WeldeLioCanvasProxy.this);
				}
			}
		};
		game.timer.schedule(game.timerTask, TICK_MS, TICK_MS);
	}

	/**
	 * One tick, on the event thread.
	 */
	public void run() {
		tickQueued = false;
		act(game.Tick());
	}

	protected void keyPressed(int key) {
		act(game.handleKeyPressed(key, getGameAction(key)));
	}

	/**
	 * Carries out what Tick or handleKeyPressed returned.
	 */
	private void act(int result) {
		switch (result) {
		case WeldeLioCanvas.TS_NONE:
			break;

		case WeldeLioCanvas.TS_DESTROY:
			game.timer.cancel();
			game.httpreadth.done = true;
			mlet.destroyApp(true);
			mlet.notifyDestroyed();
			break;

		case WeldeLioCanvas.TS_PAINT:
			force_paint(WeldeLioCanvas.callReasonTick);
			break;

		case WeldeLioCanvas.TS_PAINT_RESET:
		case WeldeLioCanvas.TS_REPAINT:
			force_paint(WeldeLioCanvas.callReasonState);
			break;

		default:
			game.iSetState(result);
			force_paint(WeldeLioCanvas.callReasonState);
			break;
		}
	}

	public void request_paint(int reason) {
		// a tick paint asked for before a state change's paint has run draws both
		if (reason == WeldeLioCanvas.callReasonTick && game.callReason == WeldeLioCanvas.callReasonState) {
			reason = WeldeLioCanvas.callReasonStateTick;
		}
		game.callReason = reason;
		repaint();
	}

	/**
	 * Paints before it returns; on the event thread the phone paints at once.
	 */
	public void force_paint(int reason) {
		request_paint(reason);
		serviceRepaints();
	}

	protected void paint(Graphics g) {
		game.paint(g);
	}
}
