// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

public class LayerDefinition {
    private final MeshDefinition mesh;

    private LayerDefinition(MeshDefinition mesh) {
        this.mesh = mesh;
    }

    /** The texture size is carried by each box of the mesh. */
    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return new LayerDefinition(mesh);
    }

    public ModelPart bakeRoot() {
        Map<String, ModelPart> children = new LinkedHashMap<>();
        mesh.parts.forEach((name, definition) -> {
            // Only one level, with positions; Minecraft also bakes nested parts and rotations.
            ModelPart part = new ModelPart(definition.cubes(), Map.of());
            part.setPos(definition.x(), definition.y(), definition.z());
            children.put(name, part);
        });
        return new ModelPart(List.of(), children);
    }
}
