/*
 * Holds an incoming match acceptance: Jackson fills the "$id" field, the match identifier and the
 * accepted flag, and Lombok generates accessors.
 */
package de.calretix.server.server.channels.matchmaking.in;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@NotNull
public class MatchAcceptedMessage {

    public static final String MESSAGE_ID = "MatchAccepted";

    @JsonProperty("$id")
    private String messageId;

    private String matchId;

    private boolean accepted;

}
