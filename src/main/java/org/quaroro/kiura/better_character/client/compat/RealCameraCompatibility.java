package org.quaroro.kiura.better_character.client.compat;

/**
 * Tracks, per thread and with nesting, whether the current render pass is Real Camera's binding pass.
 */
public final class RealCameraCompatibility {
  /**
   * A counter instead of a flag, so nested begin/end pairs only clear the state at the outermost
   * end.
   */
  private static final ThreadLocal<Integer> BINDING_DEPTH = ThreadLocal.withInitial(() -> 0);

  private RealCameraCompatibility() {}

  public static void beginBindingPass() {
    BINDING_DEPTH.set(BINDING_DEPTH.get() + 1);
  }

  public static void endBindingPass() {
    int depth = BINDING_DEPTH.get() - 1;
    // An unmatched end never goes negative; the thread-local is removed, which resets the depth to
    // 0.
    if (depth <= 0) {
      BINDING_DEPTH.remove();
    } else {
      BINDING_DEPTH.set(depth);
    }
  }

  public static boolean isBindingPass() {
    return BINDING_DEPTH.get() > 0;
  }
}
