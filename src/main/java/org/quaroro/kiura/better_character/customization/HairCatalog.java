package org.quaroro.kiura.better_character.customization;

/** Grupo de comprimento do cabelo: 0 curto, 1 médio, 2 longo, -1 desconhecido. */
public final class HairCatalog {
    private HairCatalog() {
    }

    /**
     * A null id throws. The explicit "short_09" check is needed because that id sits among the
     * medium entries in HAIR, yet it must still count as short; anything without a short_, medium_
     * or long_ prefix, "none" included, gives -1.
     */
    public static int group(String id) {
        if ("short_09".equals(id) || id.startsWith("short_")) return 0;
        if (id.startsWith("medium_")) return 1;
        if (id.startsWith("long_")) return 2;
        return -1;
    }
}
