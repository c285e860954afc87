package de.calretix.server.match.confirmation;

import de.calretix.server.player.Player;

import java.io.IOException;

/**
 * Called if the match is accepted by both parties and a web socket connection is started.
 */
@FunctionalInterface
public interface EstablishedCallback {

    /**
     * Executes the callback.
     *
     * @param player The player the match is accepted.
     * @param matchId The id of the match.
     * @param opponent The opponent of the player.
     * @throws IOException If sending the message causes an IO Exception.
     */
    void call(Player player, String matchId, Player opponent) throws IOException;

}
