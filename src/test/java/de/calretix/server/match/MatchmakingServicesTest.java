/*
 * Drives the queue and confirmation services directly, without Spring. Every queued player gets
 * four callbacks that append to an ordered event log and remember the latest match id per
 * username; the tests then call accept and decline and compare the log. The first queuing of a
 * player logs nothing, while a match found, a requeue, an abort and an establishment each log an
 * event. JUnit makes a new instance per test, so each test starts with an empty queue and log.
 */
package de.calretix.server.match;

import static org.assertj.core.api.Assertions.assertThat;

import de.calretix.server.match.confirmation.MatchConfirmationService;
import de.calretix.server.match.queue.MatchQueueService;
import de.calretix.server.player.Player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The queue and confirmation rules, with the services joined as the matchmaking handler joins them.
 */
class MatchmakingServicesTest {

    private final MatchConfirmationService confirmation = new MatchConfirmationService();
    private final MatchQueueService queue = new MatchQueueService(this.confirmation);
    private final List<String> events = new ArrayList<>();
    private final Map<String, String> matchIds = new HashMap<>();

    private Player search(String username) {
        var player = new Player();
        player.setUsername(username);
        this.search(player);
        return player;
    }

    /**
     * The callbacks stand, in turn, for a found match (with id, creation and ttl), a requeue, an
     * abort and an establishment with the opponent. The last one throws for the name unreachable,
     * to act as a failed send.
     */
    private void search(Player player) {
        this.queue.queuePlayer(
                player,
                (p, matchId, created, ttl) -> {
                    this.events.add("found " + p.getUsername());
                    this.matchIds.put(p.getUsername(), matchId);
                },
                p -> this.events.add("queued " + p.getUsername()),
                (p, matchId) -> this.events.add("aborted " + p.getUsername()),
                (p, matchId, opponent) -> {
                    if (p.getUsername().equals("unreachable")) {
                        throw new IOException("gone");
                    }
                    this.events.add("established " + p.getUsername() + " with " + opponent.getUsername());
                }
        );
    }

    @Test
    void declineRequeuesOnlyThePlayerWhoAccepted() {
        var anna = this.search("anna");
        var ben = this.search("ben");
        var matchId = this.matchIds.get("anna");

        this.confirmation.accept(anna, matchId);
        // Ben declines after Anna accepted: Anna is told of the abort and queued again, Ben is
        // not, and Cleo then pairs with Anna under a new match id.
        this.confirmation.decline(ben, matchId);
        this.search("cleo");

        assertThat(this.events).containsExactly(
                "found anna", "found ben", "aborted anna", "queued anna", "found anna", "found cleo");
        assertThat(this.matchIds.get("cleo")).isEqualTo(this.matchIds.get("anna")).isNotEqualTo(matchId);
    }

    @Test
    void declineBeatsWaitingAndNobodyUndecidedIsRequeued() {
        var anna = this.search("anna");
        var ben = this.search("ben");
        var matchId = this.matchIds.get("anna");

        // Anna had not yet accepted when Ben declined, so nobody is requeued, and her later accept
        // starts nothing.
        this.confirmation.decline(ben, matchId);
        this.confirmation.accept(anna, matchId);

        assertThat(this.events).containsExactly("found anna", "found ben");
    }

    @Test
    void bothAcceptingEstablishesEachEvenWhenOneSendFails() {
        var unreachable = this.search("unreachable");
        var ben = this.search("ben");
        var matchId = this.matchIds.get("ben");

        // The throwing callback drops unreachable's event, yet Ben is still established.
        this.confirmation.accept(unreachable, matchId);
        this.confirmation.accept(ben, matchId);

        assertThat(this.events).containsExactly("found unreachable", "found ben", "established ben with unreachable");
    }

    @Test
    void searchingTwiceQueuesOnceAndAWrongMatchIdChangesNothingForTheOther() {
        var anna = this.search("anna");
        // A second search with the same player must not pair that player with itself.
        this.search(anna);
        assertThat(this.events).isEmpty();

        var ben = this.search("ben");
        // Ben's accept under a wrong id is ignored, so Anna's accept alone leaves the match
        // waiting.
        this.confirmation.accept(ben, "wrong");
        this.confirmation.accept(anna, this.matchIds.get("anna"));

        assertThat(this.events).containsExactly("found anna", "found ben");
    }
}
