package WeldeLio;

import java.util.Random;

/**
 * One of the nine holes: its place and size, what pops up from it, and a countdown for the state
 * it is in. WeldeLioCanvas moves state from 0 (empty) to 10 (done), as the comment in Tick lists.
 */
class HoleState {
	/**
	 * animid 0 to 6 each have an (odds, quota) pair in a SCH_set_hole_anim row.
	 */
	public static final int NUM_ANIMS = 7;

	public int state = 0;
	public int animid = 0;
	public int x = 0;
	public int y = 0;
	public int dx = 0;
	public int dy = 0;
	public int v = 0;
	public int holdms = 0;
	public int disappms = 0;

	private int[] odds = new int[NUM_ANIMS];
	// pops left for each animid this round; -1 is no limit
	private int[] quotaLeft = new int[NUM_ANIMS];
	private Random random = new Random();
	private int countdown = 0;
	private int initialCountdown = 0;

	/**
	 * Takes a SCH_set_hole_state row: columns 3 to 5 are state, v and animid, columns 6 to 9 x, y,
	 * width and height. The seed starts this hole's own choices in pickAnim.
	 */
	public void HoleStateSetup(int[] row, int seed) {
		state = row[3];
		v = row[4];
		animid = row[5];
		x = row[6];
		y = row[7];
		dx = row[8];
		dy = row[9];
		random.setSeed(seed);
	}

	/**
	 * Takes a SCH_set_hole_anim row: columns 3 to 16 are (odds, quota) for animid 0 to 6. A quota
	 * of 0 is no limit.
	 */
	public void setAnimOddsQuota(int[] row) {
		for (int k = 0; k < NUM_ANIMS; k++) {
			odds[k] = row[3 + k * 2];
			quotaLeft[k] = row[4 + k * 2] == 0 ? -1 : row[4 + k * 2];
		}
	}

	/**
	 * Chooses animid by the odds among those with quota left and counts it against its quota.
	 * Returns false, leaving animid as it was, when none can be chosen.
	 */
	public boolean pickAnim() {
		int total = 0;
		for (int k = 0; k < NUM_ANIMS; k++) {
			if (quotaLeft[k] != 0) {
				total += odds[k];
			}
		}
		if (total <= 0) {
			return false;
		}

		int pick = random.nextInt(total);
		for (int k = 0; k < NUM_ANIMS; k++) {
			if (quotaLeft[k] != 0) {
				pick -= odds[k];
				if (pick < 0) {
					animid = k;
					if (quotaLeft[k] > 0) {
						quotaLeft[k]--;
					}
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Starts rising with the animid the hole has; holdms and disappms are kept for states 3 and 4
	 * or 9.
	 */
	public void start_popup(int appearms, int holdms, int disappms) {
		state = 1;
		v = 0;
		this.holdms = holdms;
		this.disappms = disappms;
		startCountdown(appearms);
	}

	public void startCountdown(int ms) {
		countdown = ms;
		initialCountdown = ms;
	}

	public void tickCountdown(long ms) {
		countdown -= ms;
	}

	public boolean doneCountdown() {
		return countdown <= 0;
	}

	/**
	 * ms since the countdown started.
	 */
	public int getSectionMS() {
		return initialCountdown - countdown;
	}

	public int getInitialCountdown() {
		return initialCountdown;
	}

	/**
	 * Points for the item: the monkey +1, the yellow banana +2, the black banana -1, the bunches
	 * 5.
	 */
	public int getScore() {
		switch (animid) {
		case 0:
			return 1;
		case 3:
			return 2;
		case 4:
			return -1;
		case 5:
		case 6:
			return 5;
		}
		return 0;
	}
}
