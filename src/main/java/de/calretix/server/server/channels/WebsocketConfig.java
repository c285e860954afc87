/*
 * Registers the three JSON websocket handlers with Spring, each at "/ws/" followed by its
 * channel's JSON name, and accepts handshakes from any origin. The handlers are created here with
 * new instead of being looked up as beans, and they share the injected session, queue and
 * confirmation services. As a result, each channel has one handler instance, and its session maps
 * are shared by all connections on that channel.
 */
package de.calretix.server.server.channels;

import de.calretix.server.match.confirmation.MatchConfirmationService;
import de.calretix.server.match.queue.MatchQueueService;
import de.calretix.server.server.JsonWebsocketHandler;
import de.calretix.server.server.channels.connection.ConnectionWebsocketHandler;
import de.calretix.server.server.channels.matchmaking.MatchmakingWebsocketHandler;
import de.calretix.server.server.channels.time.TimeWebsocketHandler;
import de.calretix.server.session.SessionsService;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
@RequiredArgsConstructor
public class WebsocketConfig implements WebSocketConfigurer {

    private static final String CHANNEL_BASE_PATH = "/ws/";

    @Autowired
    private final SessionsService sessionsService;

    @Autowired
    private final MatchQueueService matchQueueService;

    @Autowired
    private final MatchConfirmationService matchConfirmationService;


    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // The matchmaking handler is the only one that also needs the queue and confirmation
        // services, because its callbacks react to queue and confirmation events.
        this.registerJsonChannel(registry, new ConnectionWebsocketHandler(this.sessionsService));
        this.registerJsonChannel(registry, new MatchmakingWebsocketHandler(this.sessionsService, this.matchQueueService, this.matchConfirmationService));
        this.registerJsonChannel(registry, new TimeWebsocketHandler(this.sessionsService));

    }

    /**
     * The path comes from the handler's own channel, so a handler and its URL cannot drift apart.
     * For example, a channel whose getJsonName returns "time" is served at "/ws/time".
     */
    private void registerJsonChannel(WebSocketHandlerRegistry registry, JsonWebsocketHandler handler) {
        registry.addHandler(handler, CHANNEL_BASE_PATH + handler.channel.getJsonName())
                .setAllowedOrigins("*");
    }
}
