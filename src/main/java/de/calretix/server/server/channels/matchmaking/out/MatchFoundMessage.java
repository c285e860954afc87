/*
 * Outgoing notice that a match was found, sending its identifier plus the created and ttl values
 * as JSON numbers through JsonMessage's data map.
 */
package de.calretix.server.server.channels.matchmaking.out;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import de.calretix.server.server.JsonMessage;

import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class MatchFoundMessage extends JsonMessage {
    private String matchId;
    private long created;
    private long ttl;

    @Override
    protected String getMessageId() {
        return "MatchFound";
    }

    @Override
    protected Map<String, JsonNode> getData(JsonNodeFactory factory) {
        // created and ttl are passed through unchanged as long number nodes, so they arrive
        // exactly as the constructor received them.
        return Map.of(
                "matchId", factory.textNode(matchId),
                "created", factory.numberNode(created),
                "ttl", factory.numberNode(ttl)
        );
    }
}
