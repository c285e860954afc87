/*
 * Lists the connection, matchmaking and time channels, each paired with the lowercase name used in
 * JSON and in the channel claim of tokens.
 */
package de.calretix.server.session;

import com.fasterxml.jackson.annotation.JsonCreator;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum Channel {
    CONNECTION("connection"),
    MATCHMAKING("matchmaking"),
    TIME("time");

    private final String jsonName;

    @JsonCreator
    public static Channel fromJsonName(String jsonName) {
        for (Channel channel : values()) {
            // Matching ignores case, so "TIME" or "Time" both give TIME; a null or unknown name
            // matches nothing and reaches the exception.
            if (channel.getJsonName().equalsIgnoreCase(jsonName)) {
                return channel;
            }
        }
        throw new IllegalArgumentException("Unknown channel: " + jsonName);
    }
}
