/*
 * Loads a bundled JSON quad mesh for the female model once, at class load, and streams its
 * vertices to a caller's sink. All three entry points funnel into the private emitLit, which picks
 * a profile's quads, a JointFrame by part name and a BendPose bend by root. It runs each vertex
 * through chest-size blending, FemaleFit and Deformation, then recomputes the face normal and
 * shades chest faces through ChestSurfaceLighting. If loading fails, INSTANCE holds no profiles
 * and textureReady is false, so no quads are emitted.
 */
package org.quaroro.kiura.better_character.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public final class NativeFemaleMesh {

	/**
	 * The only part names read from each profile; other keys in the file are ignored.
	 */
	private static final Set<String> PARTS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("body",
			"body_overlay", "left_leg", "left_leg_overlay", "right_leg", "right_leg_overlay",
			"body_override", "left_arm", "left_arm_overlay", "right_arm",
			"right_arm_overlay", "left_arm_wide", "left_arm_wide_overlay",
			"right_arm_wide", "right_arm_wide_overlay")));

	public interface VertexSink {

		void vertex(float x, float y, float z, float u, float v, float nx, float ny,
		            float nz);
	}

	public interface ShadedVertexSink {

		void vertex(float x, float y, float z, float u, float v, float nx, float ny,
		            float nz, float shade);
	}

	/**
	 * Built once when the class initializes; a read failure is logged, not thrown.
	 */
	public static final NativeFemaleMesh INSTANCE = bundled();
	public final boolean textureReady;
	private final Map<String, Map<String, List<float[]>>> profiles;
	private final Map<String, JointFrame> frames;

	private NativeFemaleMesh(boolean ready,
	                        Map<String, Map<String, List<float[]>>> profiles,
	                        Map<String, JointFrame> frames) {
		this.frames = frames;
		this.textureReady = ready;
		this.profiles = profiles;
	}

	private static NativeFemaleMesh bundled() {
		try(InputStream in = NativeFemaleMesh.class.getResourceAsStream(
				"/assets/better_character/models/player/female_v2_mesh.json")) {
			if (in == null) {
				throw new IOException("FemaleV2 mesh resource missing");
			}
			return read(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch(IOException | RuntimeException invalid) {
			Logger.getLogger("BetterCharacter/FemaleV2")
					.warning("Native female mesh unavailable: " + invalid.getMessage());
			return new NativeFemaleMesh(false,
					Collections.<String, Map<String, List<float[]>>>emptyMap(),
					Collections.<String, JointFrame>emptyMap());
		}
	}

	/**
	 * Expects schema 1 and the flat, small and medium profiles. Each quad is packed as 20 floats,
	 * four vertices of x, y, z, u, v; positions must lie within ±128 and UVs within [0, 1]. A part
	 * missing from a profile becomes an empty list. Joint frames are optional and pass through
	 * JointFrame's range checks.
	 */
	public static NativeFemaleMesh read(Reader reader) {
		JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
		if (json.get("schema").getAsInt() != 1) {
			throw new IllegalArgumentException("Unsupported mesh schema");
		}
		Map<String, Map<String, List<float[]>>> profiles = new HashMap<String, Map<String, List<float[]>>>();
		int count = 0;
		for (String name : Arrays.asList("flat", "small", "medium")) {
			JsonObject source = json.getAsJsonObject("profiles").getAsJsonObject(name);
			Map<String, List<float[]>> parts = new HashMap<String, List<float[]>>();
			for (String part : PARTS) {
				List<float[]> quads = new ArrayList<float[]>();
				JsonArray sourceQuads = source.getAsJsonArray(part);
				if (sourceQuads == null) {
					sourceQuads = new JsonArray();
				}
				for (JsonElement q : sourceQuads) {
					// count runs across all profiles and parts, so 20000 caps the whole file, not
					// one part.
					if (++count > 20000 || q.getAsJsonArray().size() != 4) {
						throw new IllegalArgumentException("Invalid mesh size");
					}
					float[] vertices = new float[20];
					for (int i = 0; i < 4; i++) {
						JsonArray v = q.getAsJsonArray().get(i).getAsJsonArray();
						if (v.size() != 5) {
							throw new IllegalArgumentException("Invalid vertex");
						}
						for (int axis = 0; axis < 5; axis++) {
							float n = v.get(axis).getAsFloat();
							if (!Float.isFinite(n)
									|| (axis < 3 ? Math.abs(n) > 128.0F
									: n < 0.0F || n > 1.0F)) {
								throw new IllegalArgumentException(
										"Invalid vertex coordinate/UV");
							}
							vertices[i * 5 + axis] = n;
						}
					}
					quads.add(vertices);
				}
				parts.put(part, Collections.unmodifiableList(quads));
			}
			profiles.put(name, Collections.unmodifiableMap(parts));
		}
		Map<String, JointFrame> frames = new HashMap<String, JointFrame>();
		JsonObject joints = json.getAsJsonObject("jointFrames");
		if (joints != null) {
			for (Map.Entry<String, JsonElement> joint : joints.entrySet()) {
				JsonObject f = joint.getValue().getAsJsonObject();
				JsonArray o = f.getAsJsonArray("origin");
				frames.put(joint.getKey(), new JointFrame(o.get(0).getAsFloat(),
						o.get(1).getAsFloat(), o.get(2).getAsFloat(),
						f.get("rotationZ").getAsFloat(), f.get("centerX").getAsFloat(),
						f.get("minY").getAsFloat(), f.get("maxY").getAsFloat()));
			}
		}
		return new NativeFemaleMesh(json.get("textureReady").getAsBoolean(),
				Collections.unmodifiableMap(profiles), Collections.unmodifiableMap(frames));
	}

	/**
	 * Requires a loaded mesh whose file set textureReady, plus both caller flags.
	 */
	public boolean appliesTo(boolean enabled, boolean female) {
		return this.textureReady && enabled && female;
	}

	public int quadCount(String profile, String part) {
		Map<String, List<float[]>> parts = this.profiles.get(profile);
		return parts != null && parts.containsKey(part) ? parts.get(part).size() : 0;
	}

	/**
	 * world is false here, so the shade is always 1 and is dropped.
	 */
	public void emit(String profile, String part, BendPose pose, VertexSink out) {
		emitLit(profile, part, pose, false, (x, y, z, u, v, nx, ny, nz, shade) -> out.vertex(x, y, z, u, v, nx, ny, nz));
	}

	public void emitLit(String profile, String part, BendPose pose, boolean world,
	                    ShadedVertexSink out) {
		emitLit(profile, part, pose, world, null, out);
	}

	/**
	 * Chest size 0 gives flat, 100 gives medium, and 1 to 99 gives small, which emitLit then
	 * shrinks or blends toward medium. The flat profile never draws body_override.
	 */
	public void emitFitted(String part, BendPose pose, boolean world, BodyShapeGeometry.FemaleFit fit,
	                       ShadedVertexSink out) {
		String profile = fit.chestSize == 0 ? "flat"
				: fit.chestSize == 100 ? "medium" : "small";
		if ("flat".equals(profile) && "body_override".equals(part)) {
			return;
		}
		emitLit(profile, part, pose, world, fit, out);
	}

	private void emitLit(String profile, String part, BendPose pose, boolean world,
	                     BodyShapeGeometry.FemaleFit fit, ShadedVertexSink out) {
		Map<String, List<float[]>> parts = this.profiles.get(profile);
		if (parts == null || !parts.containsKey(part)) {
			return;
		}
		// Root picks the bend: every body part shares the torso bend, wide arm variants share
		// their arm's, and leg overlays use the leg's. frameKey only drops _overlay, so
		// left_arm_wide looks up its own joint frame.
		String root = part.startsWith("body") ? "body" : part.startsWith("left_arm")
				? "left_arm" : part.startsWith("right_arm") ? "right_arm"
				: part.endsWith("_overlay") ? part.substring(0, part.length() - 8)
				: part;
		String frameKey = part.endsWith("_overlay")
				? part.substring(0, part.length() - 8)
				: part;
		BendPose.Bend bend = pose.part(root);
		Deformation deformation = new Deformation(bend, "body".equals(root),
				this.frames.containsKey(frameKey) ? this.frames.get(frameKey) : JointFrame.DEFAULT);
		boolean torso = "body".equals(root);
		List<float[]> quads = parts.get(part);
		// Torso parts with a chest size above 50 and below 100 blend positions and UVs from small
		// toward medium, e.g. size 75 gives lerp 0.5; unequal quad counts cancel the blend.
		List<float[]> next = fit == null || !torso || fit.chestSize <= 50
				|| fit.chestSize >= 100 ? null : this.profiles.get("medium").get(part);
		if (next != null && next.size() != quads.size()) {
			next = null;
		}
		float lerp = next == null ? 0F : (fit.chestSize - 50) * 0.02F;
		// Below 50 the bust is flattened instead: points in front of bustPlane (more negative z)
		// move toward it by size*0.02, e.g. size 25 halves their depth.
		float bustScale = fit != null && torso && fit.chestSize > 0 && fit.chestSize < 50
				? fit.chestSize * 0.02F : 1.0F;
		float bustPlane = "body".equals(part) ? -2.0F : -2.25F;
		boolean morph = fit != null && fit.reshapes();
		boolean changed = morph || next != null || bustScale != 1.0F;
		BodyShapeGeometry.Part bone = BodyShapeGeometry.Part.named(part);
		// rest keeps each vertex after fitting but before bending, for the rest normal and shade
		// height; shadeZ keeps z after bust scaling but before the shape morph.
		float[] xyz = new float[12], rest = changed ? new float[12] : null;
		float[] shadeZ = changed && torso && world ? new float[4] : null;
		for (int q = 0; q < quads.size(); q++) {
			float[] quad = quads.get(q);
			float[] target = next == null ? null : next.get(q);
			for (int i = 0; i < 4; i++) {
				int j = i * 5, k = i * 3;
				float x = mix(quad, target, j, lerp), y = mix(quad, target, j + 1, lerp);
				float z = mix(quad, target, j + 2, lerp);
				if (bustScale != 1.0F && z < bustPlane) {
					z = bustPlane + (z - bustPlane) * bustScale;
				}
				if (shadeZ != null) {
					shadeZ[i] = z;
				}
				if (morph) {
					x = fit.x(bone, x, y);
					z = fit.z(bone, z, y);
				}
				if (rest != null) {
					rest[k] = x;
					rest[k + 1] = y;
					rest[k + 2] = z;
				}
				// Writes the bent point into xyz at three floats per vertex; the face normal below
				// uses these bent positions.
				deformation.apply(x, y, z, xyz, k);
			}
			float ax = xyz[3] - xyz[0], ay = xyz[4] - xyz[1], az = xyz[5] - xyz[2];
			float bx = xyz[6] - xyz[0], by = xyz[7] - xyz[1], bz = xyz[8] - xyz[2];
			// The normal is (v1-v0)×(v2-v0); quads that bend to near-zero area, length under 1e-6,
			// are dropped entirely.
			float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
			float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (length < 0.000001F) {
				continue;
			}
			nx /= length;
			ny /= length;
			nz /= length;
			float restNx = nx, restNy = ny;
			// In world rendering a bent torso is shaded with its unbent normal, so the shade does
			// not vary with the bend; the points come from rest (stride 3) when fitted, else from
			// the raw quad (stride 5).
			if (world && torso && deformation.active) {
				float[] source = rest == null ? quad : rest;
				int stride = rest == null ? 5 : 3;
				float rx = source[stride] - source[0], ry = source[stride + 1] - source[1];
				float rz = source[stride + 2] - source[2];
				float sx = source[2 * stride] - source[0], sy = source[2 * stride + 1] - source[1];
				float sz = source[2 * stride + 2] - source[2];
				float vx = ry * sz - rz * sy, vy = rz * sx - rx * sz, vz = rx * sy - ry * sx;
				float len = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
				if (len > 0.0F) {
					restNx = vx / len;
					restNy = vy / len;
				}
			}
			for (int i = 0; i < 4; i++) {
				// Positions are divided by 16 on output; the emitted normal is the bent one, while
				// brightness uses the rest height, pre-morph z and rest normal.
				out.vertex(xyz[i * 3] / 16.0F, xyz[i * 3 + 1] / 16.0F, xyz[i * 3 + 2] / 16.0F,
						mix(quad, target, i * 5 + 3, lerp), mix(quad, target, i * 5 + 4, lerp), nx, ny, nz,
						ChestSurfaceLighting.brightness(part, rest == null ? quad[i * 5 + 1] : rest[i * 3 + 1],
								shadeZ == null ? quad[i * 5 + 2] : shadeZ[i], restNx, restNy, world));
			}
		}
	}

	/**
	 * Without a target, element i is returned unchanged.
	 */
	private static float mix(float[] from, float[] to, int i, float amount) {
		return to == null ? from[i] : from[i] + (to[i] - from[i]) * amount;
	}

	/**
	 * A part's joint frame: origin, tilt about Z in degrees, a sideways center offset and the
	 * height range over which the bend spreads.
	 */
	static final class JointFrame {

		/**
		 * Used when the file has no frame for a part: zero origin, no tilt and a 0 to 12 range.
		 */
		static final JointFrame DEFAULT = new JointFrame(0F, 0F, 0F, 0F, 0F, 0F, 12F);
		final float x, y, z, rotationZ, centerX, minY, maxY;

		JointFrame(float x, float y, float z, float rotationZ, float centerX,
		           float minY, float maxY) {
			// Rejects non-finite values and offsets over 64; the range must be positive and at
			// most 32 wide.
			for (float v : new float[]{x, y, z, centerX, minY, maxY}) {
				if (!Float.isFinite(v) || Math.abs(v) > 64.0F) {
					throw new IllegalArgumentException("Invalid joint frame");
				}
			}
			if (!Float.isFinite(rotationZ) || maxY <= minY || maxY - minY > 32.0F) {
				throw new IllegalArgumentException("Invalid joint rotation/range");
			}
			this.x = x;
			this.y = y;
			this.z = z;
			this.rotationZ = rotationZ;
			this.centerX = centerX;
			this.minY = minY;
			this.maxY = maxY;
		}
	}

	static void deform(float x, float y, float z, BendPose.Bend bend, boolean torso, float[] out, int offset) {
		new Deformation(bend, torso).apply(x, y, z, out, offset);
	}

	/**
	 * Bends a part's points around the middle of its frame's height range. The axis is the
	 * horizontal direction (cos, sin) of bend.axis, mirrored in Z for the torso; an angle under
	 * 0.0001 leaves points untouched.
	 */
	static final class Deformation {

		final boolean torso;
		final boolean active;
		final float axisX, axisZ;
		final float cos, sin, tan;
		final float restCos, restSin;
		final JointFrame frame;
		Deformation(BendPose.Bend bend, boolean torso) {
			this(bend, torso, JointFrame.DEFAULT);
		}
		Deformation(BendPose.Bend bend, boolean torso, JointFrame frame) {
			this.frame = frame;
			this.restCos = (float) Math.cos(Math.toRadians(frame.rotationZ));
			this.restSin = (float) Math.sin(Math.toRadians(frame.rotationZ));
			this.torso = torso;
			active = Math.abs(bend.angle) >= 0.0001F;
			axisX = (float) Math.cos(bend.axis);
			axisZ = (float) Math.sin(bend.axis) * (torso ? -1F : 1F);
			cos = (float) Math.cos(bend.angle);
			sin = (float) Math.sin(bend.angle);
			tan = (float) Math.tan(bend.angle * 0.5F);
		}
		void apply(float x, float y, float z, float[] out, int offset) {
			if (active) {
				// Moves the point into the frame by subtracting the origin, undoing the Z tilt and
				// subtracting centerX; the last steps reverse this in the opposite order.
				float dx = x - this.frame.x, dy0 = y - this.frame.y; x = this.restCos * dx + this.restSin * dy0 - this.frame.centerX; y = -this.restSin * dx + this.restCos * dy0; z -= this.frame.z;
				float midpoint = (this.frame.minY + this.frame.maxY) * 0.5F;
				float half = (this.frame.maxY - this.frame.minY) * 0.5F;
				float direction = torso ? -1.0F : 1.0F;
				// base is the signed height from the end of the rotating half (minY for the torso,
				// maxY for limbs), and other is the signed height from the opposite end.
				float base = direction * (y - (torso ? this.frame.minY : this.frame.maxY));
				float other = direction * (y - (torso ? this.frame.maxY : this.frame.minY));
				float plane = -axisZ * x + axisX * z;
				// Shear grows from 0 at either end to tan(angle/2) times the offset across the
				// bend plane at the midpoint, with opposite signs on the two halves. E.g. default
				// frame, y=9: base -3, other 9, so y gains 0.5*shear.
				float shear = tan * plane;
				float dist = Math.abs(base) < Math.abs(other) ? base : other;
				y += -dist / half * shear;
				// Only the half nearer the base end rotates, by the bend angle about the axis
				// (axisX, 0, axisZ) through the midpoint, using Rodrigues' formula.
				if (Math.abs(base) < Math.abs(other)) {
					float dy = y - midpoint;
					float dot = axisX * x + axisZ * z;
					float px = x * cos - axisZ * dy * sin + axisX * dot * (1F - cos);
					float py = dy * cos + (axisZ * x - axisX * z) * sin;
					float pz = z * cos + axisX * dy * sin + axisZ * dot * (1F - cos);
					x = px;
					y = py + midpoint;
					z = pz;
				}
				float localX = x + this.frame.centerX;
				x = this.frame.x + this.restCos * localX - this.restSin * y;
				y = this.frame.y + this.restSin * localX + this.restCos * y;
				z += this.frame.z;
			}
			out[offset] = x;
			out[offset + 1] = y;
			out[offset + 2] = z;
		}
	}
}
