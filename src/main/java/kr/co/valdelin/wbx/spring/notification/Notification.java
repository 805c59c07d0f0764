package kr.co.valdelin.wbx.spring.notification;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 알림 엔티티 (인앱 알림)
 *
 * 사용자에게 전달되는 알림을 저장한다.
 *
 * 대상 테이블: wbx_notifications
 */
@Entity
@Table(name = "wbx_notifications")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Notification {

    /**
     * 알림 PK (AUTO_INCREMENT)
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 대상 사용자 ID
     */
    @Column(name = "user_id", nullable = false)
    private Long userId;

    /**
     * 알림 타입
     */
    @Column(nullable = false, length = 50)
    private String type;

    /**
     * 알림 제목
     */
    @Column(nullable = false, length = 200)
    private String title;

    /**
     * 알림 메시지 본문
     */
    @Column(length = 2000)
    private String message;

    /**
     * 클릭 시 이동할 링크 URL
     */
    @Column(length = 500)
    private String link;

    /**
     * 연관 대상 유형
     */
    @Column(name = "source_type", length = 50)
    private String sourceType;

    /**
     * 연관 대상 ID (source_type에 해당하는 엔티티 PK)
     */
    @Column(name = "source_id")
    private Long sourceId;

    /**
     * 읽음 여부 (false=미읽음, true=읽음)
     */
    @Builder.Default
    @Column(name = "is_read")
    private boolean isRead = false;

    /**
     * 읽음 처리 일시
     */
    @Column(name = "read_at")
    private LocalDateTime readAt;

    /**
     * 생성 일시
     */
    @Builder.Default
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt = LocalDateTime.now();
}
