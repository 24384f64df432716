/*
 * Imports skin images into a scene project and edits the project records that point at them. Each
 * changing method copies one list out of the given SceneProject, edits the copy and returns a new
 * SceneProject with every other field passed through, so callers must keep the returned value.
 * importSkinAsset writes the image under the game directory's skin folder and upserts a SKIN
 * asset. assignActorBaseSkin and addSkinSwapEvent refuse any asset id that is not already
 * registered as SKIN. collectReferencedSkinAssetIds reads ids back from actors and "skin_swap"
 * events, and the static helpers map stored relative paths to files.
 */
package com.dorlanex.hollywoodcraft.client.assets;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.dorlanex.hollywoodcraft.client.project.AssetType;
import com.dorlanex.hollywoodcraft.client.project.ProjectAsset;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneActor;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.TakeEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.imageio.ImageIO;

public final class ProjectAssetService {
    public static final String PROJECT_DIRECTORY = "hollywoodcraft";
    /**
     * Folder directly under the game directory, and also the prefix of stored asset paths, so an
     * imported asset's path reads "HollywoodCraft Skin/<assetId>.png".
     */
    public static final String SKIN_DIRECTORY_NAME = "HollywoodCraft Skin";
    /**
     * Older path prefix; resolveAssetFilePath remaps paths that start with it into the current
     * skin folder when neither direct lookup finds a file.
     */
    public static final String LEGACY_SKIN_SUBDIRECTORY = "assets/skins";
    /**
     * The eight-byte PNG file signature, compared with the start of the source bytes by isPng.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    /**
     * sourcePath may be absolute or relative to the game directory. Bad input raises
     * IllegalArgumentException, and read or write failures raise IOException. A prior asset with
     * the same id is replaced in place, keeping its position in the list.
     */
    public SceneProject importSkinAsset(Path gameDirectory, SceneProject project, String assetId, String sourcePath, String label) throws IOException {
        Objects.requireNonNull(gameDirectory, "gameDirectory");
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(assetId, "assetId");
        Objects.requireNonNull(sourcePath, "sourcePath");
        Objects.requireNonNull(label, "label");

        if (assetId.isBlank()) {
            throw new IllegalArgumentException("assetId must not be blank");
        }
        if (sourcePath.isBlank()) {
            throw new IllegalArgumentException("sourcePath must not be blank");
        }

        Path resolvedSource = resolveSourcePath(gameDirectory, sourcePath);
        // Directories and missing paths are both refused before any decoding is tried.
        if (!Files.exists(resolvedSource) || !Files.isRegularFile(resolvedSource)) {
            throw new IllegalArgumentException("Asset source file not found: " + resolvedSource);
        }

        // ImageIO.read returns null when no installed reader recognises the bytes, which the next
        // check turns into an error.
        BufferedImage image = ImageIO.read(resolvedSource.toFile());
        if (image == null) {
            throw new IllegalArgumentException("Invalid PNG image: " + resolvedSource);
        }
        if (image.getWidth() <= 0 || image.getHeight() <= 0) {
            throw new IllegalArgumentException("Invalid image dimensions for skin: " + resolvedSource);
        }

        // PNG bytes are stored unchanged, not re-encoded; any other format that ImageIO reads
        // (JPEG, BMP, GIF) is re-encoded as PNG, so the .png file always holds PNG data. The
        // checksum covers exactly what is written to disk.
        byte[] bytes = Files.readAllBytes(resolvedSource);
        if (!isPng(bytes)) {
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            ImageIO.write(image, "png", encoded);
            bytes = encoded.toByteArray();
        }
        // SHA-256 gives 32 bytes, so the checksum is a 64-character lowercase hex string.
        String checksum = sha256(bytes);

        Path skinDirectory = resolveSkinStorageDirectory(gameDirectory);
        // createDirectories does nothing if the folder already exists. It runs before the id check
        // below, so the folder can be created even when the id is then refused.
        Files.createDirectories(skinDirectory);
        // Files.write with default options creates or truncates, so an existing file with this
        // name is overwritten. An id that leads out of the skin directory is refused.
        Path targetPath = skinDirectory.resolve(assetId + ".png").normalize();
        // Example: assetId "../x" resolves to "<game>/HollywoodCraft Skin/../x.png", which
        // normalizes to "<game>/x.png". That path does not start with the skin folder, so it is
        // refused. Both paths here are normalized, so the prefix test compares like with like.
        if (!targetPath.startsWith(skinDirectory)) {
            throw new IllegalArgumentException("Invalid assetId: " + assetId);
        }
        Files.write(targetPath, bytes);

        // The stored path is relative with a forward slash, so resolveAssetFilePath finds it
        // through its first, game-relative lookup.
        String relativePath = skinRelativePath(assetId + ".png");
        ProjectAsset imported = new ProjectAsset(assetId, AssetType.SKIN, relativePath, Optional.of(checksum), label);

        // The copy leaves project.assets() untouched; upsertAsset edits only this list.
        List<ProjectAsset> assets = new ArrayList<>(project.assets());
        upsertAsset(assets, imported);

        // updatedAt is passed through unchanged, so this method does not refresh the project's
        // timestamp.
        return new SceneProject(
                project.schemaVersion(),
                project.projectId(),
                project.projectName(),
                project.minecraftVersion(),
                project.modVersion(),
                project.createdAt(),
                project.updatedAt(),
                project.settings(),
                assets,
                project.actors(),
                project.takes(),
                project.timeline(),
                project.exportProfiles()
        );
    }

