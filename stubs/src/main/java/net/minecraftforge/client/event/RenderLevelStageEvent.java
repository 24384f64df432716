// Stand-in for Forge's RenderLevelStageEvent (net.minecraftforge.client.event, part of the Forge host).
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

/** Posted at each stage of drawing the level, with the camera and the world pose stack. */
public class RenderLevelStageEvent extends Event {
    /** The stages, in the order they are drawn. */
    public enum Stage { AFTER_SKY, AFTER_PARTICLES, AFTER_LEVEL }

    private final Stage stage;
    private final PoseStack poseStack;
    private final Camera camera;

    public RenderLevelStageEvent(final Stage stage, final PoseStack poseStack, final Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.camera = camera;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Camera getCamera() {
        return camera;
    }
}
