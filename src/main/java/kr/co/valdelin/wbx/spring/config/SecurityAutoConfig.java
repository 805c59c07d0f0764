/*
 * Builds one stateless security filter chain and the password encoder. The API prefix from
 * WbxSpringProperties decides which auth paths are public. Health, actuator, API-doc and SSO paths
 * are also open, and any other request needs an authenticated principal. JwtFilter is inserted
 * into the chain, and OAuth2 login is added only when an SsoSuccessHandler bean exists.
 * Method-level security annotations are enabled as well.
 */
package kr.co.valdelin.wbx.spring.config;

import kr.co.valdelin.wbx.spring.auth.JwtFilter;
import kr.co.valdelin.wbx.spring.auth.SsoSuccessHandler;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@RequiredArgsConstructor
@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class SecurityAutoConfig {

    private final JwtFilter jwtFilter;
    private final WbxSpringProperties props;

    /**
     * Optional injection; without such a bean this stays null and the chain has no OAuth2 login.
     */
    @Autowired(required = false)
    private SsoSuccessHandler ssoSuccessHandler;

    @Bean
    @Order(2)
    public SecurityFilterChain apiFilterChain(HttpSecurity http) throws Exception {
        String prefix = props.getApiPrefix();

        // CSRF protection is off and no HTTP session is created, so authentication has to come
        // from each request itself.
        http.csrf(csrf -> csrf.disable())
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers(prefix + "/auth/**").permitAll()
                        .requestMatchers("/health", "/actuator/**").permitAll()
                        .requestMatchers("/swagger-ui/**", "/api-docs/**", "/v3/api-docs/**").permitAll()
                        .requestMatchers("/sso/**").permitAll()
                        .anyRequest().authenticated()
                )
                .addFilterBefore(jwtFilter, UsernamePasswordAuthenticationFilter.class);

        if (ssoSuccessHandler != null) {
            http.oauth2Login(oauth2 -> oauth2
                    .successHandler(ssoSuccessHandler)
                    .failureUrl("/sso/error")
            );
        }

        return http.build();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt uses its default strength; each hash carries its own salt and cost.
        return new BCryptPasswordEncoder();
    }
}
