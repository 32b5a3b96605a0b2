/*
 * Checks the network codec. Writing and then reading gives back the same appearance, revision and
 * accessory tints with no bytes left over. Reading refuses an unknown format version and a list
 * longer than allowed, each with IllegalArgumentException.
 */
package org.quaroro.kiura.better_character.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;
import org.quaroro.kiura.better_character.client.gui.ShareCodeCodecTest;
import org.quaroro.kiura.better_character.customization.CustomizationData;

class CustomizationNetworkCodecTest {
    private static FriendlyByteBuf written(CustomizationData data) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        CustomizationNetworkCodec.write(buffer, data);
        return buffer;
    }

    @Test
    void writeThenReadGivesTheSameAppearance() {
        CustomizationData data = ShareCodeCodecTest.sample();
        data.setAppearanceRevision(42);
        FriendlyByteBuf buffer = written(data);
        CustomizationData read = CustomizationNetworkCodec.read(buffer);
        assertTrue(data.hasSameAppearance(read));
        assertEquals(42, read.getAppearanceRevision());
        assertEquals(data.getAccessoryTints(), read.getAccessoryTints());
        // No readable bytes left shows that read consumes exactly what write produced.
        assertEquals(0, buffer.readableBytes());
    }

    @Test
    void wrongVersionAndOversizedListsAreRefused() {
        FriendlyByteBuf wrongVersion = new FriendlyByteBuf(Unpooled.buffer());
        // A buffer holding only version 27 must be refused before any other field is read.
        wrongVersion.writeVarInt(27);
        assertThrows(IllegalArgumentException.class, () -> CustomizationNetworkCodec.read(wrongVersion));

        FriendlyByteBuf tooMany = new FriendlyByteBuf(Unpooled.buffer());
        // A message is built by hand: version 28, a revision, five id strings, then a list of four
        // entries, which read must refuse as too long.
        tooMany.writeVarInt(28);
        tooMany.writeVarLong(1);
        for (int field = 0; field < 5; field++) tooMany.writeUtf("none");
        tooMany.writeVarInt(4);
        for (int entry = 0; entry < 4; entry++) tooMany.writeUtf("hood_01");
        assertThrows(IllegalArgumentException.class, () -> CustomizationNetworkCodec.read(tooMany));
    }
}