    /**
     * The asset is checked before the actor, so an unknown or non-skin asset is reported even when
     * the actor id is also unknown. Only the first actor with a matching id is rebuilt, with
     * assetId in place of its base skin and its other fields copied.
     */
    public SceneProject assignActorBaseSkin(SceneProject project, String actorId, String assetId) {
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(assetId, "assetId");

        ProjectAsset asset = findAsset(project, assetId);
        if (asset == null) {
            throw new IllegalArgumentException("Unknown assetId: " + assetId);
        }
        if (asset.type() != AssetType.SKIN) {
            throw new IllegalArgumentException("Asset is not a skin: " + assetId);
        }

        List<SceneActor> actors = new ArrayList<>(project.actors());
        boolean foundActor = false;
        for (int i = 0; i < actors.size(); i++) {
            SceneActor actor = actors.get(i);
            if (actor.actorId().equals(actorId)) {
                foundActor = true;
                // A new SceneActor is built instead of changing the old one, and it replaces the
                // entry in the copied list only.
                actors.set(i, new SceneActor(
                        actor.actorId(),
                        actor.displayName(),
                        assetId,
                        actor.defaultHeldItem(),
                        actor.notes(),
                        actor.colorTag()
                ));
                break;
            }
        }
        if (!foundActor) {
            throw new IllegalArgumentException("Unknown actorId: " + actorId);
        }

        return new SceneProject(
                project.schemaVersion(),
                project.projectId(),
                project.projectName(),
                project.minecraftVersion(),
                project.modVersion(),
                project.createdAt(),
                project.updatedAt(),
                project.settings(),
                project.assets(),
                actors,
                project.takes(),
                project.timeline(),
                project.exportProfiles()
        );
    }

    /**
     * The event payload {"assetId": <string>} has the shape that collectReferencedSkinAssetIds
     * reads back. Only the first take with a matching id is changed.
     */
    public SceneProject addSkinSwapEvent(SceneProject project, String takeId, int tick, String assetId) {
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(takeId, "takeId");
        Objects.requireNonNull(assetId, "assetId");
        if (tick < 0) {
            throw new IllegalArgumentException("tick must be >= 0");
        }

        ProjectAsset asset = findAsset(project, assetId);
        if (asset == null) {
            throw new IllegalArgumentException("Unknown assetId: " + assetId);
        }
        if (asset.type() != AssetType.SKIN) {
            throw new IllegalArgumentException("Asset is not a skin: " + assetId);
        }

        List<RecordedTake> takes = new ArrayList<>(project.takes());
        boolean foundTake = false;

        for (int i = 0; i < takes.size(); i++) {
            RecordedTake take = takes.get(i);
            if (!take.takeId().equals(takeId)) {
                continue;
            }
            foundTake = true;
            List<TakeEvent> events = new ArrayList<>(take.events());
            events.add(new TakeEvent(
                    tick,
                    "skin_swap",
                    Map.of("assetId", new JsonPrimitive(assetId))
            ));
            // List.sort is stable and the new event was appended last, so it comes after existing
            // events on the same tick. Example: ticks 0, 40, 40 plus a new 40 put the new event
            // fourth.
            events.sort(Comparator.comparingInt(TakeEvent::tick));

            // The duration grows to at least the event tick and never shrinks. Example: duration
            // 100 with tick 150 gives 150, and tick 80 leaves 100. Frames are kept as they are.
            RecordedTake updated = new RecordedTake(
                    take.takeId(),
                    take.actorId(),
                    take.label(),
                    take.createdAt(),
                    Math.max(take.durationTicks(), tick),
                    take.sampleRateHz(),
                    take.frames(),
                    events
            );
            takes.set(i, updated);
            break;
        }

        if (!foundTake) {
            throw new IllegalArgumentException("Unknown takeId: " + takeId);
        }

        return new SceneProject(
                project.schemaVersion(),
                project.projectId(),
                project.projectName(),
                project.minecraftVersion(),
                project.modVersion(),
                project.createdAt(),
                project.updatedAt(),
                project.settings(),
                project.assets(),
                project.actors(),
                takes,
                project.timeline(),
                project.exportProfiles()
        );
    }

