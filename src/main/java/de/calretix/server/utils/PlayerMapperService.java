/*
 * Converts player entities into API player objects, copying only the username; the list method
 * applies the same copy to each element.
 */
package de.calretix.server.utils;

import de.calretix.server.oas.models.AdministratablePlayer;
import de.calretix.server.player.Player;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PlayerMapperService {
    public List<AdministratablePlayer> mapPlayersToAdministratablePlayers(List<Player> players) {
        List<AdministratablePlayer> administratablePlayers = new ArrayList<>();
        // Output order matches input order, and an empty input list yields an empty result.
        for (Player player : players) {
            AdministratablePlayer apiPlayer = new AdministratablePlayer();
            apiPlayer.setUsername(player.getUsername());
            administratablePlayers.add(apiPlayer);
        }
        return administratablePlayers;
    }

    public AdministratablePlayer mapPlayerToAdministratablePlayer(Player player) {
        AdministratablePlayer administratablePlayer = new AdministratablePlayer();
        // Username is the only field carried over; every other field stays at its default.
        administratablePlayer.setUsername(player.getUsername());
        return administratablePlayer;
    }
}
