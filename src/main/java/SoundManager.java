/**
 * Wraps GameBase audio calls and tracks one current sound so it can be paused, resumed, stopped
 * and, for timed looping sounds, restarted. playSound records the request but plays it only when
 * MainGameCanvas.soundSetting is 2. updateSound, called repeatedly, notices when a timed loop has
 * outlasted its duration and restarts it on the following call. resumeSound does nothing unless
 * pauseSound has set soundPaused.
 */
public final class SoundManager {

	static String[] soundFiles = { "theme.mid", "background.mid", "wingame.mid", "key_select.wav",
			"move_highlight.wav", "key_back.wav", "new_card.wav", "card_result.wav", "spinner.wav", "win_hand.wav",
			"lose_hand.wav", "card_swoosh.wav" };

	/**
	 * Lengths in seconds, indexed like soundFiles; -1 marks an untimed sound, which is played
	 * through startPlayback with the requested loop flag.
	 */
	static int soundDurations[] = { 44, 49, 12, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	static int currentSound = -1;
	static int currentDuration;
	static boolean soundLooping;
	static boolean soundPending;
	static boolean soundPaused = false;
	static long soundStartTime;
	static int soundVolume = 100;
	static int soundVolumeMax = 100;

	SoundManager() {
	}

	public static void loadSoundFiles() {
		GameBase.loadAudio(soundFiles);
	}

	// plays the given sound once at soundVolumeMax
	static void startSound(int num) {
		if (num >= soundFiles.length)
			return;

		GameBase.playOnce(num);
		GameBase.setPlaybackVolume(num, soundVolumeMax);
	}

	/**
	 * Play sound.
	 * 
	 * @param num the sound number (filename)
	 * @param loopExplicit
	 *            whether the sound keeps playing
	 */
	static void playSound(int num, boolean loopExplicit) {
		currentSound = num;
		soundLooping = loopExplicit;
		soundPending = false;
		soundPaused = false;

		if (BoxALMidlet.timedSounds)
			currentDuration = soundDurations[num] * 1000;
		else
			currentDuration = -1;

		soundStartTime = GameBase.currentTime();
		GameBase.haltPlayback();

		// The state above is recorded even when sound is off, so later resumeSound and updateSound
		// calls see the latest request.
		if (MainGameCanvas.soundSetting != 2)
			return;

		if (currentDuration > 0) {
			// timed sounds are restarted by updateSound()
            GameBase.restartPlayback(num);
        } else if (currentDuration < 0)
			GameBase.startPlayback(num, loopExplicit);

		GameBase.setPlaybackVolume(num, soundVolume);
	}

	static void pauseSound() {
		if (BoxALMidlet.useSoundMode)
			GameBase.haltPlayback();
		else {
			GameBase.pausePlayback();
		}
		soundPaused = true;
	}

	static void resumeSound() {

		if (soundPaused) {
			if (MainGameCanvas.soundSetting == 2) {
				// With useSoundMode, the sound was halted rather than paused, so it starts again
				// from the beginning with its saved loop flag.
				if (BoxALMidlet.useSoundMode) {
					GameBase.startPlayback(currentSound, soundLooping);
				} else {
					GameBase.resumePlayback();
				}
			}
			soundPaused = false;
		}
	}

	static void updateSound() {
		// The restart happens one call after the timeout is detected below, and it also resets the
		// start time for the next cycle.
		if (soundPending) {
			GameBase.haltPlayback();
			GameBase.restartPlayback(currentSound);
			soundStartTime = GameBase.currentTime();
			GameBase.setPlaybackVolume(currentSound, soundVolume);
			soundPending = false;
		}

		if (soundLooping && MainGameCanvas.soundSetting == 2 && currentSound >= 0 && currentDuration > 0 && !soundPaused
				&& GameBase.currentTime() - soundStartTime > currentDuration) {
			soundPending = true;
		}
	}

	static void stopSound() {
		GameBase.haltPlayback();
		soundLooping = false;
		soundPending = false;
		// Clearing currentSound to -1 keeps updateSound from scheduling another restart.
		currentSound = -1;
	}

	static void setSoundEnabled(boolean soundEnabled) {
        GameBase.setAudioEnabled(soundEnabled);
    }
}
