package de.calretix.server.session;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of the channel tokens signed by JwtService.
 */
@Getter
@Component
public class JwtServiceConfig {

    /**
     * The HMAC secret; at least 32 bytes in UTF-8.
     */
    @Value("${calretix.session.secret}")
    private String secret;

}
