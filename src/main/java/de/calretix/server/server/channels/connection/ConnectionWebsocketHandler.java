/*
 * Serves the connection channel, where an admitted client asks for a token for another channel.
 * The "$id" of each message picks the handler. The request is then read into a typed message, the
 * sessions service creates a token for the sender's player on the requested channel, and that
 * token is sent back. An unknown "$id", or any failure while parsing, creating the token or
 * sending, closes the session with BAD_DATA.
 */
package de.calretix.server.server.channels.connection;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.calretix.server.server.JsonWebsocketHandler;
import de.calretix.server.server.channels.connection.in.RequestConnectionTokenMessage;
import de.calretix.server.server.channels.connection.out.ProvidedConnectionTokenMessage;
import de.calretix.server.session.Channel;
import de.calretix.server.session.SessionsService;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class ConnectionWebsocketHandler extends JsonWebsocketHandler {

    private final ObjectMapper objectMapper = new ObjectMapper();

    public ConnectionWebsocketHandler(SessionsService sessionsService) {
        super(Channel.CONNECTION, sessionsService);
    }


    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) {
        try {
            var payload = message.getPayload();
            // If the payload has no "$id", get returns null and asText throws, so the catch below
            // closes the session.
            var messageId = this.objectMapper.readTree(payload).get("$id").asText();
            switch (messageId) {
                case RequestConnectionTokenMessage.MESSAGE_ID -> this.handleRequestConnectionToken(session, payload);
                default -> this.closeSession(session, CloseStatus.BAD_DATA);
            }
        } catch (Exception ignored) {
            this.closeSession(session, CloseStatus.BAD_DATA);
        }
    }

    private void handleRequestConnectionToken(WebSocketSession session, String payload) throws Exception {
        // The payload is parsed a second time into the typed message. ObjectMapper fails on
        // unknown properties by default, so extra fields also end in BAD_DATA.
        var msg = this.objectMapper.readValue(payload, RequestConnectionTokenMessage.class);
        var player = this.sessionPlayers.get(session);
        // The returned token is the value a client would send as the Authorization header when it
        // opens the requested channel.
        var jwt = this.sessionsService.createSession(player, msg.getChannel());
        new ProvidedConnectionTokenMessage(msg.getChannel(), jwt).send(session);
    }
}
