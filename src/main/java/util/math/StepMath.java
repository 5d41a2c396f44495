package util.math;

public final class StepMath {

	private final static int floorMod(int l, int r) {
		final int value = l % r;
		return value < 0 ? (r + value) : value;
	}

	private final static int modDistance(int l, int r, int step) {
		l = floorMod(l, step);
		r = floorMod(r, step);
		return floorMod(l - r, step);
	}

	/**
	 * Returns the value nearest to {@code preset}, not past it in the direction of
	 * {@code step}, that is reachable from {@code current} in whole steps.
	 */
	public final static int alignToStep(final int current, final int preset, final int step) {
		if (step > 0) {
			if (current < preset) {
				final int distInv = modDistance(preset, current, step);
				return preset - distInv;
			}
		} else if (step < 0) {
			if (current > preset) {
				final int dist = modDistance(current, preset, -step);
				return preset + dist;
			}

		} else {
			throw new IllegalArgumentException("Step is zero.");
		}

		return preset;
	}
}
