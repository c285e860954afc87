/*
 * Spring Data JPA derives a query from each method name, looking up Player rows by username.
 */
package de.calretix.server.player;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PlayerRepository extends JpaRepository<Player, Long> {


    Player findByUsername(String username);

    boolean existsByUsername(String username);

    /**
     * Case-insensitive substring match on username, returned one page at a time as the Pageable
     * sets.
     */
    Page<Player> findByUsernameContainingIgnoreCase(String username, Pageable pageable);
}
