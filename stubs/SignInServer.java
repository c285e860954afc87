/*
 * Stand-in for the sign-in server (a Keycloak-style realm), for running the calretix server on this
 * machine. It is not the real sign-in server: it knows no users and checks no passwords. On the JDK
 * alone, listening on 127.0.0.1 only, it serves for the realm "calretix":
 *   GET  /realms/calretix/protocol/openid-connect/certs   the realm's signing key (JWK set)
 *   POST /realms/calretix/protocol/openid-connect/token   form username=...&roles=a,b: an RS256
 *        access token with sub, preferred_username, realm_access.roles, iss, iat and exp
 *   GET  /realms/calretix/protocol/openid-connect/logout  answers 200
 * Start: java stubs/SignInServer.java [port]   (port 8180 unless given)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class SignInServer {

    private static final String REALM_PATH = "/realms/calretix";
    private static final String OIDC_PATH = REALM_PATH + "/protocol/openid-connect";
    private static final String KEY_ID = "stub";
    private static final long TOKEN_SECONDS = 300;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
        String issuer = "http://localhost:" + port + REALM_PATH;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A new key pair is made on each start, unlike Keycloak, which keeps realm keys across
        // restarts, so tokens from an earlier run no longer verify.
        KeyPair keyPair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(OIDC_PATH + "/certs", exchange -> answer(exchange, 200,
                "{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"" + KEY_ID + "\",\"use\":\"sig\",\"alg\":\"RS256\",\"n\":\""
                        + base64Url(publicKey.getModulus()) + "\",\"e\":\"" + base64Url(publicKey.getPublicExponent()) + "\"}]}"));
        // Any username gets a token with whatever roles the form names; grant_type, client id and
        // password, which Keycloak requires, are ignored here.
        server.createContext(OIDC_PATH + "/token", exchange -> {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String username = form.get("username");
            if (!"POST".equals(exchange.getRequestMethod()) || username == null || username.isEmpty()) {
                answer(exchange, 400, "{\"error\":\"invalid_request\"}");
                return;
            }
            String roles = Arrays.stream(form.getOrDefault("roles", "").split(","))
                    .filter(role -> !role.isEmpty())
                    .map(role -> "\"" + escape(role) + "\"")
                    .collect(Collectors.joining(","));
            long now = System.currentTimeMillis() / 1000;
            String claims = "{\"iss\":\"" + issuer + "\",\"sub\":\"" + escape(username) + "\",\"preferred_username\":\""
                    + escape(username) + "\",\"realm_access\":{\"roles\":[" + roles + "]},\"iat\":" + now
                    + ",\"exp\":" + (now + TOKEN_SECONDS) + "}";
            answer(exchange, 200, "{\"access_token\":\"" + sign(keyPair, claims)
                    + "\",\"token_type\":\"Bearer\",\"expires_in\":" + TOKEN_SECONDS + "}");
        });
        // Answers 200 to any method and ignores id_token_hint, which Keycloak validates before
        // logging out.
        server.createContext(OIDC_PATH + "/logout", exchange -> answer(exchange, 200, "{\"logged_out\":true}"));
        server.start();
        System.out.println("Sign-in stand-in serving " + issuer);
    }

    private static String sign(KeyPair keyPair, String claims) throws IOException {
        String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + KEY_ID + "\"}";
        String content = base64Url(header.getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(claims.getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(content.getBytes(StandardCharsets.US_ASCII));
            return content + "." + base64Url(signature.sign());
        } catch (Exception exception) {
            throw new IOException(exception);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String base64Url(BigInteger number) {
        byte[] bytes = number.toByteArray();
        // BigInteger adds a sign byte; a JWK carries the unsigned big-endian value
        return base64Url(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
