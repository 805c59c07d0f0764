/*
 * Drives registration, login, lockout, /me, password change, refresh, logout and token rejection
 * through the HTTP API, then reads the repositories to check stored state such as login-history
 * rows, lock fields and refresh-token expiry. Some tests edit rows directly, for example the
 * active flag, lockedUntil or expiresAt, to reach states that would otherwise need an admin action
 * or a wait. Limits and the signing key come from WbxSpringProperties, not from fixed values.
 */
package kr.co.valdelin.wbx.spring.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

import kr.co.valdelin.wbx.spring.ApiTestSupport;
import kr.co.valdelin.wbx.spring.config.WbxSpringProperties;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpMethod;

class AuthApiTest extends ApiTestSupport {

    @Autowired
    WbxUserRepository users;

    @Autowired
    LoginHistoryRepository history;

    @Autowired
    RefreshTokenRepository refreshTokens;

    @Autowired
    WbxSpringProperties props;

    @Test
    void registerThenLoginHandsOutTokensAndRecordsTheLogin() throws Exception {
        long id = register("reg@example.com");

        login("reg@example.com", PASSWORD).andExpect(status().isOk())
                .andExpect(jsonPath("$.access_token").isNotEmpty())
                .andExpect(jsonPath("$.refresh_token").isNotEmpty())
                .andExpect(jsonPath("$.token_type").value("bearer"))
                .andExpect(jsonPath("$.user.id").value(id))
                .andExpect(jsonPath("$.must_change_password").value(false));

        // Newest-first ordering with Pageable.ofSize(1) gives this user's latest history row; the
        // id is fresh, so that row is the login just made.
        var row = history.findByUserIdOrderByCreatedAtDesc(id, Pageable.ofSize(1)).get(0);
        assertThat(row.getAction()).isEqualTo("LOGIN_SUCCESS");
        // "test-agent" is the default User-Agent sent by the two-argument login.
        assertThat(row.getUserAgent()).isEqualTo("test-agent");
        assertThat(row.getIpAddress()).isNotBlank();
    }

