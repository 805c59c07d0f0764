package kr.co.valdelin.wbx.spring.audit;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * {@link WbxAuditLog} 리포지토리.
 */
@Repository
public interface AuditLogRepository extends JpaRepository<WbxAuditLog, Long> {
}
