package de.calretix.server.session;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.WeakKeyException;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Optional;

import javax.crypto.SecretKey;

import org.springframework.stereotype.Service;

@Service
public class JwtService {

    private final SecretKey secretKey;

    public JwtService(JwtServiceConfig config) throws WeakKeyException {
        // hmacShaKeyFor throws WeakKeyException if the secret is shorter than 256 bits in UTF-8
        // bytes.
        this.secretKey = Keys.hmacShaKeyFor(config.getSecret().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Generates a jwt token for the given username.
     *
     * @param username   The username to generate the token for.
     * @param channel    The channel to grant access to.
     * @param secondsTTL The time to live of the token in seconds.
     *
     * @return The generated token.
     */
    public String generateToken(String username, Channel channel, long secondsTTL) {
        long now = System.currentTimeMillis();
        Date issueDate = new Date(now);
        // Seconds to milliseconds; a 30 s TTL at now=1000 expires at 31000.
        Date expirationDate = new Date(now + secondsTTL * 1000L);
        return Jwts.builder()
                   .subject(username)
                   .claim("channel", channel.getJsonName())
                   .issuedAt(issueDate)
                   .expiration(expirationDate)
                   .signWith(this.secretKey)
                   .compact();
    }

    /**
     * Verifies the given token and returns the username if the token is valid.
     * Token is valid if:
     * - The token is not expired
     * - The token has the given channel.
     *
     * @param token   The token to verify.
     * @param channel The channel to verify.
     *
     * @return The username of the token or an empty optional if the token is invalid.
     */
    public Optional<String> verifyToken(String token, Channel channel) {
        // Throws on bad signature or malformed token; parseSignedClaims also rejects expired
        // tokens with an exception rather than returning empty.
        Claims claims = Jwts.parser()
                            .verifyWith(this.secretKey)
                            .build()
                            .parseSignedClaims(token)
                            .getPayload();

        // Only reached for tokens the parser accepted; returns empty instead of throwing.
        if (claims.getExpiration().before(new Date())) {
            return Optional.empty();
        }

        Channel tokenChannel;
        try {
            // A missing channel claim gives null, which matches no channel and so throws.
            tokenChannel = Channel.fromJsonName(claims.get("channel", String.class));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }

        // A token for one channel must never open another.
        if (!channel.equals(tokenChannel)) {
            return Optional.empty();
        }

        return Optional.of(claims.getSubject());
    }
}
