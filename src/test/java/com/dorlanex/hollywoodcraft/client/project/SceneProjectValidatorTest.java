/*
 * Feeds one decodable project that breaks twelve validation rules at once through
 * SceneProjectJsonCodec and SceneProjectValidator, and checks that the validator returns exactly
 * those twelve messages. Both lists are sorted before comparing, so report order does not matter,
 * but a missing, extra or repeated message still fails.
 */
package com.dorlanex.hollywoodcraft.client.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import java.util.List;

class SceneProjectValidatorTest {
    /**
     * A take frame with only its tick left open. Filling it with 4 and then 2 gives the first take
     * ticks that go backwards, and a last observed tick of 4 against its durationTicks of 3.
     */
    private static final String FRAME = "{\"tick\": %d, \"position\": [0, 0, 0], \"bodyYaw\": 0, \"headYaw\": 0, \"pitch\": 0}";

    @Test
    void everyBrokenRuleIsReported() throws Exception {
        // Each rule is broken once. projectId has capitals and a space, outputSubdir climbs out
        // with .., and the asset path starts with a drive letter. The skin reference points at an
        // image asset, take t1 repeats and bob is no actor. Clip c1 breaks its parent track, its
        // take, its trims (5 + 5 is not below its 10 frames) and the timeline's 5-frame duration.
        // The second take has durationTicks 0 and no frames, and the expected list holds no
        // message for it.
        String json = """
            {"schemaVersion": 1, "projectId": "My Project", "projectName": "P", "minecraftVersion": "1.20.1", "modVersion": "m",
             "settings": {"timelineFps": 30, "simulationTickRate": 20, "defaultResolution": [1920, 1080], "autoSaveSeconds": 60,
                          "defaultExportProfileId": "hd"},
             "exportProfiles": [{"profileId": "hd", "label": "HD", "width": 1920, "height": 1080, "fps": 30,
                                 "format": "png-sequence", "outputSubdir": "a/../../out"}],
             "assets": [{"assetId": "pic", "type": "image", "relativePath": "C:\\\\pic.png", "label": "P"}],
             "actors": [{"actorId": "alex", "displayName": "Alex", "baseSkinRef": "pic"}],
             "takes": [{"takeId": "t1", "actorId": "alex", "label": "T", "createdAt": "2024-01-01T00:00:00Z", "durationTicks": 3,
                        "sampleRateHz": 20, "frames": [%s, %s]},
                       {"takeId": "t1", "actorId": "bob", "label": "T", "createdAt": "2024-01-01T00:00:00Z", "durationTicks": 0,
                        "sampleRateHz": 20}],
             "timeline": {"durationFrames": 5, "tracks": [{"trackId": "track_alex", "type": "actor", "label": "Alex", "clips": [
                 {"clipId": "c1", "trackId": "other", "sourceTakeId": "t9", "startFrame": 0, "endFrame": 10,
                  "trimInFrames": 5, "trimOutFrames": 5}]}]}}
            """.formatted(FRAME.formatted(4), FRAME.formatted(2));
        // Decoding must accept these values, so the codec checks shape only and leaves these rules
        // to the validator.
        SceneProject project = new SceneProjectJsonCodec().decode(json);

        List<String> expected = List.of(
            "projectId must match ^[a-z0-9][a-z0-9_-]*$",
            "Duplicate takeId 't1' at indexes 0 and 1",
            "assets[0].relativePath must be a relative path",
            "actors[0].baseSkinRef must reference a skin asset: pic",
            "takes[0].frames ticks must be non-decreasing",
            "takes[0].durationTicks must be >= last observed tick 4",
            "takes[1].actorId references missing actorId: bob",
            "exportProfiles[0].outputSubdir must stay inside the project folder",
            "timeline clip c1 has trackId=other but parent trackId=track_alex",
            "timeline clip c1 references missing takeId: t9",
            "timeline clip c1 invalid trim values: trimIn+trimOut must be < clip duration",
            "timeline.durationFrames must be >= last observed frame 10");
        assertEquals(expected.stream().sorted().toList(), new SceneProjectValidator().validate(project).stream().sorted().toList());
    }
}
