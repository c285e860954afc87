package de.calretix.server.match.confirmation;

/**
 * Tracks the state of the confirmation for a player.
 */
public enum PlayerMatchConfirmState {

    /**
     * The player hasn't yet decided.
     */
    UNKNOWN,

    /**
     * The player has confirmed the match.
     */
    CONFIRMED,

    /**
     * The player has declined the match.
     */
    ABORTED;

}
