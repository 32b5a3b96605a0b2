package org.quaroro.kiura.better_character.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.server.integrated.IntegratedServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quaroro.kiura.better_character.client.gui.ShareCodeCodecTest;
import org.quaroro.kiura.better_character.customization.CustomizationData;

class ClientProfilesTest {
    private static List<Path> files(Path dir) throws Exception {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    @Test
    void appearanceUploadPresetsAndPreferencesAreKeptInTheProfileFolder(@TempDir Path dir) {
        Minecraft.func_71410_x().field_71412_D = dir.toFile();
        CustomizationData data = ShareCodeCodecTest.sample();
        ClientProfiles.save(data, false);
        CustomizationData pending = data.copy();
        pending.setBodyColor(0x123456);
        ClientProfiles.save(pending, true);
        assertEquals(0x123456, ClientProfiles.load().getBodyColor(), "an upload not yet acknowledged wins");
        ClientProfiles.save(data, false);
        assertTrue(data.hasSameAppearance(ClientProfiles.load()));

        ClientProfiles.slot(2, " Mine\u0007 ", data);
        assertEquals("Mine", ClientProfiles.slots().get(2).name);
        assertTrue(data.hasSameAppearance(ClientProfiles.slots().get(2).appearance()));
        assertNull(ClientProfiles.slots().get(0).appearance());

        assertTrue(ClientProfiles.music(), "music is on until turned off");
        ClientProfiles.music(false);
        assertFalse(ClientProfiles.music());
    }

    @Test
    void restrictedServersKeepTheirOwnProfileAndCorruptFilesAreSetAside(@TempDir Path dir) throws Exception {
        Minecraft minecraft = Minecraft.func_71410_x();
        minecraft.field_71412_D = dir.toFile();
        minecraft.field_71437_Z = new IntegratedServer("world");
        CustomizationData data = ShareCodeCodecTest.sample();
        ClientProfiles.save(data, false);
        try {
            ClientProfiles.restricted = true;
            assertTrue(data.hasSameAppearance(ClientProfiles.load()), "a new server starts from the account");
            CustomizationData own = data.copy();
            own.setBodyColor(0x654321);
            ClientProfiles.save(own, false);
            assertEquals(2, files(dir).size());
            assertEquals(0x654321, ClientProfiles.load().getBodyColor());
        } finally {
            ClientProfiles.restricted = false;
            minecraft.field_71437_Z = null;
        }
        Path account = files(dir).stream().filter(path -> !path.toString().contains("servers")).findFirst().orElseThrow();
        Files.write(account, new byte[]{1, 2, 3});
        assertFalse(data.hasSameAppearance(ClientProfiles.load()));
        assertFalse(Files.exists(account));
        assertTrue(files(dir).stream().anyMatch(path -> path.getFileName().toString().startsWith("appearance.nbt.corrupt-")));
    }
}
