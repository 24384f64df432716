/*
 * Spawns client-side preview entities and manages the skin textures they render with.
 * spawnSkinnedActor builds a player entity with a UUID derived from the actor identity and a
 * sanitized profile name, then adds it to the client level under the caller's id; spawnCameraRig
 * does the same for an armor stand. SkinTextureCatalog turns SKIN project asset files into
 * registered dynamic textures once per asset id and detects the slim arm layout. It returns a
 * SkinAppearance whose null texture leaves the entity on its inherited skin. ensureLoaded must run
 * before resolveAppearance finds anything, and clear releases the registered textures.
 */
package com.dorlanex.hollywoodcraft.client.playback;

import com.dorlanex.hollywoodcraft.HollywoodCraftMod;
import com.dorlanex.hollywoodcraft.client.assets.ProjectAssetService;
import com.dorlanex.hollywoodcraft.client.project.AssetType;
import com.dorlanex.hollywoodcraft.client.project.ProjectAsset;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;

final class SkinActorRuntimeSupport {
    private SkinActorRuntimeSupport() {
    }

    static SkinnedActorEntity spawnSkinnedActor(
            ClientLevel level,
            String identity,
            String displayName,
            SkinAppearance appearance,
            int entityId
    ) {
        // Name-based UUID from the prefixed identity, so the same actor id gives the same UUID on
        // every spawn.
        UUID uuid = UUID.nameUUIDFromBytes(("hollywoodcraft_actor_" + identity).getBytes(StandardCharsets.UTF_8));
        // Sanitizing turns every other character into an underscore, so it only returns empty for
        // null or empty input; the identity and then a fixed name cover that case.
        String profileName = sanitizeProfileName(displayName);
        if (profileName.isBlank()) {
            profileName = sanitizeProfileName(identity);
        }
        if (profileName.isBlank()) {
            profileName = "HCActor";
        }

        SkinnedActorEntity actor = new SkinnedActorEntity(
                level,
                new GameProfile(uuid, profileName),
                appearance.texture(),
                appearance.slim() ? "slim" : "default"
        );
        actor.f_19794_ = true;
        actor.m_20242_(true);
        actor.m_20331_(true);
        actor.m_20225_(true);
        // The id is applied before the level call that registers the entity under that same id.
        actor.m_20234_(entityId);
        level.m_104627_(entityId, actor);
        return actor;
    }

    static ArmorStandCameraRig spawnCameraRig(
            ClientLevel level,
            String label,
            int entityId
    ) {
        ArmorStandCameraRig rig = new ArmorStandCameraRig(level, 0D, -128D, 0D);
        rig.m_20242_(true);
        rig.m_20331_(true);
        rig.m_6842_(true);
        rig.m_20340_(false);
        rig.m_20234_(entityId);
        level.m_104627_(entityId, rig);
        return rig;
    }

    /**
     * Each character outside letters, digits and underscore becomes an underscore, then the result
     * is cut to 16 characters, e.g. "Hero #2" becomes "Hero__2".
     */
    static String sanitizeProfileName(String value) {
        if (value == null) {
            return "";
        }
        String profileName = value.replaceAll("[^A-Za-z0-9_]", "_");
        if (profileName.length() > 16) {
            profileName = profileName.substring(0, 16);
        }
        return profileName;
    }

    /**
     * Cache keyed by skin asset id. Once an entry exists, even a failed one, it is not reloaded
     * until clear, and each asset id is warned about at most once between clears.
     */
    static final class SkinTextureCatalog {
        /**
         * Leading path of every texture key this catalog registers.
         */
        private final String cachePrefix;
        private final Map<String, CatalogEntry> entries = new HashMap<>();
        private final Set<String> warnedAssetIds = new HashSet<>();

        SkinTextureCatalog(String cachePrefix) {
            this.cachePrefix = cachePrefix;
        }

        /**
         * Releases only textures this catalog registered; fallback entries carry no texture to
         * release.
         */
        void clear(Minecraft minecraft) {
            if (minecraft != null && minecraft.m_91097_() != null) {
                for (CatalogEntry entry : entries.values()) {
                    if (entry.registered() && entry.appearance().texture() != null) {
                        minecraft.m_91097_().m_118513_(entry.appearance().texture());
                    }
                }
            }
            entries.clear();
            warnedAssetIds.clear();
        }

        /**
         * Does nothing when any input is missing or no assets are required. Only SKIN assets are
         * indexed, and a later asset with the same id replaces an earlier one.
         */
        void ensureLoaded(Minecraft minecraft, Path gameDirectory, SceneProject project, Set<String> requiredAssetIds) {
            if (minecraft == null || gameDirectory == null || project == null || requiredAssetIds == null || requiredAssetIds.isEmpty()) {
                return;
            }

            Map<String, ProjectAsset> skinAssetsById = new HashMap<>();
            for (ProjectAsset asset : project.assets()) {
                if (asset.type() == AssetType.SKIN) {
                    skinAssetsById.put(asset.assetId(), asset);
                }
            }

            for (String assetId : requiredAssetIds) {
                // Ids already cached, including failures stored as fallbacks, are not retried.
                if (assetId == null || assetId.isBlank() || entries.containsKey(assetId)) {
                    continue;
                }
                entries.put(assetId, loadAssetAppearance(minecraft, gameDirectory, skinAssetsById.get(assetId), assetId));
            }
        }

