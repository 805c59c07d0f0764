/*
 * Serves the admin console's server-rendered pages and form posts. GET handlers load counts or
 * entity lists from the repositories into the Model and return a template name under admin/. POST
 * handlers change users, role links, roles, permissions or config entries, then redirect and pass
 * outcome text through flash attributes. Apart from the repositories, the only shared state is a
 * static SecureRandom used for temporary passwords. Handlers that change role links or permissions
 * evict every entry of the "permissions" and "deptScopes" caches so later lookups reread them. The
 * bean exists only when wbx.spring.admin-ui.enabled is true or absent.
 */
package kr.co.valdelin.wbx.spring.admin;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.valdelin.wbx.spring.audit.AuditLogRepository;
import kr.co.valdelin.wbx.spring.auth.LoginHistoryRepository;
import kr.co.valdelin.wbx.spring.auth.WbxUser;
import kr.co.valdelin.wbx.spring.auth.WbxUserRepository;
import kr.co.valdelin.wbx.spring.config.WbxSpringProperties;
import kr.co.valdelin.wbx.spring.config.WbxSystemConfig;
import kr.co.valdelin.wbx.spring.rbac.DeptScope;
import kr.co.valdelin.wbx.spring.rbac.RolePermission;
import kr.co.valdelin.wbx.spring.rbac.RolePermissionRepository;
import kr.co.valdelin.wbx.spring.rbac.WbxRole;
import kr.co.valdelin.wbx.spring.rbac.WbxUserRole;
import kr.co.valdelin.wbx.spring.rbac.WbxUserRoleRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.SpringBootVersion;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * 관리자 콘솔 컨트롤러.
 */
@ConditionalOnProperty(name = "wbx.spring.admin-ui.enabled", havingValue = "true", matchIfMissing = true)
@Controller
@RequestMapping("/admin")
@RequiredArgsConstructor
public class AdminViewController {

    /**
     * One generator, reused by every reset-password request, supplies the random bytes of
     * temporary passwords.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * All final fields are injected through the Lombok-generated constructor, so adding a field
     * here adds a constructor parameter that Spring must be able to supply.
     */
    private final WbxUserRepository userRepository;
    private final LoginHistoryRepository loginHistoryRepository;
    private final WbxRoleRepository roleRepository;
    private final RolePermissionRepository permissionRepository;
    /**
     * Used both when creating users and when resetting passwords, so only encoded values reach the
     * hashedPassword field.
     */
    private final PasswordEncoder passwordEncoder;
    private final WbxSpringProperties props;
    private final AuditLogRepository auditLogRepository;
    private final WbxSystemConfigRepository systemConfigRepository;
    private final WbxUserRoleRepository userRoleRepository;

    // ══════════════════════════════════════════════════════
    // Login
    // ══════════════════════════════════════════════════════

    /**
     * The form posts back to /admin/login, which Spring Security's form login handles; a failed
     * login returns here with ?error and a logout with ?logout.
     */
    @GetMapping("/login")
    public String login() {
        return "admin/login";
    }

    // ══════════════════════════════════════════════════════
    // Dashboard
    // ══════════════════════════════════════════════════════

    @GetMapping
    public String dashboard(Model model) {
        // userCount counts only active accounts, while totalUsers counts every row.
        model.addAttribute("userCount", userRepository.countByIsActiveTrue());
        model.addAttribute("totalUsers", userRepository.count());
        // Counts history rows with action LOGIN_SUCCESS, so the figure is total successful logins,
        // not distinct users.
        model.addAttribute("loginCount", loginHistoryRepository.countByAction("LOGIN_SUCCESS"));
        model.addAttribute("roleCount", roleRepository.count());
        return "admin/dashboard";
    }

    // ══════════════════════════════════════════════════════
    // Users
    // ══════════════════════════════════════════════════════

    @GetMapping("/users")
    public String userList(Model model) {
        // Loads every user at once, with no paging.
        model.addAttribute("users", userRepository.findAll());
        return "admin/users";
    }

