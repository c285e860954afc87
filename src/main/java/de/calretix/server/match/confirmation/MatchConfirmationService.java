/*
 * Tracks two-player matches that wait for each side to accept or decline, and fires the outcome
 * callbacks. createMatch indexes one shared UnconfirmedMatch under both players. accept and
 * decline look that match up by player and match id, record the player's first answer, and drop
 * both index entries once the match stops waiting. A full confirmation calls the established
 * callback for both players, while an abort sends each player who had already confirmed back
 * through that player's own requeue callback.
 */
package de.calretix.server.match.confirmation;

import static de.calretix.server.match.confirmation.PlayerMatchConfirmState.ABORTED;
import static de.calretix.server.match.confirmation.PlayerMatchConfirmState.CONFIRMED;
import static de.calretix.server.match.confirmation.PlayerMatchConfirmState.UNKNOWN;
import static de.calretix.server.match.confirmation.UnconfirmedMatchState.WAITING;

import de.calretix.server.player.Player;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class MatchConfirmationService {

    /**
     * Tracks the unconfirmed matches.
     */
    private final Map<Player, UnconfirmedMatch> unconfirmedMatch = new HashMap<>();

    /**
     * Both players map to the same instance, so whichever player answers second sees the state the
     * first one left; an existing entry for either player is overwritten.
     */
    public UnconfirmedMatch createMatch(
            final Player player1,
            final Player player2,
            final ConfirmationCallbacks player1Callbacks,
            final ConfirmationCallbacks player2Callbacks
    ) {

        final UnconfirmedMatch match = new UnconfirmedMatch(
                player1,
                player2,
                player1Callbacks,
                player2Callbacks
        );

        this.unconfirmedMatch.put(player1, match);
        this.unconfirmedMatch.put(player2, match);

        return match;
    }

    public void accept(final Player player, final String matchId) {
        this.setPlayerAcceptState(player, matchId, CONFIRMED);
    }

    public void decline(final Player player, final String matchId) {
        this.setPlayerAcceptState(player, matchId, ABORTED);
    }

    /**
     * The call is ignored when the player has no current match under this id. Only a player still
     * in UNKNOWN can change state, so a second accept or decline for the same match has no effect.
     */
    private void setPlayerAcceptState(final Player player, final String matchId, final PlayerMatchConfirmState state) {

        final Optional<UnconfirmedMatch> optionalMatch = this.getPlayerMatch(player, matchId);
        if (optionalMatch.isEmpty()) {
            return;
        }
        final UnconfirmedMatch match = optionalMatch.get();

        final Optional<PlayerMatchConfirmState> optionalPlayerState = match.getPlayerState(player);
        // The index points at a match that does not contain this player, so that entry is dropped.
        if (optionalPlayerState.isEmpty()) {
            this.unconfirmedMatch.remove(player);
            return;
        }
        if (optionalPlayerState.get() != UNKNOWN) {
            return;
        }

        final Optional<UnconfirmedMatchState> matchState = match.setPlayerConfirmState(player, state);
        if (matchState.isEmpty()) {
            this.unconfirmedMatch.remove(player);
            return;
        }

        this.handleMatchConfirmation(match, matchState.get());
    }

    private void handleMatchConfirmation(final UnconfirmedMatch match, final UnconfirmedMatchState state) {

        // WAITING keeps both index entries so that the other player's answer can still be looked
        // up.
        if (state == WAITING) {
            return;
        }

        // Both entries are removed before any callback runs, so a new match that a requeue creates
        // for a player is indexed after this removal and stays in place.
        this.unconfirmedMatch.remove(match.getPlayer1());
        this.unconfirmedMatch.remove(match.getPlayer2());

        final ConfirmationCallbacks player1Callbacks = match.getPlayer1Callbacks();
        final ConfirmationCallbacks player2Callbacks = match.getPlayer2Callbacks();

        switch (state) {

            case CONFIRMED -> {
                this.callEstablished(player1Callbacks, match.getPlayer1(), match.getMatchId(), match.getPlayer2());
                this.callEstablished(player2Callbacks, match.getPlayer2(), match.getMatchId(), match.getPlayer1());
            }

            // Only players in CONFIRMED are requeued; the decliner and a player who never answered
            // are not. Example: player 1 confirms and then player 2 declines, so only player 1
            // goes through the requeue callback. If player 1 declines first, nobody is requeued.
            case ABORTED -> {
                if (match.getPlayer1State() == CONFIRMED) {
                    player1Callbacks.getRequeueCallback().call(
                            match.getPlayer1(),
                            match.getMatchId(),
                            player1Callbacks.getFoundCallback(),
                            player1Callbacks.getQueuedCallback(),
                            player1Callbacks.getAbortCallback(),
                            player1Callbacks.getEstablishedCallback()
                    );
                }
                if (match.getPlayer2State() == CONFIRMED) {
                    player2Callbacks.getRequeueCallback().call(
                            match.getPlayer2(),
                            match.getMatchId(),
                            player2Callbacks.getFoundCallback(),
                            player2Callbacks.getQueuedCallback(),
                            player2Callbacks.getAbortCallback(),
                            player2Callbacks.getEstablishedCallback()
                    );
                }
            }

        }

    }

    /**
     * A failed send to one player must not keep the other from theirs.
     */
    private void callEstablished(final ConfirmationCallbacks callbacks, final Player player, final String matchId, final Player opponent) {
        try {
            callbacks.getEstablishedCallback().call(player, matchId, opponent);
        } catch (final IOException | RuntimeException ignored) {
        }
    }

    private Optional<UnconfirmedMatch> getPlayerMatch(final Player player, final String matchId) {

        final UnconfirmedMatch match = this.unconfirmedMatch.get(player);

        if (match == null) {
            return Optional.empty();
        }

        // A different id means the player's entry belongs to another match, so the entry is
        // removed as well as rejected.
        if (!match.getMatchId().equals(matchId)) {
            this.unconfirmedMatch.remove(player);
            return Optional.empty();
        }

        return Optional.of(match);
    }

}
