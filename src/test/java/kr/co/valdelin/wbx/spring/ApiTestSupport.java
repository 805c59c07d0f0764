/*
 * Base class for API tests. It boots the whole application under the test profile with MockMvc, so
 * requests pass through the real filter chain, JwtFilter included, without a network server. The
 * helpers build JSON requests, parse responses into Jackson trees, and chain register, login and
 * token extraction. Helpers that expect 200 fail the test at once on any other status, while login
 * leaves the status check to its caller.
 */
package kr.co.valdelin.wbx.spring;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The whole application on H2, driven through its HTTP API. */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class ApiTestSupport {

    /**
     * Shared password for every account the helpers register; it must pass the password policy,
     * because register expects 200.
     */
    protected static final String PASSWORD = "Passw0rd!";

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper objectMapper;

    /** Sends a JSON body (none when null) with a bearer token (none when null). */
    protected ResultActions call(HttpMethod method, String url, String token, Object body) throws Exception {
        MockHttpServletRequestBuilder req = request(method, url);
        if (token != null) {
            // Uses the same "Bearer " prefix, space included, that JwtFilter looks for.
            req.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            // Serialized with the application's ObjectMapper, so map keys such as full_name are
            // sent exactly as written.
            req.contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
        }
        return mvc.perform(req);
    }

    protected JsonNode read(ResultActions result) throws Exception {
        return objectMapper.readTree(result.andReturn().getResponse().getContentAsString());
    }

    /** Registers a user whose username is the part of the email before '@'; returns its id. */
    protected long register(String email) throws Exception {
        Map<String, String> body = Map.of("email", email, "username", email.split("@")[0],
                "password", PASSWORD, "full_name", "Test User");
        return read(call(HttpMethod.POST, "/api/auth/register", null, body).andExpect(status().isOk()))
                .get("id").asLong();
    }

    protected ResultActions login(String email, String password) throws Exception {
        return login(email, password, "test-agent");
    }

    protected ResultActions login(String email, String password, String userAgent) throws Exception {
        // Built directly instead of through call so the User-Agent header can be set; no status is
        // asserted, so callers can test failed logins.
        return mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .header("User-Agent", userAgent)
                .content(objectMapper.writeValueAsString(Map.of("email", email, "password", password))));
    }

    /** Registers the user and returns the access token of its first login. */
    protected String registerAndLogin(String email) throws Exception {
        register(email);
        // The 200 check comes before reading access_token, so a failed login stops the test here.
        return read(login(email, PASSWORD).andExpect(status().isOk())).get("access_token").asText();
    }
}
