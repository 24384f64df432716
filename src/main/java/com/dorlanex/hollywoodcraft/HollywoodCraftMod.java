/*
 * Forge constructs this @Mod-annotated class as the mod's entry point, and its constructor only
 * writes one info log line naming the mod id.
 */
package com.dorlanex.hollywoodcraft;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(HollywoodCraftMod.MOD_ID)
public final class HollywoodCraftMod {
    public static final String MOD_ID = "hollywoodcraft";

    public static final Logger LOGGER = LogUtils.getLogger();

    public HollywoodCraftMod() {
        LOGGER.info("{} bootstrap initialized", MOD_ID);
    }
}
