/*
 * Runs a keypad game of hitting targets that pop out of nine holes, driven screen by screen:
 * cur_state holds one SS_ screen, and Tick and handleKeyPressed each return either a new SS_ state
 * for iSetState or a negative TS_ code for the caller. paint dispatches on callReason to
 * paint_state_change for a full redraw, to paint_tick for per-tick updates, or to a progress
 * strip. A round is driven by int tables: a prefix schedule places the nine holes, then a main
 * schedule of timed rows sets hole weights and popup timing, which startRoundScheduleItem and
 * advanceRoundSchedule consume against currRoundCountdown. Each hole's HoleState moves through
 * numbered states, some advanced in Tick and others in paint_tick, and only changed rectangles are
 * restored from the cached currRoundImage. Sound and online options and twelve high scores persist
 * in the record store "MB2".
 */
package WeldeLio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.XConnection;

class WeldeLioCanvas {
	public static String prefix = "";

	/**
	 * Seconds; read_pict waits at most 1000 * httpTimeout ms for a download, so 30 gives a 30 000
	 * ms deadline.
	 */
	public static int httpTimeout = 30;
	/**
	 * Free-memory threshold in bytes: LoadLevel drops the cached pictures below httpMem + 30000
	 * and gives up online fetching below httpMem.
	 */
	public static int httpMem = 50000;
	/**
	 * read_pict compares the value before decrementing, so from 3 the failures see 3, 2, 1 and 0
	 * and only the fourth one in a row clears optionOnline; a success or leaving the options
	 * screen puts it back to 3.
	 */
	public static int downloadFailCount = 3;
	public HTTPReadThread httpreadth = null;
	
	public static String start_prompt = "";
	/**
	 * Set by advTick to the current time; the next advTick measures its elapsed time from here.
	 */
	public long lastTickTime = 0;
	public long currTickInterval = 0;
	protected int cur_state;
	protected WeldeLio_2 mlet;
	protected Timer timer = null;
	protected TimerTask timerTask = null;

	private int lastKey = 0;
	/**
	 * Milliseconds played in the current round, zeroed when leaving the loading screen and grown
	 * by at most 200 per tick.
	 */
	private int levelMS = 0;
	/**
	 * Milliseconds since the last iSetState; advTick adds to it and the SS_PLAYING tick subtracts
	 * any gap above 200 ms.
	 */
	public int stateMS = 0;
	public int subState = 0;
	/**
	 * Ticks since the state was entered for most screens; handleKeyPressed ignores input until it
	 * passes a per-screen threshold so a held key does not skip a screen.
	 */
	public int cycle = 0;
	/**
	 * 0 or 1; when 1 the keypad's top and bottom rows trade holes.
	 */
	private int flipnumpad = 0;
	/**
	 * Horizontal offset of the play area; the constructor sets it to 24 plus half the width beyond
	 * 120, so a 176-pixel screen gives 24 + 28 = 52.
	 */
	private int insetH = 0;
	/**
	 * Vertical offset centring the VSIZE-high play area; a 208-pixel screen gives (208 - 96) / 2 =
	 * 56.
	 */
	private int insetV = 0;
	private int scWidth = 0;
	private int scHeight = 0;
	private String version, load;
	public String progress_msg = "";
	public String progress_msg2 = "";
	public int progress_dots = 0;
	/**
	 * 1 for the timed hitting game, 2 for the game where the player repeats a growing sequence of
	 * holes; set from the play menu.
	 */
	private int gameSelect = 1;
	private int scoreNum = 0;
	private int missedNum = 0;
	/**
	 * Score and misses saved when a round ends, before its perfect bonus; the pause menu's restart
	 * copies them back.
	 */
	private int lastScoreNum = 0;
	private int lastMissedNum = 0;
	public static final int PERFECT_BONUS = 20;
	/**
	 * Set true as a round starts and cleared by any miss or wrong hit; a round that ends with it
	 * still true adds PERFECT_BONUS.
	 */
	private boolean perfectRound = false;
	/**
	 * True while the player is repeating the sequence, false while it is being shown.
	 */
	private boolean g2phase = false;
	/**
	 * g2seqNum is the position within the sequence being shown or repeated; g2seqLen is how many
	 * steps it has.
	 */
	private int g2seqNum = 0;
	private int g2seqLen = 0;
	/**
	 * Length at which a completed repeat ends the round; startRoundScheduleItem sets it to 100 for
	 * each SCH_game2 row.
	 */
	private int g2seqMaxLen = 10;
	/**
	 * g2seq, g2anim and g2score hold, per sequence step, the hole, its animation id and its score;
	 * each is allocated with 200 entries.
	 */
	private int[] g2seq;
	private int[] g2anim;
	private int[] g2score;
	/**
	 * Hole the player should have pressed, blinked by paint_tick; -1 when there is none.
	 */
	private int g2missed = -1;
	/**
	 * 256-byte save buffer: byte 0 is the sound option, byte 1 the online option, and the twelve
	 * scores sit as 16-bit values from byte 16.
	 */
	private byte[] gRMSbuf;
	public static boolean optionSound = true;
	public static boolean optionOnline = true;
	public static boolean optionVibration = true;
	/**
	 * Twelve scores are stored and saved, but only the top SHOW_HI_SCORES appear, in two columns
	 * of COLUMN_HI_SCORES (8 >> 1 = 4) each.
	 */
	public static final int NUM_HI_SCORES = 12;
	public static final int SHOW_HI_SCORES = 8;
	public static final int COLUMN_HI_SCORES = (SHOW_HI_SCORES >> 1);
	public int[] hiScoreNum;
	/**
	 * Expression number, 0 to 9, and the milliseconds it still has before TickFacialExpression
	 * moves on.
	 */
	private int currFacialExpression = 0;
	private int currFacialTimer = 0;
	// facial expression sequences, a negative entry holds the previous face
	public int[] yukSeq = { 5, 5, 5, 6, 5, 5, 2, 2, 2, 2, 0, -1 };
	/**
	 * Same layout as yukSeq: each entry is shown for 200 ms.
	 */
	public int[] yumSeq = { 5, 8, 8, 5, 9, 5, 7, 7, 1, 1, 1, 1, 0, -1 };
	/**
	 * State of the linear congruential generator in get_random; seeded from the low 16 bits of the
	 * clock.
	 */
	private long rseed;
	
	public static final int Round_easy_brickwall = 0;
	public static final int Round_brickwall = 1;
	public static final int Round_hard_brickwall = 2;
	/**
	 * Round kind for each round index; LoadLevel reads it with currRoundIndexIndex, and its length
	 * of 3 marks the last round.
	 */
	public static final int[] ROUND_LIST = { Round_easy_brickwall, Round_brickwall, Round_hard_brickwall };
	/**
	 * Level number shown on the loading cover per round index; a negative entry is shown as that
	 * bonus round number.
	 */
	public static final int[] ROUND_NUMBERS = { 1, 2, 3, 4, 5, -1, 6, 7, 8, 9, 10, -2, 11, 12, 13 };
	/**
	 * Which paint path the next paint takes; paint resets it to callReasonNone after drawing.
	 */
	public int callReason = 0;
	public static final int callReasonNone = 0;
	public static final int callReasonKey = 1;
	public static final int callReasonTick = 2;
	public static final int callReasonState = 3;
	public static final int callReasonStateTick = 4;
	public static final int callReasonProgress = 5;
	/**
	 * Width in pixels of the logo screen's bar, grown by one per paint_tick and drawn while below
	 * 113.
	 */
	public static int gauge = 10;
	public static final int MAX_REPAINT_RECTS = 20;
	/**
	 * Queue of up to MAX_REPAINT_RECTS play-area rectangles (x, y, width, height) filled by
	 * repaintBackgroundRect and emptied by repaintBackground.
	 */
	public int[][] repaintRects;
	public int repaintCount;
	public static final boolean printfTrace = false;
	public static final boolean fpsDisplay = true;
	public static final boolean freeDisplay = false;
	public static final boolean freePrint = false;
	public boolean debugControl = false;
	public boolean[] debugButtons;

	/**
	 * Screen states for cur_state; SS_PAUSE is -1 and the TS_ codes run from -5 to -9, so a
	 * returned code never matches both sets.
	 */
	public static final int SS_PAUSE = -1;
	public static final int SS_NONE = 0;
	public static final int SS_TITLE = 1;
	public static final int SS_NEXTROUND = 2;
	public static final int SS_LOADING = 3;
	public static final int SS_PLAYING = 4;
	public static final int SS_PAUSED = 5;
	public static final int SS_LOGO = 6;
	public static final int SS_MAIN_MENU = 7;
	public static final int SS_PLAY_MENU = 8;
	public static final int SS_HELP = 9;
	public static final int SS_OPTIONS = 10;
	public static final int SS_CREDITS = 12;
	public static final int SS_HI_SCORES_LOCAL = 13;
	public static final int SS_HI_SCORES_SEGA = 14;
	public static final int SS_FINISH_ROUND = 15;
	public static final int SS_GAME_OVER_WIN = 16;
	public static final int SS_GAME_OVER_LOSE = 17;
	public static final int SS_NEW_HI_SCORE = 18;
	public static final int SS_ARE_YOU_SURE = 19;
	public static final int SS_FEE1 = 30;
	public static final int SS_FEE2 = 31;

	/**
	 * Non-state results of Tick and handleKeyPressed, kept negative and apart from every SS_
	 * value.
	 */
	public static final int TS_NONE = -5;
	public static final int TS_DESTROY = -6;
	public static final int TS_PAINT = -7;
	public static final int TS_PAINT_RESET = -8;
	public static final int TS_REPAINT = -9;

	public Image HUD = null;
	public Image faces = null;
	public Image logos = null;
	public Image title_bg = null;
	public Image titlew = null;
	/**
	 * Raw bytes and lengths of downloaded backgrounds, kept so a later LoadLevel can build the
	 * image again with Image.createImage.
	 */
	public byte[] wall_b = null;
	public int wall_sz = 0;
	public byte[] grass_b = null;
	public int grass_sz = 0;
	public byte[] tree_b = null;
	public int tree_sz = 0;
	public Image brickwall2 = null;
	public Image aiai2 = null;
	public Image popups = null;

	public static final int KEY_NUM0 = 48;
	public static final int KEY_NUM1 = 49;
	public static final int KEY_NUM2 = 50;
	public static final int KEY_NUM3 = 51;
	public static final int KEY_NUM4 = 52;
	public static final int KEY_NUM5 = 53;
	public static final int KEY_NUM6 = 54;
	public static final int KEY_NUM7 = 55;
	public static final int KEY_NUM8 = 56;
	public static final int KEY_NUM9 = 57;

	/**
	 * Height of the play area in pixels, used to centre it vertically.
	 */
	public static final int VSIZE = 96;
	/**
	 * Width of the black HUD column on the left; backgrounds start right of it.
	 */
	private int HUDwdt = 36;

	/**
	 * Index of the current round into ROUND_LIST and the meta schedule; set to ROUND_LIST.length
	 * when the game ends.
	 */
	public int currRoundIndexIndex = 0;
	/**
	 * Sum of column 1 over the main schedule rows; the HUD shows it minus levelMS as the time
	 * left.
	 */
	public int currRoundMaxTime = 0;
	public Image currRoundImage = null;
	/**
	 * Rows of the schedule in use: column 0 is an SCH_ code, column 1 the milliseconds the row
	 * lasts, the rest depend on the code.
	 */
	public int[][] currRoundSchedule;
	public int currRoundScheduleIndex = 0;
	/**
	 * Milliseconds left in the current schedule row, and until the next popup or sequence step.
	 */
	public int currRoundCountdown = 0;
	public int currRoundPopupCountdown = 0;
	public HoleState[] currRoundState;
	public static final int ROUND_NUM_HOLES = 9;
	/**
	 * Per-hole weight for random picks and their total, set by an SCH_set_weights row.
	 */
	public int[] currRoundWeights;
	public int currRoundTotalWeight = 0;
	
	/**
	 * Rows of five strings per round; draw_loading_cover shows columns 3 and 4 under the level
	 * number.
	 */
	public String[][] currMetaSchedule;
	/**
	 * currMenuItem is the 1-based selected item, currMenuLast the highest item drawn since the
	 * state began, and currMenuPos and currMenuLabel the row and text of the selected item,
	 * captured by drawMenuItem.
	 */
	public int currMenuItem;
	public int currMenuPos;
	public int currMenuLast;
	public String currMenuLabel;

	int counter = 0;

	/**
	 * Codes for column 0 of a schedule row, dispatched in startRoundScheduleItem and in the
	 * SS_PLAYING tick.
	 */
	public static final int SCH_null = 0;
	public static final int SCH_set_hole_state = 1;
	public static final int SCH_set_hole_anim = 2;
	public static final int SCH_set_weights = 3;
	public static final int SCH_random1 = 4;
	public static final int SCH_game2 = 5;
	public static final int SCH_wait = 6;

	// hole layouts: each row places one hole (x, y, width, height), then sets the popup odds
	public static final int[][] RoundPrefix_brickwall = {
			{ SCH_set_hole_state, 0, 0, 0, 0, 0, -9, -27, 29, 30 },
			{ SCH_set_hole_state, 0, 1, 0, 0, 0, 39, -27, 29, 30 },
			{ SCH_set_hole_state, 0, 2, 0, 0, 0, 88, -27, 29, 30 },
			{ SCH_set_hole_state, 0, 3, 0, 0, 0, -9, 30, 29, 30 },
			{ SCH_set_hole_state, 0, 4, 0, 0, 0, 39, 30, 29, 30 },
			{ SCH_set_hole_state, 0, 5, 0, 0, 0, 88, 30, 29, 30 },
			{ SCH_set_hole_state, 0, 6, 0, 0, 0, -9, 88, 29, 30 },
			{ SCH_set_hole_state, 0, 7, 0, 0, -1, 38, 80, 32, 57 },
			{ SCH_set_hole_state, 0, 8, 0, 0, 0, 88, 88, 29, 30 },
			{ SCH_set_hole_anim, 0, -1, 100, 0, 0, 0, 0, 0, 25, 2, 0, 0, 0, 0, 0, 0 },
			{ SCH_set_hole_anim, 0, 6, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0 },
			{ SCH_set_hole_anim, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 2 },
			{ SCH_set_hole_anim, 0, 8, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0 } };
	
	/**
	 * Same row layout as the brick wall prefix, with 20 by 20 holes for the grass picture and no
	 * taller middle hole.
	 */
	public static final int[][] RoundPrefix_grass = {
			{ SCH_set_hole_state, 0, 0, 0, 0, 0, 0, 5, 20, 20 },
			{ SCH_set_hole_state, 0, 1, 0, 0, 0, 31, -2, 20, 20 },
			{ SCH_set_hole_state, 0, 2, 0, 0, 0, 70, 0, 20, 20 },
			{ SCH_set_hole_state, 0, 3, 0, 0, 0, 5, 34, 20, 20 },
			{ SCH_set_hole_state, 0, 4, 0, 0, 0, 39, 34, 20, 20 },
			{ SCH_set_hole_state, 0, 5, 0, 0, 0, 61, 24, 20, 20 },
			{ SCH_set_hole_state, 0, 6, 0, 0, 0, 4, 58, 20, 20 },
			{ SCH_set_hole_state, 0, 7, 0, 0, 0, 32, 64, 20, 20 },
			{ SCH_set_hole_state, 0, 8, 0, 0, 0, 64, 61, 20, 20 },
			{ SCH_set_hole_anim, 0, -1, 100, 0, 0, 0, 0, 0, 25, 2, 0, 0, 0, 0, 0, 0 },
			{ SCH_set_hole_anim, 0, 6, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0 },
			{ SCH_set_hole_anim, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 2 },
			{ SCH_set_hole_anim, 0, 8, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0 } };
	
	public static final int[][] RoundPrefix_brickwall2 = {
			{ SCH_set_hole_state, 0, 0, 0, 0, 0, -9, -27, 29, 30 },
			{ SCH_set_hole_state, 0, 1, 0, 0, 0, 39, -27, 29, 30 },
			{ SCH_set_hole_state, 0, 2, 0, 0, 0, 88, -27, 29, 30 },
			{ SCH_set_hole_state, 0, 3, 0, 0, 0, -9, 30, 29, 30 },
			{ SCH_set_hole_state, 0, 4, 0, 0, 0, 39, 30, 29, 30 },
			{ SCH_set_hole_state, 0, 5, 0, 0, 0, 88, 30, 29, 30 },
			{ SCH_set_hole_state, 0, 6, 0, 0, 0, -9, 88, 29, 30 },
			{ SCH_set_hole_state, 0, 7, 0, 0, -1, 38, 80, 32, 57 },
			{ SCH_set_hole_state, 0, 8, 0, 0, 0, 88, 88, 29, 30 },
			{ SCH_set_hole_anim, 0, -1, 100, 0, 0, 0, 0, 0, 25, 2, 25, 1, 0, 0, 0, 0 },
			{ SCH_set_hole_anim, 0, 6, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0 },
			{ SCH_set_hole_anim, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 2 },
			{ SCH_set_hole_anim, 0, 8, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0 } };
	
