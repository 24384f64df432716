/*
 * Registers a client-only listener on the mod event bus that, during client setup, queues a single
 * log message as deferred setup work and does nothing else.
 */
package com.dorlanex.hollywoodcraft.client.bootstrap;

import com.dorlanex.hollywoodcraft.HollywoodCraftMod;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = HollywoodCraftMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HollywoodCraftClientBootstrap {
    private HollywoodCraftClientBootstrap() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> HollywoodCraftMod.LOGGER.info("Client bootstrap ready"));
    }
}
