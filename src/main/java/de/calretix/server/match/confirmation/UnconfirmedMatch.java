/*
 * Holds one pending match between two players: a random UUID match id, the creation time in epoch
 * milliseconds, each player's callbacks and each player's confirmation state, which starts as
 * UNKNOWN. setPlayerConfirmState records a player's answer and folds both states into the overall
 * match state, while getPlayerState reads one player's state. Both methods resolve the player to
 * slot one or two by equality and return empty for anyone else.
 */
package de.calretix.server.match.confirmation;

import static de.calretix.server.match.confirmation.PlayerMatchConfirmState.ABORTED;
import static de.calretix.server.match.confirmation.PlayerMatchConfirmState.UNKNOWN;

import de.calretix.server.player.Player;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;

@Getter
public class UnconfirmedMatch {

    /**
     * The id of the match.
     */
    private final String matchId;

    /**
     * The time the match was created.
     */
    private final long created;

    /**
     * The time to live of a match.
     */
    public static final long TTL = 30_000;

    /**
     * The first player.
     */
    private final Player player1;

    /**
     * The second player.
     */
    private final Player player2;

    /**
     * Callbacks for the first player.
     */
    private final ConfirmationCallbacks player1Callbacks;

    /**
     * Callbacks for the second player.
     */
    private final ConfirmationCallbacks player2Callbacks;

    /**
     * Tracks the state of player 1.
     */
    private PlayerMatchConfirmState player1State = UNKNOWN;

    /**
     * Tracks the state of player 2.
     */
    private PlayerMatchConfirmState player2State = UNKNOWN;

    public UnconfirmedMatch(
            final Player player1,
            final Player player2,
            final ConfirmationCallbacks player1Callbacks,
            final ConfirmationCallbacks player2Callbacks
    ) {
        this.player1 = player1;
        this.player2 = player2;
        this.player1Callbacks = player1Callbacks;
        this.player2Callbacks = player2Callbacks;
        // The found callback receives this value together with TTL, 30,000 ms, as the timeout.
        this.created = Instant.now().toEpochMilli();
        this.matchId = UUID.randomUUID().toString();
    }

    /**
     * The new state is written before the outcome is computed, so the result already reflects this
     * answer.
     */
    public Optional<UnconfirmedMatchState> setPlayerConfirmState(final Player player, final PlayerMatchConfirmState state) {

        final Optional<MatchPlayer> matchPlayer = this.getMatchPlayer(player);
        if (matchPlayer.isEmpty()) {
            return Optional.empty();
        }

        switch (matchPlayer.get()) {

            case ONE -> this.player1State = state;

            case TWO -> this.player2State = state;

        }

        // ABORTED from either player wins over everything else, and after that any UNKNOWN gives
        // WAITING. For example, player 1 CONFIRMED with player 2 UNKNOWN yields WAITING, and
        // player 2 then set to ABORTED yields ABORTED.
        if (this.player1State == ABORTED || this.player2State == ABORTED) {
            return Optional.of(UnconfirmedMatchState.ABORTED);
        }

        if (this.player1State == UNKNOWN || this.player2State == UNKNOWN) {
            return Optional.of(UnconfirmedMatchState.WAITING);
        }

        return Optional.of(UnconfirmedMatchState.CONFIRMED);
    }

    public Optional<PlayerMatchConfirmState> getPlayerState(final Player player) {

        final Optional<MatchPlayer> matchPlayer = this.getMatchPlayer(player);
        if (matchPlayer.isEmpty()) {
            return Optional.empty();
        }

        return switch (matchPlayer.get()) {

            case ONE -> Optional.of(this.player1State);

            case TWO -> Optional.of(this.player2State);

        };
    }

    private Optional<MatchPlayer> getMatchPlayer(final Player player) {

        // If both players are equal, the player-one check comes first, so that player resolves to
        // slot ONE.
        final boolean isPlayerOne = player.equals(this.player1);
        final boolean isPlayerTwo = player.equals(this.player2);

        if (!isPlayerOne && !isPlayerTwo) {
            return Optional.empty();
        }

        if (isPlayerOne) {
            return Optional.of(MatchPlayer.ONE);
        }

        return Optional.of(MatchPlayer.TWO);
    }

    private enum MatchPlayer {
        ONE,
        TWO
    }

}