	public static final int[][] RoundPrefix_grass2 = {
			{ SCH_set_hole_state, 0, 0, 0, 0, 0, 0, 5, 20, 20 },
			{ SCH_set_hole_state, 0, 1, 0, 0, 0, 31, -2, 20, 20 },
			{ SCH_set_hole_state, 0, 2, 0, 0, 0, 70, 0, 20, 20 },
			{ SCH_set_hole_state, 0, 3, 0, 0, 0, 5, 34, 20, 20 },
			{ SCH_set_hole_state, 0, 4, 0, 0, 0, 39, 34, 20, 20 },
			{ SCH_set_hole_state, 0, 5, 0, 0, 0, 61, 24, 20, 20 },
			{ SCH_set_hole_state, 0, 6, 0, 0, 0, 4, 58, 20, 20 },
			{ SCH_set_hole_state, 0, 7, 0, 0, 0, 32, 64, 20, 20 },
			{ SCH_set_hole_state, 0, 8, 0, 0, 0, 64, 61, 20, 20 },
			{ SCH_set_hole_anim, 0, -1, 100, 0, 0, 0, 0, 0, 25, 2, 25, 1, 0, 0, 0, 0 },
			{ SCH_set_hole_anim, 0, 6, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0 },
			{ SCH_set_hole_anim, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 2 },
			{ SCH_set_hole_anim, 0, 8, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0 } };
	
	public static final int[][] RoundPrefix_tree2 = {
			{ SCH_set_hole_state, 0, 0, 0, 0, 0, 6, 11, 20, 20 },
			{ SCH_set_hole_state, 0, 1, 0, 0, 0, 35, 7, 20, 20 },
			{ SCH_set_hole_state, 0, 2, 0, 0, 0, 69, 9, 20, 20 },
			{ SCH_set_hole_state, 0, 3, 0, 0, 0, 4, 32, 20, 20 },
			{ SCH_set_hole_state, 0, 4, 0, 0, 0, 34, 42, 20, 20 },
			{ SCH_set_hole_state, 0, 5, 0, 0, 0, 68, 34, 20, 20 },
			{ SCH_set_hole_state, 0, 6, 0, 0, 0, 2, 64, 20, 20 },
			{ SCH_set_hole_state, 0, 7, 0, 0, 0, 33, 71, 20, 20 },
			{ SCH_set_hole_state, 0, 8, 0, 0, 0, 73, 70, 20, 20 },
			{ SCH_set_hole_anim, 0, -1, 100, 0, 0, 0, 0, 0, 25, 2, 25, 1, 0, 0, 0, 0 },
			{ SCH_set_hole_anim, 0, 6, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0 },
			{ SCH_set_hole_anim, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 2 },
			{ SCH_set_hole_anim, 0, 8, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0 } };
	
