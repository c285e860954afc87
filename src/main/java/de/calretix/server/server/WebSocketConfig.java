/*
 * Registers the WebSocket handler at /ws/server and accepts handshakes from any origin.
 */
package de.calretix.server.server;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

  @Override
  public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
    // The handler is created here rather than as a bean, so it holds its own session map.
    registry.addHandler(new ServerWebsocketHandler(), "/ws/server").setAllowedOrigins("*");
  }
}
