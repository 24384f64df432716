/*
 * Persists export jobs as pretty-printed JSON, one file per job id under
 * gameDirectory/hollywoodcraft/exports/jobs, named by the id plus .json. save creates the
 * directory and overwrites any earlier file for the same id, and load reads it back through the
 * same Gson instance.
 */
package com.dorlanex.hollywoodcraft.client.export;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorlanex.hollywoodcraft.client.project.ProjectFormatException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

public final class ExportJobStore {
    private static final String PROJECT_DIRECTORY = "hollywoodcraft";
    private static final String EXPORTS_DIRECTORY = "exports";
    private static final String JOBS_DIRECTORY = "jobs";
    private static final String JOB_SUFFIX = ".json";

    private final Gson gson;

    public ExportJobStore() {
        this(new GsonBuilder().setPrettyPrinting().create());
    }

    ExportJobStore(Gson gson) {
        this.gson = Objects.requireNonNull(gson, "gson");
    }

    public Path jobsDirectory(Path gameDirectory) {
        return gameDirectory.resolve(PROJECT_DIRECTORY).resolve(EXPORTS_DIRECTORY).resolve(JOBS_DIRECTORY);
    }

    /**
     * The job id is used directly as the file name stem, so export_ab12 maps to
     * jobs/export_ab12.json.
     */
    public Path jobPath(Path gameDirectory, String jobId) {
        return jobsDirectory(gameDirectory).resolve(jobId + JOB_SUFFIX);
    }

    public void save(Path gameDirectory, ExportJob job) throws IOException {
        Objects.requireNonNull(gameDirectory, "gameDirectory");
        Objects.requireNonNull(job, "job");

        Files.createDirectories(jobsDirectory(gameDirectory));
        Files.writeString(jobPath(gameDirectory, job.jobId()), gson.toJson(job), StandardCharsets.UTF_8);
    }

    public ExportJob load(Path gameDirectory, String jobId) throws IOException, ProjectFormatException {
        Objects.requireNonNull(gameDirectory, "gameDirectory");
        Objects.requireNonNull(jobId, "jobId");

        Path jobPath = jobPath(gameDirectory, jobId);
        // A missing file raises IllegalArgumentException rather than an IOException.
        if (!Files.exists(jobPath)) {
            throw new IllegalArgumentException("Export job not found: " + jobId);
        }

        String raw = Files.readString(jobPath, StandardCharsets.UTF_8);
        try {
            ExportJob job = gson.fromJson(raw, ExportJob.class);
            // Gson returns null for empty or whitespace-only input, which is turned into
            // ProjectFormatException here.
            if (job == null) {
                throw new ProjectFormatException("Export job JSON is empty: " + jobPath);
            }
            return job;
        } catch (RuntimeException exception) {
            throw new ProjectFormatException("Invalid export job JSON at " + jobPath, exception);
        }
    }
}
