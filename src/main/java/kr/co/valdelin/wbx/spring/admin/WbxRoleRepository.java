/*
 * Spring Data JPA repository for WbxRole entities with Long IDs.
 */
package kr.co.valdelin.wbx.spring.admin;

import java.util.Optional;

import kr.co.valdelin.wbx.spring.rbac.WbxRole;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * {@link kr.co.valdelin.wbx.spring.rbac.WbxRole} 리포지토리.
 */
@Repository
public interface WbxRoleRepository extends JpaRepository<WbxRole, Long> {

    /**
     * Derived query matching the code property; empty Optional when no role matches.
     */
    Optional<WbxRole> findByCode(String code);
}
