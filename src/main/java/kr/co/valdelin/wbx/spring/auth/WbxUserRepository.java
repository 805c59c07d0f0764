/*
 * Derived queries over users: lookup by email, existence checks by email or username for duplicate
 * detection, and a count of active users.
 */
package kr.co.valdelin.wbx.spring.auth;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * {@link WbxUser} 리포지토리.
 */
@Repository
public interface WbxUserRepository extends JpaRepository<WbxUser, Long> {

    Optional<WbxUser> findByEmail(String email);

    boolean existsByEmail(String email);

    boolean existsByUsername(String username);

    long countByIsActiveTrue();
}
