package com.rd.kx.modal;

/**
 * A video's frame and effect settings, shared with the native side as one int array: filled by
 * MobileVideoSnapshot.getMediaInfo, given to onPlaybackPrepared and to the converter:
 * <pre>
 * [0] frame width, [1] frame height   the coded picture, before any turn
 * [2] frame rate                      frames per second
 * [3] filter                          0 none
 * [4] speed                           percent, 100 plays at normal speed
 * [5] volume                          percent of the source's sound
 * </pre>
 */
public class EffectSettings {

	private static final int SPEED = 4, VOLUME = 5;
	private static final int SIZE = 6;

	private final int[] effects = new int[SIZE];

	public EffectSettings() {
		effects[SPEED] = 100;
		effects[VOLUME] = 100;
	}

	/** A copy of the given settings. */
	public EffectSettings(int[] effects) {
		this();
		if (effects != null) {
			System.arraycopy(effects, 0, this.effects, 0, Math.min(effects.length, SIZE));
		}
	}

	/** The array the native side fills. */
	public int[] getEffects() {
		return effects;
	}
}
