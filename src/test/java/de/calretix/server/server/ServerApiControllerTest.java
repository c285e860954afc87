/*
 * Calls the public server and player endpoints over real HTTP on a random port with the dev
 * profile. Health returns an exact JSON body, registering a name succeeds once and conflicts the
 * second time, and login returns a token only for a stored name with its password.
 */
package de.calretix.server.server;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("dev")
class ServerApiControllerTest {

  @Autowired
  private TestRestTemplate rest;

  @Test
  void healthIsOkay() {
    assertThat(rest.getForObject("/api/v1/server/health", String.class)).isEqualTo("{\"okay\":true}");
  }

  @Test
  void registerStoresNewNameOnceAndRefusesItAgain() {
    // The name must be new to the running server, since the first call expects 201.
    var body = Map.of("username", "registerTest", "password", "secret");
    assertThat(rest.postForEntity("/api/v1/player/register", body, Void.class).getStatusCode())
        .isEqualTo(HttpStatus.CREATED);
    assertThat(rest.postForEntity("/api/v1/player/register", body, Void.class).getStatusCode())
        .isEqualTo(HttpStatus.CONFLICT);
  }

  @Test
  void loginGivesTokenOnlyForTheRightPassword() {
    var login = rest.postForEntity("/api/v1/player/login",
        Map.of("username", "Player1", "password", "1234"), JsonNode.class);
    assertThat(login.getStatusCode()).isEqualTo(HttpStatus.OK);
    assertThat(login.getBody().get("token").asText()).isNotBlank();

    // A wrong password and an unknown name both give 401, so the answer does not show which of the
    // two failed.
    assertThat(rest.postForEntity("/api/v1/player/login",
        Map.of("username", "Player1", "password", "wrong"), String.class).getStatusCode())
        .isEqualTo(HttpStatus.UNAUTHORIZED);
    assertThat(rest.postForEntity("/api/v1/player/login",
        Map.of("username", "nobody", "password", "1234"), String.class).getStatusCode())
        .isEqualTo(HttpStatus.UNAUTHORIZED);
  }
}
