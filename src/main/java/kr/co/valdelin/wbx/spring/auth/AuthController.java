/*
 * Handles password login, second-step MFA login, registration, profile lookup, password change,
 * token refresh and logout as JSON endpoints that return plain maps. Login checks lock state, then
 * password, then active flag; if the optional MFA service asks for a second factor, it returns a
 * short-lived MFA token instead of real tokens. The MFA verify endpoint then validates that token
 * and a code. Both paths end in completeLogin, which records success, issues an access token and a
 * refresh token, and writes a login history row. Refresh and logout work only through the refresh
 * token service.
 */
package kr.co.valdelin.wbx.spring.auth;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;

import java.util.HashMap;
import java.util.Map;

import kr.co.valdelin.wbx.spring.common.BusinessException;
import kr.co.valdelin.wbx.spring.config.WbxSpringProperties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * - POST /api/auth/login
 * - POST /api/auth/register
 * - GET  /api/auth/me
 */
@Slf4j
@RestController
@RequestMapping("${wbx.spring.api-prefix:/api}/auth")
@RequiredArgsConstructor
public class AuthController {

    /**
     * Every final field is set through the Lombok-generated constructor.
     */
    private final WbxUserRepository userRepository;
    private final JwtProvider jwtProvider;
    private final PasswordEncoder passwordEncoder;
    /**
     * Supplies the maximum failed-attempt count used when a password check fails.
     */
    private final WbxSpringProperties props;
    private final RefreshTokenService refreshTokenService;
    private final LoginHistoryRepository loginHistoryRepository;
    private final PasswordPolicy passwordPolicy;

    /**
     * Field-injected rather than constructor-injected, so it stays null when no MfaService bean
     * exists; login and mfaVerify both check for null before using it.
     */
    @Autowired(required = false)
    private MfaService mfaService;

    // ── Login ─────────────────────────────────────────────────────────

    @PostMapping("/login")
    public Map<String, Object> login(@Valid @RequestBody LoginRequest req, HttpServletRequest httpReq) {
        // An unknown email raises the same message as a wrong password, so the response does not
        // show which of the two was wrong.
        WbxUser user = userRepository.findByEmail(req.email())
                .orElseThrow(() -> new BusinessException("Invalid email or password"));

        // 계정 잠금 확인
        if (user.isLocked()) {
            // The lock check runs before the password check, so a locked account is refused even
            // with the correct password and no further failure is recorded.
            throw new BusinessException("Account locked. Try again later.", "ACCOUNT_LOCKED");
        }

        // 비밀번호 검증
        if (!passwordEncoder.matches(req.password(), user.getHashedPassword())) {
            // Passes the configured maximum and a fixed 15 to the entity, then saves it so the
            // updated failure state persists before the exception ends the request.
            user.recordLoginFailure(props.getPassword().getMaxFailedAttempts(), 15);
            userRepository.save(user);
            throw new BusinessException("Invalid email or password");
        }

        // The active flag is checked only after the password matched, so only a caller with the
        // right password sees the disabled message.
        if (!user.isActive()) {
            throw new BusinessException("User account is disabled");
        }

        // MFA 필요한 경우 2단계 인증 요청
        if (mfaService != null && mfaService.isMfaRequired(user)) {
            // No access or refresh token and no success record are produced here; the client must
            // send mfa_token and user_id back to /mfa/verify to finish.
            Map<String, Object> mfaResponse = new HashMap<>();
            mfaResponse.put("mfa_required", true);
            mfaResponse.put("user_id", user.getId());
            mfaResponse.put("mfa_enabled", user.isMfaEnabled());
            mfaResponse.put("mfa_token", jwtProvider.generateMfaToken(user.toUserDetails()));
            return mfaResponse;
        }

        // MFA 불필요 — 바로 로그인 완료
        return completeLogin(user, httpReq, "PASSWORD");
    }

