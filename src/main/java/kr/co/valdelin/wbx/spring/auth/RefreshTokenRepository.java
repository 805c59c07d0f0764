/*
 * Finds refresh tokens by their stored hash, so a presented token must be hashed the same way
 * before lookup, and revokes all of a user's tokens in one JPQL bulk update; that update bypasses
 * the persistence context, so already loaded entities keep their old revoked value.
 */
package kr.co.valdelin.wbx.spring.auth;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * {@link WbxRefreshToken} 리포지토리.
 */
@Repository
public interface RefreshTokenRepository extends JpaRepository<WbxRefreshToken, Long> {

    Optional<WbxRefreshToken> findByTokenHash(String tokenHash);

    /**
     * 사용자의 모든 리프레시 토큰을 폐기한다.
     *
     * @param userId 사용자 ID
     */
    @Modifying
    @Transactional
    @Query("UPDATE WbxRefreshToken t SET t.revoked = true WHERE t.userId = :userId")
    void revokeAllByUserId(@Param("userId") Long userId);
}
