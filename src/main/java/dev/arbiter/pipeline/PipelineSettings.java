package dev.arbiter.pipeline;

import dev.arbiter.config.Mode;

/**
 * Snapshot of the behaviour flags the pipeline consults per event.
 */
public record PipelineSettings(
        Mode mode,
        int minLength,
        boolean useModel,
        double prefilterShortCircuit,
        boolean cacheEnabled,
        boolean hideFlagged,
        String exemptPermission,
        String notifyPermission,
        boolean noticePlayer,
        boolean noticeInObservation,
        boolean noticeStaff,
        boolean noticeStaffMessage,
        boolean actionBar,
        String serverId) {
}
