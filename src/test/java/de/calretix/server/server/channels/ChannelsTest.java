/*
 * Tests the WebSocket channels against the running server. A login token opens the connection
 * channel, which hands out tokens for other channels, and the time channel then pushes
 * CurrentUnixTime messages. Missing, reused or wrong-channel tokens and unknown message ids close
 * the socket with set codes. The tokenless /ws/server channel sends bare digit times and answers
 * each text with a greeting.
 */
package de.calretix.server.server.channels;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.web.socket.CloseStatus;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class ChannelsTest {

    @Autowired
    private TestRestTemplate rest;

    @LocalServerPort
    private int port;

    @Test
    void connectionTokenOpensTimeChannelThatSendsTime() throws Exception {
        var connection = TestSocket.open(port, "/ws/connection", TestSocket.register(rest, "timeUser"));
        var time = TestSocket.open(port, "/ws/time", connection.requestToken("time"));

        var message = time.next();
        assertThat(message.get("$id").asText()).isEqualTo("CurrentUnixTime");
        // The time is in milliseconds and close to the test's clock; the second message shows that
        // the channel keeps sending.
        assertThat(message.get("time").asLong()).isCloseTo(System.currentTimeMillis(), within(5_000L));
        assertThat(time.next().get("$id").asText()).isEqualTo("CurrentUnixTime");
    }

    @Test
    void usedOrForeignTokensAndUnknownMessagesCloseTheChannel() throws Exception {
        var token = TestSocket.register(rest, "rejectedUser");
        var connection = TestSocket.open(port, "/ws/connection", token);
        var matchmakingToken = connection.requestToken("matchmaking");

        assertThat(TestSocket.open(port, "/ws/connection", null).closeCode()).isEqualTo(CloseStatus.NOT_ACCEPTABLE.getCode());
        // The login token already opened a connection channel above, so its second use is refused.
        assertThat(TestSocket.open(port, "/ws/connection", token).closeCode()).isEqualTo(CloseStatus.NOT_ACCEPTABLE.getCode());
        // Tokens are bound to the channel they were requested for.
        assertThat(TestSocket.open(port, "/ws/time", matchmakingToken).closeCode()).isEqualTo(CloseStatus.NOT_ACCEPTABLE.getCode());

        connection.send("{\"$id\":\"Unknown\"}");
        // An unknown $id closes the channel with BAD_DATA instead of being ignored.
        assertThat(connection.closeCode()).isEqualTo(CloseStatus.BAD_DATA.getCode());
    }

    @Test
    void serverSocketSendsTimeAndAnswersWithItsGreeting() throws Exception {
        var server = TestSocket.open(port, "/ws/server", null);
        assertThat(server.messages.poll(5, SECONDS)).containsOnlyDigits();

        // every answer is sent while the time task sends too
        for (int i = 0; i < 200; i++) {
            server.send("hello " + i);
        }
        int greetings = 0;
        long deadline = System.currentTimeMillis() + 5_000;
        // Time messages arrive in between and are skipped; all 200 greetings must arrive within
        // five seconds.
        while (greetings < 200 && System.currentTimeMillis() < deadline) {
            if ("You are Connected to the Tower Defence Server Websocket".equals(server.messages.poll(1, SECONDS))) {
                greetings++;
            }
        }
        assertThat(greetings).isEqualTo(200);
        server.messages.clear();
        // Clearing leaves only new messages, so a fresh time shows that the time task survived the
        // concurrent sends.
        assertThat(server.messages.poll(5, SECONDS)).as("the time goes on").containsOnlyDigits();
    }
}
