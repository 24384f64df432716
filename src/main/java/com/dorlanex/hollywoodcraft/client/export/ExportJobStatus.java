/*
 * Lifecycle states of an export job: one running state and three end states.
 */
package com.dorlanex.hollywoodcraft.client.export;

public enum ExportJobStatus {
    RUNNING,
    COMPLETED,
    FAILED,
    CANCELED
}
