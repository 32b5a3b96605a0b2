/*
 * Darkens chest points of the body parts in world rendering, more the further they sit in front of
 * the surface and the more their normal faces up or sideways, losing at most 14%; every other case
 * returns 1.
 */
package org.quaroro.kiura.better_character.model;

public final class ChestSurfaceLighting {

	private ChestSurfaceLighting() {
	}

	public static float brightness(String part, float y, float z, float nx, float ny,
	                                boolean world) {
		if (!world || !part.startsWith("body") || y < 0.5F || y > 6.5F) {
			return 1.0F;
		}
		float surface = "body".equals(part) ? 2.01F : 2.27F;
		float depth = clamp((-z - surface) / 1.25F);
		float lower = clamp((y - 1.0F) / 4.0F);
		return Math.max(0.86F, 1.0F - depth * (0.035F + 0.07F * Math.max(0.0F, ny)
				+ 0.02F * lower + 0.035F * Math.abs(nx)));
	}

	private static float clamp(float v) {
		return Math.max(0.0F, Math.min(1.0F, v));
	}
}
