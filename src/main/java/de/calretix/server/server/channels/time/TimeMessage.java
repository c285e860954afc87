/*
 * Message carrying one timestamp as a JSON number, sent under the id CurrentUnixTime by the time
 * channel handler.
 */
package de.calretix.server.server.channels.time;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import de.calretix.server.server.JsonMessage;

import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class TimeMessage extends JsonMessage {

    /**
     * Final, so each message holds the single instant it was built with; the handler passes
     * System.currentTimeMillis(), which is in milliseconds.
     */
    private final long time;

    @Override
    protected String getMessageId() {
        return "CurrentUnixTime";
    }

    @Override
    protected Map<String, JsonNode> getData(JsonNodeFactory factory) {
        return Map.of(
                "time", factory.numberNode(time)
        );
    }

}
