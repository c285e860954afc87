/*
 * Streams the current epoch milliseconds to each connected WebSocket client from a repeating task,
 * and answers every text message with a fixed greeting. Each session's task is kept in a map so
 * that a failing send can cancel its own task and drop the entry. Sends lock on the session
 * because the scheduler thread and the message thread may write to it at once.
 */
package de.calretix.server.server;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class ServerWebsocketHandler extends TextWebSocketHandler {

  /**
   * Static, so every handler instance shares one thread, and the sends for all sessions run one
   * after another on it.
   */
  private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
  private final Map<WebSocketSession, ScheduledFuture<?>> sessionTaskMap = new ConcurrentHashMap<>();


  @Override
  public void afterConnectionEstablished(WebSocketSession session) throws Exception {
    // No initial delay and a 1 ms period; fixed-rate runs of one task never overlap, and a late
    // run simply starts after the previous one ends.
    ScheduledFuture<?> scheduledTask = scheduler.scheduleAtFixedRate(
        () -> sendCurrentTime(session), 0, 1, TimeUnit.MILLISECONDS
    );
    sessionTaskMap.put(session, scheduledTask);
  }

  @Override
  public void handleTextMessage(WebSocketSession session, TextMessage message) {
    try {
      String responseMessage = "You are Connected to the Tower Defence Server Websocket";
      // the time task sends from another thread, and a session takes one send at a time
      synchronized (session) {
        session.sendMessage(new TextMessage(responseMessage));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void sendCurrentTime(WebSocketSession session) {
    ScheduledFuture<?> task = sessionTaskMap.get(session);
    try {
      synchronized (session) {
        session.sendMessage(new TextMessage(String.valueOf(System.currentTimeMillis())));
      }
    } catch (IllegalStateException | IOException e) {
      // the session is gone, so stop sending to it
      // (a first run before put leaves it to the next run)
      if (task == null) return;
      task.cancel(true);
      sessionTaskMap.remove(session);
    } catch (Exception e) {
      // Any other error is printed, and the task keeps running.
      e.printStackTrace();
    }
  }
}
