/*
 * Renders each server-side admin console page as a mock SA user and checks the view name and one
 * model attribute. It also checks that pages other than the login page redirect to the login page
 * when there is no session, and that adding a user with an existing email redirects back with a
 * flash error. Before each test, repository calls make sure a user, a role, one permission and the
 * user-role mapping exist.
 */
package kr.co.valdelin.wbx.spring.admin;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import kr.co.valdelin.wbx.spring.ApiTestSupport;
import kr.co.valdelin.wbx.spring.auth.WbxUser;
import kr.co.valdelin.wbx.spring.auth.WbxUserRepository;
import kr.co.valdelin.wbx.spring.rbac.DeptScope;
import kr.co.valdelin.wbx.spring.rbac.RolePermission;
import kr.co.valdelin.wbx.spring.rbac.RolePermissionRepository;
import kr.co.valdelin.wbx.spring.rbac.WbxRole;
import kr.co.valdelin.wbx.spring.rbac.WbxUserRole;
import kr.co.valdelin.wbx.spring.rbac.WbxUserRoleRepository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.test.context.support.WithMockUser;

class AdminConsoleTest extends ApiTestSupport {

    @Autowired
    WbxUserRepository users;

    @Autowired
    WbxRoleRepository roles;

    @Autowired
    RolePermissionRepository permissions;

    @Autowired
    WbxUserRoleRepository userRoles;

    private WbxUser user;
    private WbxRole role;

    /** A user holding a role that grants one permission, so that every list on the pages has a row. */
    @BeforeEach
    void seed() {
        // The find-or-create pattern keeps seeding idempotent, since rows saved earlier remain for
        // later tests; the password hash "x" only fills the not-null column, and this user never
        // logs in.
        user = users.findByEmail("console@example.com").orElseGet(() -> users.save(WbxUser.builder()
                .email("console@example.com").username("console").hashedPassword("x").build()));
        // The role, its HR/READ permission with DEPT scope and the mapping are created together
        // only when CONSOLE is missing, so repeated runs add no duplicate rows. This must run
        // after user is set, because the mapping uses its id.
        role = roles.findByCode("CONSOLE").orElseGet(() -> {
            WbxRole saved = roles.save(WbxRole.builder().code("CONSOLE").name("Console").build());
            permissions.save(RolePermission.builder().roleId(saved.getId()).module("HR").action("READ")
                    .deptScope(DeptScope.DEPT).build());
            userRoles.save(WbxUserRole.builder().userId(user.getId()).roleId(saved.getId()).build());
            return saved;
        });
    }

    @ParameterizedTest
    @CsvSource({
            "/admin, admin/dashboard, userCount",
            "/admin/users, admin/users, users",
            "/admin/users/{user}, admin/user-detail, userRoles",
            "/admin/users/0, admin/user-detail, allRoles",
            "/admin/roles, admin/roles, roles",
            "/admin/roles/{role}, admin/role-detail, permissions",
            "/admin/roles/0, admin/role-detail, deptScopes",
            "/admin/permissions, admin/permissions, permissions",
            "/admin/login-history, admin/login-history, logs",
            "/admin/audit-logs, admin/audit-logs, logs",
            "/admin/config, admin/config, configs",
            "/admin/system-health, admin/system-health, health"})
    @WithMockUser(roles = "SA")
    void eachPageOpens(String path, String viewName, String attribute) throws Exception {
        // For example, "/admin/users/{user}" with user id 3 becomes "/admin/users/3"; the rows
        // that use 0 contain no placeholder and are passed on unchanged.
        String url = path.replace("{user}", user.getId().toString()).replace("{role}", role.getId().toString());
        mvc.perform(get(url)).andExpect(status().isOk())
                .andExpect(view().name(viewName))
                .andExpect(model().attributeExists(attribute));
    }

    @Test
    void theLoginPageOpensWithoutASessionAndOtherPagesAskForIt() throws Exception {
        mvc.perform(get("/admin/login")).andExpect(status().isOk()).andExpect(view().name("admin/login"));
        // The ** pattern accepts either an absolute or a relative redirect that ends in
        // /admin/login.
        mvc.perform(get("/admin/users")).andExpect(redirectedUrlPattern("**/admin/login"));
    }

    @Test
    @WithMockUser(roles = "SA")
    void addingAUserWithAnEmailThatExistsShowsTheError() throws Exception {
        // csrf() supplies the token that Spring Security's default CSRF protection needs on a form
        // POST. The email belongs to the seeded user, so the add is refused and the flash error
        // names that email.
        mvc.perform(post("/admin/users/add").with(csrf()).param("email", "console@example.com")
                        .param("username", "another").param("password", "Passw0rd!"))
                .andExpect(redirectedUrl("/admin/users"))
                .andExpect(flash().attribute("error", containsString("console@example.com")));
    }
}
