package uk.co.elvilia.androidapp.util.animation;

/**
 * Fling value: inside its range the velocity decays with friction; outside it a critically damped
 * spring pulls the value back to the nearest bound. A max below the min counts as the min.
 */
public class SpringValue extends DynamicValue {

	private static final float FRICTION = 5f;
	private static final float STIFFNESS = 150f;
	/**
	 * 2 * sqrt(150), about 24.5, is critical damping for unit mass: back to the bound without
	 * overshoot.
	 */
	private static final float DAMPING = 2f * (float) Math.sqrt(STIFFNESS);
	private static final float REST_VELOCITY = 1f;
	private static final float REST_DISTANCE = 0.5f;

	private float upper() {
		return Math.max(minValue, maxValue);
	}

	@Override
	protected void step(float dt) {
		// The value clamped into [min, upper]; offset is 0 inside the range.
		float bound = Math.max(Math.min(value, upper()), minValue);
		float offset = value - bound;
		if (offset == 0) {
			// After one second the velocity is e^-5, under 1% of what it was.
			velocity *= (float) Math.exp(-FRICTION * dt);
		} else {
			// The new velocity then moves the value in the same step.
			velocity += (-STIFFNESS * offset - DAMPING * velocity) * dt;
		}
		value += velocity * dt;

		bound = Math.max(Math.min(value, upper()), minValue);
		// Slow and within half a unit of the range, it snaps to it; velocity 0 then makes
		// isResting true.
		if (Math.abs(velocity) < REST_VELOCITY && Math.abs(value - bound) < REST_DISTANCE) {
			value = bound;
			velocity = 0;
		}
	}

	@Override
	public boolean isResting() {
		return velocity == 0 && value >= minValue && value <= upper();
	}
}
