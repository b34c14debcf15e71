package dev.arbiter.web;

import java.util.List;
import java.util.UUID;

/** Actions triggered from the web panel. */
public interface PanelActions {
    /**
     * Applies an admin-panel action to a player.
     *
     * @return a human-readable status line for the panel
     */
    String execute(String action, UUID uuid, String name, long durationSeconds, String reason);

    /** Reverts the inventory changes recorded in the given custody records. */
    String revertItems(List<Long> custodyIds);

    /** Cancels the given custody records and their item returns. */
    String cancelItemReturns(List<Long> custodyIds);
}
