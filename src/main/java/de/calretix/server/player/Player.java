package de.calretix.server.player;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A registered player; two instances of the same stored player are equal by username, so the
 * matchmaking maps keyed by player find a player again after a new connection.
 */
@Entity
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Player {

    /**
     * The generated id is left out of equality, so a new player without an id still compares by
     * username.
     */
    @Id
    @GeneratedValue
    private Long id;

    @EqualsAndHashCode.Include
    private String username;

    private byte[] passwordSalt;

    private byte[] passwordHash;

}
