/*
 * Checks the sign-in helpers inside the full Spring context. The JWT bean's converter turns the
 * realm_access roles claim into ROLE_ authorities, and UserSession reads the bearer token value
 * and preferred_username from the current security context. Logout calls the issuer's end-session
 * endpoint with the ID token as hint, through the shared RestTemplate.
 */
package de.calretix.server.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

@SpringBootTest
class SignInHelpersTest {

  @Autowired
  private JWT jwt;

  @Autowired
  private UserSession userSession;

  @Autowired
  private RestTemplate restTemplate;

  /**
   * Builds a token with a fixed value and username; realm_access is added only when given, so null
   * tests a token without that claim.
   */
  private static Jwt token(Object realmAccess) {
    var builder = Jwt.withTokenValue("token-value").header("alg", "RS256").claim("preferred_username", "admin");
    return (realmAccess == null ? builder : builder.claim("realm_access", realmAccess)).build();
  }

  private List<String> authorities(Object realmAccess) {
    return jwt.jwtAuthenticationConverter().convert(token(realmAccess)).getAuthorities().stream()
        .map(GrantedAuthority::getAuthority).toList();
  }

  @AfterEach
  void clearContext() {
    // The security context is bound to the thread, so without clearing, an authentication set by
    // one test would be seen by the next test on the same thread.
    SecurityContextHolder.clearContext();
  }

  @Test
  void realmRolesBecomeRoleAuthoritiesAndAnythingElseNone() {
    // Each role in a roles list becomes ROLE_ plus its name, in order. A missing claim, roles
    // under another key, or roles given as a plain string instead of a list give no authorities.
    assertThat(authorities(Map.of("roles", List.of("admin", "support")))).containsExactly("ROLE_admin", "ROLE_support");
    assertThat(authorities(null)).isEmpty();
    assertThat(authorities(Map.of("groups", List.of("admin")))).isEmpty();
    assertThat(authorities(Map.of("roles", "admin"))).isEmpty();
  }

  @Test
  void userSessionGivesTheBearerTokenAndItsUsername() {
    SecurityContextHolder.getContext().setAuthentication(new JwtAuthenticationToken(token(null)));
    assertThat(userSession.getToken()).isEqualTo("token-value");
    assertThat(userSession.getUsername()).isEqualTo("admin");
  }

  @Test
  void logoutCallsTheIssuersLogoutWithTheIdTokenHint() {
    // The mock server replaces the request factory of the injected RestTemplate, so it catches the
    // call only because logout uses that same bean; verify fails if the expected request was never
    // made.
    var server = MockRestServiceServer.bindTo(restTemplate).build();
    server.expect(requestTo("http://localhost:8180/realms/calretix/protocol/openid-connect/logout?id_token_hint=id-token"))
        .andRespond(withSuccess());
    var idToken = OidcIdToken.withTokenValue("id-token")
        .issuer("http://localhost:8180/realms/calretix").subject("admin").build();

    jwt.logout(null, null, new TestingAuthenticationToken(new DefaultOidcUser(List.of(), idToken), null));

    server.verify();
  }
}
