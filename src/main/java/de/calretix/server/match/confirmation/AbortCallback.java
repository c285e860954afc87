package de.calretix.server.match.confirmation;

import de.calretix.server.player.Player;

/**
 * Called if the match is aborted on the server side.
 */
@FunctionalInterface
public interface AbortCallback {

    /**
     * Executes the callback.
     *
     * @param player The player the match aborted for.
     * @param matchId The id of the match.
     */
    void call(Player player, String matchId);

}
