/*
 * Reply carrying a newly created session token and the channel it belongs to, sent with the
 * message id ProvidedConnectionToken.
 */
package de.calretix.server.server.channels.connection.out;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import de.calretix.server.server.JsonMessage;
import de.calretix.server.session.Channel;

import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ProvidedConnectionTokenMessage extends JsonMessage {

    private final Channel channel;
    private final String token;

    @Override
    protected String getMessageId() {
        return "ProvidedConnectionToken";
    }

    @Override
    protected Map<String, JsonNode> getData(JsonNodeFactory factory) {
        // Map.of has no defined iteration order, so "channel" and "token" may appear in the JSON
        // in either order after "$id".
        return Map.of(
                "channel", factory.textNode(this.channel.getJsonName()),
                "token", factory.textNode(this.token)
        );
    }
}
