/*
 * Reads the current request's JWT principal from the security context and returns its raw token
 * value or its preferred_username claim.
 */
package de.calretix.server.auth;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Component;

@Component
public class UserSession {

  public String getToken() {
    return getPrincipal().getTokenValue();
  }

  public String getUsername() {
    return (String) getPrincipal().getClaims().get("preferred_username");
  }

  private Jwt getPrincipal() {
    // Needs an authenticated Jwt principal on the current thread; otherwise this throws.
    return (Jwt) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
  }
}
