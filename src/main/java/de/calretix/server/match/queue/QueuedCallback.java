package de.calretix.server.match.queue;

import de.calretix.server.player.Player;

import java.io.IOException;

/**
 * Called when a players match failed and the player is requeued.
 */
@FunctionalInterface
public interface QueuedCallback {

    /**
     * Executes the callback.
     *
     * @param player The player to call the callback for.
     * @throws IOException If sending the message causes an IO Exception.
     */
    void call(Player player) throws IOException;

}
