/*
 * Handles two parts of OpenID Connect auth. On logout it calls the provider's end-session
 * endpoint, built from the principal's issuer, with the ID token as hint, and prints whether the
 * provider answered with a 2xx status. Its converter factory turns the roles listed under a
 * token's realm_access claim into ROLE_-prefixed authorities for the resource server that
 * AuthConfig sets up.
 */
package de.calretix.server.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class JWT implements LogoutHandler {

  private static final String REALM_ACCESS_CLAIM = "realm_access";
  private static final String ROLES_CLAIM = "roles";
  private static final String ROLE_PREFIX = "ROLE_";
  private static final String OIDC_LOGOUT_ROUTE = "/protocol/openid-connect/logout";
  private static final String OIDC_TOKEN_HINT_QUERY_PARAMETER = "id_token_hint";

  @Autowired
  private RestTemplate template;

  @Override
  public void logout(
      HttpServletRequest request,
      HttpServletResponse response,
      Authentication authentication
  ) {
    // Works only for an OIDC login: a principal of another type, such as a bearer Jwt, fails this
    // cast with ClassCastException.
    OidcUser user = (OidcUser) authentication.getPrincipal();
    // The issuer URL with the fixed logout path appended; the ID token value is then added as the
    // id_token_hint query parameter.
    String endSessionEndpoint = user.getIssuer() + OIDC_LOGOUT_ROUTE;
    UriComponentsBuilder builder = UriComponentsBuilder
        .fromUriString(endSessionEndpoint)
        .queryParam(OIDC_TOKEN_HINT_QUERY_PARAMETER, user.getIdToken().getTokenValue());
    // Blocking GET through the injected template; the body is read as a String, but only the
    // status is used.
    ResponseEntity<String> logoutResponse = template.getForEntity(
        builder.toUriString(), String.class
    );
    if (logoutResponse.getStatusCode().is2xxSuccessful()) {
      System.out.println("Logged out successfully");
    } else {
      System.out.println("Failed to logout");
    }
  }

  public JwtAuthenticationConverter jwtAuthenticationConverter() {
    JwtAuthenticationConverter jwtAuthenticationConverter = new JwtAuthenticationConverter();
    jwtAuthenticationConverter.setJwtGrantedAuthoritiesConverter(
        jwt -> {
          final List<GrantedAuthority> grantedAuthorities = new ArrayList<>();
          final Map<String, Object> realmAccess = jwt.getClaim(REALM_ACCESS_CLAIM);

          // A token without realm_access, or without a roles entry in it, still authenticates but
          // carries no authorities.
          if (realmAccess == null || !realmAccess.containsKey(ROLES_CLAIM)) {
            return grantedAuthorities;
          }
          final Object rolesClaim = realmAccess.get(ROLES_CLAIM);

          // Also rejects a null roles value, since instanceof is false for null.
          if (!(rolesClaim instanceof List)) {
            return grantedAuthorities;
          }
          for (final Object role : (List<?>) rolesClaim) {
            assert role instanceof String;
            // For roles ["admin", "player"] this yields ROLE_admin and ROLE_player, the form that
            // hasRole("admin") checks for.
            grantedAuthorities.add(new SimpleGrantedAuthority(ROLE_PREFIX + role));
          }
          return grantedAuthorities;
        }
    );
    return jwtAuthenticationConverter;
  }
}