        /**
         * Never returns null: blank ids and ids that ensureLoaded never handled get the fallback
         * appearance, and the latter are warned about once.
         */
        SkinAppearance resolveAppearance(String assetId) {
            if (assetId == null || assetId.isBlank()) {
                return SkinAppearance.fallback();
            }
            CatalogEntry entry = entries.get(assetId);
            if (entry != null) {
                return entry.appearance();
            }
            if (warnedAssetIds.add(assetId)) {
                HollywoodCraftMod.LOGGER.warn("Skin asset '{}' missing in runtime catalog; fallback model will be used", assetId);
            }
            return SkinAppearance.fallback();
        }

        private CatalogEntry loadAssetAppearance(
                Minecraft minecraft,
                Path gameDirectory,
                ProjectAsset asset,
                String assetId
        ) {
            // A fallback is cached here, so this id is not retried until clear, even after a
            // texture manager becomes available.
            if (minecraft.m_91097_() == null) {
                return CatalogEntry.fallback();
            }
            if (asset == null) {
                warnOnce(assetId, "is missing from project assets");
                return CatalogEntry.fallback();
            }

            Path skinPath = ProjectAssetService.resolveAssetFilePath(gameDirectory, asset.relativePath());
            if (!Files.exists(skinPath) || !Files.isRegularFile(skinPath)) {
                warnOnce(assetId, "file not found at " + skinPath);
                return CatalogEntry.fallback();
            }

            try {
                long modified = Files.getLastModifiedTime(skinPath).toMillis();
                // The file's modification time in hex is part of the key, so an edited file
                // registers under a new key. E.g. asset id "Hero Skin" gives the prefix, then
                // "/hero_skin_", then the hex millis.
                String key = cachePrefix + "/" + sanitizeKey(assetId) + "_" + Long.toHexString(modified);
                ResourceLocation texture;
                boolean slim;

                try (InputStream stream = Files.newInputStream(skinPath);
                     NativeImage image = NativeImage.m_85058_(stream)) {
                    slim = detectSlimModel(image);
                    texture = minecraft.m_91097_().m_118490_(key, new DynamicTexture(image));
                }

                return new CatalogEntry(new SkinAppearance(texture, slim), true);
            } catch (IOException exception) {
                warnOnce(assetId, "failed to load image: " + exception.getMessage());
                return CatalogEntry.fallback();
            }
        }

        /**
         * Shares the warned set with resolveAppearance, so an id gets at most one warning of
         * either kind until clear.
         */
        private void warnOnce(String assetId, String message) {
            if (warnedAssetIds.add(assetId)) {
                HollywoodCraftMod.LOGGER.warn("Skin asset '{}' {}.", assetId, message);
            }
        }

        /**
         * Lowercases, then turns each run of characters outside a-z, 0-9, underscore and hyphen
         * into one underscore, e.g. "Hero Skin!!" becomes "hero_skin_". A blank result becomes
         * "skin".
         */
        private static String sanitizeKey(String value) {
            String raw = value == null ? "skin" : value;
            String sanitized = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]+", "_");
            return sanitized.isBlank() ? "skin" : sanitized;
        }

        /**
         * Images under 64x64 count as the classic layout. Otherwise the skin is slim only if every
         * pixel in columns 54-55, rows 20-31 has alpha of 8 or less. Those columns are painted
         * only by the wider arm layout, and alpha is the top byte of the packed pixel.
         */
        private static boolean detectSlimModel(NativeImage image) {
            if (image.m_84982_() < 64 || image.m_85084_() < 64) {
                return false;
            }
            for (int y = 20; y <= 31; y++) {
                for (int x = 54; x <= 55; x++) {
                    int alpha = (image.m_84985_(x, y) >>> 24) & 0xFF;
                    if (alpha > 8) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * A null texture means the entity keeps the skin its superclass provides.
     */
    record SkinAppearance(ResourceLocation texture, boolean slim) {
        static SkinAppearance fallback() {
            return new SkinAppearance(null, false);
        }
    }

    /**
     * registered marks entries whose texture this catalog added to the texture manager and must
     * release.
     */
    private record CatalogEntry(SkinAppearance appearance, boolean registered) {
        static CatalogEntry fallback() {
            return new CatalogEntry(SkinAppearance.fallback(), false);
        }
    }

    /**
     * Player entity whose skin texture and model name live in fields that setSkinTexture can
     * change after spawning; a null texture defers to the inherited skin.
     */
    static final class SkinnedActorEntity extends RemotePlayer {
        private ResourceLocation skinTexture;
        private String modelName;

        private SkinnedActorEntity(ClientLevel level, GameProfile profile, ResourceLocation skinTexture, String modelName) {
            super(level, profile);
            setSkinTexture(skinTexture, modelName);
        }

        void setSkinTexture(ResourceLocation skinTexture, String modelName) {
            this.skinTexture = skinTexture;
            // Null or blank model names become "default".
            this.modelName = modelName == null || modelName.isBlank() ? "default" : modelName;
        }

        public boolean m_108559_() {
            return true;
        }

        @Override
        public ResourceLocation m_108560_() {
            return skinTexture == null ? super.m_108560_() : skinTexture;
        }

        public String m_108564_() {
            return modelName;
        }
    }

    /**
     * The private constructor means rigs are created only through spawnCameraRig.
     */
    static final class ArmorStandCameraRig extends ArmorStand {
        private ArmorStandCameraRig(ClientLevel level, double x, double y, double z) {
            super(level, x, y, z);
        }
    }
}