    /** 2단계 MFA 인증 완료 */
    @PostMapping("/mfa/verify")
    public Map<String, Object> mfaVerify(@Valid @RequestBody MfaVerifyRequest req,
                                          HttpServletRequest httpReq) {
        if (mfaService == null) {
            throw new BusinessException("MFA is not enabled");
        }

        // The user id comes from the request body, so the token check below is what binds this
        // request to the earlier password step.
        WbxUser user = userRepository.findById(req.userId())
                .orElseThrow(() -> new BusinessException("User not found"));

        // 비밀번호 단계에서 받은 MFA 토큰이 이 사용자의 것이어야 코드를 확인한다
        if (!isMfaTokenOf(req.mfaToken(), user.getId())) {
            // Rejected before any code check, so a valid code cannot be used without a matching
            // pending token.
            throw new BusinessException("Invalid or expired MFA token", "MFA_TOKEN_INVALID");
        }

        boolean valid = mfaService.verifyLogin(user.getId(), req.code());
        if (!valid) {
            throw new BusinessException("Invalid MFA code", "MFA_INVALID_CODE");
        }

        // Records MFA_TOTP as the method, where the password-only path records PASSWORD.
        return completeLogin(user, httpReq, "MFA_TOTP");
    }

    /** 만료되지 않은, 해당 사용자의 MFA 대기 토큰인지 확인 */
    private boolean isMfaTokenOf(String mfaToken, Long userId) {
        try {
            // Parsing verifies the signature and expiry; a bad or expired token throws
            // JwtException, which is turned into false.
            Claims claims = jwtProvider.parseToken(mfaToken);
            // Ordinary access tokens carry no mfa_pending claim and fail here; user_id is read as
            // Number because a small id such as 42 may come back from JSON as an Integer, and
            // longValue makes 42 compare equal to 42L.
            return jwtProvider.isMfaToken(claims) && claims.get("user_id", Number.class).longValue() == userId;
        } catch (JwtException e) {
            return false;
        }
    }

    /** 로그인 완료 처리 (JWT + Refresh Token 발급) */
    private Map<String, Object> completeLogin(WbxUser user, HttpServletRequest httpReq, String authMethod) {
        // 로그인 성공 기록
        user.recordLoginSuccess();
        // Saved before the tokens are issued, so the success state is stored even if a later step
        // throws.
        userRepository.save(user);

        // JWT Access Token 생성
        String token = jwtProvider.generateToken(user.toUserDetails());

        // Refresh Token 생성
        String ip = httpReq.getRemoteAddr();
        // The header may be absent; history stores it as null then, or cut to at most 500
        // characters, e.g. a 620-character value keeps its first 500.
        String ua = httpReq.getHeader("User-Agent");
        // The refresh token is tied to the user id, user agent and remote address.
        String refreshToken = refreshTokenService.create(user.getId(), ua, ip);

        // 로그인 이력 기록
        loginHistoryRepository.save(WbxLoginHistory.builder()
                .userId(user.getId())
                .email(user.getEmail())
                .action("LOGIN_SUCCESS")
                .authMethod(authMethod)
                .ipAddress(ip)
                .userAgent(ua != null ? ua.substring(0, Math.min(ua.length(), 500)) : null)
                .build());

        // A mutable map is used because it is filled step by step, unlike the immutable maps
        // elsewhere.
        Map<String, Object> result = new HashMap<>();
        result.put("access_token", token);
        result.put("refresh_token", refreshToken);
        result.put("token_type", "bearer");
        // Map.of rejects null values, so a missing full name becomes "" and a missing department
        // becomes 0L.
        result.put("user", Map.of(
                "id", user.getId(),
                "email", user.getEmail(),
                "username", user.getUsername(),
                "full_name", user.getFullName() != null ? user.getFullName() : "",
                "is_admin", user.isAdmin(),
                "department_id", user.getDepartmentId() != null ? user.getDepartmentId() : 0L
        ));
        // Lets the client force a password change; changePassword clears it.
        result.put("must_change_password", user.isMustChangePassword());
        return result;
    }

    // ── 회원가입 ──────────────────────────────────────────────────────

    @PostMapping("/register")
    public Map<String, Object> register(@Valid @RequestBody RegisterRequest req) {
        // Email is checked before username, so a request duplicating both reports the email.
        if (userRepository.existsByEmail(req.email())) {
            throw new BusinessException("Email already exists");
        }
        if (userRepository.existsByUsername(req.username())) {
            throw new BusinessException("Username already exists");
        }

        // 비밀번호 정책 검증
        passwordPolicy.validate(req.password());

        // A new user is always created active and non-admin, whatever the request holds.
        WbxUser user = WbxUser.builder()
                .email(req.email())
                .username(req.username())
                .hashedPassword(passwordEncoder.encode(req.password()))
                .fullName(req.fullName())
                .isActive(true)
                .isAdmin(false)
                .build();

        userRepository.save(user);
        log.info("User registered: {}", user.getEmail());
        // The id is read from the entity after save.
        return Map.of("detail", "User registered successfully", "id", user.getId());
    }

