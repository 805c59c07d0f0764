/*
 * Tests the multi-factor login endpoints end to end through MockMvc, computing each one-time code
 * locally from the secret the server issues. Every test first calls setup, which registers and
 * logs in a user, stores its access token in the token field and starts enrolment. enable then
 * confirms the enrolment with that same token. A fresh password login afterwards reaches the
 * second step, which each test completes or fails. setup must run before enable, and before any
 * call that passes token, because those calls act as the user setup created.
 */
package kr.co.valdelin.wbx.spring.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kr.co.valdelin.wbx.spring.ApiTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = {"wbx.spring.mfa.enabled=true", "wbx.spring.mfa.force-for-external=false"})
class MfaApiTest extends ApiTestSupport {

    /** The access token of the user that {@link #setup} made. */
    private String token;

    @Test
    void setupVerifyThenLoginAsksForTheCodeAndTheCodeGivesTokens() throws Exception {
        String secret = setup("totp@example.com");
        JsonNode enabled = enable(secret);
        // Enabling returns eight backup codes, and aBackupCodeWorksOnce spends the first of them.
        assertThat(enabled.get("backup_codes")).hasSize(8);
        // A second setup would drop the working secret, so it is refused while MFA is on.
        call(HttpMethod.POST, "/api/auth/mfa/setup", token, null)
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("MFA_ALREADY_ENABLED"));

        // With MFA on, the password step withholds the access token. Its user_id and mfa_token are
        // what the verify calls below must send back.
        JsonNode pending = read(login("totp@example.com", PASSWORD).andExpect(status().isOk())
                .andExpect(jsonPath("$.mfa_required").value(true))
                .andExpect(jsonPath("$.mfa_enabled").value(true))
                .andExpect(jsonPath("$.access_token").doesNotExist()));
        long userId = pending.get("user_id").asLong();

        // The code alone, or with a token that is not the password step's MFA token, logs nobody in.
        call(HttpMethod.POST, "/api/auth/mfa/verify", null, Map.of("user_id", userId, "code", totp(secret)))
                .andExpect(status().isBadRequest());
        // The setup access token is a genuine login of the same user, yet verify still answers
        // MFA_TOKEN_INVALID. Only the mfa_token from the pending password step is accepted.
        call(HttpMethod.POST, "/api/auth/mfa/verify", null,
                Map.of("user_id", userId, "code", totp(secret), "mfa_token", token))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("MFA_TOKEN_INVALID"));

        // totp runs again here, so the code belongs to the current 30-second step. With the
        // matching mfa_token, both tokens come back.
        call(HttpMethod.POST, "/api/auth/mfa/verify", null,
                Map.of("user_id", userId, "code", totp(secret), "mfa_token", pending.get("mfa_token").asText()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.access_token").isNotEmpty())
                .andExpect(jsonPath("$.refresh_token").isNotEmpty());
    }

    @Test
    void aBackupCodeWorksOnce() throws Exception {
        String secret = setup("backup@example.com");
        String code = enable(secret).get("backup_codes").get(0).asText();
        // This login only supplies the user_id. Its mfa_token is not used, because backup-verify
        // is called with the setup access token.
        long userId = read(login("backup@example.com", PASSWORD)).get("user_id").asLong();
        Map<String, Object> body = Map.of("user_id", userId, "backup_code", code);

        // Another user naming this user's id is checked as itself (no MFA) and uses none of these.
        String other = registerAndLogin("backup-other@example.com");
        call(HttpMethod.POST, "/api/auth/mfa/backup-verify", other, body).andExpect(status().isBadRequest());

        // The identical body is sent twice: valid is true the first time and false the second, so
        // a matched backup code is used up.
        call(HttpMethod.POST, "/api/auth/mfa/backup-verify", token, body).andExpect(jsonPath("$.valid").value(true));
        call(HttpMethod.POST, "/api/auth/mfa/backup-verify", token, body).andExpect(jsonPath("$.valid").value(false));
    }

    @Test
    void aWrongCodeIsRefusedAtSetupAndAtLogin() throws Exception {
        String secret = setup("wrong@example.com");
        // Picks a six-digit code that differs from the current one, falling back to 111111 when
        // the live code happens to be 000000.
        String wrong = totp(secret).equals("000000") ? "111111" : "000000";
        call(HttpMethod.POST, "/api/auth/mfa/setup/verify", token, Map.of("code", wrong))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("MFA_INVALID_CODE"));

        // Enabling still succeeds after the wrong attempt, so a rejected code leaves the pending
        // secret usable.
        enable(secret);
        JsonNode pending = read(login("wrong@example.com", PASSWORD));
        // The mfa_token is valid here, so the refusal is MFA_INVALID_CODE and not a token error.
        call(HttpMethod.POST, "/api/auth/mfa/verify", null, Map.of("user_id", pending.get("user_id").asLong(),
                        "code", wrong, "mfa_token", pending.get("mfa_token").asText()))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("MFA_INVALID_CODE"));
    }

    /** Registers and logs in the user, starts MFA setup and returns the secret. */
    private String setup(String email) throws Exception {
        // Overwrites the shared token field. enable and the backup-verify calls that follow act as
        // this user.
        token = registerAndLogin(email);
        return read(call(HttpMethod.POST, "/api/auth/mfa/setup", token, null)
                .andExpect(jsonPath("$.otpauth_uri").value(startsWith("otpauth://totp/"))))
                .get("secret").asText();
    }

    // Confirms the enrolment started by setup, using a freshly computed code under the stored
    // token. Returns the body that carries backup_codes.
    private JsonNode enable(String secret) throws Exception {
        return read(call(HttpMethod.POST, "/api/auth/mfa/setup/verify", token, Map.of("code", totp(secret)))
                .andExpect(status().isOk()));
    }

    /** RFC 6238 code (SHA-1, 6 digits, 30 s) for the current time. */
    private static String totp(String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        // The secret arrives as base32 text, the same form the otpauth URI carries. Its decoded
        // bytes become the HMAC key.
        mac.init(new SecretKeySpec(BaseEncoding.base32().decode(secret), "HmacSHA1"));
        // The counter is epoch milliseconds divided by 30 000, written as 8 big-endian bytes. For
        // example, 95 000 ms gives counter 3.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array());
        // The low four bits of the last byte choose an offset from 0 to 15. Offset 15 plus 4 bytes
        // is 19, which still fits in the 20-byte SHA-1 hash.
        int offset = hash[hash.length - 1] & 0x0F;
        // Masking the sign bit leaves a non-negative 31-bit value, so the modulo below cannot go
        // negative.
        int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF;
        // Keeps the last six decimal digits and left-pads them with zeros, so 1234 becomes
        // "001234".
        return String.format("%06d", binary % 1_000_000);
    }
}
