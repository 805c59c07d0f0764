/*
 * Tests the admin user API. Listing users needs an admin's token and shows no password hash, and
 * unlocking clears a lock so the user can log in again. Admin rights are granted by setting the
 * flag on the stored user and then logging in.
 */
package kr.co.valdelin.wbx.spring.admin;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import kr.co.valdelin.wbx.spring.ApiTestSupport;
import kr.co.valdelin.wbx.spring.auth.WbxUser;
import kr.co.valdelin.wbx.spring.auth.WbxUserRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

class AdminApiTest extends ApiTestSupport {

    @Autowired
    WbxUserRepository users;

    @Test
    void onlyAnAdminsTokenListsUsersAndNoPasswordHashIsShown() throws Exception {
        String userToken = registerAndLogin("plain@example.com");

        // Page size 100 is large enough that the filter expression finds the plain user among all
        // the users registered so far.
        call(HttpMethod.GET, "/api/admin/users?skip=0&limit=100", adminToken("sa@example.com"), null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.total").isNumber())
                .andExpect(jsonPath("$.items[?(@.email == 'plain@example.com')]").exists())
                .andExpect(jsonPath("$.items[0].hashed_password").doesNotExist());
        call(HttpMethod.GET, "/api/admin/users", userToken, null).andExpect(status().isForbidden());
        // A request with no token is expected to get 403, the same as a plain user's token, not
        // 401.
        call(HttpMethod.GET, "/api/admin/users", null, null).andExpect(status().isForbidden());
    }

    @Test
    void unlockLetsALockedUserLogInAgain() throws Exception {
        long id = register("locked@example.com");
        WbxUser user = users.findById(id).orElseThrow();
        // recordLoginFailure(1, 15) raises attempts from 0 to 1, which reaches the maximum of 1,
        // so lockedUntil becomes now plus 15 minutes and the next login is refused with
        // ACCOUNT_LOCKED even with the right password.
        user.recordLoginFailure(1, 15);
        users.save(user);
        login("locked@example.com", PASSWORD).andExpect(jsonPath("$.code").value("ACCOUNT_LOCKED"));

        call(HttpMethod.POST, "/api/admin/users/" + id + "/unlock", adminToken("unlocker@example.com"), null)
                .andExpect(status().isOk());

        login("locked@example.com", PASSWORD).andExpect(status().isOk());
    }

    /** Registers a user, makes it an admin as the README does, and returns its token. */
    private String adminToken(String email) throws Exception {
        // Each test passes its own email, because register expects 200 and a repeated email is
        // refused.
        WbxUser admin = users.findById(register(email)).orElseThrow();
        // Lombok names the setter of the boolean isAdmin field setAdmin; the login below comes
        // after the save, so the token is issued for the admin.
        admin.setAdmin(true);
        users.save(admin);
        return read(login(email, PASSWORD)).get("access_token").asText();
    }
}
