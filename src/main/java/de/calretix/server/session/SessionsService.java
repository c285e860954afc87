/*
 * Hands out single-use, short-lived tokens that bind a player to one channel. createSession signs
 * a JWT, records its channel and player in two maps, and schedules a task that purges both after
 * thirty seconds. getSession must then be called with the same token and channel: it checks the
 * recorded grant, verifies the token and its username, and on success removes all three entries,
 * so a second call with that token finds nothing. All three maps are concurrent, and one static
 * scheduler thread runs every purge.
 */
package de.calretix.server.session;

import de.calretix.server.player.Player;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SessionsService {

    /**
     * Serves as both the token lifetime and the purge delay: 30 gives an expiry 30 000 ms after
     * issue and a purge 30 s after creation.
     */
    private static final int TIME_TO_LIVE_SECONDS = 30;

    private final Map<String, Channel> tokenGrants;

    private final Map<String, Player> sessions;

    private final Map<String, ScheduledFuture<?>> tokenGarbageCollectors;

    @Autowired
    private final JwtService jwtService;
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public SessionsService(JwtService jwtService) {
        this.tokenGrants = new ConcurrentHashMap<>();
        this.sessions = new ConcurrentHashMap<>();
        this.tokenGarbageCollectors = new ConcurrentHashMap<>();
        this.jwtService = jwtService;
    }

    public String createSession(Player player, Channel channel) {
        String jwt = this.jwtService.generateToken(player.getUsername(), channel, TIME_TO_LIVE_SECONDS);
        // Identical claims produce an identical signed token, and refusing the repeat keeps a new
        // grant from overwriting one still waiting.
        if (this.tokenGrants.containsKey(jwt)) {
            throw new IllegalStateException("The exact same JWT allready exists");
        }
        this.tokenGrants.put(jwt, channel);
        this.sessions.put(jwt, player);
        // Drop the unused grant once its time to live has passed.
        this.tokenGarbageCollectors.put(jwt,
                scheduler.schedule(() -> {
                    this.tokenGrants.remove(jwt);
                    this.sessions.remove(jwt);
                    this.tokenGarbageCollectors.remove(jwt);
                }, TIME_TO_LIVE_SECONDS, TimeUnit.SECONDS));
        return jwt;
    }

    public Optional<Player> getSession(String jwt, Channel channel) {
        Channel grantedChannel = this.tokenGrants.get(jwt);
        // Checked before signature verification, so unknown, expired-and-purged or already used
        // tokens are rejected from the map alone.
        if (grantedChannel == null || !grantedChannel.equals(channel)) {
            return Optional.empty();
        }

        Optional<String> username = this.jwtService.verifyToken(jwt, channel);
        if (username.isEmpty()) {
            return Optional.empty();
        }

        Player player = this.sessions.get(jwt);
        if (!Objects.equals(player.getUsername(), username.get())) {
            return Optional.empty();
        }

        ScheduledFuture<?> garbageCollector = this.tokenGarbageCollectors.get(jwt);
        if (garbageCollector != null && !garbageCollector.isCancelled() && !garbageCollector.isDone()) {
            // cancel(false) lets a purge that is already running finish; the removals below then
            // repeat its work without harm.
            garbageCollector.cancel(false);
        }
        this.tokenGarbageCollectors.remove(jwt);
        this.tokenGrants.remove(jwt);
        this.sessions.remove(jwt);

        return Optional.of(player);
    }

}
