/*
 * Checks a SceneProject's value ranges and cross-references and returns every problem as a
 * readable message instead of stopping at the first. validate works in a fixed sequence: schema
 * version and settings, id uniqueness per collection, per-item checks for assets, actors, takes
 * and export profiles, and finally the timeline. Id-keyed maps built along the way are used to
 * resolve references between sections. validateOrThrow wraps the same list in a
 * ProjectValidationException. The class holds no mutable state, so one instance can validate many
 * projects.
 */
package com.dorlanex.hollywoodcraft.client.project;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class SceneProjectValidator {
    /**
     * Ids must start with a lowercase ASCII letter or digit and may continue with those plus
     * underscore and hyphen: "actor_1" and "2-cam" match, "Actor" and "_x" do not.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9_-]*$");

    /**
     * Throws only when validate produced at least one message, and the exception carries the whole
     * list so callers see every problem at once.
     */
    public void validateOrThrow(SceneProject project) throws ProjectValidationException {
        List<String> errors = validate(project);
        if (!errors.isEmpty()) {
            throw new ProjectValidationException(errors);
        }
    }

    /**
     * Collects errors without short-circuiting, so a broken reference in one section does not skip
     * later sections; the list is empty exactly when the project passes, and each call builds a
     * new list.
     */
    public List<String> validate(SceneProject project) {
        List<String> errors = new ArrayList<>();

        if (project.schemaVersion() != SceneProjectMigrationService.CURRENT_SCHEMA_VERSION) {
            errors.add("schemaVersion must be 1 but was " + project.schemaVersion());
        }

        validateId(errors, "projectId", project.projectId());
        validateSettings(errors, project.settings());

        // Uniqueness is checked before the maps below are built, because indexById silently keeps
        // only the last of any duplicates; these messages are what surface that loss.
        validateUniqueIds(errors, "assetId", project.assets(), ProjectAsset::assetId);
        validateUniqueIds(errors, "actorId", project.actors(), SceneActor::actorId);
        validateUniqueIds(errors, "takeId", project.takes(), RecordedTake::takeId);
        validateUniqueIds(errors, "export profileId", project.exportProfiles(), exportProfile -> exportProfile.profileId());
        validateUniqueIds(errors, "timeline trackId", project.timeline().tracks(), TimelineTrack::trackId);
        validateUniqueIds(errors, "camera trackId", project.timeline().cameraTracks(), CameraTrack::trackId);

        // Built even when some ids are invalid, so actor skin references can still be resolved and
        // reported in the same pass.
        Map<String, ProjectAsset> assetsById = indexById(project.assets(), ProjectAsset::assetId);
        for (int i = 0; i < project.assets().size(); i++) {
            ProjectAsset asset = project.assets().get(i);
            validateId(errors, "assets[" + i + "].assetId", asset.assetId());
            validateRelativePath(errors, "assets[" + i + "].relativePath", asset.relativePath());
        }

        Map<String, SceneActor> actorsById = indexById(project.actors(), SceneActor::actorId);
        for (int i = 0; i < project.actors().size(); i++) {
            SceneActor actor = project.actors().get(i);
            validateId(errors, "actors[" + i + "].actorId", actor.actorId());
            // A missing reference and a wrong asset type are reported separately; an actor
            // pointing at an existing non-skin asset gets only the second message.
            ProjectAsset referencedAsset = assetsById.get(actor.baseSkinRef());
            if (referencedAsset == null) {
                errors.add("actors[" + i + "].baseSkinRef references missing assetId: " + actor.baseSkinRef());
            } else if (referencedAsset.type() != AssetType.SKIN) {
                errors.add("actors[" + i + "].baseSkinRef must reference a skin asset: " + actor.baseSkinRef());
            }
        }

        Map<String, RecordedTake> takesById = indexById(project.takes(), RecordedTake::takeId);
        for (int i = 0; i < project.takes().size(); i++) {
            RecordedTake take = project.takes().get(i);
            validateId(errors, "takes[" + i + "].takeId", take.takeId());
            if (!actorsById.containsKey(take.actorId())) {
                errors.add("takes[" + i + "].actorId references missing actorId: " + take.actorId());
            }
            validateTake(errors, take, i);
        }

        // Only membership is needed for the default-profile check below, so a plain set is enough;
        // duplicate profile ids were already reported above.
        Set<String> exportProfileIds = new HashSet<>();
        for (int i = 0; i < project.exportProfiles().size(); i++) {
            ExportProfile profile = project.exportProfiles().get(i);
            validateId(errors, "exportProfiles[" + i + "].profileId", profile.profileId());
            validateRelativePath(errors, "exportProfiles[" + i + "].outputSubdir", profile.outputSubdir());
            exportProfileIds.add(profile.profileId());
        }
        if (!exportProfileIds.contains(project.settings().defaultExportProfileId())) {
            errors.add("settings.defaultExportProfileId references missing profileId: " + project.settings().defaultExportProfileId());
        }

        // Runs last because clip references are resolved against takesById, built from the takes
        // section.
        validateTimeline(errors, project.timeline(), takesById);

        return errors;
    }

    /**
     * Zero counts as invalid for every setting, so a frame rate of 0 is reported even though it is
     * not negative.
     */
    private static void validateSettings(List<String> errors, ProjectSettings settings) {
        if (settings.timelineFps() <= 0) {
            errors.add("settings.timelineFps must be > 0");
        }
        if (settings.simulationTickRate() <= 0) {
            errors.add("settings.simulationTickRate must be > 0");
        }
        if (settings.autoSaveSeconds() <= 0) {
            errors.add("settings.autoSaveSeconds must be > 0");
        }
        if (settings.defaultResolution().width() <= 0 || settings.defaultResolution().height() <= 0) {
            errors.add("settings.defaultResolution values must be > 0");
        }
    }

    private static void validateTake(List<String> errors, RecordedTake take, int takeIndex) {
        // Starts at 0 rather than at the first tick, so a take with no frames or events only needs
        // durationTicks >= 0.
        int lastObservedTick = 0;
        // -1 lets the first frame pass the ordering check; equal ticks are allowed, so 0, 5, 5
        // passes while 0, 5, 3 adds one message, and each further drop adds another identical
        // message.
        int previousFrameTick = -1;
        for (int frameIndex = 0; frameIndex < take.frames().size(); frameIndex++) {
            TakeFrame frame = take.frames().get(frameIndex);
            if (frame.tick() < 0) {
                errors.add("takes[" + takeIndex + "].frames[" + frameIndex + "].tick must be >= 0");
            }
            if (frame.tick() < previousFrameTick) {
                errors.add("takes[" + takeIndex + "].frames ticks must be non-decreasing");
            }
            previousFrameTick = frame.tick();
            lastObservedTick = Math.max(lastObservedTick, frame.tick());
        }

        // Events are not required to be in tick order; they only extend the last observed tick.
        for (int eventIndex = 0; eventIndex < take.events().size(); eventIndex++) {
            TakeEvent event = take.events().get(eventIndex);
            if (event.tick() < 0) {
                errors.add("takes[" + takeIndex + "].events[" + eventIndex + "].tick must be >= 0");
            }
            lastObservedTick = Math.max(lastObservedTick, event.tick());
        }

        // Example: frames up to tick 40 and an event at tick 55 require durationTicks of at least
        // 55.
        if (take.durationTicks() < lastObservedTick) {
            errors.add("takes[" + takeIndex + "].durationTicks must be >= last observed tick " + lastObservedTick);
        }
    }

    /**
     * Both clip end frames and camera keyframe frames raise lastObservedFrame, so the timeline
     * length must cover whichever reaches furthest.
     */
    private static void validateTimeline(List<String> errors, Timeline timeline, Map<String, RecordedTake> takesById) {
        int lastObservedFrame = 0;

        for (int trackIndex = 0; trackIndex < timeline.tracks().size(); trackIndex++) {
            TimelineTrack track = timeline.tracks().get(trackIndex);
            validateId(errors, "timeline.tracks[" + trackIndex + "].trackId", track.trackId());

            for (int clipIndex = 0; clipIndex < track.clips().size(); clipIndex++) {
                TimelineClip clip = track.clips().get(clipIndex);
                validateId(errors, "timeline.tracks[" + trackIndex + "].clips[" + clipIndex + "].clipId", clip.clipId());

                // Each clip stores its own trackId, which must agree with the track whose list
                // holds it.
                if (!clip.trackId().equals(track.trackId())) {
                    errors.add("timeline clip " + clip.clipId() + " has trackId=" + clip.trackId() + " but parent trackId=" + track.trackId());
                }

                if (!takesById.containsKey(clip.sourceTakeId())) {
                    errors.add("timeline clip " + clip.clipId() + " references missing takeId: " + clip.sourceTakeId());
                }

                // TimelineClip allows endFrame equal to startFrame, so zero-length clips reach
                // this check; such a clip also fails the trim check below because 0 + 0 >= 0.
                int clipDuration = clip.durationFrames();
                if (clipDuration <= 0) {
                    errors.add("timeline clip " + clip.clipId() + " must have endFrame > startFrame");
                }
                // Trims must leave at least one frame: with startFrame 10 and endFrame 20 the
                // duration is 10, so trims of 4 and 5 pass but 4 and 6 are rejected.
                if (clip.trimInFrames() + clip.trimOutFrames() >= clipDuration) {
                    errors.add("timeline clip " + clip.clipId() + " invalid trim values: trimIn+trimOut must be < clip duration");
                }

                // Uses endFrame without subtracting trims, so trimming never shortens the timeline
                // length required below.
                lastObservedFrame = Math.max(lastObservedFrame, clip.endFrame());
            }
        }

        for (int cameraTrackIndex = 0; cameraTrackIndex < timeline.cameraTracks().size(); cameraTrackIndex++) {
            CameraTrack track = timeline.cameraTracks().get(cameraTrackIndex);
            validateId(errors, "timeline.cameraTracks[" + cameraTrackIndex + "].trackId", track.trackId());
            for (int keyframeIndex = 0; keyframeIndex < track.keyframes().size(); keyframeIndex++) {
                CameraKeyframe keyframe = track.keyframes().get(keyframeIndex);
                if (keyframe.frame() < 0) {
                    errors.add("timeline.cameraTracks[" + cameraTrackIndex + "].keyframes[" + keyframeIndex + "].frame must be >= 0");
                }
                lastObservedFrame = Math.max(lastObservedFrame, keyframe.frame());
            }
        }

        // Example: a clip ending at frame 120 and a keyframe at frame 150 require durationFrames
        // of at least 150.
        if (timeline.durationFrames() < lastObservedFrame) {
            errors.add("timeline.durationFrames must be >= last observed frame " + lastObservedFrame);
        }
    }

    /**
     * Null or blank ids are reported and skipped so they never count as duplicates; validate's
     * later validateId call reports the same blank id again under its indexed field name.
     */
    private static <T> void validateUniqueIds(
        List<String> errors,
        String idName,
        List<T> values,
        Function<T, String> idExtractor
    ) {
        Map<String, Integer> firstOccurrenceById = new HashMap<>();
        for (int i = 0; i < values.size(); i++) {
            String id = idExtractor.apply(values.get(i));
            if (id == null || id.isBlank()) {
                errors.add(idName + " at index " + i + " must not be blank");
                continue;
            }
            // putIfAbsent keeps the first index, so a third copy of an id is reported against the
            // first occurrence, not the second.
            Integer existingIndex = firstOccurrenceById.putIfAbsent(id, i);
            if (existingIndex != null) {
                errors.add("Duplicate " + idName + " '" + id + "' at indexes " + existingIndex + " and " + i);
            }
        }
    }

    /**
     * Later items overwrite earlier ones with the same id, so a lookup on a duplicated id returns
     * the last item.
     */
    private static <T> Map<String, T> indexById(List<T> values, Function<T, String> idExtractor) {
        Map<String, T> map = new HashMap<>();
        for (T value : values) {
            map.put(idExtractor.apply(value), value);
        }
        return map;
    }

    /**
     * A blank value stops after one message, so it is not also reported as a pattern mismatch.
     */
    private static void validateId(List<String> errors, String field, String value) {
        if (value == null || value.isBlank()) {
            errors.add(field + " must not be blank");
            return;
        }
        if (!ID_PATTERN.matcher(value).matches()) {
            errors.add(field + " must match " + ID_PATTERN.pattern());
        }
    }

    /**
     * Accepts only non-blank paths that are relative on every platform and never climb above their
     * starting folder; each failing path gets exactly one message.
     */
    private static void validateRelativePath(List<String> errors, String field, String relativePath) {
        if (relativePath == null || relativePath.isBlank()) {
            errors.add(field + " must not be blank");
            return;
        }
        // These string checks reject slash roots, backslash roots and drive-letter prefixes such
        // as "C:foo" before Path.of, because on a Unix system Path.of would treat the latter two
        // as ordinary relative names.
        if (relativePath.startsWith("/") || relativePath.startsWith("\\") || relativePath.matches("^[A-Za-z]:.*")) {
            errors.add(field + " must be a relative path");
            return;
        }
        // Path.of parses with the running platform's rules and throws InvalidPathException for
        // strings that platform cannot represent; that becomes a message instead of escaping.
        try {
            Path parsed = Path.of(relativePath);
            if (parsed.isAbsolute()) {
                errors.add(field + " must be a relative path");
            } else if (leavesBaseFolder(relativePath)) {
                errors.add(field + " must stay inside the project folder");
            }
        } catch (InvalidPathException exception) {
            errors.add(field + " is not a valid path: " + exception.getMessage());
        }
    }

    /**
     * Splits on both slash kinds, ignores empty and "." segments and tracks depth, returning true
     * as soon as ".." would go above the start: "a/../../b" goes 1, 0, -1 and is rejected, while
     * "a/b/../c" never drops below 0.
     */
    private static boolean leavesBaseFolder(String relativePath) {
        int depth = 0;
        for (String segment : relativePath.split("[/\\\\]")) {
            if (segment.equals("..")) {
                depth--;
                if (depth < 0) {
                    return true;
                }
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                depth++;
            }
        }
        return false;
    }
}
