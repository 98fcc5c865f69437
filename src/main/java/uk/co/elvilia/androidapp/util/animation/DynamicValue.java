package uk.co.elvilia.androidapp.util.animation;

/**
 * A value that moves over time with a velocity (units per second) inside a min/max range.
 * update(now) advances it to the given SystemClock.uptimeMillis() time.
 */
public abstract class DynamicValue {

	protected float value;
	protected float velocity;
	protected float minValue = 0;
	protected float maxValue = 0;
	private long lastTime;

	public float getValue() {
		return value;
	}

	/** Moves the value without changing its velocity. */
	public void setValue(float value) {
		this.value = value;
	}

	/**
	 * Call before the first update; otherwise lastTime is 0 and the first step covers the whole
	 * uptime.
	 */
	public void setState(float value, float velocity, long now) {
		this.value = value;
		this.velocity = velocity;
		this.lastTime = now;
	}

	public float getMinValue() {
		return minValue;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	public void update(long now) {
		// now is in milliseconds; a time equal to or before lastTime moves nothing but still
		// becomes lastTime.
		float dt = (now - lastTime) / 1000f;
		lastTime = now;
		// Long gaps (a stalled frame) are cut into small steps so the integration stays stable.
		while (dt > 0) {
			// 0.016 s is about one frame at 60 fps; a 50 ms gap runs as 16, 16, 16 and 2 ms steps.
			float step = Math.min(dt, 0.016f);
			step(step);
			dt -= step;
		}
	}

	/** Advances value and velocity by dt seconds. */
	protected abstract void step(float dt);

	public abstract boolean isResting();
}