    @Test
    void loginWithAUserAgentOver500CharactersHandsOutAWorkingRefreshToken() throws Exception {
        long id = register("longua@example.com");
        // 12 characters of prefix plus 600 give 612 characters, more than the 500-character
        // userAgent column in the login history.
        String agent = "Mozilla/5.0 " + "x".repeat(600);

        var tokens = read(login("longua@example.com", PASSWORD, agent).andExpect(status().isOk()));
        assertThat(tokens.get("access_token").asText()).isNotEmpty();
        // The refresh token issued with the long agent must still be accepted.
        call(HttpMethod.POST, "/api/auth/refresh", null, Map.of("refresh_token", tokens.get("refresh_token").asText()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.access_token").isNotEmpty());
        // The stored agent is exactly 500 characters, so the value is cut to the column length and
        // the login is not refused.
        assertThat(history.findByUserIdOrderByCreatedAtDesc(id, Pageable.ofSize(1)).get(0).getUserAgent())
                .hasSize(500);
    }

    @Test
    void registerRefusesWeakPasswordsDuplicatesAndAdminClaims() throws Exception {
        call(HttpMethod.POST, "/api/auth/register", null,
                Map.of("email", "weak@example.com", "username", "weak", "password", "abc"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("PASSWORD_POLICY"));

        // The is_admin field in the body is read without a status check, and the stored user still
        // ends up not an admin.
        long id = read(call(HttpMethod.POST, "/api/auth/register", null, Map.of("email", "dup@example.com",
                "username", "dup", "password", PASSWORD, "is_admin", true))).get("id").asLong();
        assertThat(users.findById(id).orElseThrow().isAdmin()).isFalse();

        // Each duplicate check changes only one field: the same email with a new username here,
        // then the same username with a new email.
        call(HttpMethod.POST, "/api/auth/register", null,
                Map.of("email", "dup@example.com", "username", "other", "password", PASSWORD))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.detail").value("Email already exists"));
        call(HttpMethod.POST, "/api/auth/register", null,
                Map.of("email", "dup2@example.com", "username", "dup", "password", PASSWORD))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.detail").value("Username already exists"));
    }

    @Test
    void loginRefusesUnknownEmailBlankEmailAndDisabledAccount() throws Exception {
        login("nobody@example.com", PASSWORD).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.detail").value("Invalid email or password"));
        // Only a non-empty detail is required for a blank email; the exact message is not fixed.
        login("", PASSWORD).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.detail").isNotEmpty());

        long id = register("disabled@example.com");
        WbxUser user = users.findById(id).orElseThrow();
        // Lombok names the setter of the boolean isActive field setActive.
        user.setActive(false);
        users.save(user);
        login("disabled@example.com", PASSWORD).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.detail").value("User account is disabled"));
    }

    @Test
    void wrongPasswordsLockTheAccountUntilLockedUntilPasses() throws Exception {
        long id = register("lock@example.com");
        // With a maximum of 5, for example, the loop sends 4 wrong passwords; the lock is set only
        // when the count reaches the maximum, so the account stays unlocked.
        int max = props.getPassword().getMaxFailedAttempts();
        for (int i = 1; i < max; i++) {
            login("lock@example.com", "Wrong0000!").andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.detail").value("Invalid email or password"));
        }
        assertThat(users.findById(id).orElseThrow().isLocked()).isFalse();

        // The max-th failure reaches the threshold and sets lockedUntil.
        login("lock@example.com", "Wrong0000!").andExpect(status().isBadRequest());
        WbxUser user = users.findById(id).orElseThrow();
        assertThat(user.getFailedLoginAttempts()).isEqualTo(max);
        assertThat(user.isLocked()).isTrue();
        // While the account is locked, even the right password is refused, with ACCOUNT_LOCKED.
        login("lock@example.com", PASSWORD).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("ACCOUNT_LOCKED"));

        // Moving lockedUntil one second into the past makes isLocked false without waiting; the
        // successful login then resets the counter to zero and clears the lock.
        user.setLockedUntil(LocalDateTime.now().minusSeconds(1));
        users.save(user);
        login("lock@example.com", PASSWORD).andExpect(status().isOk());
        user = users.findById(id).orElseThrow();
        assertThat(user.getFailedLoginAttempts()).isZero();
        assertThat(user.getLockedUntil()).isNull();
    }

    @Test
    void meReturnsTheTokensUser() throws Exception {
        String token = registerAndLogin("me@example.com");

        // roles[0] is USER because a non-admin user maps to that single role.
        call(HttpMethod.GET, "/api/auth/me", token, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.email").value("me@example.com"))
                .andExpect(jsonPath("$.username").value("me"))
                .andExpect(jsonPath("$.full_name").value("Test User"))
                .andExpect(jsonPath("$.is_admin").value(false))
                .andExpect(jsonPath("$.roles[0]").value("USER"));
    }

    @Test
    void passwordChangeChecksTheCurrentPasswordAndThePolicy() throws Exception {
        long id = register("change@example.com");
        WbxUser user = users.findById(id).orElseThrow();
        // The flag is set before login; the final login shows it false, so a successful change
        // clears it.
        user.setMustChangePassword(true);
        users.save(user);
        String token = read(login("change@example.com", PASSWORD)).get("access_token").asText();

        // The three calls check, in order, a wrong current password, a new password that breaks
        // the policy, and then a valid change.
        call(HttpMethod.PUT, "/api/auth/password/change", token,
                Map.of("current_password", "Wrong0000!", "new_password", "N3wPassword!"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.detail").value("Current password is incorrect"));
        call(HttpMethod.PUT, "/api/auth/password/change", token,
                Map.of("current_password", PASSWORD, "new_password", "short"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("PASSWORD_POLICY"));
        call(HttpMethod.PUT, "/api/auth/password/change", token,
                Map.of("current_password", PASSWORD, "new_password", "N3wPassword!"))
                .andExpect(status().isOk());

        // After the change, the old password no longer works.
        login("change@example.com", PASSWORD).andExpect(status().isBadRequest());
        login("change@example.com", "N3wPassword!").andExpect(status().isOk())
                .andExpect(jsonPath("$.must_change_password").value(false));
    }

    @Test
    void refreshHandsOutAWorkingAccessToken() throws Exception {
        register("refresh@example.com");
        String refresh = read(login("refresh@example.com", PASSWORD)).get("refresh_token").asText();

        String access = read(call(HttpMethod.POST, "/api/auth/refresh", null, Map.of("refresh_token", refresh))
                .andExpect(status().isOk())).get("access_token").asText();
        // /me accepting the new access token shows that the refresh issued a working token for the
        // same user.
        call(HttpMethod.GET, "/api/auth/me", access, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.email").value("refresh@example.com"));
    }

    @Test
    void refreshRefusesBlankUnknownAndExpiredTokens() throws Exception {
        // A blank token and a token with no stored match are both refused with 400.
        call(HttpMethod.POST, "/api/auth/refresh", null, Map.of("refresh_token", " "))
                .andExpect(status().isBadRequest());
        call(HttpMethod.POST, "/api/auth/refresh", null, Map.of("refresh_token", "no-such-token"))
                .andExpect(status().isBadRequest());

        register("expired@example.com");
        String refresh = read(login("expired@example.com", PASSWORD)).get("refresh_token").asText();
        // Sets every stored refresh token, including those from other tests, to have expired one
        // second ago, which covers the one just issued.
        refreshTokens.findAll().forEach(t -> {
            t.setExpiresAt(LocalDateTime.now().minusSeconds(1));
            refreshTokens.save(t);
        });
        call(HttpMethod.POST, "/api/auth/refresh", null, Map.of("refresh_token", refresh))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.detail").value("Invalid or expired refresh token"));
    }

    @Test
    void logoutRevokesTheRefreshTokenAndRecordsLogout() throws Exception {
        long id = register("logout@example.com");
        var tokens = read(login("logout@example.com", PASSWORD));
        String access = tokens.get("access_token").asText();
        String refresh = tokens.get("refresh_token").asText();

        // Logout sends the access token for authentication and the refresh token to revoke in the
        // body.
        call(HttpMethod.POST, "/api/auth/logout", access, Map.of("refresh_token", refresh))
                .andExpect(status().isOk());

        call(HttpMethod.POST, "/api/auth/refresh", null, Map.of("refresh_token", refresh))
                .andExpect(status().isBadRequest());
        // The newest history row for the user is the logout, recorded after the earlier login.
        assertThat(history.findByUserIdOrderByCreatedAtDesc(id, Pageable.ofSize(1)).get(0).getAction())
                .isEqualTo("LOGOUT");
    }

    @Test
    void expiredOrForeignAccessTokensDoNotAuthenticate() throws Exception {
        // The real signing key, taken as UTF-8 bytes, signs a token that expired a second ago,
        // while a different key signs a token that is valid for another minute; neither one should
        // authenticate.
        byte[] secret = props.getJwt().getSecret().getBytes(StandardCharsets.UTF_8);
        String expired = Jwts.builder().claims(Map.of("user_id", 1, "email", "x@example.com"))
                .expiration(new Date(System.currentTimeMillis() - 1000))
                .signWith(Keys.hmacShaKeyFor(secret)).compact();
        String foreign = Jwts.builder().claims(Map.of("user_id", 1, "email", "x@example.com"))
                .expiration(new Date(System.currentTimeMillis() + 60_000))
                .signWith(Keys.hmacShaKeyFor("another-secret-another-secret-another-secret-64".getBytes()))
                .compact();

        // JwtFilter drops both tokens when parsing fails and leaves the request unauthenticated,
        // so the protected endpoint answers 403.
        call(HttpMethod.GET, "/api/approvals/unified/pending", expired, null).andExpect(status().isForbidden());
        call(HttpMethod.GET, "/api/approvals/unified/pending", foreign, null).andExpect(status().isForbidden());
    }
}
