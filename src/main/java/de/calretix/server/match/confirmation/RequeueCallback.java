package de.calretix.server.match.confirmation;

import de.calretix.server.match.queue.FoundCallback;
import de.calretix.server.match.queue.QueuedCallback;
import de.calretix.server.player.Player;

/**
 * Called when a match requeue happens to reroute it to the match queue service.
 */
@FunctionalInterface
public interface RequeueCallback {

    /**
     * Executes the callback.
     *
     * @param player The player to requeue.
     * @param matchId The id of the match the player previously was in.
     * @param foundCallback The call back called by a found match.
     * @param queuedCallback The call back called for a queued match (aka a failed match).
     * @param abortCallback The call back called if the match is aborted on the server side.
     * @param establishedCallback The call back called if the match is confirm by both parties and a web socket connection is started.
     */
    void call(
            final Player player,
            final String matchId,
            final FoundCallback foundCallback,
            final QueuedCallback queuedCallback,
            final AbortCallback abortCallback,
            final EstablishedCallback establishedCallback
    );

}
