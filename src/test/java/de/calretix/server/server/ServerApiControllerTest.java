package de.calretix.server.server;

import static org.assertj.core.api.Assertions.assertThat;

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
    var body = Map.of("username", "registerTest", "password", "secret");
    assertThat(rest.postForEntity("/api/v1/player/register", body, Void.class).getStatusCode())
        .isEqualTo(HttpStatus.CREATED);
    assertThat(rest.postForEntity("/api/v1/player/register", body, Void.class).getStatusCode())
        .isEqualTo(HttpStatus.CONFLICT);
  }
}
