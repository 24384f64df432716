/*
 * Decodes a minimal project JSON and checks the default each absent optional field takes, then
 * re-encodes it and decodes again to check the round trip. Broken copies of that JSON, each made
 * by one string replacement, must each fail with a ProjectFormatException whose message names the
 * problem.
 */
package com.dorlanex.hollywoodcraft.client.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

class SceneProjectJsonCodecTest {
    /** Only required fields, apart from one event payload with nested values. */
    static final String MINIMAL = """
        {"schemaVersion": 1, "projectId": "p", "projectName": "P", "minecraftVersion": "1.20.1", "modVersion": "0.1.0-alpha",
         "settings": {"timelineFps": 30, "simulationTickRate": 20, "defaultResolution": [1920, 1080], "autoSaveSeconds": 60,
                      "defaultExportProfileId": "hd"},
         "assets": [{"assetId": "skin", "type": "skin", "relativePath": "s.png", "label": "S"}],
         "takes": [{"takeId": "t", "actorId": "a", "label": "T", "createdAt": "2024-01-01T00:00:00Z", "durationTicks": 5,
                    "sampleRateHz": 20, "frames": [{"tick": 0, "position": [1, 2, 3], "bodyYaw": 0, "headYaw": 0, "pitch": 0}],
                    "events": [{"tick": 1, "type": "note"}, {"tick": 2, "type": "mark", "payload": {"n": [1, {"k": true}], "s": "x"}}]}],
         "timeline": {"durationFrames": 10, "cameraTracks": [{"trackId": "c", "label": "C",
                      "keyframes": [{"frame": 10, "position": [0, 0, 0], "yaw": 0, "pitch": 0, "fov": 70}]}]}}
        """;

    private final SceneProjectJsonCodec codec = new SceneProjectJsonCodec();

    @Test
    void absentOptionalFieldsTakeTheirDefaultsAndAnEmptyChecksumStaysOut() throws Exception {
        // MINIMAL omits timestamps, actors, export profiles, timeline tracks, most frame fields,
        // one event payload, the checksum and camera-track options.
        SceneProject project = codec.decode(MINIMAL);

        // Missing timestamps become Instant.EPOCH.
        assertEquals(Instant.EPOCH, project.createdAt());
        assertEquals(Instant.EPOCH, project.updatedAt());
        assertEquals(List.of(), project.actors());
        assertEquals(List.of(), project.exportProfiles());
        assertEquals(List.of(), project.timeline().tracks());
        RecordedTake take = project.takes().get(0);
        // Omitted frame fields default to pose "standing", the flags false, false and true in that
        // order, and held item "minecraft:air".
        assertEquals(new TakeFrame(0, new Vector3(1, 2, 3), 0, 0, 0, "standing", false, false, true, "minecraft:air"), take.frames().get(0));
        // An event without a payload gets an empty map, not null.
        assertEquals(Map.of(), take.events().get(0).payload());
        // Track defaults are layer 0 and a CUT transition of 0 frames; the keyframe's
        // interpolation defaults to LINEAR.
        assertEquals(new CameraTrack("c", "C", List.of(new CameraKeyframe(10, new Vector3(0, 0, 0), 0, 0, 70, CameraInterpolation.LINEAR)),
            0, CameraTransitionType.CUT, 0), project.timeline().cameraTracks().get(0));
        assertEquals(Optional.empty(), project.assets().get(0).checksum());

        JsonObject encoded = codec.encodeToJson(project);
        // An empty checksum is left out of the output instead of being written as null or empty.
        assertFalse(encoded.getAsJsonArray("assets").get(0).getAsJsonObject().has("checksum"));
        // The EPOCH default is written back as an ISO-8601 string.
        assertEquals("1970-01-01T00:00:00Z", encoded.get("createdAt").getAsString());
        // The round trip keeps everything, including the nested array and object in the "mark"
        // payload.
        assertEquals(project, codec.decode(codec.encode(project)));
    }

    private void assertDecodeFails(String expected, String json) {
        ProjectFormatException exception = assertThrows(ProjectFormatException.class, () -> codec.decode(json));
        // Only part of the message is checked, so wording around the reason can change.
        assertTrue(exception.getMessage().contains(expected), exception.getMessage());
    }

    @Test
    void wrongKindsAndBadValuesFailWithTheirReason() {
        // Each searched text occurs once in MINIMAL, so only the intended field is broken.
        assertDecodeFails("durationTicks", MINIMAL.replace("\"durationTicks\": 5", "\"durationTicks\": \"five\""));
        assertDecodeFails("Vector3 must contain exactly 3 numbers", MINIMAL.replace("[1, 2, 3]", "[1, 2]"));
        assertDecodeFails("Resolution must contain exactly 2 integers", MINIMAL.replace("[1920, 1080]", "[1920]"));
        assertDecodeFails("Unsupported AssetType: movie", MINIMAL.replace("\"type\": \"skin\"", "\"type\": \"movie\""));
        assertDecodeFails("Invalid ISO-8601 instant: yesterday", MINIMAL.replace("2024-01-01T00:00:00Z", "yesterday"));
        // A record constructor's own check is turned into a decode error too.
        assertDecodeFails("frame must be >= 0", MINIMAL.replace("\"frame\": 10", "\"frame\": -1"));
    }
}
