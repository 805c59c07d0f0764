/*
 * Exposes REST endpoints under the configured API prefix (default /api) followed by /admin, and
 * only callers holding role SA may use them. The endpoints look up, unlock, reset and activate
 * users, list roles and role permissions, page through login history and report a small health
 * count. Each user change loads the user by id, throws NotFoundException when it is absent,
 * changes fields on the entity and then saves it. The list endpoints return a map with "items" and
 * "total".
 */
package kr.co.valdelin.wbx.spring.admin;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import kr.co.valdelin.wbx.spring.auth.LoginHistoryRepository;
import kr.co.valdelin.wbx.spring.auth.WbxLoginHistory;
import kr.co.valdelin.wbx.spring.auth.WbxUser;
import kr.co.valdelin.wbx.spring.auth.WbxUserRepository;
import kr.co.valdelin.wbx.spring.common.NotFoundException;
import kr.co.valdelin.wbx.spring.rbac.RolePermission;
import kr.co.valdelin.wbx.spring.rbac.RolePermissionRepository;
import kr.co.valdelin.wbx.spring.rbac.WbxRole;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${wbx.spring.api-prefix:/api}/admin")
@PreAuthorize("hasRole('SA')")
@ConditionalOnProperty(value = "wbx.spring.admin-ui.enabled", havingValue = "true", matchIfMissing = true)
@RequiredArgsConstructor
public class AdminController {

    /**
     * Shared by all requests and used only to draw the digits of temporary passwords.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final WbxUserRepository userRepository;
    private final LoginHistoryRepository loginHistoryRepository;
    private final WbxRoleRepository roleRepository;
    private final RolePermissionRepository permissionRepository;
    private final PasswordEncoder passwordEncoder;

    // ── User Management ──────────────────────────────────────────────────────

    @GetMapping("/users")
    public Map<String, Object> listUsers(
            @RequestParam(defaultValue = "0") int skip,
            @RequestParam(defaultValue = "20") int limit) {
        // The skip offset becomes a page index by integer division, so skip=45 with limit=20 gives
        // page 2 (items 40–59), and an offset that is not a multiple of limit is rounded down.
        // Math.max only prevents division by zero, and PageRequest.of still rejects a size below
        // one.
        Page<WbxUser> page = userRepository.findAll(PageRequest.of(skip / Math.max(limit, 1), limit));
        return Map.of("items", page.getContent(), "total", page.getTotalElements());
    }

    @GetMapping("/users/{id}")
    @SuppressWarnings("null")
    public WbxUser getUser(@PathVariable Long id) {
        return userRepository.findById(id).orElseThrow(() -> new NotFoundException("User not found"));
    }

    @PostMapping("/users/{id}/unlock")
    @SuppressWarnings("null")
    public Map<String, String> unlockUser(@PathVariable Long id) {
        WbxUser user = userRepository.findById(id)
                .orElseThrow(() -> new NotFoundException("User not found"));
        // Clears the failure counter and both lockout timestamps together so no partial lock state
        // is left behind.
        user.setFailedLoginAttempts(0);
        user.setLastFailedLogin(null);
        user.setLockedUntil(null);
        userRepository.save(user);
        return Map.of("detail", "User unlocked");
    }

    @SuppressWarnings("null")
    @PostMapping("/users/{id}/reset-password")
    public Map<String, String> resetPassword(@PathVariable Long id) {
        WbxUser user = userRepository.findById(id)
                .orElseThrow(() -> new NotFoundException("User not found"));
        // Unpredictable digits between the fixed prefix and suffix
        StringBuilder digits = new StringBuilder();
        // Twelve digits, each from 0 to 9, give a 17-character password such as Temp048215937760!,
        // with the fixed prefix and "!" around the digits.
        for (int i = 0; i < 12; i++) {
            digits.append(RANDOM.nextInt(10));
        }
        String tempPwd = "Temp" + digits + "!";
        // Only the hash is stored, and the plaintext leaves the server once, in this response. The
        // must-change flag marks the user to pick a new password.
        user.setHashedPassword(passwordEncoder.encode(tempPwd));
        user.setMustChangePassword(true);
        userRepository.save(user);
        return Map.of("detail", "Password reset", "temp_password", tempPwd);
    }

    @SuppressWarnings("null")
    @PutMapping("/users/{id}/status")
    public Map<String, String> updateStatus(@PathVariable Long id, @RequestBody Map<String, Boolean> req) {
        WbxUser user = userRepository.findById(id)
                .orElseThrow(() -> new NotFoundException("User not found"));
        // A body without "is_active" defaults to true, so an empty JSON object reactivates the
        // user.
        user.setActive(req.getOrDefault("is_active", true));
        userRepository.save(user);
        return Map.of("detail", "Status updated");
    }

    // ── Roles & Permissions ──────────────────────────────────────────────────

    @GetMapping("/roles")
    public Map<String, Object> listRoles() {
        List<WbxRole> roles = roleRepository.findAll();
        // Unpaged, so total is always the size of the full role list.
        return Map.of("items", roles, "total", roles.size());
    }

    @PostMapping("/roles")
    @SuppressWarnings("null")
    public WbxRole createRole(@RequestBody WbxRole role) {
        // The request body is persisted as received, and the saved entity is returned.
        return roleRepository.save(role);
    }

    @GetMapping("/roles/{id}/permissions")
    @SuppressWarnings("null")
    public Map<String, Object> getRolePermissions(@PathVariable Long id) {
        // Every permission is loaded and filtered in memory by role id. An unknown role id yields
        // an empty list rather than NotFoundException.
        List<RolePermission> perms = permissionRepository.findAll().stream()
                .filter(p -> p.getRoleId().equals(id))
                .toList();
        return Map.of("items", perms, "total", perms.size());
    }

    // ── Login History ────────────────────────────────────────────────────────

    @GetMapping("/login-history")
    public Map<String, Object> loginHistory(
            @RequestParam(defaultValue = "0") int skip,
            @RequestParam(defaultValue = "50") int limit) {
        // Uses the same skip-to-page conversion as listUsers, but with a default page size of 50
        // and newest entries first.
        Page<WbxLoginHistory> page = loginHistoryRepository.findAllByOrderByCreatedAtDesc(
                PageRequest.of(skip / Math.max(limit, 1), limit));
        return Map.of("items", page.getContent(), "total", page.getTotalElements());
    }

    // ── System Health ────────────────────────────────────────────────────────

    @GetMapping("/system-health")
    public Map<String, Object> systemHealth() {
        // Counts only active users, and status is always the fixed value "ok".
        long activeUsers = userRepository.countByIsActiveTrue();
        return Map.of("users", activeUsers, "status", "ok");
    }
}
