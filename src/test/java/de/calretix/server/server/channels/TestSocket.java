/*
 * Wraps one client WebSocket session for the tests. open performs the handshake with the token as
 * the raw Authorization header, text messages pile up in a blocking queue in arrival order, and
 * the close status completes a future. register logs in to get the connection token, and
 * requestToken exchanges it on the connection channel for another channel's token. next, closeCode
 * and close each wait at most five seconds, so a silent server fails a test instead of hanging it.
 */
package de.calretix.server.server.channels;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * A WebSocket client as the game's clients use it: the channel token in the handshake header.
 */
public class TestSocket extends TextWebSocketHandler {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Public so tests can read non-JSON payloads directly and clear the backlog.
     */
    public final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    /**
     * Holds the first close status; later completions have no effect.
     */
    public final CompletableFuture<CloseStatus> closed = new CompletableFuture<>();
    private WebSocketSession session;

    /**
     * Registers the player and logs in, giving the connection channel token.
     */
    public static String register(TestRestTemplate rest, String username) {
        // The password is derived from the name, so the same body serves both registration and
        // login.
        var body = Map.of("username", username, "password", "pw-" + username);
        assertThat(rest.postForEntity("/api/v1/player/register", body, Void.class).getStatusCode())
                .isEqualTo(HttpStatus.CREATED);
        return rest.postForObject("/api/v1/player/login", body, JsonNode.class).get("token").asText();
    }

    public static TestSocket open(int port, String path, String token) throws Exception {
        var socket = new TestSocket();
        var headers = new WebSocketHttpHeaders();
        if (token != null) {
            headers.add("Authorization", token);
        }
        // Blocks until the handshake finishes and throws on timeout. A server that refuses the
        // token still lets the handshake finish, and the refusal shows up in closed.
        socket.session = new StandardWebSocketClient()
                .execute(socket, headers, URI.create("ws://localhost:" + port + path))
                .get(5, SECONDS);
        return socket;
    }

    /**
     * Asks the connection channel for a token of another channel.
     */
    public String requestToken(String channel) throws Exception {
        this.send("{\"$id\":\"RequestConnectionToken\",\"channel\":\"" + channel + "\"}");
        // Takes whatever message comes next, so any earlier unread message makes the assertions
        // fail.
        var answer = this.next();
        assertThat(answer.get("$id").asText()).isEqualTo("ProvidedConnectionToken");
        assertThat(answer.get("channel").asText()).isEqualTo(channel);
        return answer.get("token").asText();
    }

    public void send(String payload) throws Exception {
        this.session.sendMessage(new TextMessage(payload));
    }

    public void close() throws Exception {
        this.session.close();
        // Waits until the close reaches this client before the test goes on.
        this.closed.get(5, SECONDS);
    }

    public JsonNode next() throws Exception {
        // poll gives null after five seconds, which fails the assertion.
        var payload = this.messages.poll(5, SECONDS);
        assertThat(payload).as("a message within 5 s").isNotNull();
        return objectMapper.readTree(payload);
    }

    public int closeCode() throws Exception {
        return this.closed.get(5, SECONDS).getCode();
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) {
        this.messages.add(message.getPayload());
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        this.closed.complete(status);
    }
}
