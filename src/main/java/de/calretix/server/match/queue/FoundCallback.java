package de.calretix.server.match.queue;

import de.calretix.server.player.Player;

import java.io.IOException;

/**
 * Called when a match system has found a match.
 */
@FunctionalInterface
public interface FoundCallback {

    /**
     * Executes the callback.
     *
     * @param player The player to call the callback for.
     * @param matchId The id of the match.
     * @param created The time the match was created.
     * @param timeout The duration after the match gets aborted.
     * @throws IOException If sending the message causes an IO Exception.
     */
    void call(Player player, String matchId, long created, long timeout) throws IOException;

}
