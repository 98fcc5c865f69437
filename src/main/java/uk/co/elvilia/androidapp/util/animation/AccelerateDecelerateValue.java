package uk.co.elvilia.androidapp.util.animation;

import android.os.SystemClock;

/**
 * Animates a value to a target over a fixed duration, slow at both ends (cosine curve).
 */
public class AccelerateDecelerateValue {

	private final long duration;
	private float value;
	private float from;
	private float to;
	private long startTime;
	private boolean resting = true;

	public AccelerateDecelerateValue(float value, long duration) {
		this.value = value;
		this.duration = duration;
	}

	public float getValue() {
		return value;
	}

	/** Sets the value at once and ends any running animation. */
	public void setValue(float value) {
		this.value = value;
		resting = true;
	}

	/** Starts moving from the current value to target; update(now) advances it. */
	public void start(float target) {
		from = value;
		to = target;
		// update must get times from the same clock, SystemClock.uptimeMillis().
		startTime = SystemClock.uptimeMillis();
		resting = false;
	}

	public void update(long now) {
		if (resting) {
			return;
		}
		// t is clamped to [0, 1]; a duration of 0 or less reaches the target on the first update.
		float t = duration > 0 ? Math.max(0f, Math.min(1f, (now - startTime) / (float) duration)) : 1f;
		// f runs from 0 to 1: t = 0 gives cos(pi) = -1, so 0; t = 0.5 gives 0.5; t = 1 gives
		// cos(2pi) = 1, so 1.
		float f = (float) (Math.cos((t + 1) * Math.PI) / 2.0) + 0.5f;
		value = from + (to - from) * f;
		if (t >= 1f) {
			// Ends exactly on the target, whatever the float rounding.
			value = to;
			resting = true;
		}
	}

	public boolean isResting() {
		return resting;
	}
}
