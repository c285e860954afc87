/*
 * Inbound request naming the channel a token is wanted for; Jackson fills it from JSON, reading
 * "$id" into messageId.
 */
package de.calretix.server.server.channels.connection.in;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.calretix.server.session.Channel;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@NotNull
@Data
public class RequestConnectionTokenMessage {

    public static final String MESSAGE_ID = "RequestConnectionToken";

    @JsonProperty("$id")
    private String messageId;

    private Channel channel;

}
