/*
 * Overrides the appearance of one player object on the current thread while a preview renders.
 * open installs the override and returns a scope that restores the outer one, so scopes nest.
 * appearanceFor matches by object identity. cacheKeyFor adds "_editor" to a key when the override
 * applies, keeping preview caches separate from world caches.
 */
package org.quaroro.kiura.better_character.client.render;

import org.quaroro.kiura.better_character.customization.CustomizationData;

/** Thread-local appearance override for one player object, used while rendering previews. */
public final class PreviewAppearanceContext {
	private record State(Object player, CustomizationData data) {
	}

	public interface Scope extends AutoCloseable {
		@Override
		void close();
	}

	private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

	private PreviewAppearanceContext() {
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}

	public static CustomizationData appearanceFor(Object player) {
		State state = CURRENT.get();
		// The comparison is by reference, so an equal but different player object gets null.
		return state != null && state.player == player ? state.data : null;
	}

	public static Object cacheKeyFor(Object player, Object worldKey) {
		return appearanceFor(player) == null ? worldKey : worldKey + "_editor";
	}

	public static Scope open(Object player, CustomizationData data) {
		State previous = CURRENT.get();
		CURRENT.set(new State(player, data));
		return () -> {
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		};
	}
}
