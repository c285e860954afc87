/*
 * Sends admin requests through MockMvc with the application's security filters under the dev
 * profile; jwt() attaches an authenticated JWT principal without a real sign-in server. The dev
 * data must hold exactly Player1 and Player2 among the names that contain player in any case.
 */
package de.calretix.server.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.jwt;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The admin calls through the application's security chain, with the dev players.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("dev")
class AdminApiControllerTest {

  @Autowired
  private MockMvc mockMvc;

  /**
   * Searches for PLAYER in capitals to check case-insensitive matching, expects 200 and returns
   * the raw body, so callers compare exact JSON, including field order.
   */
  private String search(String order, int page, int pageSize) throws Exception {
    return mockMvc.perform(post("/api/v1/admin/players/search").with(jwt())
            .contentType(MediaType.APPLICATION_JSON)
            .content("{\"username\":\"PLAYER\",\"order\":\"" + order + "\",\"page\":" + page
                + ",\"pageSize\":" + pageSize + "}"))
        .andExpect(status().isOk())
        .andReturn().getResponse().getContentAsString();
  }

  @Test
  void searchPagesPlayersByNamePartInEitherOrder() throws Exception {
    assertThat(search("ascending", 0, 10))
        .isEqualTo("[{\"username\":\"Player1\"},{\"username\":\"Player2\"}]");
    // Page size one, descending: page 0 holds Player2 and page 1 holds Player1, so pages are
    // counted from zero.
    assertThat(search("descending", 0, 1))
        .isEqualTo("[{\"username\":\"Player2\"}]");
    assertThat(search("descending", 1, 1))
        .isEqualTo("[{\"username\":\"Player1\"}]");
  }

  @Test
  void onePlayerByNameOr404() throws Exception {
    // content().json compares leniently, so extra fields in the model would still pass.
    mockMvc.perform(get("/api/v1/admin/players/Player1").with(jwt()))
        .andExpect(status().isOk())
        .andExpect(content().json("{\"username\":\"Player1\"}"));
    mockMvc.perform(get("/api/v1/admin/players/nobody").with(jwt()))
        .andExpect(status().isNotFound());
  }

  @Test
  void adminNeedsAToken() throws Exception {
    // Without jwt(), both endpoints answer 401. The search body is otherwise valid, so the refusal
    // comes from the security chain rather than from the request.
    mockMvc.perform(get("/api/v1/admin/players/Player1"))
        .andExpect(status().isUnauthorized());
    mockMvc.perform(post("/api/v1/admin/players/search").contentType(MediaType.APPLICATION_JSON)
            .content("{\"username\":\"\",\"page\":0,\"pageSize\":1}"))
        .andExpect(status().isUnauthorized());
  }
}
