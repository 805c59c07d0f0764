/*
 * Supplies Spring Security with the account behind the admin form login by mapping a WbxUser onto
 * a standard UserDetails. Spring compares the stored hash with the submitted password and checks
 * the active and locked flags during login.
 */
package kr.co.valdelin.wbx.spring.admin;

import java.util.List;

import kr.co.valdelin.wbx.spring.auth.WbxUser;
import kr.co.valdelin.wbx.spring.auth.WbxUserRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * 관리자 UI(/admin/login) 전용 UserDetailsService.
 * 이메일로 조회하며 isAdmin=true인 경우에만 SA 권한 부여.
 */
@ConditionalOnProperty(value = "wbx.spring.admin-ui.enabled", havingValue = "true", matchIfMissing = true)
@Service
@RequiredArgsConstructor
public class AdminUserDetailsService implements UserDetailsService {

    private final WbxUserRepository userRepository;

    @Override
    public UserDetails loadUserByUsername(String email) throws UsernameNotFoundException {
        // An unknown email throws UsernameNotFoundException, which Spring reports as a failed
        // login.
        WbxUser user = userRepository.findByEmail(email)
                .orElseThrow(() -> new UsernameNotFoundException("User not found: " + email));

        // Enabled comes from isActive and account-non-locked is the inverse of isLocked, while
        // both expiry flags are fixed to true. A non-admin still gets ROLE_USER and can log in at
        // the form, but the controller's hasRole('SA') rule rejects that user.
        return new User(
                user.getEmail(),
                user.getHashedPassword(),
                user.isActive(),
                true, true,
                !user.isLocked(),
                List.of(new SimpleGrantedAuthority(user.isAdmin() ? "ROLE_SA" : "ROLE_USER")));
    }
}