    @PostMapping("/users/add")
    public String addUser(@RequestParam String email, @RequestParam String username,
                          @RequestParam String password, @RequestParam(required = false) String fullName,
                          @RequestParam(required = false) String phone,
                          @RequestParam(required = false) String positionTitle,
                          @RequestParam(required = false) String employeeNumber,
                          @RequestParam(required = false) Boolean isAdmin,
                          RedirectAttributes ra) {
        // Email is checked before username, so when both are taken only the email error is shown;
        // either check returns before anything is saved.
        if (userRepository.existsByEmail(email)) {
            ra.addFlashAttribute("error", "이미 존재하는 이메일: " + email);
            return "redirect:/admin/users";
        }
        if (userRepository.existsByUsername(username)) {
            ra.addFlashAttribute("error", "이미 존재하는 사용자명: " + username);
            return "redirect:/admin/users";
        }
        // A blank employee number such as "  " becomes null, and an absent isAdmin parameter (an
        // unchecked checkbox sends none) becomes false.
        WbxUser user = WbxUser.builder()
                .email(email).username(username)
                .hashedPassword(passwordEncoder.encode(password))
                .fullName(fullName).phone(phone).positionTitle(positionTitle)
                .employeeNumber(employeeNumber != null && !employeeNumber.isBlank() ? employeeNumber : null)
                .isActive(true)
                .isAdmin(isAdmin != null && isAdmin)
                .build();
        userRepository.save(user);
        ra.addFlashAttribute("message", "사용자가 추가되었습니다: " + email);
        // The redirect target is built from user.getId(), read after save has run.
        return "redirect:/admin/users/" + user.getId();
    }

    @GetMapping("/users/{id}")
    public String userDetail(@PathVariable Long id, Model model) {
        // For an unknown id the "user" attribute is null, so the template must cope with it; the
        // other attributes are still filled for that id.
        model.addAttribute("user", userRepository.findById(id).orElse(null));
        // Only the ten newest history rows for this user are shown (page 0, size 10).
        model.addAttribute("loginHistory",
                loginHistoryRepository.findByUserIdOrderByCreatedAtDesc(id, PageRequest.of(0, 10)));
        // 다중 역할
        model.addAttribute("allRoles", roleRepository.findAll());
        // These are link rows; their own ids are what removeUserRole receives as urId.
        model.addAttribute("userRoles", userRoleRepository.findByUserId(id));
        return "admin/user-detail";
    }

    @PostMapping("/users/{id}/update")
    public String updateUser(@PathVariable Long id, @RequestParam String fullName,
                             @RequestParam(required = false) String phone,
                             @RequestParam(required = false) String positionTitle,
                             @RequestParam(required = false) String employeeNumber,
                             @RequestParam(required = false) Boolean isAdmin,
                             RedirectAttributes ra) {
        // For an unknown id nothing is saved, yet the same message and redirect follow.
        userRepository.findById(id).ifPresent(user -> {
            user.setFullName(fullName);
            // Every field is overwritten with what the form sent, so an omitted optional field
            // clears the stored value.
            user.setPhone(phone);
            user.setPositionTitle(positionTitle);
            user.setEmployeeNumber(employeeNumber != null && !employeeNumber.isBlank() ? employeeNumber : null);
            // An absent isAdmin parameter sets the flag to false, so the form must send the
            // checkbox on every update to keep admin rights.
            user.setAdmin(isAdmin != null && isAdmin);
            userRepository.save(user);
        });
        ra.addFlashAttribute("message", "사용자 정보가 수정되었습니다.");
        return "redirect:/admin/users/" + id;
    }

