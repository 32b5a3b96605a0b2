// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

/** The named parts of a model under its root, each with its pivot and boxes. */
public class MeshDefinition {
    record PartDefinition(float x, float y, float z, List<ModelPart.Cube> cubes) {
    }

    final Map<String, PartDefinition> parts = new LinkedHashMap<>();

    public void add(String name, float x, float y, float z, ModelPart.Cube... cubes) {
        parts.put(name, new PartDefinition(x, y, z, List.of(cubes)));
    }
}