    /** 현재 로그인 사용자 상세 정보 */
    @GetMapping("/me")
    public Map<String, Object> me(@AuthenticationPrincipal WbxUserDetails user) {
        // Built from the authenticated principal with no repository lookup, so it shows what the
        // principal carries.
        return Map.of(
                "id", user.getId(),
                "email", user.getEmail(),
                "username", user.getUsername(),
                "full_name", user.getFullName(),
                "is_admin", user.isAdmin(),
                "department_id", user.getDepartmentId() != null ? user.getDepartmentId() : 0L,
                "roles", user.getRoles());
    }

    // ── 비밀번호 변경 ────────────────────────────────────────────

    @PutMapping("/password/change")
    public Map<String, String> changePassword(
            @AuthenticationPrincipal WbxUserDetails userDetails,
            @Valid @RequestBody PasswordChangeRequest req) {
        // Reloaded from the repository because the stored hash is needed for the current-password
        // check.
        WbxUser user = userRepository.findById(userDetails.getId())
                .orElseThrow(() -> new BusinessException("User not found"));

        if (!passwordEncoder.matches(req.currentPassword(), user.getHashedPassword())) {
            // The policy check runs only after the current password matched.
            throw new BusinessException("Current password is incorrect");
        }

        // 비밀번호 정책 검증
        passwordPolicy.validate(req.newPassword());

        user.setHashedPassword(passwordEncoder.encode(req.newPassword()));
        // Clears the flag that completeLogin reports as must_change_password.
        user.setMustChangePassword(false);
        userRepository.save(user);

        return Map.of("detail", "Password changed successfully");
    }

    // ── Refresh Token ────────────────────────────────────────────

    @PostMapping("/refresh")
    public Map<String, Object> refresh(@RequestBody Map<String, String> req) {
        // Reads a raw map rather than a record, so null and blank values are rejected here before
        // the service is called.
        String refreshToken = req.get("refresh_token");
        if (refreshToken == null || refreshToken.isBlank()) {
            throw new BusinessException("refresh_token is required");
        }

        String newAccessToken = refreshTokenService.refresh(refreshToken);
        // Only a new access token is returned; the response carries no refresh token.
        return Map.of(
                "access_token", newAccessToken,
                "token_type", "bearer");
    }

    // ── Logout ───────────────────────────────────────────────────

    @PostMapping("/logout")
    public Map<String, String> logout(
            @AuthenticationPrincipal WbxUserDetails user,
            @RequestBody(required = false) Map<String, String> req) {
        // Refresh Token 폐기
        if (req != null && req.get("refresh_token") != null) {
            // Revocation runs only when the optional body carries refresh_token, so logout without
            // a body still succeeds.
            refreshTokenService.revoke(req.get("refresh_token"));
        }

        // 로그아웃 이력 기록
        if (user != null) {
            // History is written only when a principal is present; it stores no IP or user agent,
            // unlike login.
            loginHistoryRepository.save(WbxLoginHistory.builder()
                    .userId(user.getId())
                    .email(user.getEmail())
                    .action("LOGOUT")
                    .authMethod("TOKEN")
                    .build());
        }

        return Map.of("detail", "Logged out successfully");
    }

    // ── Request/Response DTOs ────────────────────────────────────

    public record LoginRequest(@NotBlank @Email String email, @NotBlank String password) {
    }

    /**
     * fullName and isAdmin carry no constraints; register never reads isAdmin.
     */
    public record RegisterRequest(@NotBlank @Email String email, @NotBlank String username,
            @NotBlank String password, String fullName, Boolean isAdmin) {
    }

    public record PasswordChangeRequest(@NotBlank String currentPassword, @NotBlank String newPassword) {
    }

    /**
     * userId and mfaToken are meant to be the user_id and mfa_token values from the login
     * response.
     */
    public record MfaVerifyRequest(Long userId, @NotBlank String code, @NotBlank String mfaToken) {}
}