    @PostMapping("/users/{id}/delete")
    public String deleteUser(@PathVariable Long id, RedirectAttributes ra) {
        userRepository.findById(id).ifPresent(user -> {
            // The user's role links are removed before the user row itself.
            userRoleRepository.deleteByUserId(id);
            userRepository.delete(user);
            // The message is flashed only inside the lambda, so an unknown id redirects with no
            // message.
            ra.addFlashAttribute("message", "사용자가 삭제되었습니다: " + user.getEmail());
        });
        return "redirect:/admin/users";
    }

    @PostMapping("/users/{id}/unlock")
    public String unlockUser(@PathVariable Long id, RedirectAttributes ra) {
        userRepository.findById(id).ifPresent(user -> {
            // Both the failure counter and the lock time are cleared, so the next login starts
            // with a fresh count.
            user.setFailedLoginAttempts(0);
            user.setLockedUntil(null);
            userRepository.save(user);
        });
        ra.addFlashAttribute("message", "계정 잠금이 해제되었습니다.");
        return "redirect:/admin/users/" + id;
    }

    @PostMapping("/users/{id}/reset-password")
    public String resetPassword(@PathVariable Long id, RedirectAttributes ra) {
        userRepository.findById(id).ifPresent(user -> {
            // Nine random bytes encode to exactly 12 URL-safe Base64 characters with no padding
            // (72 bits / 6), so the password is "Temp" + 12 chars + "!" = 17 characters.
            byte[] randomBytes = new byte[9];
            RANDOM.nextBytes(randomBytes);
            String temp = "Temp" + Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes) + "!";
            user.setHashedPassword(passwordEncoder.encode(temp));
            // Flags the account so the user is expected to choose a new password after signing in
            // with the temporary one.
            user.setMustChangePassword(true);
            userRepository.save(user);
            // Only the hash is stored; the plain temporary password is shown to the admin once,
            // through this flash message.
            ra.addFlashAttribute("message", "임시 비밀번호: " + temp);
        });
        return "redirect:/admin/users/" + id;
    }

    @PostMapping("/users/{id}/toggle-status")
    public String toggleStatus(@PathVariable Long id, RedirectAttributes ra) {
        userRepository.findById(id).ifPresent(user -> {
            user.setActive(!user.isActive());
            userRepository.save(user);
            // The message reads the state after the flip, so it names the new status.
            ra.addFlashAttribute("message", user.isActive() ? "계정 활성화" : "계정 비활성화");
        });
        return "redirect:/admin/users/" + id;
    }

    // 사용자 역할 관리
    @CacheEvict(value = {"permissions", "deptScopes"}, allEntries = true)
    @PostMapping("/users/{userId}/roles/add")
    public String addUserRole(@PathVariable Long userId, @RequestParam Long roleId, RedirectAttributes ra) {
        // A new link row is built and saved on every call; the cache eviction above makes the
        // added role visible to permission lookups.
        WbxUserRole ur = WbxUserRole.builder().userId(userId).roleId(roleId).build();
        userRoleRepository.save(ur);
        ra.addFlashAttribute("message", "역할이 할당되었습니다.");
        return "redirect:/admin/users/" + userId;
    }

    @CacheEvict(value = {"permissions", "deptScopes"}, allEntries = true)
    @PostMapping("/users/{userId}/roles/{urId}/delete")
    public String removeUserRole(@PathVariable Long userId, @PathVariable Long urId, RedirectAttributes ra) {
        // Deletion goes by the link id alone; userId is used only to build the redirect.
        userRoleRepository.deleteById(urId);
        ra.addFlashAttribute("message", "역할이 해제되었습니다.");
        return "redirect:/admin/users/" + userId;
    }

    // ══════════════════════════════════════════════════════
    // Roles & Permissions
    // ══════════════════════════════════════════════════════

    @GetMapping("/roles")
    public String roleList(Model model) {
        model.addAttribute("roles", roleRepository.findAll());
        return "admin/roles";
    }

    @PostMapping("/roles/add")
    public String addRole(@RequestParam String code, @RequestParam String name,
                          @RequestParam(required = false) String description,
                          RedirectAttributes ra) {
        // The code is uppercased before both the lookup and the save, so "admin" and "ADMIN" count
        // as the same role; the message shows the code as typed.
        if (roleRepository.findByCode(code.toUpperCase()).isPresent()) {
            ra.addFlashAttribute("error", "이미 존재하는 역할 코드: " + code);
            return "redirect:/admin/roles";
        }
        WbxRole role = WbxRole.builder()
                .code(code.toUpperCase()).name(name)
                .description(description).isSystem(false).build();
        roleRepository.save(role);
        ra.addFlashAttribute("message", "역할이 추가되었습니다: " + code);
        return "redirect:/admin/roles";
    }

    @GetMapping("/roles/{id}")
    public String roleDetail(@PathVariable Long id, Model model) {
        // An unknown id yields a null "role" attribute; permissions are still queried by that id.
        model.addAttribute("role", roleRepository.findById(id).orElse(null));
        model.addAttribute("permissions", permissionRepository.findByRoleId(id));
        // The enum constants feed the scope choices on the permission form, and addPermission maps
        // the posted name back with valueOf.
        model.addAttribute("deptScopes", DeptScope.values());
        return "admin/role-detail";
    }

    @PostMapping("/roles/{id}/update")
    public String updateRole(@PathVariable Long id, @RequestParam String name,
                             @RequestParam(required = false) String description,
                             RedirectAttributes ra) {
        roleRepository.findById(id).ifPresent(role -> {
            role.setName(name);
            role.setDescription(description);
            roleRepository.save(role);
        });
        ra.addFlashAttribute("message", "역할이 수정되었습니다.");
        return "redirect:/admin/roles/" + id;
    }

    @CacheEvict(value = {"permissions", "deptScopes"}, allEntries = true)
    @PostMapping("/roles/{id}/delete")
    public String deleteRole(@PathVariable Long id, RedirectAttributes ra) {
        roleRepository.findById(id).ifPresent(role -> {
            // The return leaves only the lambda, so the redirect below still happens, with the
            // error flashed and nothing deleted.
            if (role.isSystem()) {
                ra.addFlashAttribute("error", "시스템 역할은 삭제할 수 없습니다.");
                return;
            }
            // Permissions and user-role links go before the role itself, so none are left keyed to
            // a removed role id.
            permissionRepository.deleteByRoleId(id);
            userRoleRepository.deleteByRoleId(id);
            roleRepository.delete(role);
            ra.addFlashAttribute("message", "역할이 삭제되었습니다: " + role.getCode());
        });
        return "redirect:/admin/roles";
    }

    @CacheEvict(value = {"permissions", "deptScopes"}, allEntries = true)
    @PostMapping("/roles/{roleId}/permissions/add")
    public String addPermission(@PathVariable Long roleId,
                                @RequestParam String module, @RequestParam String action,
                                @RequestParam String deptScope,
                                RedirectAttributes ra) {
        // Module and action are uppercased, while deptScope must match an enum constant name
        // exactly; valueOf throws IllegalArgumentException for any other text, so nothing is
        // saved.
        RolePermission perm = RolePermission.builder()
                .roleId(roleId).module(module.toUpperCase()).action(action.toUpperCase())
                .deptScope(DeptScope.valueOf(deptScope))
                .build();
        permissionRepository.save(perm);
        ra.addFlashAttribute("message", "권한이 추가되었습니다: " + module + "." + action);
        return "redirect:/admin/roles/" + roleId;
    }

    @CacheEvict(value = {"permissions", "deptScopes"}, allEntries = true)
    @PostMapping("/permissions/{id}/delete")
    public String deletePermission(@PathVariable Long id, RedirectAttributes ra) {
        RolePermission perm = permissionRepository.findById(id).orElse(null);
        if (perm != null) {
            // The role id is read before the delete so the redirect can return to that role's
            // page.
            Long roleId = perm.getRoleId();
            permissionRepository.delete(perm);
            ra.addFlashAttribute("message", "권한이 삭제되었습니다.");
            return "redirect:/admin/roles/" + roleId;
        }
        // An unknown permission id leads to the overall permissions page instead.
        return "redirect:/admin/permissions";
    }

    // ══════════════════════════════════════════════════════
    // Login History
    // ══════════════════════════════════════════════════════

    @GetMapping("/login-history")
    public String loginHistory(Model model) {
        // Shows the 50 newest login events across all users.
        model.addAttribute("logs",
                loginHistoryRepository.findAllByOrderByCreatedAtDesc(PageRequest.of(0, 50)));
        return "admin/login-history";
    }

    // ══════════════════════════════════════════════════════
    // Audit Logs
    // ══════════════════════════════════════════════════════

    @GetMapping("/audit-logs")
    public String auditLogs(Model model) {
        // Shows the 100 newest audit rows, sorted on the createdAt property.
        model.addAttribute("logs", auditLogRepository.findAll(
                PageRequest.of(0, 100, Sort.by(Sort.Direction.DESC, "createdAt"))));
        return "admin/audit-logs";
    }

    // ══════════════════════════════════════════════════════
    // System Config
    // ══════════════════════════════════════════════════════

    @GetMapping("/config")
    public String systemConfig(Model model) {
        model.addAttribute("configs", systemConfigRepository.findAll());
        return "admin/config";
    }

    @PostMapping("/config/save")
    public String saveConfig(@RequestParam String configKey, @RequestParam String configValue,
                             @RequestParam(required = false) String description,
                             RedirectAttributes ra) {
        // Acts as an upsert by key: an existing row is updated in place, otherwise a new entity is
        // filled and inserted.
        WbxSystemConfig config = systemConfigRepository.findByConfigKey(configKey)
                .orElse(new WbxSystemConfig());
        config.setConfigKey(configKey);
        config.setConfigValue(configValue);
        // Description is always overwritten, so saving without one clears any stored text.
        config.setDescription(description);
        systemConfigRepository.save(config);
        ra.addFlashAttribute("message", "설정이 저장되었습니다: " + configKey);
        return "redirect:/admin/config";
    }

    // ══════════════════════════════════════════════════════
    // Permissions
    // ══════════════════════════════════════════════════════

    @GetMapping("/permissions")
    public String permissions(Model model) {
        // Roles and permissions are both loaded in full so the page can relate permission rows to
        // their roles.
        model.addAttribute("roles", roleRepository.findAll());
        model.addAttribute("permissions", permissionRepository.findAll());
        return "admin/permissions";
    }

    // ══════════════════════════════════════════════════════
    // System Health
    // ══════════════════════════════════════════════════════

    @GetMapping("/system-health")
    public String systemHealth(Model model) {
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        // Integer division turns bytes into whole megabytes, e.g. 536870912 / 1048576 = 512; a
        // maximum of -1 (undefined) divides to 0.
        long heapUsed = mem.getHeapMemoryUsage().getUsed() / (1024 * 1024);
        long heapMax = mem.getHeapMemoryUsage().getMax() / (1024 * 1024);

        // LinkedHashMap keeps insertion order, so the rows appear in the order they are put below.
        Map<String, Object> health = new LinkedHashMap<>();
        health.put("JVM Heap", heapUsed + " MB / " + heapMax + " MB");
        // Thread.activeCount is an estimate of live threads in the current thread's group, not the
        // whole JVM.
        health.put("Active Threads", Thread.activeCount());
        health.put("OS", System.getProperty("os.name") + " " + System.getProperty("os.arch"));
        health.put("Java", System.getProperty("java.version"));
        health.put("Spring Boot", SpringBootVersion.getVersion());
        // The user counts repeat the dashboard queries, so both pages report the same figures.
        health.put("Total Users", userRepository.count());
        health.put("Active Users", userRepository.countByIsActiveTrue());

        model.addAttribute("health", health);
        return "admin/system-health";
    }
}
