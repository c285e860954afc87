/*
 * Stores and checks salted SHA-512 password hashes on Player objects. setPassword writes a fresh
 * salt and hash, and checkPassword recomputes the hash with the stored salt and compares the
 * bytes; neither method saves the player.
 */
package de.calretix.server.player;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlayerService {

  @Autowired
  private PlayerRepository playerRepository;

  private final SecureRandom random;

  public PlayerService(PlayerRepository playerRepository) {
    this.playerRepository = playerRepository;
    this.random = new SecureRandom();
  }

  public boolean checkPassword(Player player, String password) throws NoSuchAlgorithmException {
    return Arrays.equals(
        hashPassword(
            player.getPasswordSalt(),
            password.getBytes(StandardCharsets.UTF_8)
        ),
        player.getPasswordHash()
    );
  }

  public void setPassword(Player player, String password) throws NoSuchAlgorithmException {
    // Each call makes a new random 16-byte salt, so equal passwords give different stored hashes.
    byte[] salt = new byte[16];
    random.nextBytes(salt);
    byte[] passwordHash = hashPassword(salt, password.getBytes(StandardCharsets.UTF_8));
    player.setPasswordSalt(salt);
    player.setPasswordHash(passwordHash);
  }

  private static byte[] hashPassword(byte[] salt, byte[] password) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-512");
    // The digest covers the salt followed by the password bytes and gives 64 bytes; checkPassword
    // must feed the same order to match.
    md.update(salt);
    return md.digest(password);
  }
}
