/*
 * Issues opaque refresh tokens and trades them for access tokens. The raw random UUID goes only to
 * the caller, and the store keeps its SHA-256 hex digest, so every lookup hashes the presented
 * token first. refresh checks the revoked flag and expiry, then builds a new access token for the
 * owner through JwtProvider. It leaves the refresh token unchanged, so the token can be used again
 * until it expires or is revoked.
 */
package kr.co.valdelin.wbx.spring.auth;

import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.UUID;

import kr.co.valdelin.wbx.spring.common.BusinessException;
import kr.co.valdelin.wbx.spring.config.WbxSpringProperties;

import lombok.RequiredArgsConstructor;

import org.springframework.security.crypto.codec.Hex;
import org.springframework.stereotype.Service;

/**
 * Refresh token management service.
 */
@Service
@RequiredArgsConstructor
public class RefreshTokenService {

    private final RefreshTokenRepository repository;
    private final WbxUserRepository userRepository;
    private final JwtProvider jwtProvider;
    private final WbxSpringProperties props;

    /** Create a new refresh token for the user. */
    public String create(Long userId, String deviceInfo, String ip) {
        String rawToken = UUID.randomUUID().toString();
        String hash = sha256(rawToken);

        // The expiry is now plus refreshExpiration in seconds, so a value of 604800 gives seven
        // days.
        repository.save(WbxRefreshToken.builder()
                .userId(userId)
                .tokenHash(hash)
                .deviceInfo(deviceInfo)
                .ipAddress(ip)
                .expiresAt(LocalDateTime.now().plusSeconds(props.getJwt().getRefreshExpiration()))
                .build());

        return rawToken;
    }

    /** Validate refresh token and generate a new access token. */
    public String refresh(String rawToken) {
        String hash = sha256(rawToken);

        // An unknown, revoked or expired token all produce the same error.
        var stored = repository.findByTokenHash(hash)
                .filter(t -> !t.isRevoked() && t.getExpiresAt().isAfter(LocalDateTime.now()))
                .orElseThrow(() -> new BusinessException("Invalid or expired refresh token"));

        var user = userRepository.findById(stored.getUserId())
                .orElseThrow(() -> new BusinessException("User not found"));

        return jwtProvider.generateToken(user.toUserDetails());
    }

    /** Revoke a specific refresh token. */
    public void revoke(String rawToken) {
        String hash = sha256(rawToken);
        // An unknown token is ignored without error.
        repository.findByTokenHash(hash).ifPresent(t -> {
            t.setRevoked(true);
            repository.save(t);
        });
    }

    /** Revoke all refresh tokens for a user. */
    public void revokeAll(Long userId) {
        repository.revokeAllByUserId(userId);
    }

    private String sha256(String input) {
        try {
            var md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(input.getBytes());
            // SHA-256 gives 32 bytes, which encode to 64 lowercase hex characters; lookups depend
            // on exactly this form.
            return new String(Hex.encode(hash));
        } catch (Exception e) {
            throw new RuntimeException("SHA-256 failed", e);
        }
    }
}
