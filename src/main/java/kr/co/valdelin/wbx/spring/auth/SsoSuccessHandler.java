package kr.co.valdelin.wbx.spring.auth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import kr.co.valdelin.wbx.spring.config.WbxSpringProperties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

/**
 * SSO success handler — processes OAuth2 login result (e.g. Azure AD).
 */
@Component
@ConditionalOnProperty(name = "spring.security.oauth2.client.registration.azure.client-id")
@RequiredArgsConstructor
@Slf4j
public class SsoSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

    private final WbxUserRepository userRepository;
    private final JwtProvider jwtProvider;
    private final WbxSpringProperties props;
    private final RefreshTokenService refreshTokenService;
    private final LoginHistoryRepository loginHistoryRepository;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication) throws IOException {
        var oidcUser = (OidcUser) authentication.getPrincipal();
        String email = oidcUser.getEmail();
        String name = oidcUser.getFullName();
        String oid = oidcUser.getAttribute("oid");

        log.info("SSO login: email={}, name={}, oid={}", email, name, oid);

        // Auto-register or find user. The email claim alone hands over no account: a local one,
        // one bound to another Azure AD object or a disabled one is refused, as is a token without
        // an email.
        var found = userRepository.findByEmail(email);
        if (email == null || found.filter(u -> u.getSsoProvider() == null || !u.isActive()
                || (u.getAzureOid() != null && !u.getAzureOid().equals(oid))).isPresent()) {
            log.warn("SSO login refused: email={}, oid={}", email, oid);
            getRedirectStrategy().sendRedirect(request, response, "/sso/error");
            return;
        }
        var user = found.orElseGet(() -> autoRegisterSsoUser(email, name, oid));

        // Update Azure OID
        if (oid != null && !oid.equals(user.getAzureOid())) {
            user.setAzureOid(oid);
            user.setSsoProvider("azure");
        }
        user.recordLoginSuccess();
        userRepository.save(user);

        // Generate tokens
        String token = jwtProvider.generateToken(user.toUserDetails());
        String ip = request.getRemoteAddr();
        String refreshToken = refreshTokenService.create(user.getId(), "SSO", ip);

        loginHistoryRepository.save(WbxLoginHistory.builder()
                .userId(user.getId())
                .email(email)
                .action("LOGIN_SUCCESS")
                .authMethod("SSO_AZURE")
                .ipAddress(ip)
                .build());

        // Redirect to frontend; the tokens ride in the fragment, which the browser keeps out of
        // requests, server logs and Referer headers.
        String callbackUrl = String.format("/sso/callback#access_token=%s&refresh_token=%s", token, refreshToken);
        getRedirectStrategy().sendRedirect(request, response, callbackUrl);
    }

    private WbxUser autoRegisterSsoUser(String email, String fullName, String azureOid) {
        log.info("Auto-registering SSO user: {}", email);
        String username = email.split("@")[0]; // Use email prefix as username

        // Ensure unique username
        if (userRepository.existsByUsername(username)) {
            username = username + "_" + (System.currentTimeMillis() % 10000);
        }

        var user = WbxUser.builder()
                .email(email)
                .username(username)
                .fullName(fullName != null ? fullName : username)
                .hashedPassword("") // SSO users don't have password
                .isActive(true)
                .isAdmin(false)
                .ssoProvider("azure")
                .azureOid(azureOid)
                .build();

        return userRepository.save(user);
    }
}
