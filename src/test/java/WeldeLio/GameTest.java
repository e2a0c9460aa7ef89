package WeldeLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Both games played through WeldeLioCanvas as the canvas drives it, with the ticks given by the
 * test so that a round takes no longer than its work.
 */
public class GameTest {
	private Phone p;

	@Before
	public void start() {
		p = Phone.atMainMenu("memory");
	}

	@After
	public void stop() {
		p.stop();
	}

	/**
	 * From the play menu's item, through the loading cover, to play; the timer stops first.
	 */
	private void play(int item) {
		p.pick(WeldeLioCanvas.KEY_NUM1, WeldeLioCanvas.SS_PLAY_MENU);
		p.pick(item, WeldeLioCanvas.SS_LOADING);
		p.stop();
		Phone.sleep(100);
		startRound();
	}

	private void startRound() {
		p.ticks(13, 50);
		p.key(-5);
		assertEquals(WeldeLioCanvas.SS_PLAYING, p.game.cur_state);
		p.ticks(11, 50);
	}

	private int score() {
		return p.intField("scoreNum");
	}

	private int missed() {
		return p.intField("missedNum");
	}

	/**
	 * Plays the round to its end, hitting each held item the test wants; returns the points hit.
	 */
	private int playRound(boolean hitPlus, boolean hitMinus) {
		int hits = 0;
		while (p.game.cur_state == WeldeLioCanvas.SS_PLAYING) {
			p.tick(100);
			for (int h = 0; h < WeldeLioCanvas.ROUND_NUM_HOLES; h++) {
				HoleState hole = p.game.currRoundState[h];
				int points = hole.getScore();
				if (hole.state == 3 && (points > 0 ? hitPlus : hitMinus)) {
					hits += points;
					p.key(WeldeLioCanvas.KEY_NUM1 + h);
					assertEquals(7, hole.state);
				}
			}
		}
		return hits;
	}

	@Test
	public void whackGameScoresThreeRoundsAndKeepsTheHighScore() {
		play(WeldeLioCanvas.KEY_NUM1);

		// an empty hole costs a point (none to lose yet) and a miss
		p.key(WeldeLioCanvas.KEY_NUM5);
		assertEquals(0, score());
		assertEquals(1, missed());
		int hits = playRound(true, true);
		assertEquals(WeldeLioCanvas.SS_FINISH_ROUND, p.game.cur_state);
		assertTrue(hits > 0);
		assertEquals(hits, score());
		assertEquals(1, missed());

		// round 2: nothing hit, so what pops up and goes counts as missed
		p.key(-5);
		assertEquals(WeldeLioCanvas.SS_NEXTROUND, p.game.cur_state);
		startRound();
		assertEquals(0, playRound(false, false));
		assertEquals(WeldeLioCanvas.SS_FINISH_ROUND, p.game.cur_state);
		assertEquals(hits, score());
		assertTrue(missed() > 1);

		// round 3: every plus item hit and no minus one is a perfect round, worth 20 more
		p.key(-5);
		startRound();
		int before = score();
		int missedBefore = missed();
		int last = playRound(true, false);
		assertEquals(missedBefore, missed());
		assertEquals(before + last + WeldeLioCanvas.PERFECT_BONUS, score());
		assertEquals(WeldeLioCanvas.SS_NEW_HI_SCORE, p.game.cur_state);
		assertEquals(score(), p.game.hiScoreNum[0]);

		// the high score table was saved
		p.game.hiScoreNum[0] = 0;
		p.game.RetrieveGameState();
		assertEquals(score(), p.game.hiScoreNum[0]);

		// the end menu takes keys once it shows, after 2000 ms
		p.ticks(41, 100);
		p.key(WeldeLioCanvas.KEY_NUM1);
		assertEquals(WeldeLioCanvas.SS_MAIN_MENU, p.game.cur_state);
	}

	@Test
	public void sequenceGameGrowsUntilAWrongKeyOrTheTimeRunsOut() {
		play(WeldeLioCanvas.KEY_NUM2);
		int[] seq = (int[]) p.field("g2seq");
		int repeats = 0;
		while (repeats < 3) {
			p.tick(100);
			boolean input = ((Boolean) p.field("g2phase")).booleanValue();
			int next = p.intField("g2seqNum");
			if (input && next < p.intField("g2seqLen")) {
				p.key(WeldeLioCanvas.KEY_NUM1 + seq[next]);
				if (next + 1 == p.intField("g2seqLen")) {
					repeats++;
				}
			}
		}
		assertEquals(3, p.intField("g2seqLen"));
		assertTrue(score() > 0);

		// a wrong key blinks the expected hole and ends the round a moment later
		while (!((Boolean) p.field("g2phase")).booleanValue()) {
			p.tick(100);
		}
		int expected = seq[0];
		p.key(WeldeLioCanvas.KEY_NUM1 + (expected + 1) % 3);
		assertEquals(expected, p.intField("g2missed"));
		p.ticks(19, 100);
		assertEquals(WeldeLioCanvas.SS_PLAYING, p.game.cur_state);
		p.tick(100);
		p.tick(100);
		assertEquals(WeldeLioCanvas.SS_FINISH_ROUND, p.game.cur_state);

		// rounds 2 and 3 end when the time to repeat runs out
		for (int round = 2; round <= 3; round++) {
			p.key(-5);
			startRound();
			int ticks = 0;
			while (p.game.cur_state == WeldeLioCanvas.SS_PLAYING) {
				p.tick(100);
				ticks++;
			}
			assertTrue(ticks < 100);
		}
		assertTrue(p.game.cur_state == WeldeLioCanvas.SS_GAME_OVER_WIN || p.game.cur_state == WeldeLioCanvas.SS_NEW_HI_SCORE);
	}

	@Test
	public void pauseMenuGoesOnRestartsTheRoundAndLeaves() {
		play(WeldeLioCanvas.KEY_NUM1);
		p.ticks(50, 100);
		p.key(WeldeLioCanvas.KEY_NUM5);
		assertTrue(score() + missed() > 0);
		int levelMS = p.intField("levelMS");
		p.key(-5);
		assertEquals(WeldeLioCanvas.SS_PAUSED, p.game.cur_state);
		p.ticks(11, 100);
		assertEquals(levelMS, p.intField("levelMS"));

		// 继续
		p.key(WeldeLioCanvas.KEY_NUM1);
		assertEquals(WeldeLioCanvas.SS_PLAYING, p.game.cur_state);
		p.tick(100);
		assertEquals(levelMS + 100, p.intField("levelMS"));

		// 选项 and back
		p.ticks(11, 100);
		p.key(-7);
		p.ticks(11, 100);
		p.key(WeldeLioCanvas.KEY_NUM3);
		assertEquals(WeldeLioCanvas.SS_OPTIONS, p.game.cur_state);
		p.ticks(11, 100);
		p.key(WeldeLioCanvas.KEY_NUM2);
		assertEquals(WeldeLioCanvas.SS_PAUSED, p.game.cur_state);

		// 重新开始本关卡: the round again, with the score and misses it started with
		p.ticks(11, 100);
		p.key(WeldeLioCanvas.KEY_NUM2);
		assertEquals(WeldeLioCanvas.SS_LOADING, p.game.cur_state);
		assertEquals(0, score());
		assertEquals(0, missed());
		startRound();
		assertEquals(0, p.intField("levelMS") / 1000);

		// 主菜单
		p.key(-6);
		p.ticks(11, 100);
		p.key(WeldeLioCanvas.KEY_NUM4);
		assertEquals(WeldeLioCanvas.SS_MAIN_MENU, p.game.cur_state);
	}
}
