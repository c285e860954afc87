/*
 * Base for the JSON websocket channels. A connection is kept only if its handshake carries an
 * Authorization header that the sessions service resolves to a player for this handler's channel;
 * otherwise the connection is closed with NOT_ACCEPTABLE. Admitted sessions are kept with their
 * player in a concurrent map, which subclasses read while handling messages and which loses the
 * entry when the connection closes.
 */
package de.calretix.server.server;

import de.calretix.server.player.Player;
import de.calretix.server.session.Channel;
import de.calretix.server.session.SessionsService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@RequiredArgsConstructor
public abstract class JsonWebsocketHandler extends TextWebSocketHandler {

    private static final Logger logger = LoggerFactory.getLogger(JsonWebsocketHandler.class);


    public final Channel channel;
    protected final SessionsService sessionsService;

    /**
     * Connect, close and message callbacks can run on different threads for different sessions,
     * hence the concurrent map.
     */
    protected final Map<WebSocketSession, Player> sessionPlayers = new ConcurrentHashMap<>();

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        // getFirst gives the first value of the header, or null when the handshake has no
        // Authorization header.
        var jwt = session.getHandshakeHeaders().getFirst("Authorization");
        if (jwt == null) {
            this.closeSession(session, CloseStatus.NOT_ACCEPTABLE);
            return;
        }
        var player = this.sessionsService.getSession(jwt, this.channel);
        if (player.isEmpty()) {
            this.closeSession(session, CloseStatus.NOT_ACCEPTABLE);
            return;
        }
        // Only sessions that passed both checks get an entry, so a lookup for a rejected session
        // returns null.
        this.sessionPlayers.put(session, player.get());
    }

    /**
     * A closed session leaves the map, so it holds only open sessions.
     */
    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        this.sessionPlayers.remove(session);
    }

    protected void closeSession(WebSocketSession session, CloseStatus reason) {
        // Sessions that are already closed are skipped, and a failure while closing is only
        // logged, so error paths that call this do not throw again.
        if (!session.isOpen()) return;
        try {
            session.close(reason);
        } catch (Exception exception) {
            logger.info("Unable to Close the Session", exception);
        }
    }

}
