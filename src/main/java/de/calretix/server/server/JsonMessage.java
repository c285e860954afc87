/*
 * Turns an outgoing websocket message into one flat JSON object: the subclass supplies a type id,
 * stored under "$id", and a map of further fields, and send writes the resulting text to a
 * session.
 */
package de.calretix.server.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Map;

import lombok.NoArgsConstructor;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

@NoArgsConstructor
public abstract class JsonMessage {


    protected abstract String getMessageId();

    protected abstract Map<String, JsonNode> getData(JsonNodeFactory factory);

    /**
     * The whole payload goes out as one text frame, and any IOException from the session reaches
     * the caller.
     */
    public void send(WebSocketSession session) throws IOException {
        session.sendMessage(new TextMessage(this.getPayload()));
    }

    public String getPayload() {
        var factory = new JsonNodeFactory(false);
        // The "$id" field is written before the data fields, so the loop below can drop any data
        // entry that uses that key.
        ObjectNode msg = factory.objectNode().put("$id", this.getMessageId());
        for (var entry : this.getData(factory).entrySet()) {
            // the message id is reserved and must not be overwritten by the data
            if (entry.getKey().equals("$id")) continue;
            msg.set(entry.getKey(), entry.getValue());
        }
        return msg.toString();
    }
}
