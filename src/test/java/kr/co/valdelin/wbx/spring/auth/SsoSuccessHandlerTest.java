/*
 * Calls SsoSuccessHandler directly with hand-built OIDC id tokens and reads the redirect it writes
 * into a mock response. A hand-over that succeeds redirects to /sso/callback, carrying the access
 * and refresh tokens in the URL fragment. A refused one redirects to /sso/error. The user
 * repository then shows which account the handler created, reused or left alone. The property
 * source only defines the OAuth2 client registration; these tests never reach its localhost:1
 * provider endpoints, because no authorization flow runs.
 */
package kr.co.valdelin.wbx.spring.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import kr.co.valdelin.wbx.spring.ApiTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.test.context.TestPropertySource;
import org.springframework.web.util.UriComponentsBuilder;

@TestPropertySource(properties = {
        "spring.security.oauth2.client.registration.azure.client-id=test-client",
        "spring.security.oauth2.client.registration.azure.client-secret=test-secret",
        "spring.security.oauth2.client.registration.azure.scope=openid,profile,email",
        "spring.security.oauth2.client.registration.azure.authorization-grant-type=authorization_code",
        "spring.security.oauth2.client.registration.azure.redirect-uri={baseUrl}/login/oauth2/code/azure",
        "spring.security.oauth2.client.provider.azure.authorization-uri=http://localhost:1/authorize",
        "spring.security.oauth2.client.provider.azure.token-uri=http://localhost:1/token",
        "spring.security.oauth2.client.provider.azure.jwk-set-uri=http://localhost:1/jwks"})
class SsoSuccessHandlerTest extends ApiTestSupport {

    @Autowired
    SsoSuccessHandler handler;

    @Autowired
    WbxUserRepository users;

    @Test
    void firstSignInRegistersTheUserAndLaterSignInsReuseIt() throws Exception {
        // The first sign-in creates the account from the claims. The provider comes from the
        // token's registration id, and the oid and full name come from the id_token.
        Map<String, List<String>> first = signIn("sub-1");
        WbxUser user = users.findByEmail("sso@example.com").orElseThrow();
        assertThat(user.getSsoProvider()).isEqualTo("azure");
        assertThat(user.getAzureOid()).isEqualTo("oid-1");
        assertThat(user.getFullName()).isEqualTo("Sso User");

        // The fragment's access token authenticates /me as the new user, and its refresh token is
        // accepted by /refresh.
        call(HttpMethod.GET, "/api/auth/me", first.get("access_token").get(0), null)
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(user.getId()));
        call(HttpMethod.POST, "/api/auth/refresh", null, Map.of("refresh_token", first.get("refresh_token").get(0)))
                .andExpect(status().isOk());

        // A different subject with the same email and oid lands on the existing account, so
        // exactly one row with that email remains.
        signIn("sub-2");
        assertThat(users.findAll()).filteredOn(u -> u.getEmail().equals("sso@example.com")).hasSize(1);
    }

    @Test
    void theEmailClaimAloneHandsOverNoLocalForeignOrDisabledAccount() throws Exception {
        register("local@example.com");
        // A password-registered account with a matching email claim is not handed over to the SSO
        // sign-in.
        assertThat(redirect("sub-3", "local@example.com", "oid-3")).isEqualTo("/sso/error");

        assertThat(redirect("sub-4", "bound@example.com", "oid-4")).startsWith("/sso/callback#");
        // bound@ was created with oid-4, so a second sign-in that presents oid-5 under the same
        // email is refused.
        assertThat(redirect("sub-5", "bound@example.com", "oid-5")).isEqualTo("/sso/error");

        WbxUser bound = users.findByEmail("bound@example.com").orElseThrow();
        bound.setActive(false);
        users.save(bound);
        // Once the account is inactive, even the original subject and oid are refused.
        assertThat(redirect("sub-4", "bound@example.com", "oid-4")).isEqualTo("/sso/error");
        // The local account's provider is still null, so the refused attempt did not bind it.
        assertThat(users.findByEmail("local@example.com").orElseThrow().getSsoProvider()).isNull();
    }

    /** Runs the handler for an id_token of sso@example.com; returns the tokens the redirect's fragment carries. */
    private Map<String, List<String>> signIn(String subject) throws Exception {
        var redirect = UriComponentsBuilder.fromUriString(redirect(subject, "sso@example.com", "oid-1")).build();
        assertThat(redirect.getPath()).isEqualTo("/sso/callback");
        // The tokens must appear only in the fragment, never in the query string.
        assertThat(redirect.getQuery()).isNull();
        // Prefixing "?" makes the fragment parse as query parameters. For example,
        // "access_token=a&refresh_token=b" yields {access_token=[a], refresh_token=[b]}.
        return UriComponentsBuilder.fromUriString("?" + redirect.getFragment()).build().getQueryParams();
    }

    private String redirect(String subject, String email, String oid) throws Exception {
        // Builds an id_token valid for the next 60 seconds. Only sub, email and oid vary between
        // calls; name is always "Sso User".
        OidcIdToken idToken = new OidcIdToken("id-token", Instant.now(), Instant.now().plusSeconds(60),
                Map.of("sub", subject, "email", email, "name", "Sso User", "oid", oid));
        var oidcUser = new DefaultOidcUser(List.of(), idToken);
        var response = new MockHttpServletResponse();

        // The third argument is the registration id, which the first test reads back as the user's
        // SSO provider.
        handler.onAuthenticationSuccess(new MockHttpServletRequest(), response,
                new OAuth2AuthenticationToken(oidcUser, List.of(), "azure"));
        // Returns the target passed to sendRedirect, or null if the handler never redirected.
        return response.getRedirectedUrl();
    }
}
