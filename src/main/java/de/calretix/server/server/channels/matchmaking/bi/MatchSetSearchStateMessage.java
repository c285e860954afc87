package de.calretix.server.server.channels.matchmaking.bi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import de.calretix.server.server.JsonMessage;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Built both from an incoming message (Jackson takes the no-argument constructor) and locally; the
 * public constructor fills in the fixed id.
 */
@NotNull
@AllArgsConstructor
@NoArgsConstructor
public class MatchSetSearchStateMessage extends JsonMessage {

    public static final String MESSAGE_ID = "MatchSetSearchState";

    @Getter
    @JsonProperty("$id")
    private String messageId;

    @Getter
    private boolean searching;

    /**
     * Outgoing use always carries MESSAGE_ID as its "$id".
     */
    public MatchSetSearchStateMessage(boolean searching) {
        this(MESSAGE_ID, searching);
    }

    @Override
    protected Map<String, JsonNode> getData(JsonNodeFactory factory) {
        // Only the searching flag goes into the data map; the id is sent by the base class.
        return Map.of("searching", factory.booleanNode(searching));
    }
}
