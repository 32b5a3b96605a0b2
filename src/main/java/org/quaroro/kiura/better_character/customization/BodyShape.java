/*
 * Torso silhouettes, each with a string id and a separate numeric wire id; both parse back with
 * CLASSIC as the fallback.
 */
package org.quaroro.kiura.better_character.customization;

/** Silhuetas do torso. */
public enum BodyShape {
    SLENDER("slender", 1),
    /**
     * CLASSIC has wire id 0 although it is declared second; fromWireId reads the wire id, not the
     * ordinal, so reordering the constants keeps the encoding.
     */
    CLASSIC("classic", 0),
    BROAD("broad", 2);

    private final String id;
    private final int wireId;

    BodyShape(String id, int wireId) {
        this.id = id;
        this.wireId = wireId;
    }

    public String id() {
        return id;
    }

    public int wireId() {
        return wireId;
    }

    /**
     * Any unknown id, including null, becomes CLASSIC; "classic" itself is never matched
     * explicitly.
     */
    public static BodyShape fromId(String id) {
        if ("slender".equals(id)) {
            return SLENDER;
        }
        if ("broad".equals(id)) {
            return BROAD;
        }
        return CLASSIC;
    }

    public static BodyShape fromWireId(int id) {
        if (id == 1) {
            return SLENDER;
        }
        if (id == 2) {
            return BROAD;
        }
        return CLASSIC;
    }
}
