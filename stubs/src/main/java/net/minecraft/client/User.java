// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client;
import java.util.UUID;

/** The signed-in account. */
public class User {
    private final String name;
    private final UUID profileId;

    public User(String name, UUID profileId) {
        this.name = name;
        this.profileId = profileId;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return profileId;
    }
}
