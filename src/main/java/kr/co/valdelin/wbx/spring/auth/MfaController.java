/*
 * Exposes per-user MFA management endpoints and forwards each call to MfaService with the
 * authenticated user's id. The controller bean exists only when wbx.spring.mfa.enabled is "true".
 * Setup returns what the service produces, setup/verify confirms a code, delete turns MFA off, and
 * backup-verify reports whether a backup code is valid.
 */
package kr.co.valdelin.wbx.spring.auth;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * MFA 관리 API 컨트롤러.
 *
 * <pre>
 * POST   /api/auth/mfa/setup           — MFA 설정 시작 (QR + Secret)
 * POST   /api/auth/mfa/setup/verify    — TOTP 코드 확인 → MFA 활성화
 * DELETE  /api/auth/mfa                 — MFA 비활성화
 * POST   /api/auth/mfa/backup-verify   — 백업 코드 검증
 * </pre>
 *
 * MFA 기능이 활성화된 경우에만 등록됩니다 (wbx.spring.mfa.enabled=true).
 */
@RestController
@RequestMapping("${wbx.spring.api-prefix:/api}/auth/mfa")
@ConditionalOnProperty(name = "wbx.spring.mfa.enabled", havingValue = "true")
@RequiredArgsConstructor
public class MfaController {

    private final MfaService mfaService;

    @PostMapping("/setup")
    public Map<String, String> setup(@AuthenticationPrincipal WbxUserDetails user) {
        // The service result map is returned unchanged as the response body.
        return mfaService.setupMfa(user.getId());
    }

    @PostMapping("/setup/verify")
    public Map<String, Object> verifySetup(
            @AuthenticationPrincipal WbxUserDetails user,
            @Valid @RequestBody CodeRequest req) {
        // Activation depends on the service accepting this code for the pending setup.
        return mfaService.verifySetup(user.getId(), req.code());
    }

    @DeleteMapping
    public Map<String, String> disable(@AuthenticationPrincipal WbxUserDetails user) {
        mfaService.disableMfa(user.getId());
        return Map.of("detail", "MFA disabled");
    }

    @PostMapping("/backup-verify")
    public Map<String, Object> backupVerify(@AuthenticationPrincipal WbxUserDetails user,
                                            @RequestBody Map<String, Object> req) {
        // The body is a raw map, so backup_code is null when the key is absent and is passed to
        // the service as it is.
        String code = (String) req.get("backup_code");
        boolean valid = mfaService.verifyBackupCode(user.getId(), code);
        // Always answers with a boolean rather than throwing on a wrong code.
        return Map.of("valid", valid);
    }

    public record CodeRequest(@NotBlank String code) {}
}
