/*
 * Streams the current time to each connection on the time channel. When a session opens, a
 * repeating task on a scheduler thread shared by all handler instances sends a TimeMessage every
 * millisecond, and the task is kept in a per-session map. When sending fails or the session is
 * found closed, the task cancels itself and drops its own map entry.
 */
package de.calretix.server.server.channels.time;

import de.calretix.server.server.JsonWebsocketHandler;
import de.calretix.server.session.Channel;
import de.calretix.server.session.SessionsService;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.web.socket.WebSocketSession;

public class TimeWebsocketHandler extends JsonWebsocketHandler {

    /**
     * Concurrent map because both connection setup and the scheduler thread read and write it.
     */
    private final Map<WebSocketSession, ScheduledFuture<?>> sessionTaskMap;
    /**
     * Static with one thread, so all sessions of all handler instances take turns on the same
     * thread, and a slow send delays the others' ticks.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public TimeWebsocketHandler(SessionsService sessionsService) {
        super(Channel.TIME, sessionsService);
        this.sessionTaskMap = new ConcurrentHashMap<>();
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        super.afterConnectionEstablished(session);
        // An initial delay of 0 and a period of 1 ms send the first time at once, then once per
        // millisecond while the task lives.
        ScheduledFuture<?> scheduledTask =
                scheduler.scheduleAtFixedRate(() -> sendCurrentTime(session), 0, 1, TimeUnit.MILLISECONDS);
        this.sessionTaskMap.put(session, scheduledTask);
    }

    private void sendCurrentTime(WebSocketSession session) {
        // With a zero initial delay the first run can come before put, so task may still be null
        // here; the next run then finds it.
        ScheduledFuture<?> task = this.sessionTaskMap.get(session);
        try {
            if (!session.isOpen()) {
                // Throwing here sends a closed session into the same cleanup path as a failed
                // send.
                throw new RuntimeException("Session is not open");
            }
            TimeMessage message = new TimeMessage(System.currentTimeMillis());
            message.send(session);
        } catch (RuntimeException | IOException e) {
            if (task == null) return;
            // cancel(true) stops further runs, and removing the entry leaves the map with no
            // reference to the finished session.
            task.cancel(true);
            this.sessionTaskMap.remove(session);
        }
    }

}
