package de.calretix.server.match;

import de.calretix.server.player.Player;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Immutable pairing of a match id with its two players; Lombok generates getters and the
 * all-final-fields constructor.
 */
@Getter
@RequiredArgsConstructor
public class Match {

    /**
     * The id of the match
     */
    private final String matchId;

    /**
     * Player one.
     */
    private final Player playerOne;

    /**
     * Player two.
     */
    private final Player playerTwo;

}
