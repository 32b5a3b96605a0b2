/*
 * Serializes a CustomizationData into a FriendlyByteBuf and rebuilds it from one, as a fixed
 * sequence of fields preceded by a format number. write and read must walk the same fields in the
 * same order. read checks the format number first, then every count, mask and tint against limits,
 * and throws IllegalArgumentException on the first violation. The two private helpers frame each
 * string list as a var-int count followed by the ids. The appearance packets call write from
 * encode and read from decode, so a change here changes their wire layout too.
 */
package org.quaroro.kiura.better_character.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

import org.quaroro.kiura.better_character.customization.BodyShape;
import org.quaroro.kiura.better_character.customization.CustomizationData;

public final class CustomizationNetworkCodec {

    /**
     * Cap on characters per id string, used by both write and read, so writing a longer id fails
     * instead of producing bytes read would refuse.
     */
    private static final int MAX_ID_LENGTH = 64;

    private CustomizationNetworkCodec() {
    }

    public static void write(FriendlyByteBuf buffer, CustomizationData data) {
        // Format number: read throws unless it finds exactly this value, so any change to the
        // field layout below must change it in both places.
        buffer.writeVarInt(28);
        buffer.writeVarLong(data.getAppearanceRevision());
        buffer.writeUtf(data.getHairId(), MAX_ID_LENGTH);
        buffer.writeUtf(data.getEyesId(), MAX_ID_LENGTH);
        buffer.writeUtf(data.getFacesId(), MAX_ID_LENGTH);
        buffer.writeUtf(data.getShirtId(), MAX_ID_LENGTH);
        buffer.writeUtf(data.getPantsId(), MAX_ID_LENGTH);
        // Each list goes out as a count plus ids. read caps each count with the matching
        // CustomizationData MAX_ constant, so a longer list can be written but not read back.
        writeList(buffer, data.getOuterwearIds());
        writeList(buffer, data.getMarkIds());
        writeList(buffer, data.getAccessoryIds());
        writeList(buffer, data.getFacialHairIds());
        buffer.writeInt(data.getBodyColor());
        buffer.writeInt(data.getHairColor());
        buffer.writeInt(data.getEyeColor());
        // Offset is shifted by 20 so the var-int stays non-negative
        buffer.writeVarInt(data.getEyebrowOffsetY() + 20);
        buffer.writeBoolean(data.isSlimModel());
        buffer.writeBoolean(data.isGenderFemale());
        buffer.writeBoolean(data.isBetterCharacterEnabled());
        buffer.writeBoolean(data.isCosmeticEquipmentEnabled());
        buffer.writeFloat(data.getHeightScale());
        // Background style has its own 16-character cap, matched by readUtf(16) in read.
        buffer.writeUtf(data.getBackgroundStyle(), 16);
        // Body shapes travel as their one-byte wire ids and are turned back with
        // BodyShape.fromWireId.
        buffer.writeByte(data.getMaleBodyShape().wireId());
        buffer.writeByte(data.getFemaleBodyShape().wireId());
        // writeByte keeps only the low byte. Curves are read back signed and chest size unsigned,
        // so curves round-trip in -128..127 and chest size in 0..255.
        buffer.writeByte(data.getFemaleCurves());
        buffer.writeByte(data.getFemaleChestSize());
        buffer.writeInt(data.getTopTint());
        buffer.writeInt(data.getBottomTint());
        buffer.writeByte(data.getHiddenLimbs());
        // Each tint map goes out as a count followed by id/color pairs in the map's iteration
        // order; read does not depend on that order.
        buffer.writeVarInt(data.getOuterwearTints().size());
        data.getOuterwearTints().forEach((key, value) -> {
            buffer.writeUtf(key, MAX_ID_LENGTH);
            buffer.writeInt(value);
        });
        buffer.writeVarInt(data.getAccessoryTints().size());
        data.getAccessoryTints().forEach((key, value) -> {
            buffer.writeUtf(key, MAX_ID_LENGTH);
            buffer.writeInt(value);
        });
    }

