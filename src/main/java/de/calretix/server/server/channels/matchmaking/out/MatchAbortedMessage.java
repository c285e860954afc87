/*
 * Outgoing notice that a match was aborted, supplying JsonMessage with a message id and a data map
 * holding only the match identifier.
 */
package de.calretix.server.server.channels.matchmaking.out;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import de.calretix.server.server.JsonMessage;

import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class MatchAbortedMessage extends JsonMessage {

    private String matchId;

    @Override
    protected String getMessageId() {
        // The id is constant per class, so every aborted notice carries the same id, whatever its
        // match.
        return "MatchAborted";
    }

    @Override
    protected Map<String, JsonNode> getData(JsonNodeFactory factory) {
        return Map.of(
                "matchId", factory.textNode(matchId)
        );
    }

}
