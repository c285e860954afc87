/*
 * Under the dev profile, once the bean is built, creates two players with the same fixed password
 * and saves them through the repository.
 */
package de.calretix.server.player;

import jakarta.annotation.PostConstruct;

import java.security.NoSuchAlgorithmException;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("dev")
@AllArgsConstructor
public class PlayerTestData {

    @Autowired
    private PlayerRepository playerRepository;
    @Autowired
    private PlayerService playerService;

    @PostConstruct
    public void loadFixtures() throws NoSuchAlgorithmException {
        Player player1 = new Player();
        player1.setUsername("Player1");
        // setPassword only sets the salt and hash on the object, so it must run before save for
        // them to be stored.
        playerService.setPassword(player1, "1234");
        playerRepository.save(player1);

        Player player2 = new Player();
        player2.setUsername("Player2");
        playerService.setPassword(player2, "1234");
        playerRepository.save(player2);
    }
}
