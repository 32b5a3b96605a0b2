/*
 * Computes per-shape scaling for the player model: fixed width, depth and sideways-shift factors
 * per part for the male model, and a position-based reshape of female mesh vertices driven by a
 * shape preset and a curves amount. Part picks the rules a vertex follows, and bell and smooth
 * give FemaleFit its smooth waist and hip profiles.
 */
package org.quaroro.kiura.better_character.model;

import org.quaroro.kiura.better_character.customization.BodyShape;

public final class BodyShapeGeometry {

	private BodyShapeGeometry() {
	}

	public enum Part {
		/**
		 * side is +1 for left, -1 for right and 0 for the torso, and it signs every left/right
		 * offset; the declaration order is the ordinal that indexes the MalePart tables.
		 */
		TORSO(0), LEFT_ARM(1), RIGHT_ARM(-1), LEFT_LEG(1), RIGHT_LEG(-1);

		final int side;

		Part(int side) {
			this.side = side;
		}

		boolean isArm() {
			return this == LEFT_ARM || this == RIGHT_ARM;
		}

		boolean isLeg() {
			return this == LEFT_LEG || this == RIGHT_LEG;
		}

		/**
		 * Prefix matching maps wide and overlay variants to their limb; any other name, such as
		 * body_override, falls back to TORSO.
		 */
		public static Part named(String name) {
			if (name.startsWith("left_arm")) {
				return LEFT_ARM;
			}
			if (name.startsWith("right_arm")) {
				return RIGHT_ARM;
			}
			if (name.startsWith("left_leg")) {
				return LEFT_LEG;
			}
			if (name.startsWith("right_leg")) {
				return RIGHT_LEG;
			}
			return TORSO;
		}
	}

	public static BodyShape withArmor(BodyShape shape, boolean bodyArmor) {
		return bodyArmor || shape == null ? BodyShape.CLASSIC : shape;
	}

	public static final class MalePart {

		public final float width;
		public final float depth;
		public final float shiftX;

		private MalePart(float width, float depth, float shiftX) {
			this.width = width;
			this.depth = depth;
			this.shiftX = shiftX;
		}
	}

	private static final MalePart IDENTITY_MALE = new MalePart(1.0F, 1.0F, 0F);
	private static final MalePart[] SLENDER_MALE = maleParts(0.86F, 0.92F, 0.90F, 0.94F, 0.96F);
	private static final MalePart[] BROAD_MALE = maleParts(1.06F, 1.055F, 1.065F, 1.05F, 1.035F);

	public static float headScale(BodyShape shape) {
		return shape == BodyShape.SLENDER ? 0.94F
				: shape == BodyShape.BROAD ? 1.02F : 1.0F;
	}

	public static MalePart male(BodyShape shape, Part part) {
		return shape == BodyShape.SLENDER
				? SLENDER_MALE[part.ordinal()]
				: shape == BodyShape.BROAD ? BROAD_MALE[part.ordinal()] : IDENTITY_MALE;
	}

	/**
	 * Arms take the arm scales; legs take the body width with the leg depth. Arms shift by the
	 * body's widening plus their own, e.g. slender gives 4*(-0.14)+(-0.10) = -0.66, so the left
	 * arm moves -0.66 and the right +0.66. Legs shift 1.9*(width-1), and the torso, with side 0,
	 * stays put.
	 */
	private static MalePart[] maleParts(float bodyWidth, float bodyDepth,
	                                    float armWidth, float armDepth, float legDepth) {
		MalePart[] result = new MalePart[Part.values().length];
		for (Part p : Part.values()) {
			float shift;
			if (p.isArm()) {
				shift = 4.0F * (bodyWidth - 1.0F) + (armWidth - 1.0F);
			} else {
				shift = 1.9F * (bodyWidth - 1.0F);
			}
			result[p.ordinal()] = new MalePart(p.isArm() ? armWidth : bodyWidth,
					p.isArm() ? armDepth : (p.isLeg() ? legDepth : bodyDepth), shift * p.side);
		}
		return result;
	}

