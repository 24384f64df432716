/*
 * Builds a new, empty project with one HD export profile and matching settings, stamped with
 * SceneProjectMigrationService's schema version and the time read from an injected clock.
 */
package com.dorlanex.hollywoodcraft.client.project;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

public final class SceneProjectFactory {
    private static final String DEFAULT_MC_VERSION = "1.20.1";
    private static final String DEFAULT_MOD_VERSION = "0.1.0-alpha";

    private final Clock clock;

    /**
     * Defaults to the system UTC clock; passing a fixed Clock instead makes createdAt predictable.
     */
    public SceneProjectFactory() {
        this(Clock.systemUTC());
    }

    public SceneProjectFactory(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public SceneProject createEmptyProject(String projectId, String projectName) {
        // The instant is read once, so the new project's createdAt and updatedAt are equal.
        Instant now = Instant.now(clock);
        ExportProfile defaultProfile = new ExportProfile(
            "hd_30",
            "HD 30fps",
            1920,
            1080,
            30,
            ExportFormat.PNG_SEQUENCE,
            "exports/hd_30"
        );
        // The default export profile id comes from the profile built above, so it names the only
        // entry in the project's export profile list.
        ProjectSettings settings = new ProjectSettings(
            30,
            20,
            new IntResolution(1920, 1080),
            60,
            defaultProfile.profileId()
        );

        return new SceneProject(
            SceneProjectMigrationService.CURRENT_SCHEMA_VERSION,
            projectId,
            projectName,
            DEFAULT_MC_VERSION,
            DEFAULT_MOD_VERSION,
            now,
            now,
            settings,
            List.of(),
            List.of(),
            List.of(),
            Timeline.empty(),
            List.of(defaultProfile)
        );
    }
}
