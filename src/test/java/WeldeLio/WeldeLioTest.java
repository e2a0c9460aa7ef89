/*
 * Runs the MIDlet in the headless emulator through Phone with its real timer, so each test presses
 * keys and then polls for a state, a menu item, a cycle count or a screen pixel. The tests walk
 * the start screens and menus, save and read the settings and high-score record, fetch pictures
 * from a local HTTP server, exit, use the debug keys, and pause and resume the MIDlet. After each
 * test the phone's timer is cancelled and its fetcher is told it is done.
 */
package WeldeLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The MIDlet as the phone runs it: its timer ticks and keys come through the phone's input.
 */
public class WeldeLioTest {
	/**
	 * Screen colours as Phone.pixel returns them: the menus' background and the title's blinking
	 * prompt box.
	 */
	private static final int MENU_BACKGROUND = 0xECE8D6;
	private static final int PROMPT_BOX = 0xF5EFD2;

	private Phone p;

	@After
	public void stop() {
		if (p != null) {
			p.stop();
		}
	}

	/**
	 * Counts prompt-coloured pixels across row 176 of the 176-pixel-wide screen; 0 means the
	 * prompt is blinked off.
	 */
	private static int promptPixels() {
		int n = 0;
		for (int x = 0; x < 176; x++) {
			if (Phone.pixel(x, 176) == PROMPT_BOX) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void startsWithTheLogoThenTheTitleThenTheMainMenu() {
		p = Phone.start("memory");
		// Read while the logo shows; the bar must have grown by the time the title is entered.
		int bar = WeldeLioCanvas.gauge;
		p.waitFor(WeldeLioCanvas.SS_TITLE);
		assertTrue(WeldeLioCanvas.gauge > bar);

		// the title loads the pictures, then blinks its prompt
		p.waitCycle(20);
		assertNotNull(p.game.HUD);
		assertNotNull(p.game.faces);
		assertNotNull(p.game.aiai2);
		assertNotNull(p.game.popups);
		// Seeing it on, then off, then on again shows that the prompt blinks and does not just
		// appear once.
		p.waitUntil(() -> promptPixels() > 0);
		p.waitUntil(() -> promptPixels() == 0);
		p.waitUntil(() -> promptPixels() > 0);

		p.press(-5);
		// The menu background at the corner shows the main menu was painted, not only entered.
		p.waitUntil(() -> Phone.pixel(5, 5) == MENU_BACKGROUND);
	}

	@Test
	public void arrowsMoveTheHighlightAroundAndSelectOrANumberPicks() {
		p = Phone.atMainMenu("memory");
		// -1 and -2 are up and down: up lands on item 4, and down from there lands on item 1, so
		// the main menu highlight wraps at both ends.
		p.press(-1);
		p.waitUntil(() -> p.game.currMenuItem == 4);
		p.press(-2);
		p.waitUntil(() -> p.game.currMenuItem == 1);
		p.pick(WeldeLioCanvas.KEY_NUM1, WeldeLioCanvas.SS_PLAY_MENU);
		// In the play menu two ups end on item 4, which -5 then opens as the options.
		p.press(-1);
		p.press(-1);
		p.waitUntil(() -> p.game.currMenuItem == 4);
		p.pick(-5, WeldeLioCanvas.SS_OPTIONS);
		// Down once to options item 2, which leads back to the play menu.
		p.press(-2);
		p.waitUntil(() -> p.game.currMenuItem == 2);
		p.pick(-5, WeldeLioCanvas.SS_PLAY_MENU);
		// Four downs end on item 5, the play menu's way back to the main menu.
		p.press(-2);
		p.press(-2);
		p.press(-2);
		p.press(-2);
		p.waitUntil(() -> p.game.currMenuItem == 5);
		p.pick(-5, WeldeLioCanvas.SS_MAIN_MENU);
	}

	@Test
	public void helpAndCreditsShowAndGoBack() {
		p = Phone.atMainMenu("memory");
		p.pick(WeldeLioCanvas.KEY_NUM1, WeldeLioCanvas.SS_PLAY_MENU);
		p.pick(WeldeLioCanvas.KEY_NUM3, WeldeLioCanvas.SS_HELP);
		// the help picture beside the items and their points
		p.waitUntil(() -> Phone.pixel(140, 110) == 0x78BE78);
		p.pick(-5, WeldeLioCanvas.SS_PLAY_MENU);
		p.pick(WeldeLioCanvas.KEY_NUM5, WeldeLioCanvas.SS_MAIN_MENU);
		// Main-menu item 3 opens the credits, and key 1 closes them.
		p.pick(WeldeLioCanvas.KEY_NUM3, WeldeLioCanvas.SS_CREDITS);
		p.pick(WeldeLioCanvas.KEY_NUM1, WeldeLioCanvas.SS_MAIN_MENU);
	}

	@Test
	public void musicOptionIsKeptAfterARestart() throws Exception {
		// A file-backed record store under a fresh home directory starts with no saved settings;
		// the real home is put back in finally.
		File home = Files.createTempDirectory("phone").toFile();
		String user = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			p = Phone.atMainMenu("file");
			assertTrue(WeldeLioCanvas.optionSound);
			p.pick(WeldeLioCanvas.KEY_NUM1, WeldeLioCanvas.SS_PLAY_MENU);
			p.pick(WeldeLioCanvas.KEY_NUM4, WeldeLioCanvas.SS_OPTIONS);
			p.waitCycle(11);
			// Options item 1 turns sound off from its starting value of on.
			p.press(WeldeLioCanvas.KEY_NUM1);
			p.waitUntil(() -> !WeldeLioCanvas.optionSound);
			p.pick(WeldeLioCanvas.KEY_NUM2, WeldeLioCanvas.SS_PLAY_MENU);
			// The first phone is stopped before the second start, which reads the setting back
			// from the same files.
			p.stop();

			p = Phone.atMainMenu("file");
			assertFalse(WeldeLioCanvas.optionSound);
		} finally {
			System.setProperty("user.home", user);
		}
	}

	@Test
	public void highScoresAreReadFromTheRecordStore() throws Exception {
		p = Phone.start("memory");
		// the layout RecordGameState writes: sound, online, then the scores from byte 16
		byte[] record = new byte[128];
		record[0] = 1;
		for (int k = 0; k < WeldeLioCanvas.NUM_HI_SCORES; k++) {
			// Each score is two bytes, high byte first: 1000 = 3 × 256 + 232 is written as 3, then
			// 232 (the byte -24).
			record[16 + 2 * k] = (byte) ((1000 - k) >> 8);
			record[17 + 2 * k] = (byte) (1000 - k);
		}
		// Written while the logo still shows; the local table checked below holds these scores.
		RecordStore rs = RecordStore.openRecordStore("MB2", true);
		rs.addRecord(record, 0, record.length);
		rs.closeRecordStore();

		p.press(-5);
		p.waitFor(WeldeLioCanvas.SS_TITLE);
		p.waitCycle(18);
		p.press(-5);
		p.pick(WeldeLioCanvas.KEY_NUM2, WeldeLioCanvas.SS_HI_SCORES_LOCAL);
		// Only the SHOW_HI_SCORES entries that the screen lists are checked.
		for (int k = 0; k < WeldeLioCanvas.SHOW_HI_SCORES; k++) {
			assertEquals(1000 - k, p.game.hiScoreNum[k]);
		}
		p.pick(-5, WeldeLioCanvas.SS_MAIN_MENU);
	}

	@Test
	public void recordGameStateWritesTheLayoutThatRetrieveGameStateReads() throws Exception {
		p = Phone.atMainMenu("memory");
		WeldeLioCanvas.optionSound = false;
		p.game.hiScoreNum[0] = 300;
		p.game.hiScoreNum[11] = 7;
		p.game.RecordGameState();

		RecordStore rs = RecordStore.openRecordStore("MB2", false);
		// The whole state fits in a single 128-byte record.
		assertEquals(1, rs.getNumRecords());
		byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
		rs.closeRecordStore();
		assertEquals(128, data.length);
		assertEquals(0, data[0]);
		// 300 = 1 × 256 + 44. Bytes 18 and 19 hold the second entry, 18, as the table already had
		// it.
		assertArrayEquals(new byte[] { 1, 44, 0, 18 }, new byte[] { data[16], data[17], data[18], data[19] });
		// Entry 11 sits at byte 16 + 2 × 11 = 38.
		assertArrayEquals(new byte[] { 0, 7 }, new byte[] { data[38], data[39] });

		// Changed before reading back, so the asserts show that RetrieveGameState restores them.
		WeldeLioCanvas.optionSound = true;
		p.game.hiScoreNum[0] = 0;
		p.game.RetrieveGameState();
		assertFalse(WeldeLioCanvas.optionSound);
		assertEquals(300, p.game.hiScoreNum[0]);
		assertEquals(7, p.game.hiScoreNum[11]);
	}

	/**
	 * The timeout fails the test if the write never returns.
	 */
	@Test(timeout = 10000)
	public void sramWriteToAMissingRecordGivesUpAndClosesTheStore() throws Exception {
		p = Phone.start("memory");
		// An empty store, with no record for write_sram to find.
		RecordStore.openRecordStore("sram", true).closeRecordStore();
		WeldeLioCanvas.write_sram("sram", new byte[] { 1 }, false);
		assertNull(WeldeLioCanvas.read_sram("sram"));
		// a store still open cannot be deleted
		RecordStore.deleteRecordStore("sram");
	}

	@Test
	public void anOnlinePictureArrivesAndOneTooLargeForMemoryLeavesTheFetcherReady() throws Exception {
		final byte[] png = Files.readAllBytes(new File("src/main/resources/wall.PNG").toPath());
		// Port 0 lets the system choose a free port, which is read back below to build the prefix.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			boolean large = ex.getRequestURI().getPath().equals("/large.PNG");
			if (large) {
				// more than a phone, or this Java, can hold
				ex.getResponseHeaders().add("Content-Length", "" + Integer.MAX_VALUE);
			}
			// For the large picture a length of 0 makes HttpServer send the body chunked, so only
			// the added header states a size.
			ex.sendResponseHeaders(200, large ? 0 : png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		server.start();
		try {
			p = Phone.start("memory");
			// With this prefix, read_pict with true fetches from the server; finally puts the
			// prefix back so other tests are unaffected.
			WeldeLioCanvas.prefix = "http://localhost:" + server.getAddress().getPort() + "/";
			// 105 is the wall picture's height.
			assertEquals(105, p.game.read_pict("wall", true).getHeight());
			assertNull(p.game.read_pict("large", true));
			// The fetcher thread must survive the failure and be free for the next request.
			assertTrue(p.game.httpreadth.isAlive());
			assertFalse(p.game.httpreadth.busy);
		} finally {
			WeldeLioCanvas.prefix = "";
			server.stop(0);
		}
	}

	@Test
	public void exitAsksFirstThenEndsTheMIDlet() throws Exception {
		p = Phone.atMainMenu("memory");
		// Main-menu item 4 asks first; 1 goes back, and 2 confirms.
		p.pick(WeldeLioCanvas.KEY_NUM4, WeldeLioCanvas.SS_ARE_YOU_SURE);
		p.pick(WeldeLioCanvas.KEY_NUM1, WeldeLioCanvas.SS_MAIN_MENU);
		p.pick(WeldeLioCanvas.KEY_NUM4, WeldeLioCanvas.SS_ARE_YOU_SURE);
		p.waitCycle(11);
		p.press(WeldeLioCanvas.KEY_NUM2);
		// A different current MIDlet shows that this one was ended.
		p.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != p.midlet);
		// The fetcher thread ends within a second of being told it is done.
		p.game.httpreadth.join(1000);
		assertFalse(p.game.httpreadth.isAlive());
		// A cycle count that stays the same over 200 ms shows the timer no longer ticks.
		int cycle = p.game.cycle;
		Phone.sleep(200);
		assertEquals(cycle, p.game.cycle);
	}

	@Test
	public void debugKeysUnlockTheGraphTheKeypadFlipAndTheScoreReset() {
		p = Phone.start("memory");
		p.press(-5);
		p.waitFor(WeldeLioCanvas.SS_TITLE);
		// 1, 3, 9, 4 pressed on the title turn on debugControl and lead to the main menu.
		p.press(WeldeLioCanvas.KEY_NUM1);
		p.press(WeldeLioCanvas.KEY_NUM3);
		p.press(WeldeLioCanvas.KEY_NUM9);
		p.press(WeldeLioCanvas.KEY_NUM4);
		p.waitFor(WeldeLioCanvas.SS_MAIN_MENU);
		assertTrue(p.game.debugControl);

		// 0 on the main menu resets the saved scores
		p.game.hiScoreNum[0] = 500;
		p.game.RecordGameState();
		p.waitCycle(11);
		p.press(WeldeLioCanvas.KEY_NUM0);
		// 19 is the top entry after the reset, and RetrieveGameState returning 19 shows the reset
		// was saved as well.
		p.waitUntil(() -> p.game.hiScoreNum[0] == 19);
		p.game.hiScoreNum[0] = 0;
		p.game.RetrieveGameState();
		assertEquals(19, p.game.hiScoreNum[0]);

		// during play, the frame-rate graph samples each tick and * flips the keypad rows
		p.pick(WeldeLioCanvas.KEY_NUM1, WeldeLioCanvas.SS_PLAY_MENU);
		p.pick(WeldeLioCanvas.KEY_NUM1, WeldeLioCanvas.SS_LOADING);
		p.waitCycle(13);
		p.pick(-5, WeldeLioCanvas.SS_PLAYING);
		// fps_ptr moves with each tick while the graph samples.
		int sample = p.intField("fps_ptr");
		p.waitUntil(() -> p.intField("fps_ptr") != sample);
		p.waitCycle(11);
		// 42 is the key code of *.
		p.press(42);
		p.waitUntil(() -> p.intField("flipnumpad") == 1);
		// The keypad flip leaves the game in play.
		Phone.sleep(100);
		assertEquals(WeldeLioCanvas.SS_PLAYING, p.game.cur_state);
	}

	@Test
	public void aPauseByThePhoneAndTheResumeRepaintAndTickOn() throws Exception {
		p = Phone.atMainMenu("memory");
		// Kept so the test can show that resuming starts a new timer.
		Object timer = p.game.timer;
		MIDletBridge.getMIDletAccess(p.midlet).pauseApp();
		J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		// Painted over, so only a fresh paint can bring the menu background back.
		screen.getImage().getGraphics().fillRect(0, 0, 176, 220);
		assertTrue(MENU_BACKGROUND != Phone.pixel(5, 5));

		MIDletBridge.getMIDletAccess(p.midlet).startApp();
		p.waitUntil(() -> Phone.pixel(5, 5) == MENU_BACKGROUND);
		assertNotSame(timer, p.game.timer);
		int cycle = p.game.cycle;
		// Three more cycles show that ticks run again.
		p.waitCycle(cycle + 3);
	}
}
