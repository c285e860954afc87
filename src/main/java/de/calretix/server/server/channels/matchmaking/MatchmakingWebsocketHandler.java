/*
 * Serves the matchmaking channel. Clients switch searching on or off and accept or decline found
 * matches, while the queue and confirmation services report back through callbacks. Those
 * callbacks find each player's session here and push found, queued, aborted and established
 * messages. A second map, from player to session, is filled after the base class admits a
 * connection, so a callback given only a Player can reach that player's socket. Closing and
 * message handling are synchronized on the handler, so unqueuing a player who disconnects cannot
 * interleave with a message being processed.
 */
package de.calretix.server.server.channels.matchmaking;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.calretix.server.match.confirmation.MatchConfirmationService;
import de.calretix.server.match.queue.MatchQueueService;
import de.calretix.server.player.Player;
import de.calretix.server.server.JsonWebsocketHandler;
import de.calretix.server.server.channels.matchmaking.bi.MatchSetSearchStateMessage;
import de.calretix.server.server.channels.matchmaking.in.MatchAcceptedMessage;
import de.calretix.server.server.channels.matchmaking.out.MatchAbortedMessage;
import de.calretix.server.server.channels.matchmaking.out.MatchEstablishedMessage;
import de.calretix.server.server.channels.matchmaking.out.MatchFoundMessage;
import de.calretix.server.session.Channel;
import de.calretix.server.session.SessionsService;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class MatchmakingWebsocketHandler extends JsonWebsocketHandler {


    /**
     * One entry per player, so a newer connection by the same player replaces the older one, and
     * callbacks then send to the newest session.
     */
    protected final Map<Player, WebSocketSession> playerSessions = new ConcurrentHashMap<>();

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final MatchQueueService matchQueueService;
    private final MatchConfirmationService matchConfirmationService;

    public MatchmakingWebsocketHandler(SessionsService sessionsService, MatchQueueService matchQueueService, MatchConfirmationService matchConfirmationService) {
        super(Channel.MATCHMAKING, sessionsService);
        this.matchQueueService = matchQueueService;
        this.matchConfirmationService = matchConfirmationService;
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        // The base class resolves and stores the player first, and only after that can the reverse
        // entry be added.
        super.afterConnectionEstablished(session);
        var player = this.sessionPlayers.get(session);
        // the session was rejected and closed if no player could be resolved
        if (player == null) return;
        this.playerSessions.put(player, session);
    }

    /**
     * A closed session takes its player out of the queue, unless a newer session of the player has
     * replaced it.
     */
    @Override
    public synchronized void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        // Read before super removes the entry; afterwards this session would no longer map to a
        // player.
        var player = this.sessionPlayers.get(session);
        super.afterConnectionClosed(session, status);
        if (player != null && this.playerSessions.remove(player, session))
            this.matchQueueService.unQueuePlayer(player);
    }

    /**
     * One message at a time: the queue and confirmation services keep plain maps and lists, and
     * their callbacks send on other players' sessions.
     */
    @Override
    protected synchronized void handleTextMessage(WebSocketSession session, TextMessage message) {
        try {
            var payload = message.getPayload();
            // A payload without "$id" makes get return null, so asText throws and the session is
            // closed with BAD_DATA.
            var messageId = this.objectMapper.readTree(payload).get("$id").asText();
            switch (messageId) {
                case MatchSetSearchStateMessage.MESSAGE_ID -> this.handleMatchSetSearchStateMessage(session, payload);
                case MatchAcceptedMessage.MESSAGE_ID -> this.handleMatchAcceptedMessage(session, payload);
                default -> this.closeSession(session, CloseStatus.BAD_DATA);
            }
        } catch (Exception ignored) {
            this.closeSession(session, CloseStatus.BAD_DATA);
        }
    }

    private void handleMatchSetSearchStateMessage(WebSocketSession session, String payload) throws Exception {
        var msg = this.objectMapper.readValue(payload, MatchSetSearchStateMessage.class);
        var player = this.sessionPlayers.get(session);
        // Searching false unqueues the player. Searching true queues the player with four
        // callbacks, which receive a Player rather than this session and therefore look the
        // session up in playerSessions.
        if (!msg.isSearching()) {
            this.matchQueueService.unQueuePlayer(player);
            return;
        }
        this.matchQueueService.queuePlayer(player, this::onFound, this::onQueued, this::onAbort, this::onEstablished);
    }

    /**
     * matchId, created and ttl are passed through to the client unchanged.
     */
    private void onFound(Player player, String matchId, long created, long ttl) throws IOException {
        var session = this.playerSessions.get(player);
        var msg = new MatchFoundMessage(matchId, created, ttl);
        msg.send(session);
    }

    private void onQueued(Player player) throws IOException {
        var session = this.playerSessions.get(player);
        // The queued notice reuses the two-way search-state message with searching set to true as
        // the confirmation.
        var msg = new MatchSetSearchStateMessage(true);
        msg.send(session);
    }

    /**
     * onAbort declares no checked exception, so a failed send of the abort notice is dropped here
     * instead of propagating.
     */
    private void onAbort(Player player, String matchId) {
        var session = this.playerSessions.get(player);
        var msg = new MatchAbortedMessage(matchId);
        try {
            msg.send(session);
        } catch (IOException ignored) {
        }
    }

    private void onEstablished(Player player, String matchId, Player opponent) throws IOException {
        var session = this.playerSessions.get(player);
        // Only the opponent's username is sent to the client.
        var msg = new MatchEstablishedMessage(matchId, opponent.getUsername());
        msg.send(session);
    }

    /**
     * accepted true calls accept and false calls decline, both with the client's match id. An
     * exception from either reaches the catch in handleTextMessage and closes this session with
     * BAD_DATA.
     */
    private void handleMatchAcceptedMessage(WebSocketSession session, String payload) throws Exception {
        var msg = this.objectMapper.readValue(payload, MatchAcceptedMessage.class);
        var player = this.sessionPlayers.get(session);
        if (msg.isAccepted())
            this.matchConfirmationService.accept(player, msg.getMatchId());
        else
            this.matchConfirmationService.decline(player, msg.getMatchId());
    }
}
