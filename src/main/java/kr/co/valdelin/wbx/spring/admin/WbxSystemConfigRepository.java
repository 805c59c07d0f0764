/*
 * Spring Data JPA repository for WbxSystemConfig entities with Long IDs.
 */
package kr.co.valdelin.wbx.spring.admin;

import java.util.Optional;

import kr.co.valdelin.wbx.spring.config.WbxSystemConfig;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * {@link kr.co.valdelin.wbx.spring.config.WbxSystemConfig} 리포지토리.
 */
@Repository
public interface WbxSystemConfigRepository extends JpaRepository<WbxSystemConfig, Long> {

    /**
     * Derived query on the configKey property; empty Optional when no entry has that key.
     */
    Optional<WbxSystemConfig> findByConfigKey(String configKey);
}
