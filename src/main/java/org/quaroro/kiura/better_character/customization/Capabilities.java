/*
 * Holds the single Forge capability handle used to look up CustomizationData on capability
 * providers.
 */
package org.quaroro.kiura.better_character.customization;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

public class Capabilities {
    /**
     * The anonymous token subclass keeps the generic type at runtime, so CapabilityManager can
     * match it.
     */
    public static final Capability<CustomizationData> CUSTOMIZATION = CapabilityManager.get(
            new CapabilityToken<CustomizationData>() { });

    private Capabilities() { };
}