    public static CustomizationData read(FriendlyByteBuf buffer) {
        int version = buffer.readVarInt();
        // A different number means a different field layout, and reading further would misread
        // every later field.
        if (version != 28) {
            throw new IllegalArgumentException("Versão de aparência incompatível: " + version);
        }
        // The buffer is consumed strictly in write order. The lists are read into locals first
        // because they come before the colors on the wire, while the setters run in a different
        // order.
        long revision = buffer.readVarLong();
        String hair = buffer.readUtf(MAX_ID_LENGTH);
        String eyes = buffer.readUtf(MAX_ID_LENGTH);
        String face = buffer.readUtf(MAX_ID_LENGTH);
        String shirt = buffer.readUtf(MAX_ID_LENGTH);
        String pants = buffer.readUtf(MAX_ID_LENGTH);
        List<String> outerwear = readList(buffer, CustomizationData.MAX_OUTERWEAR);
        List<String> marks = readList(buffer, CustomizationData.MAX_MARKS);
        List<String> accessories = readList(buffer, CustomizationData.MAX_ACCESSORIES);
        List<String> facialHair = readList(buffer, CustomizationData.MAX_FACIAL_HAIR);

        CustomizationData data = new CustomizationData();
        data.setHairId(hair);
        data.setEyesId(eyes);
        data.setFacesId(face);
        data.setShirtId(shirt);
        data.setPantsId(pants);
        // Outerwear must be added before the outerwear tints below, since each tint id is checked
        // against getOuterwearIds.
        outerwear.forEach(data::addOuterwear);
        data.setBodyColor(buffer.readInt());
        data.setHairColor(buffer.readInt());
        data.setEyeColor(buffer.readInt());
        // Undoes the +20 shift from write, e.g. wire value 15 becomes offset -5.
        data.setEyebrowOffsetY(buffer.readVarInt() - 20);
        data.setSlimModel(buffer.readBoolean());
        data.setGenderFemale(buffer.readBoolean());
        data.setBetterCharacterEnabled(buffer.readBoolean());
        data.setCosmeticEquipmentEnabled(buffer.readBoolean());
        data.setHeightScale(buffer.readFloat());
        marks.forEach(data::addMark);
        // Accessories are added before the accessory tints for the same membership check.
        accessories.forEach(data::addAccessory);
        facialHair.forEach(data::addFacialHair);
        data.setBackgroundStyle(buffer.readUtf(16));
        data.setMaleBodyShape(BodyShape.fromWireId(buffer.readUnsignedByte()));
        data.setFemaleBodyShape(BodyShape.fromWireId(buffer.readUnsignedByte()));
        data.setFemaleCurves(buffer.readByte());
        data.setFemaleChestSize(buffer.readUnsignedByte());
        data.setTopTint(buffer.readInt());
        data.setBottomTint(buffer.readInt());
        // Only the low four bits may be set: 0xF passes, while 0x10 and above throw.
        int hidden = buffer.readUnsignedByte();
        if (hidden > 0xF) {
            throw new IllegalArgumentException("Invalid hidden-limb mask");
        }
        data.setHiddenLimbs(hidden);
        int tintCount = buffer.readVarInt();
        // At most one tint per possible outerwear entry; a negative count throws as well.
        if (tintCount < 0 || tintCount > CustomizationData.MAX_OUTERWEAR) {
            throw new IllegalArgumentException("Too many outerwear colors");
        }
        HashSet<String> tintedIds = new HashSet<>();
        for (int i = 0; i < tintCount; i++) {
            String id = buffer.readUtf(MAX_ID_LENGTH);
            int color = buffer.readInt();
            // Rejects a repeated id (HashSet.add returns false), an id not among the outerwear
            // just added, and any color outside 0..0xFFFFFF, such as 0x1000000 or a negative int.
            if (!tintedIds.add(id) || !data.getOuterwearIds().contains(id)
                    || color < 0 || color > 0xFFFFFF) {
                throw new IllegalArgumentException("Invalid outerwear color");
            }
            data.setOuterwearTint(id, color);
        }
        int accessoryTints = buffer.readVarInt();
        if (accessoryTints < 0 || accessoryTints > CustomizationData.MAX_ACCESSORIES) {
            throw new IllegalArgumentException("Too many accessory colors");
        }
        HashSet<String> tintedAccessories = new HashSet<>();
        for (int i = 0; i < accessoryTints; i++) {
            String id = buffer.readUtf(MAX_ID_LENGTH);
            int color = buffer.readInt();
            // Same three checks as for outerwear, against the accessory ids.
            if (!tintedAccessories.add(id) || !data.getAccessoryIds().contains(id)
                    || color < 0 || color > 0xFFFFFF) {
                throw new IllegalArgumentException("Invalid accessory color");
            }
            data.setAccessoryTint(id, color);
        }
        // The revision is applied after every other setter, so the returned object carries the
        // value read from the buffer.
        data.setAppearanceRevision(revision);
        return data;
    }

    /**
     * Writes the count as a var-int, then each id with the shared length cap; an empty list writes
     * only a zero.
     */
    private static void writeList(FriendlyByteBuf buffer, List<String> values) {
        buffer.writeVarInt(values.size());
        for (String value : values) {
            buffer.writeUtf(value, MAX_ID_LENGTH);
        }
    }

    /**
     * Reads a count and rejects it if it is negative or above max, then reads that many ids,
     * keeping their order and any duplicates.
     */
    private static List<String> readList(FriendlyByteBuf buffer, int max) {
        int size = buffer.readVarInt();
        if (size < 0 || size > max) {
            throw new IllegalArgumentException("Lista de aparência fora do limite");
        }
        List<String> values = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            values.add(buffer.readUtf(MAX_ID_LENGTH));
        }
        return values;
    }
}
