package de.calretix.server.player;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PlayerRepository extends JpaRepository<Player, Long> {

    Player findByUsername(String username);

    boolean existsByUsername(String username);
}
