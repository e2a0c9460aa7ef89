package WeldeLio;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: the MIDlet started in MicroEmulator without a window, with keys pressed through
 * the phone's own input, or, once the timer is stopped, with ticks the test gives at a time it
 * chooses.
 */
class Phone {
	WeldeLio_2 midlet;
	WeldeLioCanvasProxy canvas;
	WeldeLioCanvas game;

	interface Check {
		boolean holds();
	}

	static Phone start(String rms) {
		// A phone loads the MIDlet's classes afresh for each start; here they stay loaded, so the
		// logo's static flag goes back to how a fresh load has it.
		try {
			Field logoPainted = WeldeLioCanvas.class.getDeclaredField("spi_state2");
			logoPainted.setAccessible(true);
			logoPainted.setInt(null, 0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "WeldeLio.WeldeLio_2" });
		Phone p = new Phone();
		p.midlet = (WeldeLio_2) MIDletBridge.getCurrentMIDlet();
		p.canvas = p.midlet.canvas;
		p.game = p.canvas.game;
		p.waitFor(WeldeLioCanvas.SS_LOGO);
		return p;
	}

	/**
	 * Started, with a key to leave the logo and another once the title takes it.
	 */
	static Phone atMainMenu(String rms) {
		Phone p = start(rms);
		p.press(-5);
		p.waitFor(WeldeLioCanvas.SS_TITLE);
		p.waitCycle(18);
		p.press(-5);
		p.waitFor(WeldeLioCanvas.SS_MAIN_MENU);
		return p;
	}

	void stop() {
		game.timer.cancel();
		game.httpreadth.done = true;
	}

	/**
	 * A key through the phone's input, handled on its event thread.
	 */
	void press(int key) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
	}

	/**
	 * Waits until the menu takes keys, presses one and waits for the state it leads to.
	 */
	void pick(int key, int state) {
		waitCycle(11);
		press(key);
		waitFor(state);
	}

	void waitUntil(Check check) {
		long end = System.currentTimeMillis() + 15000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("still waiting in state " + game.cur_state);
			}
			sleep(10);
		}
	}

	void waitFor(final int state) {
		waitUntil(() -> game.cur_state == state);
	}

	void waitCycle(final int cycle) {
		waitUntil(() -> game.cycle >= cycle);
	}

	/**
	 * With the timer stopped, one tick as the timer gives it, ms after the last.
	 */
	void tick(int ms) {
		game.lastTickTime = System.currentTimeMillis() - ms;
		canvas.run();
	}

	void ticks(int n, int ms) {
		for (int k = 0; k < n; k++) {
			tick(ms);
		}
	}

	/**
	 * With the timer stopped, a key as the canvas gets it.
	 */
	void key(int key) {
		canvas.keyPressed(key);
	}

	/**
	 * A private field of the game, such as scoreNum.
	 */
	Object field(String name) {
		try {
			Field f = WeldeLioCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	int intField(String name) {
		return ((Integer) field(name)).intValue();
	}

	/**
	 * A pixel of the phone's screen as 0xRRGGBB.
	 */
	static int pixel(int x, int y) {
		J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
	}

	static void sleep(int ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { }
	}
}
