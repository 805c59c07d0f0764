/*
 * Principal holding user fields taken from JWT claims or from a WbxUser. Lombok's getUsername
 * satisfies UserDetails. Authorities are built from roles on each call, so ["SA","USER"] becomes
 * ROLE_SA and ROLE_USER.
 */
package kr.co.valdelin.wbx.spring.auth;

import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * JWT 인증 주체.
 *
 * <p>권한은 각 역할 앞에 {@code ROLE_}을 붙인 값이다 (예: SA → ROLE_SA).</p>
 */
@Getter
@AllArgsConstructor
public class WbxUserDetails implements UserDetails {

    private final Long id;
    private final String email;
    private final String username;
    private final String fullName;
    private final boolean isAdmin;
    private final Long departmentId;
    private final List<String> roles;

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // The roles list must not be null; both JwtFilter and WbxUser.toUserDetails pass a list.
        return roles.stream().map(role -> new SimpleGrantedAuthority("ROLE_" + role)).toList();
    }

    /** 토큰 인증이므로 비밀번호를 갖지 않는다 */
    @Override
    public String getPassword() {
        return null;
    }
}
