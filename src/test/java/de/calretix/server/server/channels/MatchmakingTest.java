/*
 * Runs matchmaking over real sockets: each player registers, opens the connection channel and uses
 * a requested token to open /ws/matchmaking. Two searching players receive the same MatchFound
 * message, and once both accept, each gets MatchEstablished naming the other. A player who closes
 * the socket after searching must leave the queue.
 */
package de.calretix.server.server.channels;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class MatchmakingTest {

    @Autowired
    private TestRestTemplate rest;

    @LocalServerPort
    private int port;

    /**
     * Every username is registered anew, and registration expects 201, so names must differ
     * between tests and from other test classes that share the cached Spring context.
     */
    private TestSocket matchmaking(String username) throws Exception {
        var connection = TestSocket.open(port, "/ws/connection", TestSocket.register(rest, username));
        return TestSocket.open(port, "/ws/matchmaking", connection.requestToken("matchmaking"));
    }

    @Test
    void twoSearchingPlayersAreMatchedAndEstablishedWhenBothAccept() throws Exception {
        var anna = this.matchmaking("anna");
        var ben = this.matchmaking("ben");

        anna.send("{\"$id\":\"MatchSetSearchState\",\"searching\":true}");
        ben.send("{\"$id\":\"MatchSetSearchState\",\"searching\":true}");
        var annaFound = anna.next();
        var benFound = ben.next();
        assertThat(annaFound.get("$id").asText()).isEqualTo("MatchFound");
        assertThat(annaFound.get("ttl").asLong()).isEqualTo(30_000);
        // The whole messages are equal, so MatchFound carries the same match id and ttl for both
        // players and nothing specific to either.
        assertThat(benFound).isEqualTo(annaFound);

        var matchId = annaFound.get("matchId").asText();
        anna.send("{\"$id\":\"MatchAccepted\",\"matchId\":\"" + matchId + "\",\"accepted\":true}");
        ben.send("{\"$id\":\"MatchAccepted\",\"matchId\":\"" + matchId + "\",\"accepted\":true}");
        // Each side's MatchEstablished names the other player as the opponent.
        var annaEstablished = anna.next();
        assertThat(annaEstablished.get("$id").asText()).isEqualTo("MatchEstablished");
        assertThat(annaEstablished.get("matchId").asText()).isEqualTo(matchId);
        assertThat(annaEstablished.get("opponentName").asText()).isEqualTo("ben");
        assertThat(ben.next().get("opponentName").asText()).isEqualTo("anna");
    }

    @Test
    void aPlayerWhoLeftTheQueueByDisconnectingIsNotMatched() throws Exception {
        var carl = this.matchmaking("carl");
        var dora = this.matchmaking("dora");
        var erik = this.matchmaking("erik");

        carl.send("{\"$id\":\"MatchSetSearchState\",\"searching\":true}");
        carl.close();
        // the server handles the close on its own thread, after the client has its answer
        Thread.sleep(300);
        dora.send("{\"$id\":\"MatchSetSearchState\",\"searching\":true}");
        // Had Carl stayed queued, Dora would have been paired with him, and Erik would get no
        // MatchFound within the five seconds that next waits.
        erik.send("{\"$id\":\"MatchSetSearchState\",\"searching\":true}");
        assertThat(dora.next().get("$id").asText()).isEqualTo("MatchFound");
        assertThat(erik.next().get("$id").asText()).isEqualTo("MatchFound");
    }
}
