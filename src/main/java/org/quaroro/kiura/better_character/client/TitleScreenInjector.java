/*
 * Adds a small square button to the title screen once it has finished initializing, and the button
 * opens the customization screen. The button sits just right of the multiplayer button, which is
 * found by comparing each widget's label with the translated multiplayer text. If no widget
 * matches, it goes at a fixed offset from the screen centre. Its textures and fallback accent
 * colour follow the background style saved in pending customization data, narrowed to one of four
 * theme ids. Each title-screen init also asks the customization screen to prewarm its preview
 * texture.
 */
package org.quaroro.kiura.better_character.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.quaroro.kiura.better_character.client.gui.CustomizationScreen;
import org.quaroro.kiura.better_character.customization.CustomizationData;

@EventBusSubscriber(modid = "better_character", value = Dist.CLIENT)
public class TitleScreenInjector {
  private static final int BUTTON_SIZE = 20;
  private static final int BUTTON_TEXTURE_SIZE = 20;

  @SubscribeEvent
  public static void onTitleScreenInit(ScreenEvent.Init.Post event) {
    // The post-init event fires for every screen, so any screen other than the title screen is
    // left untouched.
    if (!(event.getScreen() instanceof TitleScreen screen)) {
      return;
    }
    // Default position when no widget matches. On a 320x240 screen this gives x = 160 + 104 = 264
    // and y = 60 + 48 = 108.
    int x = screen.width / 2 + 104;
    int y = screen.height / 4 + 48;
    // Matching is done on the translated label text, so the lookup follows whatever language is
    // active.
    String multiplayer = Component.translatable("menu.multiplayer").getString();
    for (GuiEventListener listener : event.getListenersList()) {
      if (listener instanceof AbstractWidget widget && multiplayer.equals(widget.getMessage().getString())) {
        x = widget.getX() + widget.getWidth() + 4;
        // The button goes 4 px to the right of the match and is centred vertically. For a 20 px
        // tall widget the offset is (20 - 20) / 2 = 0.
        y = widget.getY() + (widget.getHeight() - BUTTON_SIZE) / 2;
        break;
      }
    }
    // The theme is read once per init, so a newly saved style only shows the next time the title
    // screen initializes.
    String theme = savedThemeId();
    event.addListener(new BetterCharacterMenuButton(x, y, theme, accentForSavedStyle(theme)));
    CustomizationScreen.prewarmPreviewTexture();
  }

  private static String savedThemeId() {
    CustomizationData saved = PendingCustomizationStorage.load();
    // With no saved data the style is "planicie". The switch below also maps any unrecognised
    // style string to "planicie".
    String style = saved != null ? saved.getBackgroundStyle() : "planicie";
    return switch (style) {
      case "espaco", "chamas", "ceu" -> style;
      default -> "planicie";
    };
  }

  /**
   * Colours are ARGB with full alpha. They are used only by the fallback drawing when the themed
   * texture cannot be found.
   */
  private static int accentForSavedStyle(String style) {
    return switch (style) {
      case "espaco" -> 0xFFC9A0F5;
      case "chamas" -> 0xFFFFAE46;
      case "ceu" -> 0xFF6BC7F2;
      default -> 0xFF8FD65A;
    };
  }

  private static final class BetterCharacterMenuButton extends Button {
    private final int accent;
    private final ResourceLocation normalTexture;
    private final ResourceLocation hoverTexture;

    /**
     * Both texture locations are built once per button from the theme.
     */
    BetterCharacterMenuButton(int x, int y, String theme, int accent) {
      super(x, y, BUTTON_SIZE, BUTTON_SIZE,
          Component.translatable("menu.better_character.customize"),
          b -> CustomizationScreen.openWithTransition(),
          DEFAULT_NARRATION);
      this.accent = accent;
      normalTexture = textureFor(theme, false);
      hoverTexture = textureFor(theme, true);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      ResourceLocation texture = isHovered() ? hoverTexture : normalTexture;
      // The resource manager is checked on every frame. A missing texture falls through to the
      // drawn fallback instead of blitting.
      if (Minecraft.getInstance().getResourceManager().getResource(texture).isPresent()) {
        // Draws the whole 20x20 texture region scaled to the widget's width and height.
        graphics.blit(texture, getX(), getY(), width, height,
            0.0F, 0.0F, BUTTON_TEXTURE_SIZE, BUTTON_TEXTURE_SIZE,
            BUTTON_TEXTURE_SIZE, BUTTON_TEXTURE_SIZE);
        return;
      }
      // Fallback when the themed texture is missing: plain panel with accent lines and a label.
      graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xEE171717);
      // One-pixel accent lines run along the top and bottom edges.
      graphics.fill(getX(), getY(), getX() + width, getY() + 1, accent);
      graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, accent);
      // The label is centred assuming 8 px text height. For a 20 px button it is drawn (20 - 8) /
      // 2 = 6 px below the top.
      graphics.drawCenteredString(Minecraft.getInstance().font, "BC",
          getX() + width / 2, getY() + (height - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * For example, theme "ceu" with hover gives
     * better_character:textures/gui/menu_button_ceu_hover.png.
     */
    private static ResourceLocation textureFor(String theme, boolean hover) {
      String variant = hover ? "_hover" : "";
      return ResourceLocation.fromNamespaceAndPath("better_character",
          "textures/gui/menu_button_" + theme + variant + ".png");
    }
  }
}
