/*
 * Finds or deletes a user's TOTP secret row by user id, with queries derived from the method
 * names.
 */
package kr.co.valdelin.wbx.spring.auth;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * {@link WbxTotpSecret} 리포지토리.
 */
@Repository
public interface TotpSecretRepository extends JpaRepository<WbxTotpSecret, Long> {

    Optional<WbxTotpSecret> findByUserId(Long userId);

    void deleteByUserId(Long userId);
}
