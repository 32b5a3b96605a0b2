// Stand-in for Forge 1.12.2 (Minecraft 1.12.2): only the members this project calls.
package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.RenderLivingBase;
import net.minecraft.entity.EntityLivingBase;
import net.minecraftforge.fml.common.eventhandler.Event;

/** Fired around a living entity's render; Pre can be canceled. */
public class RenderLivingEvent<T extends EntityLivingBase> extends Event {
    private final EntityLivingBase entity;
    private final RenderLivingBase<T> renderer;

    public RenderLivingEvent(EntityLivingBase entity, RenderLivingBase<T> renderer) {
        this.entity = entity;
        this.renderer = renderer;
    }

    public EntityLivingBase getEntity() {
        return entity;
    }

    public RenderLivingBase<T> getRenderer() {
        return renderer;
    }

    public static class Pre<T extends EntityLivingBase> extends RenderLivingEvent<T> {
        public Pre(EntityLivingBase entity, RenderLivingBase<T> renderer) {
            super(entity, renderer);
        }
    }

    /**
     * Post can be marked canceled in this stub, unlike Forge, where setCanceled on it throws since
     * only Pre is cancelable.
     */
    public static class Post<T extends EntityLivingBase> extends RenderLivingEvent<T> {
        public Post(EntityLivingBase entity, RenderLivingBase<T> renderer) {
            super(entity, renderer);
        }
    }
}
