package com.dorlanex.hollywoodcraft.client.project;

/**
 * A project or job file that cannot be read as this mod's format: invalid JSON, a wrong root, or a
 * schema version this build does not know.
 */
public class ProjectFormatException extends Exception {
    public ProjectFormatException(String message) {
        super(message);
    }

    public ProjectFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
