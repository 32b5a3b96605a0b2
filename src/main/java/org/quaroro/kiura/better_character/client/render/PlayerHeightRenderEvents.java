/*
 * Scales each rendered player by the height API's scale and lowers it by the render drop. The
 * change is pushed onto the pose stack in Pre and popped in Post. Pre runs at lowest priority and
 * Post at highest, so the change wraps the render closely. A per-thread deque of flags records
 * whether each Pre pushed, so nested player renders pop only their own pose. Players shown in a
 * preview keep scale 1 and no drop.
 */
package org.quaroro.kiura.better_character.client.render;

import java.util.ArrayDeque;
import java.util.Deque;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.quaroro.kiura.better_character.api.BetterCharacterHeightApi;

/** Client-side NeoForge render bus subscriber. */
@EventBusSubscriber(modid = "better_character", value = Dist.CLIENT)
public final class PlayerHeightRenderEvents {
	private static final ThreadLocal<Deque<Boolean>> PUSHED = ThreadLocal.withInitial(ArrayDeque::new);

	private PlayerHeightRenderEvents() {
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void beforePlayerRender(RenderPlayerEvent.Pre event) {
		float scale = PreviewAppearanceContext.appearanceFor(event.getEntity()) != null
				? 1.0F
				: BetterCharacterHeightApi.getScale(event.getEntity());
		float drop = PreviewAppearanceContext.appearanceFor(event.getEntity()) != null
				? 0.0F
				: BetterCharacterHeightApi.getRenderDrop(event.getEntity());
		// The tolerance treats scales within 0.0001 of 1 as unscaled, which avoids a pose push for
		// rounding noise.
		boolean scaled = Math.abs(scale - 1.0F) >= 0.0001F || drop > 0.0F;
		PUSHED.get().push(scaled);
		if (scaled) {
			event.getPoseStack().pushPose();
			event.getPoseStack().scale(scale, scale, scale);
			// The translate comes after the scale, so the drop is measured in scaled units. For
			// example, a scale of 0.5 and a drop of 0.2 lower the model by 0.1.
			event.getPoseStack().translate(0.0F, -drop, 0.0F);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void afterPlayerRender(RenderPlayerEvent.Post event) {
		Deque<Boolean> stack = PUSHED.get();
		// An empty deque means Post arrived without a matching Pre, so nothing is popped.
		if (!stack.isEmpty() && stack.pop()) {
			event.getPoseStack().popPose();
		}
		if (stack.isEmpty()) {
			PUSHED.remove();
		}
	}
}
