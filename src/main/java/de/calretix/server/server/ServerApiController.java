/*
 * Serves the generated server API under the configured base path, /api/v1 by default. Registration
 * rejects a taken username, hashes the password and saves the new player. Login checks the
 * password and opens a connection session, whose token is returned. The health check reports okay
 * whenever the controller answers.
 */
package de.calretix.server.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.calretix.server.oas.ServerApi;
import de.calretix.server.oas.models.ConnectionToken;
import de.calretix.server.oas.models.PlayerLoginData;
import de.calretix.server.oas.models.PlayerRegistrationData;
import de.calretix.server.oas.models.ServerHealth;
import de.calretix.server.player.Player;
import de.calretix.server.player.PlayerRepository;
import de.calretix.server.player.PlayerService;
import de.calretix.server.session.Channel;
import de.calretix.server.session.SessionsService;

import jakarta.servlet.http.HttpServletRequest;

import java.security.NoSuchAlgorithmException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.api.base-path:/api/v1}")
public class ServerApiController implements ServerApi {

  @Autowired
  private PlayerRepository playerRepository;

  @Autowired
  private PlayerService playerService;

  @Autowired
  private SessionsService sessionsService;

  @Override
  public Optional<ObjectMapper> getObjectMapper() {
    return Optional.empty();
  }

  @Override
  public Optional<HttpServletRequest> getRequest() {
    return Optional.empty();
  }

  @Override
  public ResponseEntity<Void> playerRegister(PlayerRegistrationData body) {
    // A taken username gives 409 with no body, and nothing is saved.
    if (playerRepository.existsByUsername(body.getUsername())) {
      return new ResponseEntity<>(HttpStatus.CONFLICT);
    }
    Player newPlayer = new Player();
    newPlayer.setUsername(body.getUsername());
    try {
      // Thrown only when the platform has no SHA-512 provider; the player is then not saved and
      // the caller gets 500.
      playerService.setPassword(newPlayer, body.getPassword());
    } catch (NoSuchAlgorithmException exception) {
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
    playerRepository.save(newPlayer);
    return new ResponseEntity<>(HttpStatus.CREATED);
  }

  @Override
  public ResponseEntity<ConnectionToken> playerLogin(PlayerLoginData body) {
    Player player = playerRepository.findByUsername(body.getUsername());
    try {
      // The null check short-circuits, so an unknown user never reaches checkPassword, and both
      // cases answer 401 so the reply does not reveal which one failed.
      if (player == null || !playerService.checkPassword(player, body.getPassword())) {
        return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
      }
    } catch (NoSuchAlgorithmException exception) {
      return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
    ConnectionToken token = new ConnectionToken();
    // The token string comes from the session service for the CONNECTION channel and is returned
    // in the 200 body.
    token.setToken(sessionsService.createSession(player, Channel.CONNECTION));
    return ResponseEntity.ok(token);
  }

  @Override
  public ResponseEntity<ServerHealth> serverGetHealthcheck() {
    ServerHealth health = new ServerHealth();
    health.setOkay(true);
    return ResponseEntity.ok(health);
  }
}
