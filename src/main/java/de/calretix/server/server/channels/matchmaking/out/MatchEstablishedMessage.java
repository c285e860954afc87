/*
 * Outgoing notice that a match is set up, carrying the match identifier and the opponent's name as
 * two text fields in the data map that JsonMessage serializes.
 */
package de.calretix.server.server.channels.matchmaking.out;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import de.calretix.server.server.JsonMessage;

import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class MatchEstablishedMessage extends JsonMessage {

    private String matchId;
    private String opponentName;

    @Override
    protected String getMessageId() {
        return "MatchEstablished";
    }

    @Override
    protected Map<String, JsonNode> getData(JsonNodeFactory factory) {
        // The keys are the JSON field names, and both values come straight from the constructor
        // arguments without any check.
        return Map.of(
                "matchId", factory.textNode(matchId),
                "opponentName", factory.textNode(opponentName)
        );
    }

}
