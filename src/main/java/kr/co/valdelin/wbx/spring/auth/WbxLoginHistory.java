package kr.co.valdelin.wbx.spring.auth;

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
 * 로그인 이력 엔티티 (로그인 성공, 로그아웃).
 */
@Entity
@Table(name = "wbx_login_history")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WbxLoginHistory {

    /** 이력 ID (PK, 자동 생성) */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** 사용자 ID */
    private Long userId;

    /** 이메일 */
    private String email;

    /** 액션 (예: "LOGIN_SUCCESS", "LOGOUT") */
    @Column(nullable = false, length = 30)
    private String action;

    /** 인증 방식 (예: "PASSWORD", "MFA_TOTP", "SSO_AZURE", "TOKEN") */
    @Column(length = 30)
    private String authMethod;

    /** 요청 IP 주소 */
    @Column(length = 50)
    private String ipAddress;

    /** 요청 User-Agent */
    @Column(length = 500)
    private String userAgent;

    /** 기록 일시 */
    @Column(updatable = false)
    @Builder.Default
    private LocalDateTime createdAt = LocalDateTime.now();
}
