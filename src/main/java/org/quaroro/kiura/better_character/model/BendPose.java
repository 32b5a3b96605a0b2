/*
 * Holds six validated bends, each an axis direction in radians plus a bend angle, and maps
 * body-part roots to them; any malformed input collapses to the inactive NONE pose, whose bends
 * are all zero.
 */
package org.quaroro.kiura.better_character.model;

public final class BendPose {

	public static final class Bend {

		public final float axis;
		public final float angle;

		private Bend(float axis, float angle) {
			this.axis = axis;
			this.angle = angle;
		}
	}

	private static final Bend ZERO = new Bend(0.0F, 0.0F);
	public static final BendPose NONE = new BendPose(false,
			new Bend[]{ZERO, ZERO, ZERO, ZERO, ZERO, ZERO});

	public final boolean active;
	private final Bend[] values;

	private BendPose(boolean active, Bend[] values) {
		this.active = active;
		this.values = values;
	}

	/**
	 * Needs exactly six rows of [axis, angle]; one non-finite value or an angle above 3.05 in
	 * magnitude rejects the whole pose. The axis is wrapped into [-π, π], e.g. 7.0 becomes about
	 * 0.717.
	 */
	public static BendPose of(float[][] input) {
		if (input == null || input.length != 6) {
			return NONE;
		}
		Bend[] result = new Bend[6];
		for (int i = 0; i < 6; i++) {
			if (input[i] == null || input[i].length != 2) {
				return NONE;
			}
			float axis = input[i][0];
			float angle = input[i][1];
			if (!Float.isFinite(axis) || !Float.isFinite(angle)
					|| Math.abs(angle) > 3.05F) {
				return NONE;
			}
			result[i] = new Bend(
					(float) Math.IEEEremainder(axis, Math.PI * 2.0D), angle);
		}
		// The body root sums bends 0 and 1, so their combined angle gets the same limit.
		if (Math.abs(result[0].angle + result[1].angle) > 3.05F) {
			return NONE;
		}
		return new BendPose(true, result);
	}

	public Bend global() {
		return values[0];
	}

	public Bend part(String root) {
		if ("body".equals(root)) {
			return new Bend(values[0].axis + values[1].axis,
					values[0].angle + values[1].angle);
		}
		if ("left_arm".equals(root)) {
			return values[2];
		}
		if ("right_arm".equals(root)) {
			return values[3];
		}
		if ("left_leg".equals(root)) {
			return values[4];
		}
		if ("right_leg".equals(root)) {
			return values[5];
		}
		return ZERO;
	}
}
