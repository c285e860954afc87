/*
 * Starts the Spring Boot application and registers one RestTemplate bean for outgoing HTTP calls.
 */
package de.calretix.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
public class ServerApplication {

  public static void main(String[] args) {
    SpringApplication.run(ServerApplication.class, args);
  }

  /**
   * One shared instance, so a test can bind a mock server to the same template that other beans
   * use.
   */
  @Bean
  public RestTemplate restTemplate() {
    return new RestTemplate();
  }
}