	/**
	 * Alternates weight rows and SCH_random1 rows: column 1 is the row's duration, column 2 the
	 * interval between popups, column 3 taken off column 2 for the first popup, columns 4 to 6 go
	 * to HoleState.start_popup. The durations add to 15000 * 4 + 2000 = 62000 ms, so the HUD
	 * starts at 62 seconds.
	 */
	public static final int[][] RoundSchedule_easybrickwall = {
		{ SCH_set_weights, 0, 100, 100, 100, 0, 0, 0, 0, 0, 0 },
		{ SCH_random1, 15000, 2500, 0, 600, 1500, 600 },
		{ SCH_set_weights, 0, 0, 0, 0, 100, 100, 100, 0, 0, 0 },
		{ SCH_random1, 15000, 2000, 0, 600, 1400, 600 },
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0 },
		{ SCH_random1, 15000, 1750, 0, 500, 1300, 500 },
		{ SCH_set_weights, 0, 0, 0, 0, 0, 0, 0, 100, 0, 100 },
		{ SCH_random1, 2000, 1500, 0, 400, 1200, 400 },
		{ SCH_set_hole_anim, 0, -1, 100, 0, 0, 0, 0, 0, 25, 2, 25, 1, 0, 0, 0, 0 },
		{ SCH_set_hole_anim, 0, 6, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0 },
		{ SCH_set_hole_anim, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 1 },
		{ SCH_set_hole_anim, 0, 8, 0, 0, 0, 0, 0, 0, 100, 0, 100, 0, 25, 1, 0, 0 },
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 50, 0, 50 },
		{ SCH_random1, 15000, 1500, 0, 400, 1200, 400 }
	};
	
	/**
	 * Every hole row is weighted from the start; durations add to 44500 ms.
	 */
	public static final int[][] RoundSchedule_brickwall = {
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0 },
		{ SCH_random1, 5000, 1500, 0, 200, 1000, 300 },
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 50, 0, 50 },
		{ SCH_random1, 5000, 1500, 0, 200, 1000, 300 },
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0 },
		{ SCH_random1, 1000, 400, 0, 200, 1000, 300 },
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 50, 50, 50 },
		{ SCH_random1, 17500, 1250, 0, 200, 900, 300 },
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0 },
		{ SCH_random1, 1000, 400, 0, 200, 900, 300 },
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 50, 0, 50 },
		{ SCH_random1, 15000, 1000, 0, 200, 700, 300 }
	};
		
	/**
	 * Same durations as RoundSchedule_brickwall, 44500 ms in total, with shorter popup intervals
	 * and shorter columns 4 to 6.
	 */
	public static final int[][] RoundSchedule_hardbrickwall = {
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0 },
		{ SCH_random1, 5000, 1000, 0, 200, 750, 200 },
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 50, 0, 50 },
		{ SCH_random1, 5000, 1000, 0, 200, 750, 200 },
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0 },
		{ SCH_random1, 1000, 200, 0, 200, 750, 200 },
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 50, 50, 50 },
		{ SCH_random1, 17500, 750, 0, 200, 625, 200 },
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0 },
		{ SCH_random1, 1000, 200, 0, 200, 625, 200 },
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 50, 0, 50 },
		{ SCH_random1, 15000, 550, 0, 200, 550, 200 }
	};

	/**
	 * Sequence rounds: a weight row, then one SCH_game2 row whose column 2 is the step interval
	 * and columns 4 to 6 the popup values; column 1 is 0, so currRoundMaxTime is 0 for these
	 * rounds.
	 */
	public static final int[][] RoundSchedule_MSMD = {
		{ SCH_set_weights, 0, 100, 100, 100, 0, 0, 0, 0, 0, 0 },
		{ SCH_game2, 0, 850, 0, 200, 750, 200, 5 },
	};
	
	public static final int[][] RoundSchedule_MSMD2 = {
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 0, 0, 0 },
		{ SCH_game2, 0, 750, 0, 200, 650, 200, 10 },
	};
	
	public static final int[][] RoundSchedule_MSMD3 = {
		{ SCH_set_weights, 0, 100, 100, 100, 100, 100, 100, 100, 100, 100 },
		{ SCH_game2, 0, 550, 0, 200, 550, 200, 12 },
	};

	/**
	 * Picked by the play menu; row k describes round index k.
	 */
	public static final String[][] RoundMetaSchedule_offline = {
		{ "p0", "easy", "brickwall", "欢迎来到", "击打模式!" },
		{ "p1", "med", "brickwall", "现在开始有", "一些快了!" },
		{ "p1", "hard", "brickwall", "让我们一起", "去吃香蕉吧!" }
	};
	
	public static final String[][] RoundMetaSchedule_g2offline = {
		{ "p0", "easy", "brickwall", "跟我说的", "来做!" },
		{ "p0", "med", "brickwall", "Now try", "two rows!" },
		{ "p1", "hard", "brickwall", "让我们一起", "去吃香蕉吧!" }
	};
	
	public static final String[][] RoundMetaSchedule_online = {
		{ "p0", "easy2", "brickwall2", "欢迎来到", "击打模式!" },
		{ "p1", "med2", "grass", "现在开始有", "一些快了!" },
		{ "p1", "hard2", "tree", "让我们一起", "去吃香蕉吧!" }
	};
	
	public static final String[][] RoundMetaSchedule_g2online = {
		{ "p0", "easy2", "brickwall2", "跟我说的", "来做!" },
		{ "p0", "med", "grass", "Now try", "two rows!" },
		{ "p1", "hard2", "tree", "让我们一起", "去吃香蕉吧!" }
	};

	/**
	 * Free memory recorded when the canvas is built.
	 */
	public static long gStartMem;
	/**
	 * Screen that the options, credits and confirm screens go back to.
	 */
	private int retState;
	/**
	 * Nonzero when the mouth or eyes area must be redrawn; set by SetFacialExpression and cleared
	 * by RedrawFacialExpression.
	 */
	private static int face_needs_mouth_repaint = 0;
	private static int face_needs_eyes_repaint = 0;

	/**
	 * Sequence being played by TickFacialExpression and the index of the entry shown; null when
	 * the idle blink runs instead.
	 */
	private static int face_sequence_index = 0;
	private static int[] face_sequence = null;

	public static final int digit_spacing = 7;

	/**
	 * Last downloaded picture bytes and length; LoadLevel copies them into wall_b, grass_b or
	 * tree_b after an online read_pict.
	 */
	public byte[] b;
	public int sz;

	/**
	 * The frame rate graph keeps SAMPLE_FPS samples in a ring at fps_ptr, drawn from GRAPH_X,
	 * GRAPH_Y one pixel per sample.
	 */
	private final int SAMPLE_FPS = 20;
	private final int GRAPH_X = 2;
	private final int GRAPH_Y = 24;

	private int[] fps = null;
	private int fps_ptr = 0;
	private final int PIX_WDT = 1;
	private final boolean SCROLL = false;
	/**
	 * Phase last shown by the HUD indicator, and the milliseconds left in its blank spell after a
	 * change.
	 */
	private boolean shownPhase = false;
	private int phaseBlankMS = 0;

	private static final int MENU_TITLE_OFFSET = 0;
	private boolean showGameOverHelp = false;
	
	// span lists: groups of (x, y, width, height) rectangles copied from the sprite sheet
	public static final int aiai2_scn[] = new int[] { 13, 0, 5, 1, 12, 1, 7, 1, 11, 2, 11, 3, 11, 5, 12, 2, 10, 7, 15, 2, 9, 9, 17, 2, 4, 11, 28, 2, 2, 13, 30, 12,
			1, 14, 1, 9, 0, 15, 1, 7, 32, 13, 1, 10, 33, 14, 1, 8 };
	/**
	 * Tear overlay spans, drawn over the monkey when it is hit.
	 */
	public static final int aiai2_cry_scn[] = new int[] { 0, 0, 13, 15, 1, 16, 7, 1 };
	public static final int banana_yel_scn[] = new int[] { 4, 5, 3, 1, 4, 6, 4, 1, 4, 7, 5, 1, 6, 8, 4, 1, 6, 9, 4, 1, 5, 10, 5, 1, 5, 11, 6, 1, 5, 12, 6, 1, 5, 13, 7,
			1, 5, 14, 8, 1, 5, 15, 10, 1, 6, 16, 11, 1, 6, 17, 18, 1, 7, 18, 18, 1, 7, 19, 18, 1, 8, 20, 16, 1, 9, 21, 14, 1, 11, 22, 11, 1, 13, 23, 7, 1 };
	public static final int banana_black_scn[] = new int[] { 22, 5, 3, 1, 21, 6, 4, 1, 20, 7, 5, 1, 19, 8, 4, 1, 19, 9, 4, 1, 19, 10, 5, 1, 18, 11, 6, 1, 18, 12, 6,
			1, 17, 13, 7, 1, 16, 14, 8, 1, 14, 15, 10, 1, 12, 16, 12, 1, 5, 17, 19, 1, 4, 18, 19, 1, 4, 19, 18, 1, 5, 20, 16, 1, 6, 21, 14, 1, 7, 22, 11, 1, 9, 23, 7, 1 };
	public static final int bananas_scn[] = new int[] { 7, 3, 2, 1, 5, 4, 6, 1, 5, 5, 6, 1, 5, 6, 11, 1, 5, 7, 18, 1, 4, 8, 22, 1, 3, 9, 25, 1, 3, 10, 25, 1, 2,
			11, 26, 1, 2, 12, 25, 1, 1, 13, 24, 2, 1, 15, 23, 1, 1, 16, 24, 2, 1, 18, 23, 3, 2, 21, 20, 1, 2, 22, 18, 1, 3, 23, 16, 1, 4, 24, 15, 1, 5, 25, 13, 1, 7, 26, 6, 1 };
	public static final int splat_yel_scn[] = new int[] { 10, 1, 17, 1, 10, 2, 18, 1, 10, 3, 19, 1, 3, 4, 26, 1, 2, 5, 27, 1, 2, 6, 26, 1, 2, 7, 24, 1, 3, 8, 22,
			1, 5, 9, 19, 1, 5, 10, 18, 1, 6, 11, 18, 1, 6, 12, 19, 1, 6, 13, 18, 1, 6, 14, 17, 1, 6, 15, 15, 2, 4, 17, 18, 1, 3, 18, 19, 1, 2, 19, 21, 1, 0, 20, 24, 1, 0,
					21, 25, 1, 3, 22, 24, 1, 3, 23, 26, 1, 2, 24, 27, 1, 1, 25, 28, 1, 1, 26, 27, 1, 1, 27, 17, 1 };
	public static final int splat_black_scn[] = new int[] { 7, 1, 2, 1, 1, 2, 9, 1, 1, 3, 25, 2, 2, 5, 24, 1, 3, 6, 22, 1, 4, 7, 20, 1, 2, 8, 20, 1, 1, 9, 20, 1, 1,
			10, 28, 1, 2, 11, 27, 1, 6, 12, 23, 1, 6, 13, 22, 1, 4, 14, 24, 1, 3, 15, 18, 1, 2, 16, 18, 1, 3, 17, 17, 1, 6, 18, 15, 1, 7, 19, 15, 1, 6, 20, 17, 1, 6, 21, 18,
					2, 5, 23, 21, 1, 5, 24, 22, 1, 4, 25, 24, 2, 3, 27, 25, 1, 3, 28, 4, 1, 3, 29, 3, 1 };
	/**
	 * Pairs of (x, y) offsets, each drawn as one pixel by render_dots; the three sets are the tear
	 * frames.
	 */
	public static final int aiai2c1_dots[] = new int[] { 22, 5, 1, 8, 4, 8, 19, 8, 11, 9, 22, 10 };
	public static final int aiai2c2_dots[] = new int[] { 2, 6, 13, 7, 21, 7, 4, 9, 12, 9, 24, 11 };
	public static final int aiai2c3_dots[] = new int[] { 21, 4, 3, 6, 24, 7, 13, 8, 1, 9 };

	private static boolean isUseFirstTime = false;
	private static boolean isDraw = false;
	/**
	 * Set to 1 on SS_FEE1 by key 1 when it is 4.
	 */
	static int spi_state = 0;
	/**
	 * Set to 1 once the logo has been painted, after which the SS_LOGO tick paints with
	 * callReasonTick.
	 */
	private static int spi_state2 = 0;
	private static int regCredit = 0;
	private static long regTime;
	private static byte[] bufReg;
	private static int key_down = 0;
	private static final int STEP_MAX = 40;
	private static long waitTime;



	/**
	 * Builds every array the game reuses so play allocates little; the HTTP thread starts here,
	 * before any state is set.
	 */
	public WeldeLioCanvas(WeldeLio_2 mlet, int scWidth, int scHeight, String initText) {
		gStartMem = Runtime.getRuntime().freeMemory();

		cur_state = SS_NONE;
		debugButtons = new boolean[10];
		
		// Each rectangle slot is preallocated and overwritten, never replaced.
		repaintRects = new int[MAX_REPAINT_RECTS][];
		for (int k = 0; k < MAX_REPAINT_RECTS; k++) {
			repaintRects[k] = new int[4];
		}
		repaintCount = 0;

		this.scWidth = scWidth;
		this.scHeight = scHeight;
		
		version = "汉化by hanhua_fan";
		load = "加载中";
		// Places the play area right of the 24 pixels the layouts assume and centres the spare
		// width; see insetH and insetV for worked values.
		insetH = 24 + ((this.scWidth - 120) >> 1);
		insetV = (this.scHeight - VSIZE) >> 1;

		rseed = System.currentTimeMillis();
		// Masking to 16 bits keeps the seed small; get_random only returns the low 16 bits anyway.
		rseed &= 0x0000FFFF;

		this.mlet = mlet;
		SFX.init(this);

		hiScoreNum = new int[NUM_HI_SCORES];
		gRMSbuf = new byte[256];
	
		currRoundState = new HoleState[ROUND_NUM_HOLES];
		for (int k = 0; k < ROUND_NUM_HOLES; k++) {
			currRoundState[k] = new HoleState();
		}
		
		currRoundWeights = new int[ROUND_NUM_HOLES];
		g2seq = new int[200];
		g2score = new int[200];
		g2anim = new int[200];
		
		// Samples start at 10000, which the graph draws 10 pixels above its base line.
		if (fpsDisplay) {
			this.fps = new int[this.SAMPLE_FPS];
			for (int k = 0; k < this.SAMPLE_FPS; k++) {
				this.fps[k] = 10000;
			}
		}
		
		httpreadth = new HTTPReadThread(this);
		httpreadth.start();
		
	}


	/**
	 * Starts a game at round index 0 with no score; it leaves the high scores and options alone.
	 */
	public void newGame() {
		currRoundIndexIndex = 0;
		scoreNum = 0;
		missedNum = 0;
		lastScoreNum = 0;
		lastMissedNum = 0;
	}


	/**
	 * Default table counts down from 19, so entries 0 to 11 are 19, 18, down to 8.
	 */
	public void setDefaultRMS() {
		optionSound = true;
		optionOnline = false;
		for (int k = 0; k < NUM_HI_SCORES; k++) {
			hiScoreNum[k] = 19 - k;
		}
	}
	
	/**
	 * Resets the per-state timers and menu bookkeeping, then runs the entry action of the new
	 * state; currMenuLast returns to 0 until the screen's menu is drawn again.
	 */
	public void iSetState(int newState) {
		int k;
		stateMS = 0;
		subState = 0;
		currMenuItem = 1;
		currMenuLast = 0;
		
		cur_state = newState;


		switch (cur_state) {
		case SS_TITLE:
			for (k = 0; k < 10; k++)
				debugButtons[k] = false;
			cycle = 0;

			newGame();
			// Defaults are set before RetrieveGameState so a saved record overrides them and an
			// empty store leaves them in place.
			setDefaultRMS();

			RetrieveGameState();

			break;

		case SS_NEXTROUND:
			// Moves to the next round; clearing currRoundImage makes the next Tick call LoadLevel.
			currRoundIndexIndex++;
			currRoundImage = null;
			cycle = 0;
			break;

		case SS_LOADING:
			// Clearing the image makes the next Tick load the level at the same index, which is
			// how the pause menu restarts a round.
			currRoundImage = null;
			cycle = 0;
			break;

		case SS_PLAYING:
			cycle = 0;

			break;

		case SS_GAME_OVER_LOSE:
		case SS_GAME_OVER_WIN:
			// Marks the game as finished before saving the options and high scores.
			currRoundIndexIndex = ROUND_LIST.length;
			RecordGameState();
			break;

		case SS_NEW_HI_SCORE:
			// insert the score into the table, shifting lower scores down
			for (k = 0; k < NUM_HI_SCORES; k++) {
				// The strict < keeps an equal score below an earlier one. With the default table
				// 19 to 8 and a score of 15, k = 4 holds 15 and is kept, k = 5 holds 14, so
				// entries 5 to 10 move down to 6 to 11, the old last entry 8 is lost and 15 goes
				// in at 5.
				if (hiScoreNum[k] < scoreNum) {
					int m;
					for (m = NUM_HI_SCORES - 2; m >= k; m--) {
						hiScoreNum[m + 1] = hiScoreNum[m];
					}

					hiScoreNum[k] = scoreNum;
					break;
				}
			}

			// Saves the updated table at once.
			currRoundIndexIndex = ROUND_LIST.length;
			RecordGameState();
			break;


		}
	}

	/**
	 * Groups states: 1 for screens drawn in full, 2 for the loading screens, 0 for pause, none and
	 * unknown values.
	 */
	public static int classify_state(int newState) {
		switch (newState) {
		case SS_MAIN_MENU:
		case SS_PLAYING:
		case SS_LOGO:
		case SS_PLAY_MENU:
		case SS_HELP:
		case SS_OPTIONS:
		case SS_CREDITS:
		case SS_HI_SCORES_LOCAL:
		case SS_HI_SCORES_SEGA:
		case SS_FINISH_ROUND:
		case SS_GAME_OVER_LOSE:
		case SS_GAME_OVER_WIN:
		case SS_NEW_HI_SCORE:
		case SS_TITLE:
		case SS_ARE_YOU_SURE:
		case SS_FEE1:
		case SS_FEE2:
			return 1;
		case SS_LOADING:
		case SS_NEXTROUND:
			return 2;
		case SS_PAUSED:
		case SS_PAUSE:
		case SS_NONE:
		default:
			return 0;
		}
	}

	/**
	 * Turns one key press into a result: it first reduces the key to flags, then lets up and down
	 * move the menu, then applies the current screen's rules. It returns TS_NONE, TS_REPAINT,
	 * TS_DESTROY or an SS_ state, and changes score, hole and option fields directly.
	 */
	public int handleKeyPressed(int key, int action) {
		int newState = TS_NONE;
		boolean commit = false;
		boolean backTo0 = false;
		boolean left = false;
		boolean right = false;
		boolean noTrap = false;
		lastKey = key;

		// Keys not listed leave commit false.
		switch(key)
		{
		// These raw codes act like select: they commit and reset to the first choice.
		case -5:
		case -22:
			commit = true;
			backTo0 = true;
			break;

		// These raw codes count as a right press and commit.
		case 22:
		case -7:
		case -21:
			commit = true;
			right = true;
			break;

		// These raw codes count as a left press and commit.
		case -6:
		case -20:
		case 21:
			commit = true;
			left = true;
			break;

		// These raw codes commit without a direction.
		case -14:
		case -10:
			commit = true;
			noTrap = true;
			break;

		case Canvas.KEY_POUND:
			commit = true;
			break;

		case Canvas.KEY_STAR:
			commit = true;
			break;
		}

		// FIRE acts like the select keys, even for keys not listed above.
		if (action == Canvas.FIRE) {
			commit = true;
			backTo0 = true;
		}

		// non-numeric keys move through the menu or select the current item
		if ((key < KEY_NUM0) || (key > KEY_NUM9)) {
			// LEFT and RIGHT fall through untouched, so their flags from the raw key still decide
			// what happens.
			switch(action) {
			case Canvas.UP:
				// Up and down only move the highlight once a menu has been drawn; the wrap sends
				// item 1 up to currMenuLast, for example 4.
				if (currMenuLast > 0) {
					currMenuItem--;
					if (currMenuItem < 1) currMenuItem = currMenuLast;
					return TS_REPAINT;
				}
				break;                            

			case Canvas.LEFT:
			case Canvas.RIGHT:
				break;
				
			case Canvas.DOWN:
				if (currMenuLast > 0) {
					currMenuItem++;
					if (currMenuItem > currMenuLast) currMenuItem = 1;
					return TS_REPAINT;
				}
				break;

			// Any other action, such as FIRE, on a screen with a menu becomes the digit of the
			// highlighted item: with item 3 selected the key becomes 48 + 3 = 51, the '3' key, and
			// commit is dropped so the screen acts as if 3 was pressed.
			default:
				if (currMenuLast > 0) {
					backTo0 = false;
					commit = false;
					key = KEY_NUM0 + (currMenuItem);
				} else {
					backTo0 = true;
					commit = true;
				}
				break;
			}
		}

		switch (cur_state) {
		case SS_TITLE:
			// After 17 ticks any select press leaves the title and frees its picture.
			if (commit && cycle > 17) {
				title_bg = null;
				newState = SS_MAIN_MENU;
				break;
			}

			// the key sequence 1-3-9-4 unlocks the debug controls
			switch (key) {
			case KEY_NUM1:
				debugButtons[1] = true;
				break;

			case KEY_NUM3:
				debugButtons[3] = debugButtons[1];
				break;

			case KEY_NUM4:
				debugButtons[4] = debugButtons[1] && debugButtons[3] && debugButtons[9];
				break;

			case KEY_NUM9:
				debugButtons[9] = debugButtons[1] && debugButtons[3];
				break;

			// Any key outside the sequence starts it over.
			default:
				for (int k = 0; k < 10; k++) {
					debugButtons[k] = false;
				}
				break;
			}

			if (debugButtons[1] && debugButtons[3] && debugButtons[9] && debugButtons[4]) {
				debugControl = true;
			}

			break;

		case SS_NEXTROUND:
		case SS_LOADING:
			// Starting play zeroes levelMS and assumes a perfect round until a miss.
			if (cycle > 12 && (commit || key == KEY_NUM1)) {
				levelMS = 0;
				perfectRound = true;
				newState = SS_PLAYING;
			}
			break;

		case SS_PLAYING:
			// Digits 1 to 9 pick holes 0 to 8, so '5' (53) gives 53 - 49 = 4.
			if (key >= KEY_NUM1 && key <= KEY_NUM9) {
				int holeIndex = key - KEY_NUM1;
				// With the keypad flipped, '1' hits hole 6 and '7' hits hole 0; the middle row
				// keeps its holes.
				if (flipnumpad != 0) {
					switch (holeIndex) {
					case 0: holeIndex = 6; break;
					case 1: holeIndex = 7; break;
					case 2: holeIndex = 8; break;
					case 6: holeIndex = 0; break;
					case 7: holeIndex = 1; break;
					case 8: holeIndex = 2; break;
					}
				}

				if (gameSelect == 1) {
					// In the timed game hole state 0 means nothing is shown, and states 1 to 6
					// mean a target is out.
					switch (currRoundState[holeIndex].state) {
					// A press on an empty hole costs a point, never going below 0, and counts one
					// miss.
					case 0:
						if (scoreNum > 0)
							scoreNum--;
						missedNum++;
						perfectRound = false;
						StartFacialExpressionSequence(yukSeq);
						SFX.play(1);
						if (optionVibration) {
						}
						break;

					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						// State 7 marks the target as hit; the hole's own score decides the face
						// and sound.
						currRoundState[holeIndex].state = 7;
						int score = currRoundState[holeIndex].getScore();
						scoreNum = scoreNum + score;
						// A negative score clears the perfect round; a score of 2 or more smiles,
						// and 5 or more calls SFX.play with 4 instead of 2.
						if (score < 0) {
							StartFacialExpressionSequence(yukSeq);
							perfectRound = false;
							SFX.play(1);
							if (optionVibration) {
							}
						} else if (score >= 2) {
							StartFacialExpressionSequence(yumSeq);
							if (score >= 5) {
								SFX.play(4);
							} else {
								SFX.play(2);
							}
						}
						break;
					}
				} else if (g2phase && g2seqNum != g2seqLen) {
					// A correct press shows that step's target again and pushes the timeout back
					// one interval, so each right press buys one more step interval.
					if (holeIndex == g2seq[g2seqNum]) {
						currRoundState[holeIndex].animid = g2anim[g2seqNum];
						start_popup(holeIndex);
						currRoundPopupCountdown += currRoundSchedule[currRoundScheduleIndex][2];

						int newscore = g2score[g2seqNum];
						scoreNum += newscore;
						// Later repeats of this step give 1 or 0: a step first worth 2 gives 2 now
						// and 1 on each following repeat.
						g2score[g2seqNum] = newscore >= 1 ? 1 : 0;
						
						++g2seqNum;

						// The whole sequence was repeated correctly.
						if (g2seqNum == g2seqLen) {
							
							if (newscore >= 5) {
								SFX.play(4);
							} else {
								SFX.play(2);
							}
							
							// At the length limit the round ends in one second; otherwise the game
							// waits two intervals and then shows the sequence again from step 0.
							if (g2seqLen >= g2seqMaxLen) {
								currRoundCountdown = 1000;
							} else {
								currRoundPopupCountdown = 2 * currRoundSchedule[currRoundScheduleIndex][2];
								g2phase = false;
								g2seqNum = 0;
								if (g2seqLen > 2) {
									StartFacialExpressionSequence(yumSeq);
								}
							}
						}
					} else {
						// wrong hole: show the expected one and end the sequence
						start_popup(holeIndex);
						// Ending the schedule row in 2 seconds ends the round, since the SCH_game2
						// row is the last one; the extra 5000 ms keeps new steps from appearing
						// before then.
						currRoundCountdown = 2000;
						currRoundPopupCountdown += 5000;
						perfectRound = false;

						// The expected hole and its animation are kept for blinking, and setting
						// g2seqNum to g2seqLen blocks further input.
						g2missed = g2seq[g2seqNum];
						currRoundState[g2missed].animid = g2anim[g2seqNum];
						g2seqNum = g2seqLen;
						StartFacialExpressionSequence(yukSeq);
						SFX.play(6);
						if (optionVibration) {
						}
					}
				}
				break;
			}

			// Only non-digit keys get here. Select, the soft keys and the arrow actions pause the
			// game after the first ten ticks; with the debug controls on, * flips the keypad instead.
			if (cycle > 10 && (backTo0 || right || left) && !(debugControl && key == Canvas.KEY_STAR)) {
				newState = SS_PAUSED;
				break;
			}

			switch (key) {
			case Canvas.KEY_STAR:
				if (debugControl) {
					flipnumpad = 1 - flipnumpad;
				}
				break;
			}
			break;


		case SS_PAUSED:
			if (cycle > 10) {
				if (commit) {
					newState = SS_PLAYING;
				} else {
					switch (key) {
					case KEY_NUM1:
						newState = SS_PLAYING;
						break;

					case KEY_NUM2:
						// Restores the score and misses saved at the end of the previous round,
						// before its perfect bonus; in the first round they are 0 from newGame.
						scoreNum = lastScoreNum;
						missedNum = lastMissedNum;
						newState = SS_LOADING;
						break;

					case KEY_NUM3:
						newState = SS_OPTIONS;
						retState = SS_PAUSED;
						break;

					case KEY_NUM4:
						newGame();
						newState = SS_MAIN_MENU;
						break;
					}
				}
			}
			break;

		case SS_LOGO:
			if (commit) {
				// Pushes stateMS past 4000 so the next Tick leaves the logo.
				stateMS += 4000;
			}
			break;

		case SS_MAIN_MENU:
			if (cycle > 10) {
				if (commit) {
					newState = SS_PLAY_MENU;
				} else {
					switch (key) {
					case KEY_NUM0:
						if (debugControl) {
							// Debug only: writes the default options and score table back to the
							// store.
							setDefaultRMS();
							RecordGameState();
						}
						break;

					case KEY_NUM1:
						newState = SS_PLAY_MENU;
						break;

					case KEY_NUM2:
						newState = SS_HI_SCORES_LOCAL;
						break;

					case KEY_NUM3:
						newState = SS_CREDITS;
						retState = SS_MAIN_MENU;
						break;

					case KEY_NUM4:
						newState = SS_ARE_YOU_SURE;
						retState = SS_MAIN_MENU;
						break;
					}
				}
			}
			break;

		case SS_PLAY_MENU:
			switch (key) {
			case KEY_NUM1:
				gameSelect = 1;
				
				// The play menu has no tick threshold; each game choice sets gameSelect and its
				// meta schedule, then goes to loading.
				currMetaSchedule = RoundMetaSchedule_offline;
				newState = SS_LOADING;
				break;
				
			case KEY_NUM2:
				gameSelect = 2;
				
				currMetaSchedule = RoundMetaSchedule_g2offline;
				newState = SS_LOADING;
				break;
				
			case KEY_NUM3:
				newState = SS_HELP;
				break;
				
			case KEY_NUM4:
				newState = SS_OPTIONS;
				retState = SS_PLAY_MENU;
				break;
				
			case KEY_NUM5:
				newState = SS_MAIN_MENU;
				break;
			}
			break;

		case SS_HELP:
			if (cycle > 10 && (commit || key == KEY_NUM1)) {
				newState = SS_PLAY_MENU;
			}
			break;

		case SS_OPTIONS:
            if(cycle > 10){
				if (commit) {
					// A select press on the options screen counts as item 2, going back.
					key = KEY_NUM2;
				}
				switch(key){
                case KEY_NUM1:
					// Toggling the sound returns TS_REPAINT so the on and off labels are redrawn.
					optionSound = ! optionSound;
					newState = TS_REPAINT;
					break;

                case KEY_NUM2:
					// Leaving the options resets the download failure count and saves the options.
					downloadFailCount = 3;
					RecordGameState();

					newState = retState;
					break;
                }
            }
            break;

		case SS_CREDITS:
			if (cycle > 10 && (commit || key == KEY_NUM1)) {
				newState = retState;
			}
			break;

		case SS_HI_SCORES_LOCAL:
			if (cycle > 10 && (commit || key == KEY_NUM1)) {
				newState = SS_MAIN_MENU;
			}
			break;

		case SS_HI_SCORES_SEGA:
			if (cycle > 10 && (commit || key == KEY_NUM1)) {
				newState = SS_MAIN_MENU;
			}
			break;

		case SS_FINISH_ROUND:
			if (cycle > 1 && (commit || key == KEY_NUM1)) {
				newState = SS_NEXTROUND;
			}
			break;

		case SS_GAME_OVER_LOSE:
		case SS_GAME_OVER_WIN:
		case SS_NEW_HI_SCORE:
			// Keys are only taken once both 40 ticks and 2 seconds have passed, the point at which
			// the Tick for these screens shows the menu.
			if (cycle > 40 && stateMS >= 2000) {
				if (commit || key == KEY_NUM1) {
					newGame();
					newState = SS_MAIN_MENU;
				} else if (key == KEY_NUM2) {
					newGame();
					retState = SS_MAIN_MENU;
					newState = SS_ARE_YOU_SURE;
				}
			}
			break;

		case SS_ARE_YOU_SURE:
			if (cycle > 10) {
				if (commit) {
					newState = TS_DESTROY;
				} else {
					switch (key) {
					case KEY_NUM1:
						newState = retState;
						break;

					case KEY_NUM2:
						newState = TS_DESTROY;
						break;
					}
				}
			}
			break;

		case SS_FEE1:
			// Only while spi_state is 4 does key 1 set it to 1.
			if (spi_state == 4) {
				switch (key) {
				case KEY_NUM1:
					spi_state = 1;
					break;
				}
			}
			break;
		}

		return newState;
	}


	/**
	 * Redraws only the face areas that SetFacialExpression marked, each through its own clip,
	 * picking the source area of the faces sheet by expression number; the full-screen clip is
	 * restored at the end.
	 */
	public void RedrawFacialExpression(Graphics g) {
		int dx, dy;

		if (face_needs_eyes_repaint != 0) {
			dx = 0;
			dy = 34;
			// The eye area is 15 by 10 pixels at x 6, 52 rows below the play-area top; expressions
			// other than 3, 4, 8 and 9 keep the sheet at 0, 34.
			g.setClip(6, insetV + 34 + 18, 15, 10);
			switch (currFacialExpression) {
			case 3:
			case 4:
				dx = -30;
				dy = 24;
				break;
			case 8:
			case 9:
				dx = -46;
				dy = 24;
				break;
			}

			g.drawImage(faces, dx, insetV + dy + 1, Graphics.TOP | Graphics.LEFT);
			face_needs_eyes_repaint = 0;
		}

		if (face_needs_mouth_repaint != 0) {
			dx = 0;
			dy = 34;
			// The mouth area is the full 36-pixel width and 12 rows tall, 61 rows below the
			// play-area top.
			g.setClip(0, insetV + 34 + 27, 36, 12);
			switch (currFacialExpression) {
			case 0:
			case 3:
				// For expressions 0 and 3 a 3-row black bar is filled before the sheet is drawn at
				// its default place.
				g.setColor(0, 0, 0);
				g.fillRect(0, insetV + 34 + 36, 36, 3);
				break;

			case 1:
				dx = -36;
				dy = 49;
				break;

			case 2:
			case 4:
				dx = -36;
				dy = 61;
				break;

			case 5:
			case 8:
				dx = -72;
				dy = 37;
				break;

			case 6:
				dx = -72;
				dy = 61;
				break;

			case 7:
			case 9:
				dx = -72;
				dy = 49;
				break;
			}

			g.drawImage(faces, dx, insetV + dy, Graphics.TOP | Graphics.LEFT);
			face_needs_mouth_repaint = 0;
		}

		g.setClip(0, 0, scWidth, scHeight);
	}

	public void StartFacialExpressionSequence(int[] seq) {
		// The first face shows for 200 ms; the sequence is stored after the call because
		// SetFacialExpression clears it.
		SetFacialExpression(seq[0], 200);
		face_sequence = seq;
		face_sequence_index = 0;
	}

	public void TickFacialExpression(long difference) {
		currFacialTimer -= difference;
		// Runs once the current face's time is used up; a late tick can take the timer well below
		// 0.
		if (currFacialTimer < 0) {
			if (face_sequence != null) {
				face_sequence_index++;
				if (face_sequence_index >= face_sequence.length) {
					face_sequence = null;
				} else {
					if (face_sequence[face_sequence_index] < 0) {
						// Stepping back onto the entry before the negative one makes that face
						// repeat every 200 ms, and while a sequence holds this way the idle blink
						// below does not run.
						face_sequence_index--;
					} 
					// SetFacialExpression clears the sequence, so keep it across the call
					int[] seq = face_sequence;
					SetFacialExpression(face_sequence[face_sequence_index], 200);
					face_sequence = seq;
				}
			}

			// Idle blink: face 0 shows for 4000 ms, then face 3 for 200 ms, then 0 again.
			if (face_sequence == null) {
				if (currFacialExpression == 0) {
					SetFacialExpression(3, 200);
				} else {
					SetFacialExpression(0, 4000);
				}
			}
		}
	}

	public void SetFacialExpression(int which, int timer) {
		// Marks the areas used by the old face and by the new face, so no part of either is left
		// on screen: 1 and 2 use only the mouth, 3 only the eyes, others both.
		face_sequence = null;
		switch (currFacialExpression) {
		case 1:
		case 2:
			face_needs_mouth_repaint = 1;
			break;

		case 3:
			face_needs_eyes_repaint = 1;
			break;

		default:
			face_needs_mouth_repaint = 1;
			face_needs_eyes_repaint = 1;
			break;
		}
		currFacialExpression = which;
		currFacialTimer = timer;
		switch (currFacialExpression) {
		case 1:
		case 2:
			face_needs_mouth_repaint = 1;
			break;

		case 3:
			face_needs_eyes_repaint = 1;
			break;

		default:
			face_needs_mouth_repaint = 1;
			face_needs_eyes_repaint = 1;
			break;
		}
	}

	/**
	 * Draws the whole 36 by 36 face block at its place in the HUD, used when the playing screen is
	 * redrawn in full.
	 */
	public void InitFacialExpression(Graphics g) {
		g.setClip(0, insetV + 34, HUDwdt, 36);
		g.drawImage(faces, 0, insetV + 34, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, scWidth, scHeight);
	}

	public void RecordGameStateShort(byte[] data, int offs, int num) {
		// Stores the low 16 bits big-endian: 300 becomes 0x01, 0x2C.
		data[offs + 0] = (byte) ((num >> 8) & 0xFF);
		data[offs + 1] = (byte) ((num) & 0xFF);
	}

	public void RecordGameStateInt(byte[] data, int offs, int num) {
		// Writes four bytes big-endian as two shorts, high half first.
		RecordGameStateShort(data, offs, (num >> 16));
		RecordGameStateShort(data, offs + 2, num);
	}

	public void RecordGameState() {
		// Deleting first leaves the new record as the only one, which RetrieveGameState reads back
		// as the first enumerated record. Every failure is ignored, and the store is closed.
		try { RecordStore.deleteRecordStore("MB2"); } catch(Exception exc) { }
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("MB2", true);
			int k;

			// The buffer is cleared so nothing from an earlier save remains in unused bytes.
			for (k = 0; k < 256; k++) {
				gRMSbuf[k] = 0;
			}
			
			if (optionSound)
				gRMSbuf[0] = 1;
			if (optionOnline)
				gRMSbuf[1] = 1;
			
			for (k = 0; k < NUM_HI_SCORES; k++) {
				// Score k goes to byte (k + 8) * 2, so score 0 is at 16 and score 11 at 38; only
				// the low 16 bits are kept.
				RecordGameStateShort(gRMSbuf, (k + 8) * 2, hiScoreNum[k]);
			}

			// Only the first 256 >> 1 = 128 bytes are written, which hold both options and all
			// twelve scores.
			rs.addRecord(gRMSbuf, 0, gRMSbuf.length >> 1);
			rs.closeRecordStore();
		} catch (Exception e) {
			try { rs.closeRecordStore(); } catch (Exception e2) { }
		}

	}

	/**
	 * Same reset as newGame, followed by a save of the options and scores.
	 */
	public void ResetGameState() {
		currRoundIndexIndex = 0;
		scoreNum = 0;
		missedNum = 0;
		lastScoreNum = 0;
		lastMissedNum = 0;

		RecordGameState();
	}

	public int RetrieveGameStateShort(byte[] data, int offs) {
		// Returns 0 when the two bytes would run past the record, so a short record reads its
		// missing scores as 0; values read back are 0 to 65535.
		if (offs > data.length - 2) {
			return 0;
		}
		return ((data[offs + 0] & 0xFF) << 8) + (data[offs + 1] & 0xFF);
	}

	public int RetrieveGameStateInt(byte[] data, int offs) {
		// Returns 0 when fewer than four bytes remain from offs.
		if (offs > data.length - 4) {
			return 0;
		}
		return ((data[offs + 0] & 0xFF) << 24) + ((data[offs + 1] & 0xFF) << 16) + ((data[offs + 2] & 0xFF) << 8)
				+ (data[offs + 3] & 0xFF);
	}

	public void RetrieveGameState() {
		int k;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("MB2", true);
			// An empty store throws here, and the catch keeps the current settings and scores and
			// closes the store.
			byte[] data = rs.enumerateRecords(null, null, false).nextRecord();

			// Any value other than 1 reads as off.
			optionSound = data[0] == 1;
			optionOnline = data[1] == 1;


			for (k = 0; k < NUM_HI_SCORES; k++) {
				// Reads the scores from the same offsets RecordGameState wrote them to.
				hiScoreNum[k] = RetrieveGameStateShort(data, (k + 8) * 2);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			try { rs.closeRecordStore(); } catch (Exception e2) { }
		}
	}
	
	
	public void startRoundScheduleItem() {
		// The row's duration is added, not assigned, so time overshot by the last row carries
		// over: a countdown of -30 plus 15000 leaves 14970.
		currRoundCountdown += currRoundSchedule[currRoundScheduleIndex][1];

		switch (currRoundSchedule[currRoundScheduleIndex][0]) {
		case SCH_set_hole_state: {
			int hole = currRoundSchedule[currRoundScheduleIndex][2];
			// Hands the whole row and a fresh random value to the hole named in column 2.
			currRoundState[hole].HoleStateSetup(currRoundSchedule[currRoundScheduleIndex], get_random());
			break;
		}
			
		case SCH_set_hole_anim: {
			int hole = currRoundSchedule[currRoundScheduleIndex][2];
			// Hole -1 in column 2 applies the row to all nine holes.
			if( hole < 0 ) {
				for( int h = 0; h < ROUND_NUM_HOLES; h++ ) {
					currRoundState[h].setAnimOddsQuota(currRoundSchedule[currRoundScheduleIndex]);
				}				
			} else {
				currRoundState[hole].setAnimOddsQuota(currRoundSchedule[currRoundScheduleIndex]);
			}
			break;
		}
			
		case SCH_set_weights:
			// Columns 2 to 10 are the weights of holes 0 to 8; the easy round's first row gives
			// 100, 100, 100 and a total of 300.
			currRoundTotalWeight = 0;
			for (int k = 0; k < ROUND_NUM_HOLES; k++) {
				currRoundWeights[k] = currRoundSchedule[currRoundScheduleIndex][2 + k];
				currRoundTotalWeight += currRoundWeights[k];
			}
			break;

		case SCH_random1:
			// The first popup comes after column 2 minus column 3 milliseconds, 2500 - 0 = 2500 in
			// the easy round's first row.
			currRoundPopupCountdown = currRoundSchedule[currRoundScheduleIndex][2] - currRoundSchedule[currRoundScheduleIndex][3];
			g2missed = -1;
			break;

		case SCH_game2:
			// The sequence starts empty in the showing phase, with nothing blinking.
			currRoundPopupCountdown = currRoundSchedule[currRoundScheduleIndex][2] - currRoundSchedule[currRoundScheduleIndex][3];
			g2phase = false;
			shownPhase = g2phase;
			g2seqNum = 0;
			g2seqLen = 0;
			g2seqMaxLen = 100;
			g2missed = -1;
			// the sequence game ends the round itself
			currRoundCountdown = 9999999;
			break;
		}
	}

	public int advanceRoundSchedule() {
		// Moves on only when the current row has run out, and returns -1 past the last row,
		// leaving the index at the schedule length; callers loop while the countdown is still at
		// or below 0 so rows lasting 0 ms, such as weight rows, start in the same tick.
		if (currRoundCountdown <= 0) {
			currRoundScheduleIndex++;
			if (currRoundScheduleIndex > currRoundSchedule.length - 1) {
				return -1;
			}

			startRoundScheduleItem();
		}
		return 0;
	}

	public void drawTiledImage(Image i, Graphics g, int x1, int y1, int x2, int y2, int ww, int hh) {
		// Starts one tile left and two tiles up so partial tiles also cover the top and left
		// edges; each tile is drawn through its own clip, and the clip of the last tile is left
		// set.
		for (int x = x1 - ww; x < x2; x += ww) {
			for (int y = y1 - hh * 2; y < y2; y += hh) {
				g.setClip(x, y, ww, hh);
				g.drawImage(i, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void stamp(Graphics g, Image i, int dx, int dy, int sx, int sy, int ww, int hh) {
		// Converts layout coordinates into background-image coordinates: with insetH 52 and insetV
		// 56, layout point (17, 150) lands at 17 + 28 - 36 = 9 and 150 + 37 = 187.
		dx -= (24 - insetH);
		dy -= (19 - insetV);
		dx -= HUDwdt;
		// Copies the ww by hh area at (sx, sy) of the sheet by clipping to the target and
		// offsetting the whole sheet.
		g.setClip(dx, dy, ww, hh);
		g.drawImage(i, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
	}

	public void stampW(Graphics g, Image i, int dx, int dy) {
		stampW(g, i, dx, dy, 0);
	}

	public void stampW(Graphics g, Image i, int dx, int dy, int yoff) {
		// Builds one brick-wall hole from three strips of the sheet: a 33 by 32 body, a 35 by 5
		// strip one pixel further left, and a 33 by 1 line; yoff moves all three source rows.
		stamp(g, i, dx, dy, 55, 65 + yoff, 33, 32);

		stamp(g, i, dx - 1, dy + 32, 54, 97 + yoff, 35, 5);

		stamp(g, i, dx, dy + 32 + 5, 55, 102 + yoff, 33, 1);
	}

	public Image makeBG(Image d, int xoff, int yoff) {
		// Every call makes a fresh background the size of the screen minus the HUD column and
		// stores it as currRoundImage, which also tells the loading Tick that the level is loaded.
		currRoundImage = Image.createImage(scWidth - HUDwdt, scHeight);
		Graphics g = currRoundImage.getGraphics();

		if (null != d) {
			// With a picture, the background is black with the picture placed by xoff and yoff;
			// with brickwall's xoff 16 and insetH 52 it lands at 52 - (16 + 36) = 0.
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, scWidth - HUDwdt, scHeight);
			g.drawImage(d, insetH - (xoff + HUDwdt), insetV - yoff, Graphics.TOP | Graphics.LEFT);
			// Returning the picture tells LoadLevel a downloaded picture is in use; the tile
			// branch returns null.
			return d;
		} else {
			// no picture given: build the brick wall background from the local tiles
			titlew = null;
			// Picture memory is released before and after the tiles are used, since the sheets are
			// loaded one at a time.
			System.gc();

			if (null == brickwall2) {
				brickwall2 = read_pict("wall", false);
			}
			
			// Covers the whole background with 31 by 28 wall tiles before the holes and trims are
			// stamped on.
			drawTiledImage(brickwall2, g, insetH - HUDwdt, insetV, scWidth - HUDwdt, scHeight, 31, 28 );

			stamp(g, brickwall2, 17, 150, 31, 7, 34, 21);
			stamp(g, brickwall2, 115, 151, 68, 8, 20, 20);

			stamp(g, brickwall2, 60, 97, 7, 28, 36, 59);

			stamp(g, brickwall2, 53, 156, 0, 87, 51, 16);

			stamp(g, brickwall2, 50, 109, 45, 30, 7, 15);
			stamp(g, brickwall2, 99, 109, 45, 30, 7, 15);

			stampW(g, brickwall2, 13, -10);
			stampW(g, brickwall2, 61, -10);
			stampW(g, brickwall2, 110, -10);

			stampW(g, brickwall2, 13, 47);
			stampW(g, brickwall2, 61, 47);
			stampW(g, brickwall2, 110, 47);

			stampW(g, brickwall2, 13, 104, -37);
			stampW(g, brickwall2, 110, 104, -37);

			// The tile sheet is only needed while building, so it is dropped once the background
			// is done.
			brickwall2 = null;
			System.gc();

			if (null == title_bg) {
				title_bg = read_pict("title");
			}
			
			if (null != title_bg) {
				// Half of the width by which the title exceeds the background; a 160-pixel title
				// on a 140-pixel area gives 10, so the strip is drawn at -10 and centred.
				int dx = (title_bg.getWidth() - (scWidth - HUDwdt)) >> 1;
				if (dx > 0) {
					
					g.setClip(0, insetV - 59, scWidth - HUDwdt, 17);
					// Only a 17-row band of the title, taken from its sixth row, is copied into
					// the top of the play area.
					g.drawImage( title_bg, -dx, insetV - 59 - 6, Graphics.TOP | Graphics.LEFT);
				} else {
					
					g.setClip(-dx, insetV - 59, title_bg.getWidth(), 17);
					g.drawImage( title_bg, -dx, insetV - 59 - 6, Graphics.TOP | Graphics.LEFT);
				}
			}

			title_bg = null;
			System.gc();
		}
		// Returning null tells LoadLevel the brick-wall background was built from local tiles.
		return null;
	}

	/**
	 * Prepares the round at currRoundIndexIndex: shows progress, frees memory, builds the
	 * background, chooses the hole layout and the main schedule, runs the layout rows at once,
	 * totals the round time and starts the first timed row. Callers must have set gameSelect and
	 * currMetaSchedule.
	 */
	public void LoadLevel() {
		int[][] pfx = null;
		int[][] mainSchedule = null;
		Image bgimg = null;
		boolean fetchOnline = optionOnline;

		currRoundSchedule = null;
		progress_msg = "";
		// Paints the progress strip and sleeps 250 ms so it is shown before the slower work.
		mlet.canvas.force_paint(callReasonProgress);
		try { Thread.sleep(250); } catch (Exception e) { }

		// free cached pictures when memory runs low
		if (Runtime.getRuntime().freeMemory() < httpMem + 30000) {
			b = null;
			tree_b = null;
			grass_b = null;
			wall_b = null;
			titlew = null; 
			httpreadth.newpic = null;
			httpreadth.pictname = null;
			
			progress_msg2 = "";
			progress_msg = "";
			currMenuLabel = "";
			System.gc();
		}
		// Too little memory left for a download, so the background is built locally.
		if (Runtime.getRuntime().freeMemory() < httpMem) {
			fetchOnline = false;
		}
		
		// From here fetchOnline is false, so each round's bgimg stays null until makeBG builds the
		// brick wall from local tiles.
		fetchOnline = false;
		
		progress_msg = "";
		mlet.canvas.force_paint(callReasonProgress);
		try { Thread.sleep(250); } catch (Exception e) { }
		
		// Each round index picks its picture cache and, with a picture, the matching layout.
		switch (currRoundIndexIndex) {
		case 0:
			if (fetchOnline) {
				if (null == wall_b) {
					b = null;
					bgimg = read_pict("brickwall", WeldeLioCanvas.optionOnline);
					wall_b = b;
					wall_sz = sz;
				} else {
					bgimg = Image.createImage(wall_b, 0, wall_sz);
				}
			}
			// bgimg is replaced by makeBG's result, so it is null whenever the local brick wall
			// was built.
			bgimg = makeBG(bgimg, 16, 31 );
			
			pfx = RoundPrefix_brickwall;
			break;

		case 1:
			if (fetchOnline) {
				if (null == grass_b) {
					b = null;
					bgimg = read_pict("grass", WeldeLioCanvas.optionOnline);
					grass_b = b;
					grass_sz = sz;
				} else {
					bgimg = Image.createImage(grass_b, 0, grass_sz);
				}
			}
			bgimg = makeBG(bgimg, 4, 19 );
			
			pfx = RoundPrefix_grass;
			// The grass layout only matches the grass picture; the local brick wall needs the
			// brick wall layout.
			if( null == bgimg ) {
				pfx = RoundPrefix_brickwall;
			}
			break;

		case 2:
			if (fetchOnline) {
				if (null == tree_b) {
					b = null;
					bgimg = read_pict("tree", WeldeLioCanvas.optionOnline);
					tree_b = b;
					tree_sz = sz;
				} else {
					bgimg = Image.createImage(tree_b, 0, tree_sz);
				}
			}
			bgimg = makeBG(bgimg, 4, 19 );
			
			pfx = RoundPrefix_tree2;
			if( null == bgimg ) {
				pfx = RoundPrefix_brickwall2;
			}
			break;
		}

		// Sequence rounds pick their schedule by round index alone.
		if (gameSelect == 2) {
			switch (currRoundIndexIndex) {
			case 0:
				mainSchedule = RoundSchedule_MSMD;
				break;

			case 1:
				mainSchedule = RoundSchedule_MSMD2;
				break;

			case 2:
				mainSchedule = RoundSchedule_MSMD3;
				break;
			}
		} else {		
			// The timed game picks the schedule by round kind; an unknown kind falls back to the
			// easy schedule.
			switch (ROUND_LIST[currRoundIndexIndex]) {
			default:
			case Round_easy_brickwall:
				mainSchedule = RoundSchedule_easybrickwall;
				break;

			case Round_brickwall:
				// The middle round's layout also depends on whether a picture was loaded.
				if (null != bgimg) {
					pfx = RoundPrefix_grass2;
				} else {
					pfx = RoundPrefix_brickwall2;
				}
				mainSchedule = RoundSchedule_brickwall;
				break;

			case Round_hard_brickwall:
				mainSchedule = RoundSchedule_hardbrickwall;
				break;
			}
		}
		
		// run the whole prefix schedule at once to set up the holes
		if (pfx != null) {
			currRoundSchedule = pfx;
			currRoundScheduleIndex = 0;
			startRoundScheduleItem();
			while (true) {
				// Forcing the countdown to 0 makes every prefix row start at once, whatever its
				// column 1 says, until advanceRoundSchedule runs off the end.
				currRoundCountdown = 0;
				if (advanceRoundSchedule() < 0)
					break;
			}
		}

		// The prefix's hole layout and odds stay in the HoleStates; only the schedule pointer
		// moves on.
		currRoundSchedule = mainSchedule;
		currRoundScheduleIndex = 0;
		currRoundCountdown = 0;
		currRoundMaxTime = 0;

		// Only the main schedule counts toward the round time, 62000 ms for the easy round.
		for (int k = 0; k < currRoundSchedule.length; k++) {
			currRoundMaxTime += currRoundSchedule[k][1];
		}

		// Starts row 0 and steps past rows lasting 0 ms until one sets a positive countdown: in
		// the easy round the weight row, then the 15000 ms random row.
		startRoundScheduleItem();
		while (currRoundCountdown <= 0) {
			advanceRoundSchedule();
		}

	}

	public long advTick() {
		// Adds the time since the last call to stateMS and returns it; SS_LOGO and the title's
		// prompt paint call it and then zero stateMS so timing restarts from that moment.
		long nowTime = System.currentTimeMillis();
		long elapsed = nowTime - lastTickTime;
		stateMS += elapsed;
		this.lastTickTime = nowTime;
		return elapsed;
	}

	public short get_random() {
		// Linear congruential step on a long; only the low 16 bits are returned, which depend only
		// on the low bits of the state.
		rseed = rseed * 1664525 + 1013904223;
		// The cast keeps the low 16 bits as a signed value from -32768 to 32767.
		return (short)rseed;
	}
	
	public void start_popup(int picInt)
	{
		
		// Passes columns 4 to 6 of the current row to the hole, so the current row must be a
		// SCH_random1 or SCH_game2 row with at least seven columns.
		currRoundState[picInt].start_popup(
			currRoundSchedule[currRoundScheduleIndex][4],
			currRoundSchedule[currRoundScheduleIndex][5],
			currRoundSchedule[currRoundScheduleIndex][6] );
	}
	
	
	public int start_popup() {
		// Returns the hole it started, or -1 if ten tries found none.
		int tries = 10;
		int k = 0;
		int pickInt = -1;

		// pick a hole by weight, giving up after ten tries
		for (; tries > 0; tries--) {
			pickInt = 0;
			k = get_random();
			if (k < 0)
				k = -k;
			// Maps the random value's magnitude (0..32768) onto 0..total. With weights 100, 100,
			// 100 (total 300), a random 20000 gives 20000 * 300 / 32768 = 183. With nine weights
			// of at most 100 the product stays within int. A random -32768 gives exactly the
			// total; the walk below then wraps back to the first hole with a weight.
			k = k * currRoundTotalWeight / 32768;
			// Walks the weights. 183 minus hole 0's 100 leaves 83, which is below hole 1's 100, so
			// hole 1 is picked. Zero-weight holes are always stepped over.
			while (currRoundTotalWeight > 0 && k >= currRoundWeights[pickInt]) {
				k -= currRoundWeights[pickInt];
				pickInt++;
				if (pickInt >= ROUND_NUM_HOLES) {
					pickInt -= ROUND_NUM_HOLES;
				}
			}

			// The timed game only uses a hole that is empty; the sequence game may reuse any hole.
			// In both the hole's pickAnim must accept before the pick counts.
			if ((gameSelect == 2 || currRoundState[pickInt].state == 0) && currRoundState[pickInt].pickAnim()) {
				break;
			}
		}

		// tries is still positive only when the loop ended by break.
		if (tries > 0) {
			start_popup(pickInt);
			return pickInt;
		} else {
			return -1;
		}
	}
	
	/**
	 * Advances the game by the time since the last tick and returns the next state or paint code;
	 * SS_PLAYING does the work here: the face, popups and the sequence game, the round schedule,
	 * the hole state machine and queued repaints.
	 */
	public int Tick() {
		int newState = TS_NONE;
		
		// One elapsed-time value drives the sound, the face, the popups, the schedule and every
		// hole in this tick.
		currTickInterval = advTick();

		SFX.tick((int)currTickInterval);

		cycle++;
		switch (cur_state) {
			case SS_TITLE:
				// The title is painted from the fifth tick on, which is when paint_tick starts
				// loading its pictures.
				if (cycle >= 5) {
					newState = TS_PAINT;
				}
				
				// With debug controls on, the title goes straight to the main menu after 17 ticks.
				if (debugControl && cycle > 17) {
					newState = SS_MAIN_MENU;
				}
				
				break;
	
			case SS_NEXTROUND:
			case SS_LOADING:
				// makeBG sets currRoundImage, so LoadLevel runs once per entry to a loading state
				// and the screen is then fully repainted.
				if (currRoundImage == null) {
					SetFacialExpression(0, 4000);
					LoadLevel();
					newState = TS_PAINT_RESET;
				}
	
				if (cycle == 6) {
					newState = TS_PAINT;
				}
				
				break;
	
			case SS_PLAYING:
			{
				// A tick longer than 200 ms, for example 950 ms after a stall, is counted as 200;
				// the other 750 ms also come off stateMS so both clocks skip it.
				if (currTickInterval > 200) {
					stateMS = (int) (stateMS - (currTickInterval - 200));
					currTickInterval = 200;
				}

				levelMS = (int)(levelMS + currTickInterval);

				TickFacialExpression(currTickInterval);
				
				tickHUDNumbers();
				
				// The interval is added back instead of reset, so time overshot carries into the
				// next popup.
				currRoundPopupCountdown -= currTickInterval;
				if (currRoundPopupCountdown <= 0) {
					currRoundPopupCountdown += currRoundSchedule[ currRoundScheduleIndex ][2];
					switch( currRoundSchedule[ currRoundScheduleIndex ][0] ) {
					case SCH_random1:
						// Starts one weighted random popup per interval.
						start_popup(); 
						break;

					case SCH_game2:
						if( g2phase ) {
							// the player ran out of time repeating the sequence
							if( g2seqNum < g2seqLen ) {
								perfectRound = false;
								g2missed = g2seq[g2seqNum];
								StartFacialExpressionSequence(yukSeq);
								SFX.play(5);
								if (optionVibration) {
								}
							}
							
							// After a timeout or a completed repeat the round ends in 2 seconds;
							// adding 5000 keeps new steps from being shown meanwhile.
							currRoundCountdown = 2000;
							currRoundPopupCountdown += 5000;
						} else {
							if( g2seqNum == g2seqLen ) {
								// add one hole to the sequence, then let the player repeat it
								int picInt = start_popup();
								g2seq[g2seqNum] = picInt;
								g2anim[g2seqNum] = currRoundState[picInt].animid;
								g2score[g2seqNum] = currRoundState[picInt].getScore();
								// The new step is stored and the player gets the interval plus
								// 3000 ms to start repeating, 850 + 3000 = 3850 ms in the first
								// sequence round.
								g2seqLen++;
								g2phase = true;
								g2seqNum = 0;
								currRoundPopupCountdown += 3000;
							} else {
								// In the showing phase, every interval shows the next stored step
								// again; after the last one the next interval adds a new step and
								// hands over to the player.
								int picInt = g2seq[g2seqNum];
								currRoundState[picInt].animid = g2anim[g2seqNum];
								start_popup(picInt);
								g2seqNum++;
							}
						}
						break;
					}
				}
	
	
	
				// Counts the schedule row down and lets advanceRoundSchedule move through rows
				// that have run out.
				currRoundCountdown = (int)(currRoundCountdown - currTickInterval);
	
				while (currRoundCountdown <= 0) {
					if (advanceRoundSchedule() < 0) {
		
						// The score is saved before the perfect bonus so a restart of the next
						// round starts without it.
						lastScoreNum = scoreNum;
						lastMissedNum = missedNum;
						if (perfectRound) {
							scoreNum += PERFECT_BONUS;
						}
		
						newState = SS_FINISH_ROUND;
						// The round at index 2 is the last one, and finishing it ends the game.
						if (currRoundIndexIndex >= ROUND_LIST.length - 1) {
							
							newState = SS_GAME_OVER_WIN;
							// Beating the lowest score shown, entry 7, is enough for the new high
							// score screen: with the default table that entry is 12, so 13
							// qualifies.
							if (hiScoreNum[SHOW_HI_SCORES - 1] < scoreNum) {
								newState = SS_NEW_HI_SCORE;
							}
							
							if (gameSelect == 1)
								SFX.play(5);
						}
						return newState;
					}
				}
		
				// Hole states advance by countdown here and by drawing in paint_tick: 1 goes to 2
				// here, 2 to 3 when drawn, 3 to 4 and 4 to 5 here, 5 to 6 when drawn, 6 to 0 here,
				// and after a hit 7 to 8 when drawn, 8 to 9 and 9 to 10 here, 10 to 0 when drawn.
				for (int h = 0; h < ROUND_NUM_HOLES; h++) {
					if (currRoundState[h].state != 0) {
						currRoundState[h].tickCountdown(currTickInterval);
						if (currRoundState[h].doneCountdown()) {
							switch (currRoundState[h].state) {
							case 1:
								currRoundState[h].state = 2;
								break;

							case 3:
								currRoundState[h].state = 4;
								currRoundState[h].startCountdown(currRoundState[h].disappms);
								currRoundState[h].v = 0;
								break;

							case 4:
								currRoundState[h].state = 5;
								break;

							case 6:
								// A target that leaves unhit adds its positive score to the misses
								// in the timed game; 5 or more also shows the disgusted face.
								if (gameSelect == 1) {
									int missed = currRoundState[h].getScore();
									if (missed > 0) {
										perfectRound = false;
										missedNum += missed;
									}

									if (missed >= 5) {
										StartFacialExpressionSequence(yukSeq);
									}
								}
								currRoundState[h].state = 0;
								break;

							case 8:
								currRoundState[h].state = 9;
								currRoundState[h].startCountdown(currRoundState[h].disappms);
								currRoundState[h].v = 0;
								break;

							case 9:
								currRoundState[h].state = 10;
								break;
							}
						}
	
						
						// States where the target moves or changes queue their hole's rectangle so
						// paint restores the background under it; state 8 queues only for
						// animation 0.
						switch (currRoundState[h].state) {
						case 1:
						case 2:
						case 4:
						case 5:
						case 7:
						case 9:
						case 10:
							repaintBackgroundRect(currRoundState[h].x, currRoundState[h].y, currRoundState[h].dx, currRoundState[h].dy);
							break;
							
						case 8:
							if( currRoundState[h].animid == 0 ) {
								repaintBackgroundRect(currRoundState[h].x, currRoundState[h].y, currRoundState[h].dx, currRoundState[h].dy);
							}
							break;
						}
																					
						// moving states: offset in proportion to the time elapsed
						switch (currRoundState[h].state) {
						case 1:
						case 4:
						case 9:
							// v is the share of the hole height matching the time spent in this
							// state: 150 of 300 ms in a 30-row hole gives 15.
							currRoundState[h].v = currRoundState[h].dy * currRoundState[h].getSectionMS() / currRoundState[h].getInitialCountdown();
							break;
						}
					}
				}
				
				newState = TS_PAINT;

				break;
			}

			case SS_LOGO:
				// Until the logo has been painted once, the tick asks for a full state paint.
				if (spi_state2 == 1) {
					mlet.canvas.force_paint(callReasonTick);
				} else {
					mlet.canvas.force_paint(callReasonState);
				}
				// The logo stays at most about 4 seconds, or less if a select press added to
				// stateMS.
				if (stateMS > 4000) {
					newState = SS_TITLE;
				} else if (cycle >= 15) {
					newState = TS_PAINT;
				}
				break;
	
			case SS_GAME_OVER_LOSE:
			case SS_GAME_OVER_WIN:
			case SS_NEW_HI_SCORE:
				// After 2 seconds the restart and quit menu appears once; paint_state_change
				// clears the flag on each full redraw.
				if( stateMS >= 2000 && !showGameOverHelp ) {
					showGameOverHelp = true;
					newState = TS_PAINT;
				}
				break;
	
			// Both of these states paint through paint_tick each tick, which sets cur_state to
			// SS_LOGO.
			case SS_FEE1:
				mlet.canvas.force_paint(callReasonTick);
				break;

			case SS_FEE2:
				mlet.canvas.force_paint(callReasonTick);
				break;
		}
	
		return newState;
	}


	/**
	 * Digits are 7 pixels wide. small = 1 takes the small digits from 9 rows lower, 5 pixels
	 * high.
	 */
	protected void paint_digit(Graphics g, int digit, int x, int y, int small) {
		g.setClip(x, y, 7, 9 - 4 * small);
		g.drawImage(HUD, x - digit * 7, y - 9 * small, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills the digit cell with black; the digit itself is not needed to erase.
	 */
	protected void erase_digit(Graphics g, int digit, int x, int y, int small) {
		int hgt = 9 - 4 * small;
		g.setColor(0, 0, 0);
		g.setClip(x, y, 7, hgt);
		g.fillRect(x, y, 7, hgt);
	}

	/**
	 * Draws the low digits of i from the highest place down, 7 pixels apart; the sign is dropped,
	 * and digits above the count are lost, so 1234 with 3 digits draws 2, 3, 4.
	 */
	protected void paint_number(Graphics g, int digits, int i, int x, int y, int showdigits, int small) {
		int div10 = 0;
		int mod10 = 0;
		boolean leadz = true;

		if (i < 0) {
			i = -i;
		}

		// draw from the highest digit down, erasing leading zeros
		while (digits > 0) {
			switch (digits) {
			case 5:
				div10 = i / 10000;
				break;
			case 4:
				div10 = i / 1000;
				break;
			case 3:
				div10 = i / 100;
				break;
			case 2:
				div10 = i / 10;
				break;
			default:
				div10 = i;
				break;
			}

			// The last place is always drawn, so 0 shows as a single 0.
			if (digits == 1) {
				leadz = false;
			}

			// With 3 digits and 42 the hundreds place is 0 and is erased, then 4 and 2 are drawn.
			mod10 = div10 % 10;
			if (mod10 != 0) {
				paint_digit(g, mod10, x, y, small);
				leadz = false;
				x += 7;
			} else if (!leadz) {
				paint_digit(g, mod10, x, y, small);
				x += 7;
			} else {
				erase_digit(g, mod10, x, y, small);
				// With showdigits 0 erased places still take their width, keeping numbers
				// right-aligned; otherwise later digits move left into them.
				if (showdigits == 0)
					x += 7;
			}

			--digits;
		}
	}


	protected void erase_screen(Graphics g, int r, int gre, int b) {
		// Fills the whole screen through the current clip, so callers that set a smaller clip only
		// clear that part.
		g.setColor(r, gre, b);
		g.fillRect(0, 0, scWidth, scHeight);
		g.setColor(0, 0, 0);
	}

	protected void erase_screen(Graphics g) {
		erase_screen(g, 255, 255, 255);
	}

	// x or y of -1 centres the picture, -2 aligns it to the right or bottom edge
	protected Image paint_pict(Graphics g, Image i, int x, int y) {
		int anchor = 0;

		if (null != i) {
			if (-2 == x) {
				anchor |= Graphics.RIGHT;
				x = scWidth;
			} else if (-1 == x) {
				anchor |= Graphics.HCENTER;
				x = scWidth >> 1;
			} else {
				anchor |= Graphics.LEFT;
			}

			if (-2 == y) {
				anchor |= Graphics.BOTTOM;
				y = scHeight;
			} else if (-1 == y) {
				anchor |= Graphics.VCENTER;
				y = scHeight >> 1;
			} else {
				anchor |= Graphics.TOP;
			}

			g.drawImage(i, x, y, anchor);

			// Returns the drawn image so callers can keep it; a null image draws nothing and
			// returns null.
			return i;
		}

		return null;
	}

	protected Image read_pict(String s) {
		return read_pict(s, false);
	}

	protected Image read_pict(String pictname, boolean fetchURL) {
		Image i = null;
		
		// A download is only requested when the HTTP thread is idle; otherwise null comes back at
		// once.
		if (fetchURL) {
			if (httpreadth.busy) {
				return null;
			}

			// Clearing the previous result and handing over the name is how the request reaches
			// the thread.
			httpreadth.newpic = null;
			httpreadth.progressMem = 0;
			httpreadth.pictname = pictname;

			// Waits until the thread reports busy, or has already cleared pictname when it is done.
			// Without this, the !busy test below could end the wait before the download had begun.
			while (!httpreadth.busy && httpreadth.pictname != null) {
				Thread.yield();
			}
		}

		// Local pictures load from a "/name.PNG" resource; a missing file or lack of memory gives
		// null.
		if (!fetchURL) {
			try {
            	i = Image.createImage("/" + pictname + ".PNG");
        	} catch (IOException e) {
        	} catch (OutOfMemoryError e2) {
        	}			
			return i;
		}

		// wait for the download thread, updating the progress display
		long maxwait = System.currentTimeMillis();

		// The wait gives up at the deadline even if the thread is still busy.
		maxwait += 1000 * httpTimeout;
		progress_dots = 3;

		while (maxwait > System.currentTimeMillis()) {
			// Ends when the thread has a picture or has stopped without one.
			i = httpreadth.newpic;
			if (null != i) {
				break;
			} else if (!httpreadth.busy) {
				break;

			}


			try { Thread.sleep(750); }
			catch(Exception exc) { }
			
			// Shows the thread's progress text, or "Connecting" while it has none.
			progress_msg = httpreadth.progressMsg;
			
			if (progress_msg.length() == 0) {
				progress_msg = "Connecting";
			}
			// Dots cycle 3, 0, 1, 2, 3 as each 750 ms passes; a negative progressMem keeps them at
			// 0.
			progress_dots = progress_dots + 1;
			if (progress_dots >= 4) {
				progress_dots = 0;
			}
			if (httpreadth.progressMem < 0) {
				progress_dots = 0;
			}
			
			mlet.canvas.force_paint(callReasonProgress);
		}

		// Clears the picture so the next request does not pick up this one.
		httpreadth.newpic = null;

		if (null == i) {
			if (downloadFailCount-- <= 0) {
				optionOnline = false;
			}
		} else {
			downloadFailCount = 3;
		}

		return i;
	}

	protected Image paint_pict(Graphics g, String sz, int x, int y) {
		return paint_pict(g, read_pict(sz), x, y);
	}

	protected Image paint_pict(Graphics g, Image i, String sz, int x, int y) {
		// Reads the picture only when the caller has none cached.
		if (null == i) {
			i = read_pict(sz);
		}
		return paint_pict(g, i, x, y);
	}



	protected void repaintBackgroundRect(int x, int y, int wdt, int hgt) {
		// Stores play-area coordinates; repaintBackground adds the insets when drawing.
		repaintRects[repaintCount][0] = x;
		repaintRects[repaintCount][1] = y;
		repaintRects[repaintCount][2] = wdt;
		repaintRects[repaintCount][3] = hgt;
		repaintCount++;
	}


	protected void repaintBackground(Graphics g, boolean scrollin) {

		int r, x, y, x2;
		// Each queued rectangle is restored by drawing the background through a clip of that
		// rectangle.
		for (r = 0; r < repaintCount; r++) {
			x = repaintRects[r][0] + insetH;
			// clip the rectangle against the HUD column
			if (x < HUDwdt) {
				// A rectangle reaching into the HUD column is trimmed at its edge: with insetH 24
				// a 29-wide hole at x -9 starts at 15, so 15 + 29 - 36 = 8 pixels remain from x
				// 36; nothing remains when the result is 0 or less.
				x2 = repaintRects[r][2] + x - HUDwdt;
				x = HUDwdt;
				if (x2 <= 0) {
					x2 = -1;
				}
			} else {
				x2 = repaintRects[r][2];
			}
			y = insetV + repaintRects[r][1];
			if( x2 > 0 ) {
				g.setClip( x, y, x2, repaintRects[r][3] );
				// The background is drawn at HUDwdt because it starts right of the HUD column.
				g.drawImage( currRoundImage, HUDwdt, 0, Graphics.TOP | Graphics.LEFT );
			}
		}

		g.setClip(0, 0, scWidth, scHeight);
		// The queue is emptied after each repaint.
		repaintCount = 0;
	}

	protected void tickHUDNumbers() {
		if (debugControl) {
			// Stores frames per second times 1000; a 50 ms tick gives 1000000 / 51 = 19607.
			this.fps[this.fps_ptr++] = 1000000 / (int) (this.currTickInterval + 1);
			if (this.fps_ptr >= this.SAMPLE_FPS) {
				this.fps_ptr = 0;
			}
		}
	}

	protected void drawHUDNumbers(Graphics g, int sms) {
		// Time left in milliseconds; in sequence rounds the total is 0, so this is minus levelMS
		// and paint_number shows it without the sign.
		int num = currRoundMaxTime - sms;

		// debug frame rate graph; its average replaces the time display
		if (debugControl && null != this.fps) {
			g.setClip(0, 0, scWidth, scHeight);
			g.setColor(0, 0, 0);
			g.fillRect(0, GRAPH_Y, 24, 24);

			int sample = 0;
			int sum = 0;
			int sampleMin = 99000;
			int sampleMax = 0;
			for (int i = 0; i < this.SAMPLE_FPS; i++) {
				sample = this.fps[i];
				if (sample > sampleMax) {
					sampleMax = sample;
				}
				if (sample < sampleMin) {
					sampleMin = sample;
				}
				sum += sample;
			}
			// With debug controls the average sample replaces the time, so the HUD shows the frame
			// rate: 19607 reads as 19 and a small 6.
			num = sum / this.SAMPLE_FPS;

			g.setColor(128, 0, 0);
			g.fillRect(0, GRAPH_Y + 4, GRAPH_X, 1);
			g.fillRect(GRAPH_X + 20, GRAPH_Y + 4, GRAPH_X, 1);

			g.setColor(128, 128, 0);
			g.fillRect(0, GRAPH_Y + 14, GRAPH_X, 1);
			g.fillRect(GRAPH_X + 20, GRAPH_Y + 14, GRAPH_X, 1);

			g.setColor(0, 0, 128);
			g.fillRect(0, GRAPH_Y + 24, 24, 1);

			// A vertical line marks where the next sample will go.
			g.fillRect(GRAPH_X + fps_ptr * PIX_WDT, GRAPH_Y, 1, 24);

			g.setColor(255, 255, 0);
			for (int i = 0; i < this.SAMPLE_FPS; i++) {
				// Each sample is plotted at its rate in frames per second above the graph base,
				// 19607 as 19 rows.
				g.fillRect(GRAPH_X + i * PIX_WDT, GRAPH_Y + (24 - (this.fps[i] / 1000)), 1, 1);
			}

			g.setColor(0, 0, 0);
			this.paint_number(g, 2, sampleMin / 1000, 3, GRAPH_Y + 56, 0, 0);
			this.paint_number(g, 1, (sampleMin / 100) % 10, 15, GRAPH_Y + 58, 0, 1);

			this.paint_number(g, 2, sampleMax / 1000, 3, GRAPH_Y + 66, 0, 0);
			this.paint_number(g, 1, (sampleMax / 100) % 10, 15, GRAPH_Y + 68, 0, 1);
		}

		// Seconds as three large digits and tenths as one small digit: 61530 ms shows 61 and 5.
		paint_number(g, 3, num / 1000, 0, 5, 0, 0);
		paint_number(g, 1, (num / 100) % 10, 21, 9, 0, 1);

		if (gameSelect == 1) {
			paint_number(g, 3, scoreNum, 7, scHeight - 36, 0, 0);
		} else {
			paint_number(g, 3, scoreNum, 7, scHeight - 34, 0, 0);
			// The phase indicator sits 30 pixels below the screen middle in the HUD column.
			int phaseY = (scHeight >> 1) + 30;
			// the phase indicator blanks for a moment when the phase changes
			if (g2phase != shownPhase) {
				// The first call after a change starts a 1000 ms blank; later calls count it down
				// by the tick interval and then let the indicator show the new phase.
				if (phaseBlankMS <= 0) {
					phaseBlankMS = 1000;
				} else {
					phaseBlankMS -= currTickInterval;
					if (phaseBlankMS <= 0) {
						shownPhase = g2phase;
					} else {
						g.setClip(0, 0, scWidth, scHeight);
						g.fillRect(0, phaseY + 1, 36, 8);
					}
				}
			} else if (g2phase) {
				// Repeating phase: the sides are blanked and a 14-pixel label from the HUD sheet
				// is drawn between them.
				g.setClip(0, 0, scWidth, scHeight);
				g.fillRect(0, phaseY + 1, 11, 8);
				g.fillRect(25, phaseY + 1, 11, 8);
				g.setClip(11, phaseY + 1, 14, 8);
				g.drawImage(HUD, -81, phaseY - 5, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setClip(8, phaseY + 1, 19, 8);
				g.drawImage(HUD, -62, phaseY - 5, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(0, 0, scWidth, scHeight);
	}

	protected void say_title_word(Graphics g, String sz, String szwidth, int ver) {
		Font f = g.getFont();
		// Centres by the width of szwidth, so "加载中..." keeps its box and place while fewer dots
		// are drawn.
		int wdt = f.stringWidth(szwidth);

		g.setClip(0, 0, scWidth, scHeight);
		
		g.setColor(245, 239, 210);
		// A pale 14-row box sits behind the text, ver + 25 pixels above the bottom.
		g.fillRect((scWidth - wdt - 2) >> 1, scHeight - ver - 25, wdt + 2, 14);

		g.setColor(0, 0, 0);
		g.drawString(sz, ((scWidth - wdt) >> 1), scHeight - ver - 25, Graphics.TOP | Graphics.LEFT);
	}

	protected void draw_menu_item_number(Graphics g, int n, int x, int y) {
		// Draws "n:" ending at (x, y), left of the item text.
		g.drawString("" + n + ":", x, y, Graphics.BOTTOM | Graphics.RIGHT);
	}

	protected void options_label(Graphics g, String str, boolean inv, int x, int y) {
		int wdt = g.getFont().stringWidth(str);
		// The selected choice gets the yellow highlight behind it.
		if (inv) {
			draw_drop_shadow( g, x, y + 2, wdt, 16);
		}
		g.drawString(str, x, y, Graphics.BOTTOM | Graphics.LEFT);
	}

	protected void draw_drop_shadow(Graphics g, int x, int y, int wdt, int hgt) {
		g.setColor( 255, 255, 0 );
		// y is the text's bottom edge; the yellow box starts hgt - 1 rows above it.
		g.fillRect(x - 2, y + 1 - hgt, wdt + 3, hgt - 2);
				
		g.setColor(0, 0, 0);
		g.drawRect(x - 2, y + 1 - hgt, wdt + 3, hgt - 2);
		// Two black lines on the right and below give the shadow.
		g.drawLine( x + wdt + 2, y + 4 - hgt, x + wdt + 2, y - 1 );
		g.drawLine( x + 1, y, x + wdt + 2, y );
		
		g.setColor( 0, 0, 0 );
	}

	protected void draw_washed_out_title(Graphics g) {
		erase_screen(g);


		// The title is read on first use and then reused from titlew.
		titlew = paint_pict(g, titlew, "titlew", -1, -1);
	}

	protected void draw_loading_cover(Graphics g) {
		String missionSz;
		String explain1 = "";
		String explain2 = "";

		Font fold = g.getFont();
		erase_screen(g, 186, 181, 230);

		g.setColor(146, 146, 146);
		g.fillRect(0, 0, scWidth, 40);
		g.setColor(0, 0, 0);

		draw_washed_out_title(g);

		// The round index picks its shown level number; negative numbers are bonus rounds.
		int level = ROUND_NUMBERS[currRoundIndexIndex];
		// negative round numbers are bonus rounds
		if( level > 0 ) {
			missionSz = "关卡 " + level;
			if( null != currMetaSchedule ) {
				explain1 = currMetaSchedule[currRoundIndexIndex][3];
				explain2 = currMetaSchedule[currRoundIndexIndex][4];
			}
		} else {
			missionSz = "奖励关卡 " + (-level);
		}

		// The level title uses a large bold font, then the caller's font is put back for the two
		// lines below.
		g.setFont( Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_BOLD , Font.SIZE_LARGE ));
		g.drawString(missionSz, scWidth >> 1, (scHeight >> 1) - 36, Graphics.TOP | Graphics.HCENTER);

		g.setFont(fold);
		
		g.drawString(explain1, scWidth >> 1, (scHeight >> 1) - 12, Graphics.TOP | Graphics.HCENTER);
		g.drawString(explain2, scWidth >> 1, ( scHeight >> 1 ), Graphics.TOP | Graphics.HCENTER);
	}
	
	
	protected void say_loading(Graphics g, int dots) {
		String str = "加载中";
		// Appends one dot per count, 0 to 3.
		for (int h = 0; h < dots; h++) {
			str = str + ".";
		}
		say_title_word(g, str, "加载中...", 20);
		System.gc();
	}

	protected void say_start(Graphics g) {
		say_title_word(g, start_prompt, start_prompt, 20);
	}

	protected void erase_start(Graphics g) {
		Font f = g.getFont();
		int wdt = f.stringWidth(start_prompt);
		// Clips to the prompt's box so only the prompt is cleared and the title redrawn inside it.
		g.setClip((scWidth - wdt - 2) >> 1, scHeight - 25 - 20, wdt + 2, 14);
		erase_screen(g, 0, 0, 0);

		if (title_bg != null) {
			paint_pict(g, title_bg, -1, -1);
		}

		g.setClip(0, 0, scWidth, scHeight);
	}


	protected void draw_title(Graphics g) {
		if (title_bg != null) {
			paint_pict(g, title_bg, -1, -1);
		}

	}

	public void drawMenuItem(Graphics g, int pos, String label) {
		drawMenuItem(g, pos, pos, label);
	}

	public int menuPos2Pixel(int pos) {
		if (pos < 0) {
			// Row pos sits 16 pixels per step from the middle: on a 208-pixel screen row 1 is 16 +
			// 104 - 12 = 108 and row -1 is 16 + 104 - 6 = 114.
			return -pos * 16 + (scHeight >> 1) - 6;
		} else {
			return pos * 16 + (scHeight >> 1) - 12;
		}
	}

	public void drawMenuItem(Graphics g, int pos, int menuItem, String label) {
		// Text is drawn 25 pixels above the row's mark, starting at x 50 with the number ending at
		// x 44.
		int ydraw = menuPos2Pixel(pos);
	
		g.drawString(label, 50, ydraw - 25, Graphics.BOTTOM | Graphics.LEFT);
		draw_menu_item_number(g, menuItem, 44, ydraw - 25);
		
		// remember the selected item for hiliteMenuItem
		if (menuItem == currMenuItem) {
			currMenuLabel = label;
			currMenuPos = pos;
		}
		// Records the highest item number drawn, which lets handleKeyPressed move the highlight.
		if (menuItem > currMenuLast) {
			currMenuLast = menuItem;
		}
	}

	public void hiliteMenuItem(Graphics g) {
		// The box starts before the width of "8:" left of the number and ends past the label.
		int xpos = 44 - (g.getFont().stringWidth("8:") + 2);
		int wdt = 50 - xpos + (g.getFont().stringWidth(currMenuLabel) + 2);
		int ydraw = menuPos2Pixel(currMenuPos);
		// Must follow the drawing of the menu items, since it uses the position and label they
		// recorded, and redraws the selected item over its box.
		draw_drop_shadow( g, xpos, ydraw - 23, wdt, 16 );
		drawMenuItem( g, currMenuPos, currMenuItem, currMenuLabel );
	}

	public void drawLR(Graphics g, int mv, int leftX, int rightX, String lstring, String rstring) {
		// The left string starts at leftX + 10 and the right one ends at rightX + 10, so with both
		// at the screen middle the label sits left of the value.
		g.drawString(lstring, leftX + 10, mv - 10, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(rstring, rightX + 10, mv - 10, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void menuSetup(Graphics g, String banner) {
		Font fold = g.getFont();
		erase_screen(g, 186, 181, 200);

		g.setColor(146, 146, 146);
		g.fillRect(0, 0, scWidth, 40);
		g.setColor(0, 0, 0);
		
		draw_washed_out_title(g);
		g.setFont( Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_BOLD , Font.SIZE_LARGE ));
		g.drawString( banner, scWidth >> 1, (scHeight >> 1) - 78, Graphics.TOP | Graphics.HCENTER );
		g.setFont(fold);
	}

	public void showScoreAndMissed(Graphics g) {
		int mv = insetV + 35;
		int yplus = 12;
		int leftX = scWidth >> 1;
		int rightX = scWidth >> 1;

		// A perfect round shows the bonus line and moves the score line down one row; otherwise
		// the timed game shows misses below the score.
		if (perfectRound) {
			drawLR(g, mv + yplus, leftX + 4, rightX, "+" + PERFECT_BONUS, "太完美啦!");
			mv += yplus ;
		} else if (gameSelect == 1) {
			drawLR(g, mv + yplus + yplus, leftX + 4, rightX, "" + missedNum, "丢失:");
		}

		drawLR(g, mv + yplus, leftX + 4, rightX, "" + scoreNum, "分数:");
	}

	public void show2Title(Graphics g, String major, String minor) {
		Font fold = g.getFont();

		// menuSetup draws the major title, then the minor one goes 22 rows below it in the same
		// large font.
		menuSetup(g, major);

		g.setFont( Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_BOLD , Font.SIZE_LARGE ));
		g.drawString( minor, scWidth >> 1, (scHeight >> 1) - 56, Graphics.TOP | Graphics.HCENTER );

		g.setFont(fold);
	}

	public void showGameOver(Graphics g, String sz1, String sz2) {
		show2Title(g, sz1, sz2);
		showScoreAndMissed(g);
		// The restart and quit menu only appears once the Tick has set showGameOverHelp.
		if( showGameOverHelp ) {
			drawMenuItem(g, 4, 1, "在来一次");
			drawMenuItem(g, 5, 2, "退出");
			hiliteMenuItem(g);
		}
	}

	// draws the sprite as a list of clipped rectangles from the sprite sheet
	protected void renderspanlist(Graphics g, Image i, int dx, int dy, int sx, int sy, int[] src) {
		int k = 0;

		// The whole sheet is drawn shifted by (sx, sy), so sheet pixel (sx + x, sy + y) lands at
		// (dx + x, dy + y) through each span's clip.
		int mx1 = dx - sx;
		int my1 = dy - sy;

		// The caller's clip is saved here and restored at the end, since every span replaces it.
		int clipX = g.getClipX();
		int minX = clipX;
		if (minX < 0) minX = 0;


		int startY = g.getClipY();
		int wdt = g.getClipWidth();
		int hgt = g.getClipHeight();

		// The slower path runs whenever the area of the whole sheet placed at (dx, dy) is not
		// inside the clip; each span is then trimmed to the clip.
		if( (minX > dx)
			|| !(clipX + wdt > dx + i.getWidth())
			|| (startY > dy)
			|| !(startY + hgt > dy + i.getHeight()) ) {
			// sprite is partly outside the clip: trim each span
			for( k = 0; k < src.length; k += 4 ) {
				int rx = dx + src[k + 0];
				int ry = dy + src[k + 1];
				int rx2 = src[k + 2];
				int ry2 = src[k + 3];
				
				// Trimming the left edge shortens the span by the part cut off: a span from x -3,
				// 10 wide, becomes x 0, 7 wide.
				if( rx < minX ) {
					rx2 += (rx - minX);
					rx = minX;
				}
				
				if( rx + rx2 > minX + wdt ) {
					rx2 -= ((rx + rx2) - (minX + wdt));
				}

				if( ry < startY ) {
					ry2 += (ry - startY);
					ry = startY;
				}
				
				if (ry + ry2 > startY + hgt) {
					ry2 -= ((ry + ry2) - (startY + hgt));
				}

				// Spans trimmed away entirely are skipped.
				if( rx2 > 0 && ry2 > 0 ) {
					g.setClip(rx, ry, rx2, ry2);
					g.drawImage(i, mx1, my1, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			for( k = 0; k < src.length; k += 4 ) {
				g.setClip(dx + src[k + 0], dy + src[k + 1], src[k + 2], src[k + 3]);
				g.drawImage(i, mx1, my1, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(clipX, startY, wdt, hgt);
	}

	/**
	 * Offsets a sprite for its motion within a hole of height dy. In practice up is only true in
	 * state 1, where the sprite starts dy below its rest place and rises as v grows (dy 30, v 10
	 * gives +20); in states 4 and 9 it sinks by v.
	 */
	public int modify_v_UDD(int plotY, int v, int dy, int s, boolean up) {
		if (up) {
			switch (s) {
			case 1:
				plotY -= (v - dy);
				break;

			case 4:
				plotY += (v - dy);
				break;

			case 9:
				plotY += (v - dy);
				break;
			}
		} else {
			switch (s) {
			case 1:
				plotY -= v;
				break;

			case 4:
				plotY += v;
				break;

			case 9:
				plotY += v;
				break;
			}
		}

		return plotY;
	}

	/**
	 * Mirror of modify_v_UDD for states 1 and 4: in state 1 the sprite starts dy above its rest
	 * place and comes down, in state 4 it rises out by v; state 9 sinks as in modify_v_UDD.
	 */
	public int modify_v_DUD(int plotY, int v, int dy, int s, boolean up) {
		if (up) {
			switch (s) {
			case 1:
				plotY += (v - dy);
				break;

			case 4:
				plotY -= (v - dy);
				break;

			case 9:
				plotY += (v - dy);
				break;
			}
		} else {
			switch (s) {
			case 1:
				plotY += v;
				break;

			case 4:
				plotY -= v;
				break;

			case 9:
				plotY += v;
				break;
			}
		}

		return plotY;
	}

	/**
	 * Draws an animation at rest, as state 3 with no offset.
	 */
	public void drawAnim(Graphics g, int animid, int plotX, int plotY) {
		drawAnim(g, animid, plotX, plotY, 0, 3, 0);
	}

	/**
	 * Draws single pixels in the tear colour at offsets from (plotX, minY), skipping any that fall
	 * at or below maxY.
	 */
	public void render_dots(Graphics g, int plotX, int minY, int maxY, int[] dots) {
		int k = 0;
		int drawY = 0;

		g.setColor(194, 202, 226);
		for (k = 0; k < dots.length; k += 2) {
			drawY = minY + dots[k + 1];
			if( drawY < maxY ) {
				g.fillRect( plotX + dots[k], drawY, 1, 1 );
			}
		}
		g.setColor( 0, 0, 0);
	}

	/**
	 * Draws target animid for a hole in the given state: 7 and 8 show the hit picture, 9 the
	 * fading picture, other states the normal one offset by v. The current clip's height stands in
	 * as the hole height for the offsets.
	 */
	public void drawAnim(Graphics g, int animid, int plotX, int plotY, int timeElapsed, int state, int v) {

		boolean splat = state == 7 || state == 8;
		boolean ring = state == 9;
		boolean up = state == 1;

		int clipHeight = g.getClipHeight();
		int lowest = g.getClipY() + clipHeight - 1;
		switch (animid) {
		case 0:
			if (!splat && !ring) {
				plotY = modify_v_UDD(plotY, v, clipHeight, state, up);

				renderspanlist(g, aiai2, plotX - 2, plotY + 2, 0, 0, aiai2_scn);
			} else {
				// crying monkey with tears cycling every 250 ms
				timeElapsed /= 250;
				// State 9 starts one tear frame later; a 600 ms section in state 9 gives 2 + 1 =
				// 3, which wraps to frame 0.
				if (ring) ++timeElapsed;
				if (timeElapsed >= 3) {
					timeElapsed = timeElapsed % 3;
				}

				plotY = modify_v_UDD(plotY, v, clipHeight, state, up);
				renderspanlist(g, aiai2, plotX - 2, plotY + 2, 0, 0, aiai2_scn);
				// The tear overlay comes from the monkey sheet area at (34, 7), drawn 9 right and
				// 8 down from the monkey.
				renderspanlist(g, aiai2, plotX + 7, plotY + 10, 34, 7, aiai2_cry_scn);
				switch (timeElapsed) {
				case 0:
					render_dots(g, plotX, plotY, lowest, aiai2c1_dots);
					break;
					
				case 1:
					render_dots(g, plotX, plotY, lowest, aiai2c2_dots);
					break;

				case 2:
					render_dots(g, plotX, plotY, lowest, aiai2c3_dots);
					break;
				}
			}
			break;

		case 3:
			// Animations 3 to 6 use the popups sheet; a hit shows a splat instead of the target.
			if (splat) {
				renderspanlist(g, popups, plotX, plotY, 30, -1, splat_yel_scn);
			} else {
				plotY = modify_v_UDD(plotY, v, clipHeight, state, up);
				renderspanlist(g, popups, plotX, plotY, -4, 34, banana_yel_scn);
			}
			break;

		case 4:
			if (splat) {
				renderspanlist(g, popups, plotX, plotY, 30, 29, splat_black_scn);
			} else {
				plotY = modify_v_UDD(plotY, v, clipHeight, state, up);
				renderspanlist(g, popups, plotX, plotY, 3, 14, banana_black_scn);
			}
			break;

		case 5:
		case 6:
			if (splat) {
				renderspanlist(g, popups, plotX, plotY, 30, -1, splat_yel_scn);
			} else {
				// Animation 5 moves like the others, animation 6 moves the opposite way.
				if (animid == 5) {
					plotY = modify_v_UDD(plotY, v, clipHeight, state, up);
				} else {
					plotY = modify_v_DUD(plotY, v, clipHeight, state, up);
				}

				renderspanlist(g, popups, plotX, plotY, 0, -3, bananas_scn);
			}
			break;
		}
	}

	/**
	 * Yellow states 3 and 8 are drawn only for animation 0.
	 */
	public void drawHole(Graphics g, int h) {
		drawHole(g, h, currRoundState[h].animid == 0);
	}

	
	/**
	 * Draws one hole's target through a clip of the hole's rectangle, so a target that is moving
	 * in or out only shows inside the hole; a negative animid draws nothing.
	 */
	public void drawHole(Graphics g, int h, boolean renderYellow ) {
		if (currRoundState[h].animid >= 0) {
			int x = insetH + currRoundState[h].x;
			int y = insetV + currRoundState[h].y;
			int v = currRoundState[h].v;
			int sectionMS;

			sectionMS = currRoundState[h].getSectionMS();
			
			g.setClip(x, y, currRoundState[h].dx, currRoundState[h].dy);

			switch (currRoundState[h].state) {
			case 1:
			case 2:
			case 4:
			case 7:
			case 9:
				drawAnim(g, currRoundState[h].animid, x, y, sectionMS, currRoundState[h].state, v);
				break;
			// States 5, 6 and 10 draw nothing; the background restore leaves the hole empty.
			case 3:
			case 8:
				if( renderYellow ) {
					drawAnim(g, currRoundState[h].animid, x, y, sectionMS, currRoundState[h].state, v);
				}
				break;
			}
		}
	}
	
	
	/**
	 * Does the small per-tick drawing for the current state, including the hole transitions that
	 * happen when a hole is drawn.
	 */
	protected void paint_tick(Graphics g) {
		int loadStart = 12;

		switch (cur_state) {
		case SS_TITLE:
			
			// load the graphics one per frame while the title is shown
			if (cycle < loadStart) {
				switch (cycle) {
				case 4:
					// Cycles 4 to 10 each load one picture, so the title screen shows progress
					// instead of one long stall.
					if (Runtime.getRuntime().freeMemory() < 37000L) {
						b = null;
						tree_b = null;
						grass_b = null;
						wall_b = null;
						System.gc();
					}
					break;

				case 5:
					// The title is drawn as soon as its picture is loaded, with loading dots that
					// grow as each later picture arrives.
					if (null == title_bg) {
						title_bg = read_pict("title");
					}
					draw_title(g);
					say_loading(g, 1);
					break;

				case 6:
					if (null == HUD) {
						HUD = read_pict("HUD");
					}
					say_loading(g, 2);
					break;

				case 7:
					if (null == faces) {
						faces = read_pict("faces");
					}
					say_loading(g, 3);
					break;
					
				case 9:
					if (null == aiai2) {
						aiai2 = read_pict("aiai2");
					}
					break;
					
				case 10:
					if (null == popups) {
						popups = read_pict("popups");
					}
					break;
				}
			} else if (cycle < loadStart + 7) {
				;
			} else if (cycle == loadStart + 7) {
				erase_screen(g, 0, 0, 0);
				draw_title(g);
				say_start(g);
				advTick();
				stateMS = 0;
			} else {
				// blink the start prompt
				if( (stateMS & 0x400) != 0 ) {
					erase_start(g);
				} else {
					say_start(g);
				}
			}


			break;

		case SS_NEXTROUND:
		case SS_LOADING:

			// Pins cycle at 6 so the loading screen keeps its current value while painted by tick.
			cycle=6;
			draw_loading_cover(g);
			drawMenuItem(g, 5, 1, "开始游戏");
			hiliteMenuItem(g);

			break;

		case SS_PLAYING:
			// the missed hole of the sequence game blinks
			if (g2missed >= 0 && (levelMS & 256) != 0) {
				repaintBackgroundRect(currRoundState[g2missed].x, currRoundState[g2missed].y, currRoundState[g2missed].dx, currRoundState[g2missed].dy);
			}
			
			// Background under moved targets is restored before any target is drawn over it.
			repaintBackground(g, false);

			RedrawFacialExpression(g);

			for (int h = 0; h < ROUND_NUM_HOLES; h++) {
				if (currRoundState[h].state != 0) {
					drawHole(g, h);
					// These steps happen only after a hole was drawn in the earlier state, so
					// states 2, 5, 7 and 10 each appear on screen once before moving on.
					switch (currRoundState[h].state) {
					case 2:
						currRoundState[h].state = 3;
						currRoundState[h].startCountdown(currRoundState[h].holdms);
						break;

					case 5:
						currRoundState[h].state = 6;
						currRoundState[h].startCountdown(100);
						break;

					case 7:
						currRoundState[h].state = 8;
						currRoundState[h].startCountdown(250);
						break;

					case 10:
						currRoundState[h].state = 0;
						break;
					}
				}
			}
			// The missed hole blinks in 256 ms halves, drawn as if in state 3 with its own
			// animation, and set back to empty right after.
			if (g2missed >= 0 && (levelMS & 256) == 0) {
				currRoundState[g2missed].state = 3;
				drawHole(g, g2missed, true);
				currRoundState[g2missed].state = 0;
			}
			
			drawHUDNumbers(g, levelMS);
			
			break;

		case SS_LOGO:
			g.setColor(231, 121, 66);
			// The bar grows from 10 pixels and stops being drawn once it reaches 113.
			if (gauge < 113) {
				g.fillRect(31, 115, gauge, 11);
			}
			gauge++;
			g.setColor(0, 0, 0);
			break;

		case SS_GAME_OVER_LOSE:
		case SS_GAME_OVER_WIN:
			showGameOver(g, "游戏结束", "");
			break;

		case SS_NEW_HI_SCORE:
			showGameOver(g, "新的", "高分记录!");
			break;

		case SS_FEE1:
			// Switches to the logo directly, without iSetState, so no timers or menu fields are
			// reset.
			cur_state = SS_LOGO;
			break;

		case SS_FEE2:
			cur_state = SS_LOGO;
			break;
		}
	}

	/**
	 * Redraws the whole screen for the current state, used after a state change or a full repaint.
	 */
	protected void paint_state_change(Graphics g) {
		
		g.setClip( 0, 0, scWidth, scHeight );
		
		switch (cur_state) {
		case SS_TITLE:
			erase_screen(g, 0, 0, 0);

			if (cycle > 17) {
				draw_title(g);
				say_start(g);
			} else {
				say_loading(g, 3);
			}
			
			break;

		case SS_NEXTROUND:
		case SS_LOADING:
			draw_loading_cover(g);
			if (cycle >= 6)
				cycle = 5;
			break;

		case SS_PLAYING:
			
			
			g.setClip( 0, 0, scWidth, scHeight );
			
			// White first, so any area the background picture does not cover stays white.
			erase_screen(g);
			
			paint_pict(g, currRoundImage, HUDwdt, 0);
			
			g.setColor(0, 0, 0);
			// The HUD column is painted black over the left of the background.
			g.fillRect( 0, 0, HUDwdt, scHeight );

			// Two 4-row labels are copied from the HUD sheet above the face.
			g.setClip( 8, 27, 17, 4 );
			g.drawImage( HUD, -62, 27, Graphics.TOP | Graphics.LEFT );
			g.setClip( 8, 31, 17, 4 );
			g.drawImage( HUD, -80, 31, Graphics.TOP | Graphics.LEFT );
			
			InitFacialExpression(g);

			// A banana icon sits next to the score at the bottom of the HUD.
			drawAnim( g, 3, 2, scHeight - 29 );
			
			drawHUDNumbers(g, levelMS );

			for (int h = 0; h < ROUND_NUM_HOLES; h++) {
				if (((null != currRoundState[h]) && (currRoundState[h].state != 0))) {
					// Active holes are drawn with their yellow states included, since nothing is
					// on screen yet.
					drawHole(g, h, true);
				}
			}

			break;

		case SS_PAUSED:
			g.setClip( 0, 0, scWidth, scHeight );
			menuSetup(g, "暂停");
			drawMenuItem(g, 1, "继续");
			drawMenuItem(g, 2, "重新开始本关卡");
			drawMenuItem(g, 3, "选项");
			drawMenuItem(g, 4, "主菜单");
			hiliteMenuItem(g);
			break;

		case SS_LOGO:
			erase_screen(g);
			g.setColor(123, 134, 123);
			g.fillRect(0, 0, scWidth, scHeight);
			paint_pict(g, "logos", 3, 20);
			// Two advTick calls around zeroing stateMS restart the logo's clock from this paint.
			advTick();
			stateMS = 0;
			advTick();
			g.setColor(0, 0, 0);
			// From now on the SS_LOGO tick paints with callReasonTick.
			spi_state2 = 1;
			
			break;

		case SS_MAIN_MENU:
			menuSetup(g, "主菜单");
			drawMenuItem(g, 1, "开始游戏");
			drawMenuItem(g, 2, "高分榜");
			drawMenuItem(g, 3, "关于");
			drawMenuItem(g, 4, "退出");
			hiliteMenuItem(g);
			break;

		case SS_PLAY_MENU:
			menuSetup(g, "游戏菜单");
			drawMenuItem(g, 0, 1, "击打模式");
			drawMenuItem(g, 1, 2, "猴子-看,");
			drawMenuItem(g, 3, "帮助");
			drawMenuItem(g, 4, "选项");
			drawMenuItem(g, 5, "返回");
			// Item 2's highlight covers two rows, 28 pixels tall, measured from the row below it.
			if (currMenuItem == 2) {
				// the second item spans two lines, so its highlight is taller
				int xpos = 44 - (g.getFont().stringWidth("8:") + 2);
				int wdt = 50 - xpos + (g.getFont().stringWidth(currMenuLabel) + 2);
				int ydraw = menuPos2Pixel(currMenuPos + 1);
				draw_drop_shadow( g, xpos, ydraw - 27, wdt, 14 + 14 );
				drawMenuItem(g, currMenuPos, currMenuItem, currMenuLabel);
			} else {
				hiliteMenuItem(g);
			}
			// Second line of item 2, drawn under its first line.
			g.drawString("猴子-做 模式", 40, 12 + (scHeight >> 1) - 20, Graphics.BOTTOM | Graphics.LEFT );
			break;

		case SS_HELP:
			menuSetup(g, "帮助");
			int horiz = 6;
			// The three help rows are 25 pixels apart, starting 36 pixels above the screen middle.
			int vert = (scHeight >> 1) - 36;
			drawAnim(g, 0, horiz + 10, vert);
			drawAnim(g, 3, horiz + 10, vert + 25);
			drawAnim(g, 4, horiz + 10, vert + 50);
			horiz += 25;
			g.drawString("+1", horiz + 20, vert + 23, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("+2", horiz + 20, vert + 48, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("-1", horiz + 20, vert + 73, Graphics.BOTTOM | Graphics.LEFT);
			
			g.setColor(128, 128, 128);
			horiz = (scWidth >> 1) - 29;
			g.drawLine(horiz + 30, vert + 10, horiz + 30, vert + 60);
			g.setColor(0, 0, 0);

			// The picture is loaded from a resource named after the label.
			paint_pict(g, "帮助", scWidth - 63, vert + 11);
			
			drawMenuItem(g, 6, 1, "返回");
			hiliteMenuItem(g);
			break;

		case SS_OPTIONS:
			menuSetup(g, "选项");
			drawMenuItem(g, 0, 1, "音乐");
			drawMenuItem(g, 1, 2, "返回");
			hiliteMenuItem(g);

			// The current sound setting gets the highlight box.
			options_label(g, "开", optionSound, 110, (scHeight >> 1) - 37);
			options_label(g, "关", !optionSound, 132, (scHeight >> 1) - 37);
			break;

		case SS_CREDITS:
			menuSetup(g, "");
			g.drawString("超级猴子游乐园 1.0.0", scWidth >> 1, (scHeight >> 1) - 52, Graphics.TOP | Graphics.HCENTER);
			g.drawString("汉化by hanhua_fan@Example", scWidth >> 1, ( scHeight >> 1 ) - 40, Graphics.TOP | Graphics.HCENTER);

			drawMenuItem(g, 5, 1, "返回");
			hiliteMenuItem(g);
			break;

		case SS_HI_SCORES_LOCAL:
			show2Title(g, "高分榜", "");
			// two columns of scores
			for (int k = 0; k < COLUMN_HI_SCORES; k++) {
				// Rows are 12 pixels apart; each row shows rank k + 1 on the left and rank k + 5
				// on the right, so row 0 holds ranks 1 and 5.
				int ydraw = insetV + 15 + k * 12 - 6;
				g.drawString("" + (k + 1) + ":", 45, ydraw, Graphics.TOP | Graphics.RIGHT);
				g.drawString("" + hiScoreNum[k], 74, ydraw, Graphics.TOP | Graphics.RIGHT);
				g.drawString("" + (k + COLUMN_HI_SCORES + 1) + ":", 121, ydraw, Graphics.TOP | Graphics.RIGHT);
				g.drawString("" + hiScoreNum[k + COLUMN_HI_SCORES], 150, ydraw, Graphics.TOP | Graphics.RIGHT);
			}
			drawMenuItem(g, 5, 1, "返回");
			hiliteMenuItem(g);
			break;

		case SS_HI_SCORES_SEGA:
			show2Title(g, "Sega", "高分榜");
			drawMenuItem(g, 5, 1, "返回");
			hiliteMenuItem(g);
			break;

		case SS_FINISH_ROUND:
			show2Title(g, "关卡", "完成!");
			showScoreAndMissed(g);
			drawMenuItem(g, 5, 1, "下一关");
			hiliteMenuItem(g);
			break;

		case SS_GAME_OVER_LOSE:
		case SS_GAME_OVER_WIN:
			// Clearing the flag hides the restart menu until the Tick shows it again after 2
			// seconds.
			showGameOverHelp = false;
			showGameOver(g, "游戏结束", "");
			break;

		case SS_NEW_HI_SCORE:
			showGameOverHelp = false;
			showGameOver(g, "新的", "高分记录!");
			break;

		case SS_ARE_YOU_SURE:
			show2Title(g, "确定退出游戏吗?", "");
			drawMenuItem(g, 1, "返回游戏");
			drawMenuItem(g, 2, "确定");
			hiliteMenuItem(g);
			break;
		}
	}


	/**
	 * Sets the small system font, draws according to callReason, then clears it so a repaint with
	 * no new reason draws nothing.
	 */
	protected void paint(Graphics g) {
		int x = 0, y;

		g.setFont( Font.getFont( Font.FACE_SYSTEM , Font.STYLE_PLAIN , Font.SIZE_SMALL ));
		
		// callReasonStateTick redraws the screen in full and then runs the per-tick drawing.
		switch (callReason) {
		case callReasonTick:
			paint_tick(g);
			break;

		case callReasonState:
			paint_state_change(g);
			break;

		case callReasonStateTick:
			paint_state_change(g);
			paint_tick(g);
			break;

		case callReasonProgress:
			y = insetV + 70;
			x = scWidth - 20;

			// The progress path only redraws an 18-row strip 70 rows below the play-area top.
			g.setClip(0, y, scWidth, 18);

			// Clears the strip to white and redraws the title inside it before the text.
			draw_washed_out_title(g);

			g.drawString( progress_msg, x, y + 1, Graphics.TOP | Graphics.RIGHT);

			// The dots start one pixel right of where the right-aligned text ends.
			++x;
			if (progress_msg.length() > 0) {
				switch (progress_dots) {
				case 1:
					g.drawString(".", x, y + 1, Graphics.TOP | Graphics.LEFT);
					break;

				case 2:
					g.drawString("..", x, y + 1, Graphics.TOP | Graphics.LEFT);
					break;

				case 3:
					g.drawString("...", x, y + 1, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}


			g.setClip(0, 0, scWidth, scHeight);
			break;
		}

		callReason = callReasonNone;
	}


	/**
	 * Posts to the address and reads up to sz bytes into a new buffer, which it returns whole even
	 * if fewer bytes came; any exception closes what was opened and returns null.
	 */
	protected static final byte[] postHttpData(String u, int sz) {
		int count = 0;
		byte[] rv = new byte[ sz ];
		HttpConnection hc = null;
		InputStream instr = null;
		try {
			// "sms" addresses go through XConnection, anything else through the Connector
			hc = u.startsWith("sms") ? new XConnection() : (HttpConnection) Connector.open(u);
			// A POST with a form content type and no body written.
			hc.setRequestMethod("POST");

			hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			instr = hc.openInputStream();

			int k;
			// Reads until sz - 1 bytes are in or a read returns 0 or less.
			do {
				k = instr.read( rv, count, sz - count );
				count += k;
			} while( count < sz - 1 && k > 0 );

			instr.close();
			hc.close();
			return rv;
		} catch (Exception e) {
			// Each close is tried on its own, so one that fails, or is still null, does not stop
			// the other.
			try { instr.close(); } catch (Exception e2) { }
			try { hc.close(); } catch (Exception e2) { }
			return null;
		}
	}




	/**
	 * Reads four bytes big-endian: 0, 0, 1, 44 give 300.
	 */
	public static int getInteger(byte[] data, int offs) {
		int value=0;
		
		value = value | (data[ offs + 0 ] & 0xFF);
		value <<= 8;
		
		value = value | (data[ offs + 1 ] & 0xFF);
		value <<= 8;
		
		value = value | (data[ offs + 2 ] & 0xFF);
		value <<= 8;
		
		value = value | (data[ offs + 3 ] & 0xFF);
		
		return value;
	}

	
	/**
	 * Writes num big-endian, the inverse of getInteger.
	 */
	public static void setInteger( byte[] data, int offs, int num ) {
		data[ offs ] = (byte)( num >> 24 );
		data[ offs + 1 ] = (byte)( num >> 16 );
		data[ offs + 2 ] = (byte)( num >> 8 );
		data[ offs + 3 ] = (byte)( num );
	}


	/**
	 * Returns record 1 of the named store, or null when the store does not exist or any step
	 * fails.
	 */
	public static byte[] read_sram(String appName) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(appName, false);
			byte[] data = rs.getRecord( 1 );
			rs.closeRecordStore();
			return data;
		} catch (RecordStoreNotFoundException e) {
			// Other failures also close the store before returning null.
			return null;
		} catch (Exception e) {
			try { rs.closeRecordStore(); } catch (Exception e2) { }
			return null;
		}
	}


	/**
	 * With create true it appends the data as a new record; otherwise it replaces record 1.
	 */
	static void write_sram(String appName, byte[] data, boolean create) {
		// Retries until the open and the write succeed, giving up after ten tries, as a full
		// store or a missing record 1 fails each time.
		for (int tries = 10; tries > 0; tries--) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(appName, true);
				if (create) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
				rs.closeRecordStore();
				return;
			} catch (Exception e) {
				try { rs.closeRecordStore(); } catch (Exception e2) { }
			}
		}
	}

	public synchronized void sleep(long ms) {
		try {
			// Waits on this object's monitor for up to ms; a notify on this object ends it early,
			// and an interrupt is ignored.
			wait(ms);
		} catch (InterruptedException ie) {
		}
	}

	
	/**
	 * Centres the outlined text horizontally with its top at vpos.
	 */
	public final void draw_center(Graphics g, int color, String text, int vpos) {
		draw_string(g, color, text, scWidth / 2, vpos, Graphics.TOP | Graphics.HCENTER);
	}
	
	
	// text with a dark grey outline
	public final static void draw_string( Graphics g, int color, String text, int hpos, int vpos, int anchor ) {
		// Drawing the text one pixel left, right, up and down in dark grey makes the outline.
		g.setColor( 0x404040 );
		g.drawString( text, hpos - 1, vpos, anchor );
		g.drawString( text, hpos + 1, vpos, anchor );
		g.drawString( text, hpos, vpos - 1, anchor );
		g.drawString( text, hpos, vpos + 1, anchor );
		
		// The colored text goes on top, and the Graphics is left with that color set.
		g.setColor( color );
		g.drawString ( text, hpos, vpos, anchor );
	}
}
