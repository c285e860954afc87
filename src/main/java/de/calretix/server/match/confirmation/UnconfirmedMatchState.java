package de.calretix.server.match.confirmation;

/**
 * Tracks the state of an unconfirmed match.
 */
public enum UnconfirmedMatchState {

    /**
     * The match is waiting for one more player.
     */
    WAITING,

    /**
     * One of the players has aborted the match.
     */
    ABORTED,

    /**
     * The match is confirmed by both parties.
     */
    CONFIRMED

}
