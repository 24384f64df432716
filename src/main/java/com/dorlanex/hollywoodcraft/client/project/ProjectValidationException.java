package com.dorlanex.hollywoodcraft.client.project;

import java.util.List;

/**
 * A project that parsed but breaks the validator's rules. Callers only show the message, so it
 * carries every error.
 */
public final class ProjectValidationException extends Exception {
    public ProjectValidationException(List<String> errors) {
        super("Invalid scene project: " + String.join("; ", errors));
    }
}