	public static final class FemaleFit {

		public final int chestSize;
		private final float preset;
		private final float curves;

		public FemaleFit(BodyShape shape, int curves, int chestSize, boolean bodyArmor,
		                 boolean hideChest) {
			BodyShape fitted = withArmor(shape, bodyArmor);
			this.preset = fitted == BodyShape.SLENDER ? -1.0F
					: fitted == BodyShape.BROAD ? 1.0F : 0.0F;
			// Curves are clamped to ±100 and scaled to ±1, and armor drops them; a hidden chest
			// reads as size 0.
			this.curves = bodyArmor ? 0.0F : Math.max(-100, Math.min(100, curves)) * 0.01F;
			this.chestSize = hideChest ? 0 : Math.max(0, Math.min(100, chestSize));
		}

		boolean reshapes() {
			return this.preset != 0.0F || this.curves != 0.0F;
		}

		/**
		 * Arms change only with a preset: they scale about their inner edge at x = -1.5*side and
		 * then move by a shoulder offset, e.g. a slender left arm at x=0 gives -1.5+1.5*0.92-0.385
		 * = -0.505. Legs use y+12 for the height profile and scale about x = -1.9*side.
		 */
		float x(Part part, float x, float y) {
			if (!reshapes()) {
				return x;
			}
			if (part.isArm()) {
				if (this.preset == 0.0F) {
					return x;
				}
				float inner = -1.5F * part.side;
				float arm = this.preset < 0.0F ? -0.08F : 0.045F;
				float shoulder = this.preset < 0.0F ? -0.11F : 0.05F;
				return inner + (x - inner) * (1.0F + arm)
						+ part.side * 3.5F * shoulder;
			}
			float pivot = part.isLeg() ? 1.9F * part.side : 0.0F;
			float worldY = part.isLeg() ? y + 12.0F : y;
			return (x + pivot) * widthAt(worldY) - pivot;
		}

		float z(Part part, float z, float y) {
			if (!reshapes()) {
				return z;
			}
			if (part.isArm()) {
				return z * (1.0F + (this.preset < 0.0F ? -0.05F : this.preset * 0.035F));
			}
			float worldY = part.isLeg() ? y + 12.0F : y;
			return z * (1.0F + (this.preset < 0.0F ? -0.055F : this.preset * 0.04F)
					+ 0.025F * this.curves * bell(worldY, 8.5F, 12.0F, 18.0F));
		}

		/**
		 * The preset adds a structure term that eases with height, and curves add a hip bulge and
		 * a waist pinch; e.g. y=7 with curves 1 and no preset gives 1-0.075 = 0.925.
		 */
		private float widthAt(float y) {
			float structure = this.preset < 0.0F
					? (0.11F - 0.04F * smooth(y / 12.0F)
					+ 0.015F * smooth((y - 12.0F) / 10.0F))
					: (0.05F - 0.02F * smooth(y / 12.0F)
					+ 0.01F * smooth((y - 12.0F) / 10.0F));
			float waist = bell(y, 2.0F, 7.0F, 11.5F);
			float hip = bell(y, 8.5F, 12.0F, 18.0F);
			return 1.0F + this.preset * structure
					+ this.curves * (0.045F * hip - 0.075F * waist);
		}
	}

	/**
	 * Rises from 0 at lo to 1 at peak and falls back to 0 at hi, smoothstepped on each side;
	 * outside [lo, hi] it is 0.
	 */
	private static float bell(float y, float lo, float peak, float hi) {
		return y < peak ? smooth((y - lo) / (peak - lo)) : smooth((hi - y) / (hi - peak));
	}

	private static float smooth(float t) {
		t = Math.max(0.0F, Math.min(1.0F, t));
		return t * t * (3.0F - 2.0F * t);
	}
}
