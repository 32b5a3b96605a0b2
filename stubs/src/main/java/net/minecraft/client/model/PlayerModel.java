// Stand-in for Minecraft 1.21.1: only the members this project calls.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

/**
 * Reads no ear or cloak child, though the game's player model also takes both of these from the
 * root.
 */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        leftSleeve = root.getChild("left_sleeve");
        rightSleeve = root.getChild("right_sleeve");
        leftPants = root.getChild("left_pants");
        rightPants = root.getChild("right_pants");
        jacket = root.getChild("jacket");
    }

    /** The player's parts in the 64x64 skin layout; slim arms are 3 pixels wide, wide ones 4. */
    public static MeshDefinition createMesh(CubeDeformation deformation, boolean slim) {
        // Unlike the game's player mesh, this one builds no ear or cloak parts, so baking gives
        // only these twelve.
        MeshDefinition mesh = new MeshDefinition();
        float grow = deformation.grow();
        int arm = slim ? 3 : 4;
        float armY = slim ? 2.5F : 2.0F;
        mesh.add("head", 0, 0, 0, new ModelPart.Cube(-4, -8, -4, 8, 8, 8, grow, 0, 0, 64, 64));
        mesh.add("hat", 0, 0, 0, new ModelPart.Cube(-4, -8, -4, 8, 8, 8, grow + 0.5F, 32, 0, 64, 64));
        mesh.add("body", 0, 0, 0, new ModelPart.Cube(-4, 0, -2, 8, 12, 4, grow, 16, 16, 64, 64));
        mesh.add("jacket", 0, 0, 0, new ModelPart.Cube(-4, 0, -2, 8, 12, 4, grow + 0.25F, 16, 32, 64, 64));
        mesh.add("left_arm", 5, armY, 0, new ModelPart.Cube(-1, -2, -2, arm, 12, 4, grow, 32, 48, 64, 64));
        mesh.add("left_sleeve", 5, armY, 0, new ModelPart.Cube(-1, -2, -2, arm, 12, 4, grow + 0.25F, 48, 48, 64, 64));
        mesh.add("right_arm", -5, armY, 0, new ModelPart.Cube(1 - arm, -2, -2, arm, 12, 4, grow, 40, 16, 64, 64));
        mesh.add("right_sleeve", -5, armY, 0, new ModelPart.Cube(1 - arm, -2, -2, arm, 12, 4, grow + 0.25F, 40, 32, 64, 64));
        mesh.add("left_leg", 1.9F, 12, 0, new ModelPart.Cube(-2, 0, -2, 4, 12, 4, grow, 16, 48, 64, 64));
        mesh.add("left_pants", 1.9F, 12, 0, new ModelPart.Cube(-2, 0, -2, 4, 12, 4, grow + 0.25F, 0, 48, 64, 64));
        mesh.add("right_leg", -1.9F, 12, 0, new ModelPart.Cube(-2, 0, -2, 4, 12, 4, grow, 0, 16, 64, 64));
        mesh.add("right_pants", -1.9F, 12, 0, new ModelPart.Cube(-2, 0, -2, 4, 12, 4, grow + 0.25F, 0, 32, 64, 64));
        return mesh;
    }

    @Override
    protected List<ModelPart> parts() {
        return List.of(head, hat, body, rightArm, leftArm, rightLeg, leftLeg,
                leftPants, rightPants, leftSleeve, rightSleeve, jacket);
    }
}
