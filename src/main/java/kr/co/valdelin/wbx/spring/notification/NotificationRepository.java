package kr.co.valdelin.wbx.spring.notification;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * {@link Notification} 리포지토리.
 */
@Repository
public interface NotificationRepository extends JpaRepository<Notification, Long> {

    /**
     * 사용자의 미읽음 알림 수.
     *
     * @param userId 사용자 ID
     * @return is_read = false 인 알림 수
     */
    long countByUserIdAndIsReadFalse(Long userId);
}
