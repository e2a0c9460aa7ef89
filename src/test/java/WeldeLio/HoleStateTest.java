/*
 * Checks HoleState on its own, with no phone: setup from a real brickwall row, the weighted choice
 * of animid with its quotas, the popup countdown and the points table. Every hole built by hole()
 * is seeded with 1234, so the same picks are drawn on each run.
 */
package WeldeLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HoleStateTest {
	/**
	 * A SCH_set_hole_anim row for all holes with (odds, quota) for animid 0 to 6.
	 */
	private static int[] animRow(int... oddsQuota) {
		// Columns 3 to 16 take seven (odds, quota) pairs. Pairs not given stay 0, which is odds 0
		// with no quota limit, so animRow() with no arguments leaves nothing to choose.
		int[] row = new int[17];
		row[0] = WeldeLioCanvas.SCH_set_hole_anim;
		row[2] = -1;
		System.arraycopy(oddsQuota, 0, row, 3, oddsQuota.length);
		return row;
	}

	private static HoleState hole(int[] animRow) {
		HoleState h = new HoleState();
		// Row 4 of the brickwall round gives the hole its place and size. The fixed seed makes the
		// picks repeat exactly, so the counts asserted below do not vary between runs.
		h.HoleStateSetup(WeldeLioCanvas.RoundPrefix_brickwall[4], 1234);
		h.setAnimOddsQuota(animRow);
		return h;
	}

	@Test
	public void setupTakesThePlaceAndStartingValuesFromTheRow() {
		HoleState large = new HoleState();
		large.HoleStateSetup(WeldeLioCanvas.RoundPrefix_brickwall[7], 1);
		assertEquals(0, large.state);
		assertEquals(-1, large.animid);
		assertEquals(38, large.x);
		assertEquals(80, large.y);
		assertEquals(32, large.dx);
		assertEquals(57, large.dy);
	}

	@Test
	public void quotaRunsOutWhileZeroIsNoLimit() {
		// the bunch may come twice, the monkey any number of times
		HoleState h = hole(animRow(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1000, 2));
		// Once the two bunches are used, quotaLeft[6] is 0 and drops out of the total, leaving
		// only the monkey's odds of 1. Every remaining pick is then animid 0, so 2 + 498 = 500.
		int bunches = 0;
		int monkeys = 0;
		for (int k = 0; k < 500; k++) {
			assertTrue(h.pickAnim());
			if (h.animid == 6) {
				bunches++;
			} else {
				assertEquals(0, h.animid);
				monkeys++;
			}
		}
		assertEquals(2, bunches);
		assertEquals(498, monkeys);
	}

	@Test
	public void oddsOfZeroAreNeverChosen() {
		// Only animid 3 and 4 have odds (100 each, no limit), so the total is 200. A pick of 150
		// loses nothing at 0 to 2, falls to 50 at 3 and to -50 at 4, giving animid 4; a zero-odds
		// entry never takes pick below 0.
		HoleState h = hole(animRow(0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 0, 0, 0, 0));
		boolean yellow = false;
		boolean black = false;
		for (int k = 0; k < 200; k++) {
			assertTrue(h.pickAnim());
			assertTrue(h.animid == 3 || h.animid == 4);
			yellow |= h.animid == 3;
			black |= h.animid == 4;
		}
		assertTrue(yellow && black);
	}

	@Test
	public void pickAnimRefusesWhenNothingIsLeft() {
		// The bunch has quota 1: the first pick uses it and sets quotaLeft[6] to 0, leaving a
		// total of 0.
		HoleState h = hole(animRow(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 1));
		assertTrue(h.pickAnim());
		assertEquals(6, h.animid);
		// Set by hand so the next assertion shows that a refused pick leaves animid untouched.
		h.animid = 0;
		assertFalse(h.pickAnim());
		assertEquals(0, h.animid);

		assertFalse(hole(animRow()).pickAnim());
	}

	@Test
	public void popupCountsDownAndGivesTheSectionTime() {
		HoleState h = hole(animRow(100, 0));
		// start_popup keeps the animid already set and does not pick one.
		h.animid = 5;
		h.start_popup(300, 1000, 200);
		assertEquals(1, h.state);
		assertEquals(5, h.animid);
		assertEquals(1000, h.holdms);
		assertEquals(200, h.disappms);
		assertEquals(300, h.getInitialCountdown());

		h.tickCountdown(150);
		assertEquals(150, h.getSectionMS());
		assertFalse(h.doneCountdown());
		// With 150 of 300 ms gone, dy is scaled by one half; integer division gives 15.
		assertEquals(15, h.dy * h.getSectionMS() / h.getInitialCountdown());
		h.tickCountdown(150);
		assertTrue(h.doneCountdown());

		// Restarting sets both the countdown and its starting value, so the section time goes back
		// to 0.
		h.startCountdown(100);
		assertEquals(0, h.getSectionMS());
		assertFalse(h.doneCountdown());
	}

	@Test
	public void eachItemIsWorthItsPoints() {
		HoleState h = new HoleState();
		// animid 1 and 2 fall through to the default of 0 points.
		int[] points = { 1, 0, 0, 2, -1, 5, 5 };
		for (int animid = 0; animid < points.length; animid++) {
			h.animid = animid;
			assertEquals(points[animid], h.getScore());
		}
	}
}
