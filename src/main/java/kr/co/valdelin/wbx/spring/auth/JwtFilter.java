/*
 * Authenticates each request from an Authorization bearer token. JwtProvider parses the token, and
 * unless JwtProvider marks the claims as an MFA token, the claims become a WbxUserDetails placed
 * in the security context with ROLE_-prefixed authorities. A missing header, another scheme, an
 * MFA token or a parse failure leaves the context as it was, and the request still continues, so
 * later access rules decide the outcome. Async redispatches go through the same check.
 */
package kr.co.valdelin.wbx.spring.auth;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * {@code Authorization: Bearer <JWT>} 인증 필터.
 *
 * <p>유효한 토큰이면 클레임으로 만든 {@link WbxUserDetails}를 보안 컨텍스트에 넣는다. 잘못되었거나
 * 만료된 토큰, MFA 대기 토큰은 인증하지 않은 채로 다음 필터에 넘긴다.</p>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class JwtFilter extends OncePerRequestFilter {

    /**
     * The trailing space is part of the prefix, so the substring after it is just the token; the
     * match is case-sensitive, so a lowercase scheme is ignored.
     */
    private static final String BEARER = "Bearer ";

    private final JwtProvider jwtProvider;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header != null && header.startsWith(BEARER)) {
            try {
                Claims claims = jwtProvider.parseToken(header.substring(BEARER.length()));
                // An MFA token parses without error but is given no authentication here.
                if (!jwtProvider.isMfaToken(claims)) {
                    WbxUserDetails user = toUserDetails(claims);
                    // Credentials stay null; the authorities come from the principal's roles.
                    SecurityContextHolder.getContext().setAuthentication(
                            new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
                }
            } catch (JwtException | IllegalArgumentException e) {
                // Only a debug line is written, and the request goes on unauthenticated.
                log.debug("Rejected JWT: {}", e.getMessage());
            }
        }
        chain.doFilter(request, response);
    }

    /** SSE 등 비동기 응답의 재디스패치도 같은 토큰으로 인증한다 */
    @Override
    protected boolean shouldNotFilterAsyncDispatch() {
        // The base class skips async dispatches by default; returning false runs the header check
        // on them again.
        return false;
    }

    @SuppressWarnings("unchecked")
    private WbxUserDetails toUserDetails(Claims claims) {
        // The claim is read as Number so that either Integer or Long from the parsed JSON works.
        // An absent department_id gives a null department, absent roles give an empty list and no
        // authorities, and an absent is_admin gives false.
        Number departmentId = claims.get("department_id", Number.class);
        List<String> roles = claims.get("roles", List.class);
        return new WbxUserDetails(
                claims.get("user_id", Number.class).longValue(),
                claims.get("email", String.class),
                claims.get("username", String.class),
                claims.get("full_name", String.class),
                Boolean.TRUE.equals(claims.get("is_admin", Boolean.class)),
                departmentId != null ? departmentId.longValue() : null,
                roles != null ? roles : List.of());
    }
}
