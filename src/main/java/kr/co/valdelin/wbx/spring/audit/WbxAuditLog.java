package kr.co.valdelin.wbx.spring.audit;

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
 * 감사 로그 엔티티.
 *
 * <p>시스템 내 주요 작업(생성/수정/삭제 등)에 대한 감사 이력을 저장한다.</p>
 */
@Entity
@Table(name = "wbx_audit_logs")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WbxAuditLog {

    /**
     * 감사 로그 ID (PK, 자동 생성)
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 수행자 user ID
     */
    private Long userId;

    /**
     * 수행자 username
     */
    private String username;

    /**
     * 수행된 액션 (예: "CREATE", "UPDATE", "DELETE")
     */
    @Column(nullable = false, length = 50)
    private String action;

    /**
     * 대상 리소스/엔드포인트 경로 (예: "/api/menus")
     */
    @Column(nullable = false, length = 100)
    private String resource;

    /**
     * 대상 리소스 ID (없으면 null)
     */
    private Long resourceId;

    /**
     * 상세 설명 메시지
     */
    @Column(length = 4000)
    private String detail;

    /**
     * 요청 IP 주소 (선택)
     */
    @Column(length = 50)
    private String ipAddress;

    /**
     * 기록 일시
     */
    @Column(updatable = false)
    @Builder.Default
    private LocalDateTime createdAt = LocalDateTime.now();
}
