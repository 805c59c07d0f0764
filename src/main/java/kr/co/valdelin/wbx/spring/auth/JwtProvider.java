/*
 * Builds and checks HMAC-signed JWTs with a key derived from the configured secret. generateToken
 * issues full access tokens whose expiry is set from a configured number of seconds.
 * generateMfaToken issues five-minute tokens carrying only user_id and mfa_pending. parseToken
 * verifies any of these, and isMfaToken tells the two kinds apart by the mfa_pending claim.
 */
package kr.co.valdelin.wbx.spring.auth;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import kr.co.valdelin.wbx.spring.config.WbxSpringProperties;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Issues and validates JWT tokens.
 *
 * Token payload includes:
 *   sub: email (subject)
 *   user_id, username, full_name, email, is_admin, department_id, roles
 */
@Component
@RequiredArgsConstructor
public class JwtProvider {

    /**
     * Supplies both the signing secret and the access-token lifetime in seconds.
     */
    private final WbxSpringProperties props;

    public String generateToken(WbxUserDetails user) {
        // The email appears both as subject and as its own claim; expiry multiplies seconds by
        // 1000L, e.g. 3600 gives one hour. Nulls are replaced for department and roles because
        // Map.of rejects null values.
        return Jwts.builder()
                .claims(Map.of(
                        "sub", user.getEmail(),
                        "user_id", user.getId(),
                        "username", user.getUsername(),
                        "full_name", user.getFullName(),
                        "email", user.getEmail(),
                        "is_admin", user.isAdmin(),
                        "department_id", user.getDepartmentId() != null ? user.getDepartmentId() : 0L,
                        "roles", user.getRoles() != null ? user.getRoles() : List.of()))
                .issuedAt(new Date())
                .expiration(new Date(System.currentTimeMillis() + props.getJwt().getExpiration() * 1000L))
                .signWith(getSigningKey())
                .compact();
    }

    /** MFA 필요 시 임시 토큰 생성 (5분 유효, 제한된 클레임) */
    public String generateMfaToken(WbxUserDetails user) {
        // Carries no mfa_pending-free identity claims, so it cannot stand in for an access token
        // where the full claims are needed.
        return Jwts.builder()
                .claims(Map.of(
                        "user_id", user.getId(),
                        "mfa_pending", true))
                .issuedAt(new Date())
                .expiration(new Date(System.currentTimeMillis() + 5 * 60 * 1000)) // 5분
                .signWith(getSigningKey())
                .compact();
    }

    /**
     * Throws a JwtException subtype on a bad signature, malformed input or past expiry; callers
     * such as AuthController catch it.
     */
    public Claims parseToken(String token) {
        return Jwts.parser()
                .verifyWith(getSigningKey())
                .build()
                .parseSignedClaims(token)
                .getPayload();
    }

    /**
     * Returns false when the claim is missing, as in every token from generateToken.
     */
    public boolean isMfaToken(Claims claims) {
        return Boolean.TRUE.equals(claims.get("mfa_pending", Boolean.class));
    }

    private SecretKey getSigningKey() {
        // The key is rebuilt from the secret's UTF-8 bytes on each call; Keys.hmacShaKeyFor picks
        // the HMAC-SHA strength from the key length and rejects keys shorter than 256 bits.
        byte[] keyBytes = props.getJwt().getSecret().getBytes(StandardCharsets.UTF_8);
        return Keys.hmacShaKeyFor(keyBytes);
    }
}
