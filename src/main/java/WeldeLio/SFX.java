package WeldeLio;

import javax.microedition.media.Manager;

/**
 * Sound effects, each a short tone: 1 an empty hole or a minus item, 2 a small hit, 4 a big hit,
 * 5 the end of a game or a timed-out sequence, 6 a wrong hole. They sound only while optionSound
 * is on, and a new effect does not cut into one still sounding.
 */
class SFX {
	// MIDI note and length in ms for each effect number; 0 and 3 are not used
	private static final int[] NOTES = { 0, 48, 76, 0, 84, 67, 43 };
	private static final int[] LENGTHS = { 0, 120, 100, 0, 200, 500, 300 };

	// ms left of the effect that is sounding
	private static int soundingMS = 0;

	public static void init(WeldeLioCanvas game) {
		soundingMS = 0;
	}

	public static void tick(int ms) {
		if (soundingMS > 0) {
			soundingMS -= ms;
		}
	}

	public static void play(int n) {
		if (!WeldeLioCanvas.optionSound || soundingMS > 0) {
			return;
		}
		soundingMS = LENGTHS[n];
		// a phone with no sound plays on silently
		try { Manager.playTone(NOTES[n], LENGTHS[n], 100); } catch (Exception e) { }
	}
}