    /**
     * Returns 0 for a project with no assets.
     */
    public int countSkinAssets(SceneProject project) {
        Objects.requireNonNull(project, "project");
        int count = 0;
        for (ProjectAsset asset : project.assets()) {
            if (asset.type() == AssetType.SKIN) {
                count++;
            }
        }
        return count;
    }

    /**
     * Ids are not checked against the assets list, so the set can name assets that were never
     * imported. The set also drops duplicates shared by actors and events.
     */
    public Set<String> collectReferencedSkinAssetIds(SceneProject project) {
        Objects.requireNonNull(project, "project");
        Set<String> referenced = new HashSet<>();

        for (SceneActor actor : project.actors()) {
            if (actor.baseSkinRef() != null && !actor.baseSkinRef().isBlank()) {
                referenced.add(actor.baseSkinRef());
            }
        }

        for (RecordedTake take : project.takes()) {
            for (TakeEvent event : take.events()) {
                if (!"skin_swap".equals(event.type())) {
                    continue;
                }
                JsonElement assetId = event.payload().get("assetId");
                // The isString test skips numbers and booleans, which getAsString would otherwise
                // turn into text ids.
                if (assetId != null && assetId.isJsonPrimitive() && assetId.getAsJsonPrimitive().isString()) {
                    String value = assetId.getAsString();
                    if (!value.isBlank()) {
                        referenced.add(value);
                    }
                }
            }
        }

        return referenced;
    }

    /**
     * Always joins with "/", whatever the platform separator is.
     */
    public static String skinRelativePath(String fileName) {
        return SKIN_DIRECTORY_NAME + "/" + fileName;
    }

    public static Path resolveSkinStorageDirectory(Path gameDirectory) {
        return gameDirectory.resolve(SKIN_DIRECTORY_NAME).normalize();
    }

    /**
     * Lookup order is the game directory, then "<game>/hollywoodcraft", then the legacy remap. If
     * all fail, the game-relative path is returned even though nothing exists there. Example:
     * "assets/skins/hero.png" found in neither place becomes "<game>/HollywoodCraft
     * Skin/hero.png", which is returned without an existence check.
     */
    public static Path resolveAssetFilePath(Path gameDirectory, String relativePath) {
        Path gameRelative = gameDirectory.resolve(relativePath).normalize();
        if (Files.exists(gameRelative)) {
            return gameRelative;
        }

        Path projectRelative = gameDirectory.resolve(PROJECT_DIRECTORY).resolve(relativePath).normalize();
        if (Files.exists(projectRelative)) {
            return projectRelative;
        }

        if (relativePath.startsWith(LEGACY_SKIN_SUBDIRECTORY + "/")) {
            String fileName = relativePath.substring((LEGACY_SKIN_SUBDIRECTORY + "/").length());
            return resolveSkinStorageDirectory(gameDirectory).resolve(fileName).normalize();
        }

        return gameRelative;
    }

    /**
     * Absolute paths are used as given and relative ones resolve against the game directory.
     * InvalidPathException is rethrown as IllegalArgumentException, so every bad-input case in
     * importSkinAsset surfaces as the same exception type.
     */
    private static Path resolveSourcePath(Path gameDirectory, String sourcePath) {
        try {
            Path raw = Path.of(sourcePath);
            if (raw.isAbsolute()) {
                return raw.normalize();
            }
            return gameDirectory.resolve(raw).normalize();
        } catch (InvalidPathException exception) {
            throw new IllegalArgumentException("Invalid source path: " + sourcePath, exception);
        }
    }

    /**
     * The checked NoSuchAlgorithmException is wrapped as unchecked, so callers do not have to
     * declare it.
     */
    private static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 digest unavailable", exception);
        }
    }

    /**
     * Only the first eight bytes are compared, and inputs shorter than that return false. ImageIO
     * has already decoded the whole file before this runs.
     */
    private static boolean isPng(byte[] bytes) {
        return bytes.length >= PNG_SIGNATURE.length
                && Arrays.equals(bytes, 0, PNG_SIGNATURE.length, PNG_SIGNATURE, 0, PNG_SIGNATURE.length);
    }

    /**
     * Replaces the first entry with the same assetId in place, keeping list order. Otherwise it
     * appends the new entry at the end.
     */
    private static void upsertAsset(List<ProjectAsset> assets, ProjectAsset imported) {
        for (int i = 0; i < assets.size(); i++) {
            if (assets.get(i).assetId().equals(imported.assetId())) {
                assets.set(i, imported);
                return;
            }
        }
        assets.add(imported);
    }

    /**
     * Linear search returning the first match, or null, which each caller turns into an
     * IllegalArgumentException.
     */
    private static ProjectAsset findAsset(SceneProject project, String assetId) {
        for (ProjectAsset asset : project.assets()) {
            if (asset.assetId().equals(assetId)) {
                return asset;
            }
        }
        return null;
    }
}
