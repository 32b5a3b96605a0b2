/*
 * Reaches PlayerAnimator only through reflection resolved once into API, which is null when lookup
 * fails or bending uses a dummy helper. With a null API every method does nothing or returns
 * BendPose.NONE. capture reads six named bend pairs from a player's active animation into a
 * BendPose. initializeGarment prepares the body, limbs and their outer layers for bending, then
 * applyGarment bends each of them by the pose's named bend. upperTransform applies the pose's
 * global bend to a PoseStack. Reflective errors are swallowed rather than thrown.
 */
package org.quaroro.kiura.better_character.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

import org.joml.Quaternionf;
import org.quaroro.kiura.better_character.model.BendPose;

public final class PlayerAnimatorCompatibility {
  /**
   * Reflective access to PlayerAnimator; absent when the mod is missing, incompatible or bending is disabled.
   */
  private static final class Api {
    /**
     * Field initializers run before the constructor body, so a missing class here also throws
     * ClassNotFoundException, which find catches.
     */
    final Class<?> animated = Class.forName("dev.kosmx.playerAnim.impl.IAnimatedPlayer");
    final Class<?> upper = Class.forName("dev.kosmx.playerAnim.impl.IUpperPartHelper");
    final Object helper;
    final Method animation, active, getBend, left, right, init, bend, setUpper;

    Api() throws ReflectiveOperationException {
      Class<?> processor = Class.forName("dev.kosmx.playerAnim.core.impl.AnimationProcessor");
      Class<?> pair = Class.forName("dev.kosmx.playerAnim.core.util.Pair");
      Class<?> helperType = Class.forName("dev.kosmx.playerAnim.impl.animation.IBendHelper");
      helper = helperType.getField("INSTANCE").get(null);
      animation = animated.getMethod("playerAnimator_getAnimation");
      active = processor.getMethod("isActive");
      getBend = processor.getMethod("getBend", String.class);
      left = pair.getMethod("getLeft");
      right = pair.getMethod("getRight");
      init = helperType.getMethod("initBend", ModelPart.class, Direction.class);
      bend = helperType.getMethod("bend", ModelPart.class, float.class, float.class);
      setUpper = upper.getMethod("setUpperPart", boolean.class);
      // A helper whose class name contains "Dummy" is rejected by throwing a reflective exception,
      // so find returns null.
      if (helper.getClass().getSimpleName().contains("Dummy")) {
        throw new ClassNotFoundException("Bending disabled");
      }
    }

    static Api find() {
      try {
        return new Api();
      } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
        return null;
      }
    }
  }

  /**
   * Resolved once during class initialization and never retried.
   */
  private static final Api API = Api.find();

  private PlayerAnimatorCompatibility() {}

  public static BendPose capture(Object player) {
    if (API == null || !API.animated.isInstance(player)) {
      return BendPose.NONE;
    }
    try {
      Object animation = API.animation.invoke(player);
      // Comparing with Boolean.TRUE makes a null or non-true result count as inactive.
      if (animation == null || !Boolean.TRUE.equals(API.active.invoke(animation))) {
        return BendPose.NONE;
      }
      // Rows follow the order of names, with column 0 taken from the pair's left value and column
      // 1 from its right. A null pair makes invoke throw, which the catch turns into NONE.
      float[][] values = new float[6][2];
      String[] names = {"body", "torso", "leftArm", "rightArm", "leftLeg", "rightLeg"};
      for (int i = 0; i < names.length; i++) {
        Object pair = API.getBend.invoke(animation, names[i]);
        values[i][0] = ((Number) API.left.invoke(pair)).floatValue();
        values[i][1] = ((Number) API.right.invoke(pair)).floatValue();
      }
      return BendPose.of(values);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
      return BendPose.NONE;
    }
  }

  /** Marks a PlayerAnimator upper-part layer as not being an upper part. */
  public static void mixedBodyLayer(Object layer) {
    if (API == null || !API.upper.isInstance(layer)) {
      return;
    }
    try {
      API.setUpper.invoke(layer, false);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
    }
  }

  /** Initializes PlayerAnimator bending on the body and limb parts and their outer layers. */
  public static void initializeGarment(PlayerModel<?> model) {
    if (API == null) {
      return;
    }
    try {
      // DOWN is passed for the body and jacket, UP for limbs and their layers. A failure partway
      // leaves the parts before it initialized.
      for (ModelPart part : new ModelPart[] {model.body, model.jacket}) {
        API.init.invoke(API.helper, part, Direction.DOWN);
      }
      for (ModelPart part : new ModelPart[] {model.leftArm, model.leftSleeve, model.rightArm, model.rightSleeve,
          model.leftLeg, model.leftPants, model.rightLeg, model.rightPants}) {
        API.init.invoke(API.helper, part, Direction.UP);
      }
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
    }
  }

  /** Bends the parts through PlayerAnimator; on failure all parts are reset to no bend. */
  public static void applyGarment(PlayerModel<?> model, BendPose pose) {
    if (API == null) {
      return;
    }
    ModelPart[] parts = {model.body, model.jacket, model.leftArm, model.leftSleeve, model.rightArm,
        model.rightSleeve, model.leftLeg, model.leftPants, model.rightLeg, model.rightPants};
    // Parallel to parts, so each outer layer receives the same named bend as its base part.
    String[] names = {"body", "body", "left_arm", "left_arm", "right_arm", "right_arm",
        "left_leg", "left_leg", "right_leg", "right_leg"};
    try {
      for (int i = 0; i < parts.length; i++) {
        BendPose.Bend bend = pose.part(names[i]);
        API.bend.invoke(API.helper, parts[i], bend.axis, bend.angle);
      }
    } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
      // After any failure, every part, including those already bent, is reset to axis 0 and angle
      // 0. Each reset is tried on its own.
      for (ModelPart part : parts) {
        try {
          API.bend.invoke(API.helper, part, 0.0f, 0.0f);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignoredAgain) {
        }
      }
    }
  }

  /** Rotates the pose stack by the global bend around a pivot 0.375 units up. */
  public static void upperTransform(PoseStack poseStack, BendPose pose) {
    if (!pose.active) {
      return;
    }
    BendPose.Bend bend = pose.global();
    // Translating up, rotating and translating back pivots the rotation 0.375 units above the
    // origin. The axis lies in the XZ plane at (cos(-axis), 0, sin(-axis)): axis 0 rotates about
    // X, and axis pi/2 rotates about -Z, by angle in radians.
    poseStack.translate(0.0, 0.375, 0.0);
    poseStack.mulPose(new Quaternionf().rotationAxis(bend.angle, (float) Math.cos(-bend.axis), 0.0f,
        (float) Math.sin(-bend.axis)));
    poseStack.translate(0.0, -0.375, 0.0);
  }
}
