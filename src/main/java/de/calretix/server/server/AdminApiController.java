/*
 * Serves the admin player endpoints under the configured base path, which is /api/v1 unless set
 * otherwise. A search reads one page of players whose username contains the filter text in any
 * case, sorted by username in the direction that the order maps to, and maps the entities to
 * AdministratablePlayer models. A single lookup by exact username gives 404 when nothing matches.
 */
package de.calretix.server.server;

import de.calretix.server.oas.AdminApi;
import de.calretix.server.oas.models.AdministratablePlayer;
import de.calretix.server.oas.models.PlayerFilter;
import de.calretix.server.player.Player;
import de.calretix.server.player.PlayerRepository;
import de.calretix.server.utils.OrderToDirectionMapperService;
import de.calretix.server.utils.PlayerMapperService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.api.base-path:/api/v1}")
public class AdminApiController implements AdminApi {

  @Autowired
  private PlayerRepository playerRepository;

  @Autowired
  private PlayerMapperService playerMapperService;

  @Autowired
  private OrderToDirectionMapperService orderToDirectionMapperService;

  @Override
  public ResponseEntity<List<AdministratablePlayer>> adminSearchPlayers(PlayerFilter body) {
    // Username is the only sort key, so the filter's order picks just the direction.
    Sort sort = Sort.by(orderToDirectionMapperService.orderToDirection(body.getOrder()), "username");
    // The page index is zero-based: with descending order and page size one, page 0 gives Player2
    // and page 1 gives Player1 in the dev data. getContent drops the paging totals, and a page
    // past the end gives an empty list.
    List<Player> players = playerRepository.findByUsernameContainingIgnoreCase(
        body.getUsername(), PageRequest.of(body.getPage(), body.getPageSize(), sort)
    ).getContent();
    return ResponseEntity.ok(playerMapperService.mapPlayersToAdministratablePlayers(players));
  }

  @Override
  public ResponseEntity<AdministratablePlayer> adminGetPlayer(String username) {
    Player player = playerRepository.findByUsername(username);
    // The repository yields null for an unknown name, and the 404 carries no body.
    if (player == null) {
      return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }
    return ResponseEntity.ok(playerMapperService.mapPlayerToAdministratablePlayer(player));
  }
}
