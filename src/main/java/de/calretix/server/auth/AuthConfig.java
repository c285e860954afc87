/*
 * Configures Spring Security for the server with method-level security, a registry of
 * authenticated sessions and a filter chain for bearer JWTs. Requests under the versioned admin
 * path must be authenticated and every other request passes. Roles for a token come from the
 * injected JWT component's converter.
 */
package de.calretix.server.auth;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.session.RegisterSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.session.HttpSessionEventPublisher;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class AuthConfig {

  private static final String API_VERSION = "v1";
  private final JWT jwt;

  AuthConfig(JWT jwt) {
    this.jwt = jwt;
  }

  @Bean
  public SessionRegistry sessionRegistry() {
    return new SessionRegistryImpl();
  }

  @Bean
  protected SessionAuthenticationStrategy sessionAuthenticationStrategy() {
    // Bean methods of a @Configuration class are proxied, so this call returns the one registry
    // bean rather than a new instance, and the strategy records sessions in the registry other
    // beans see.
    return new RegisterSessionAuthenticationStrategy(sessionRegistry());
  }

  @Bean
  public HttpSessionEventPublisher httpSessionEventPublisher() {
    // Turns servlet session creation and destruction into Spring events, which lets the registry
    // drop sessions once they end.
    return new HttpSessionEventPublisher();
  }

  @Bean
  public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
    return http.csrf(csrf -> csrf.disable())
        .authorizeHttpRequests(auth -> {
          // Matchers are checked in order, so this rule must come before anyRequest; it covers
          // /api/v1/admin and every path below it.
          auth.requestMatchers("/api/" + API_VERSION + "/admin/**").authenticated();
          auth.anyRequest().permitAll();
        })
        .oauth2ResourceServer(oauth2 -> oauth2.jwt(
            jwtConfigurer -> jwtConfigurer.jwtAuthenticationConverter(
                jwt.jwtAuthenticationConverter()
            )
        ))
        .build();
  }
}
