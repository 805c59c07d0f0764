/*
 * Spring Data derives each query from its method name: counting rows with a given action, one
 * user's rows newest first limited by the Pageable, and all rows newest first as a Page that
 * carries the total.
 */
package kr.co.valdelin.wbx.spring.auth;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * {@link WbxLoginHistory} 리포지토리.
 */
@Repository
public interface LoginHistoryRepository extends JpaRepository<WbxLoginHistory, Long> {

    long countByAction(String action);

    List<WbxLoginHistory> findByUserIdOrderByCreatedAtDesc(Long userId, Pageable pageable);

    Page<WbxLoginHistory> findAllByOrderByCreatedAtDesc(Pageable pageable);
}
