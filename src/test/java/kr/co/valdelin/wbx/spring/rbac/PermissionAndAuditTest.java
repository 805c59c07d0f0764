/*
 * Checks the permission evaluator, department-scope specifications and audit logging against real
 * repositories. Helpers save users, roles, role permissions and user-role links directly. signIn
 * places a user's details in the SecurityContextHolder, so check, getScope and the audit service
 * treat that user as current. Caches are cleared before each test and the security context after
 * it. Two tests edit roles through the admin console as an SA user, then confirm the evaluator's
 * next answer reflects the edit.
 */
package kr.co.valdelin.wbx.spring.rbac;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import kr.co.valdelin.wbx.spring.ApiTestSupport;
import kr.co.valdelin.wbx.spring.admin.WbxRoleRepository;
import kr.co.valdelin.wbx.spring.audit.AuditLogRepository;
import kr.co.valdelin.wbx.spring.audit.AuditLogService;
import kr.co.valdelin.wbx.spring.auth.WbxUser;
import kr.co.valdelin.wbx.spring.auth.WbxUserDetails;
import kr.co.valdelin.wbx.spring.auth.WbxUserRepository;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class PermissionAndAuditTest extends ApiTestSupport {

    @Autowired
    PermissionEvaluator wbx;

    @Autowired
    WbxUserRepository users;

    @Autowired
    WbxRoleRepository roles;

    @Autowired
    RolePermissionRepository permissions;

    @Autowired
    WbxUserRoleRepository userRoles;

    @Autowired
    ScopedUserRepository scopedUsers;

    @Autowired
    AuditLogService auditLogService;

    @Autowired
    AuditLogRepository auditLogs;

    @Autowired
    CacheManager cacheManager;

    /** Cached answers are keyed by user id, which repeats across test databases. */
    @BeforeEach
    void clearCaches() {
        cacheManager.getCacheNames().forEach(name -> cacheManager.getCache(name).clear());
    }

    @AfterEach
    void signOut() {
        // The security context is held per thread, so without this the signed-in user would carry
        // into the next test run on the same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void checkIsTrueOnlyForAModuleAndActionThatOneOfTheUsersRolesGrants() {
        WbxUser user = userWithDept("checker@example.com", null);
        grant(user, role("CHECKER"), "HR", "READ", DeptScope.OWN);
        signIn(user);

        // The CHECKER role grants only READ on HR, so DELETE on the same module is false.
        assertThat(wbx.check("HR", "READ")).isTrue();
        assertThat(wbx.check("HR", "DELETE")).isFalse();
    }

    @Test
    void getScopeGivesTheWidestGrantAndOwnWithoutOne() {
        WbxUser user = userWithDept("scoped@example.com", null);
        grant(user, role("SCOPE_DEPT"), "DOC", "READ", DeptScope.DEPT);
        grant(user, role("SCOPE_COMPANY"), "DOC", "READ", DeptScope.COMPANY);
        signIn(user);
        // Two roles grant DOC READ with DEPT and COMPANY scope, and the wider COMPANY wins.
        assertThat(wbx.getScope("DOC", "READ")).isEqualTo(DeptScope.COMPANY);

        signIn(userWithDept("unscoped@example.com", null));
        // A user with no grant for DOC READ falls back to OWN.
        assertThat(wbx.getScope("DOC", "READ")).isEqualTo(DeptScope.OWN);
    }

    @Test
    void aPermissionAddedInTheConsoleClearsTheCachedAnswer() throws Exception {
        WbxUser user = userWithDept("cached@example.com", null);
        WbxRole role = role("CACHED");
        userRoles.save(WbxUserRole.builder().userId(user.getId()).roleId(role.getId()).build());
        signIn(user);
        // The role is linked but has no permissions yet, so this false is the answer that gets
        // cached.
        assertThat(wbx.check("PAY", "READ")).isFalse();

        // The console takes lower-case module and action here, yet the upper-case check below must
        // match them.
        mvc.perform(post("/admin/roles/{id}/permissions/add", role.getId()).with(user("admin").roles("SA"))
                        .with(csrf()).param("module", "pay").param("action", "read").param("deptScope", "OWN"))
                .andExpect(status().is3xxRedirection());

        signIn(user);
        // This turns true only if adding the permission evicted the cached false.
        assertThat(wbx.check("PAY", "READ")).isTrue();
    }

    @Test
    void aRoleDeletedInTheConsoleLeavesNoUserLinkAndNoCachedGrant() throws Exception {
        WbxUser user = userWithDept("dropped@example.com", null);
        WbxRole role = role("DROPPED");
        grant(user, role, "PAY", "READ", DeptScope.OWN);
        signIn(user);
        assertThat(wbx.check("PAY", "READ")).isTrue();

        mvc.perform(post("/admin/roles/{id}/delete", role.getId()).with(user("admin").roles("SA")).with(csrf()))
                .andExpect(status().is3xxRedirection());

        // Deleting the role also removed the user's link to it.
        assertThat(userRoles.findByUserId(user.getId())).isEmpty();
        signIn(user);
        // False here shows the cached true for the deleted role was evicted as well.
        assertThat(wbx.check("PAY", "READ")).isFalse();
    }

    @Test
    void deptScopeSpecsFilterOwnRowsDepartmentRowsOrNone() {
        WbxUser me = userWithDept("spec-me@example.com", 70L);
        WbxUser colleague = userWithDept("spec-colleague@example.com", 70L);
        // me and colleague share department 70, and stranger is in department 71.
        WbxUser stranger = userWithDept("spec-stranger@example.com", 71L);

        assertThat(ids(DeptScope.OWN, me)).containsExactly(me.getId());
        assertThat(ids(DeptScope.DEPT, me)).containsExactlyInAnyOrder(me.getId(), colleague.getId());
        // contains is used rather than containsExactly, because users saved by other tests may
        // share the database.
        assertThat(ids(DeptScope.COMPANY, me)).contains(me.getId(), colleague.getId(), stranger.getId());
    }

    @Test
    void auditLogRecordsTheCurrentUser() {
        WbxUser user = userWithDept("audited@example.com", null);
        signIn(user);

        auditLogService.log("UPDATE", "/api/menus", 3L, "renamed");

        // anySatisfy tolerates entries written by other tests. "audited" is the email's local part
        // that userWithDept stores as the username.
        assertThat(auditLogs.findAll()).anySatisfy(entry -> {
            assertThat(entry.getUserId()).isEqualTo(user.getId());
            assertThat(entry.getUsername()).isEqualTo("audited");
            assertThat(entry.getResourceId()).isEqualTo(3L);
        });
    }

    private List<Long> ids(DeptScope scope, WbxUser user) {
        // toSpec takes the current user's id and department plus the entity attribute names
        // holding each, here WbxUser's "id" and "departmentId".
        return scopedUsers.findAll(scope.<WbxUser>toSpec(user.getId(), user.getDepartmentId(), "id", "departmentId"))
                .stream().map(WbxUser::getId).toList();
    }

    private WbxUser userWithDept(String email, Long departmentId) {
        return users.save(WbxUser.builder().email(email).username(email.split("@")[0]).hashedPassword("x")
                .departmentId(departmentId).build());
    }

    private WbxRole role(String code) {
        return roles.save(WbxRole.builder().code(code).name(code).build());
    }

    private void grant(WbxUser user, WbxRole role, String module, String action, DeptScope scope) {
        // Saves one permission row for the role, then links the user to that role.
        permissions.save(RolePermission.builder().roleId(role.getId()).module(module).action(action)
                .deptScope(scope).build());
        userRoles.save(WbxUserRole.builder().userId(user.getId()).roleId(role.getId()).build());
    }

    /** Puts the user into the security context, as JwtFilter does for a request. */
    private void signIn(WbxUser user) {
        WbxUserDetails details = user.toUserDetails();
        // Credentials are null. The authorities come from the user's own details.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(details, null, details.getAuthorities()));
    }
}
