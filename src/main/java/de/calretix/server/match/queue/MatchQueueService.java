/*
 * Keeps a first-come list of waiting players plus each player's callbacks, and pairs players into
 * pending matches that are handed to MatchConfirmationService. queuePlayer stores the callbacks,
 * with onRequeue as the requeue callback, and runs a matching pass. Each pair gets a match-found
 * message and leaves the queue; if either message fails, the other player is sent back through
 * requeue. onRequeue reports the abort, tells the player they are queued again and re-enters
 * queuePlayer, so requeues can start nested matching passes.
 */
package de.calretix.server.match.queue;

import de.calretix.server.match.confirmation.AbortCallback;
import de.calretix.server.match.confirmation.ConfirmationCallbacks;
import de.calretix.server.match.confirmation.EstablishedCallback;
import de.calretix.server.match.confirmation.MatchConfirmationService;
import de.calretix.server.match.confirmation.PlayerMatchConfirmState;
import de.calretix.server.match.confirmation.UnconfirmedMatch;
import de.calretix.server.player.Player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MatchQueueService {

    /**
     * Minimum amount of players in the queue before a match gets started.
     */
    private static final int REQUIRED_PLAYER_COUNT = 2;

    @Autowired
    private final MatchConfirmationService matchConfirmationService;

    private final List<Player> queue = new ArrayList<>();

    /**
     * Each entry bundles a player's four callbacks with this service's onRequeue; tryMatching
     * reads it when pairing.
     */
    private final Map<Player, ConfirmationCallbacks> confirmationCallbacks = new HashMap<>();

    public void queuePlayer(
            final Player player,
            final FoundCallback foundCallback,
            final QueuedCallback queuedCallback,
            final AbortCallback abortCallback,
            final EstablishedCallback establishedCallback
    ) {

        // A player who is already queued keeps their place; only the callback entry is replaced.
        if (!this.queue.contains(player)) {
            this.queue.add(player);
        }
        // this::onRequeue is what MatchConfirmationService and sendMatchFound call to put a player
        // back in the queue.
        this.confirmationCallbacks.put(
                player,
                new ConfirmationCallbacks(
                        foundCallback,
                        queuedCallback,
                        abortCallback,
                        establishedCallback,
                        this::onRequeue
                )
        );

        // Every queue call, including calls from onRequeue, triggers a pass, so a second waiting
        // player is matched at once.
        this.tryMatching();
    }

    public void onRequeue(
            final Player player,
            final String matchId,
            final FoundCallback foundCallback,
            final QueuedCallback queuedCallback,
            final AbortCallback abortCallback,
            final EstablishedCallback establishedCallback
    ) {
        // The abort is reported before the queued message. If that message throws an IOException,
        // the player is not queued again.
        abortCallback.call(player, matchId);

        try {
            queuedCallback.call(player);
        } catch (IOException ignored) {
            return;
        }

        this.queuePlayer(player, foundCallback, queuedCallback, abortCallback, establishedCallback);
    }

    /**
     * Removes both the queue slot and the stored callbacks; for a player who is not queued,
     * neither collection changes.
     */
    public void unQueuePlayer(final Player player) {
        this.queue.remove(player);
        this.confirmationCallbacks.remove(player);
    }

    /**
     * Pairs queue entries 0–1, 2–3 and so on over a snapshot, because sendMatchFound removes
     * players from the live queue and may requeue others while the loop runs; a pair of which one
     * has left the live queue is skipped. With 5 queued, two matches are made and the fifth waits.
     */
    private void tryMatching() {

        if (this.queue.size() < REQUIRED_PLAYER_COUNT) {
            return;
        }

        final List<Player> loopQueue = new ArrayList<>(this.queue);
        for (int i = 0; i < loopQueue.size() / 2; i++) {

            final Player player1 = loopQueue.get(2 * i);
            final Player player2 = loopQueue.get((2 * i) + 1);

            // A requeue earlier in this pass may have matched them already from the live queue.
            if (!this.queue.contains(player1) || !this.queue.contains(player2)) {
                continue;
            }

            final ConfirmationCallbacks player1Callbacks = this.confirmationCallbacks.get(player1);
            final ConfirmationCallbacks player2Callbacks = this.confirmationCallbacks.get(player2);

            final UnconfirmedMatch match = this.matchConfirmationService.createMatch(
                    player1,
                    player2,
                    player1Callbacks,
                    player2Callbacks
            );

            this.sendMatchFound(match, player1, player2, player1Callbacks, player2Callbacks);
        }

        // Another pass runs only when more than two players remain, for example after requeues
        // during this pass added players back.
        if (this.queue.size() > REQUIRED_PLAYER_COUNT) {
            this.tryMatching();
        }
    }

    private void sendMatchFound(
            final UnconfirmedMatch match,
            final Player player1,
            final Player player2,
            final ConfirmationCallbacks player1Callbacks,
            final ConfirmationCallbacks player2Callbacks
    ) {

        // Both messages are sent before either player is removed from the queue, and a true result
        // means that player's send threw an IOException.
        final boolean player1disconnected = this.sendMatchFoundToPlayer(player1, player1Callbacks.getFoundCallback(), match);
        final boolean player2disconnected = this.sendMatchFoundToPlayer(player2, player2Callbacks.getFoundCallback(), match);

        // Each player is queued at most once.
        this.queue.remove(player1);
        this.queue.remove(player2);

        if (!player1disconnected && !player2disconnected) {
            return;
        }

        // The player whose message went through is requeued unless they have already declined. If
        // both sends failed, both players are passed to requeue.
        if (player1disconnected && match.getPlayer2State() != PlayerMatchConfirmState.ABORTED) {
            player2Callbacks.getRequeueCallback().call(
                    player2,
                    match.getMatchId(),
                    player2Callbacks.getFoundCallback(),
                    player2Callbacks.getQueuedCallback(),
                    player2Callbacks.getAbortCallback(),
                    player2Callbacks.getEstablishedCallback()
            );
        }

        if (player2disconnected && match.getPlayer1State() != PlayerMatchConfirmState.ABORTED) {
            player1Callbacks.getRequeueCallback().call(
                    player1,
                    match.getMatchId(),
                    player1Callbacks.getFoundCallback(),
                    player1Callbacks.getQueuedCallback(),
                    player1Callbacks.getAbortCallback(),
                    player1Callbacks.getEstablishedCallback()
            );
        }

    }

    /**
     * Returns true on failure, so the result reads as "disconnected" at the call site. The match
     * supplies its id, its creation time and the fixed TTL as the timeout.
     */
    private boolean sendMatchFoundToPlayer(final Player player, final FoundCallback callback, final UnconfirmedMatch match) {
        try {
            callback.call(player, match.getMatchId(), match.getCreated(), UnconfirmedMatch.TTL);
            return false;
        } catch (final IOException e) {
            return true;
        }
    }

}
