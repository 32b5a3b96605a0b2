package org.quaroro.kiura.better_character.client;

/** Marks client players whose skin the composed-skin mixin replaces. */
public interface ComposedSkinMixinMarker {
}
