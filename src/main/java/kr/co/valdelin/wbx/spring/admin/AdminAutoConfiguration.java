/*
 * Registers a security filter chain that covers only /admin and the paths under it, and it is
 * active unless the admin-ui property is set to something other than true. Stylesheets, scripts
 * and the login page are open to everyone; every other admin path needs an authenticated session,
 * obtained through a form login at /admin/login that always lands on /admin after success, with
 * logout sending the user back to the login page.
 */
package kr.co.valdelin.wbx.spring.admin;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@ConditionalOnProperty(value = "wbx.spring.admin-ui.enabled", havingValue = "true", matchIfMissing = true)
public class AdminAutoConfiguration {

    /**
     * Order 1 puts this chain ahead of chains with higher order values, so its /admin matcher is
     * tried first.
     */
    @Bean
    @Order(1)
    public SecurityFilterChain adminFilterChain(HttpSecurity http) throws Exception {
        return http
                .securityMatcher("/admin/**", "/admin")
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers("/admin/css/**", "/admin/js/**").permitAll()
                        .requestMatchers("/admin/login").permitAll()
                        .anyRequest().authenticated())
                .formLogin(form -> form
                        .loginPage("/admin/login")
                        .defaultSuccessUrl("/admin", true)
                        .permitAll())
                .logout(logout -> logout
                        .logoutUrl("/admin/logout")
                        .logoutSuccessUrl("/admin/login?logout"))
                .build();
    }
}
