// Stand-in for Minecraft's InventoryScreen (net.minecraft.client.gui.screens.inventory, part of the host game).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public final class InventoryScreen {
    private InventoryScreen() {
    }

    /** Draws entity at x,y with the given scale, turned towards the mouse offset; entities aren't drawn here. */
    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {
    }
}
