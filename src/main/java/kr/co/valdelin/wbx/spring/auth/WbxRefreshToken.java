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
 * 리프레시 토큰 엔티티. 토큰 원문이 아닌 SHA-256 해시만 저장한다.
 */
@Entity
@Table(name = "wbx_refresh_tokens")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WbxRefreshToken {

    /** 토큰 ID (PK, 자동 생성) */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** 사용자 ID */
    @Column(nullable = false)
    private Long userId;

    /** 토큰 SHA-256 해시 (hex) */
    @Column(nullable = false, unique = true, length = 64)
    private String tokenHash;

    /** 발급 기기 정보 (User-Agent 등) */
    @Column(columnDefinition = "text")
    private String deviceInfo;

    /** 발급 IP 주소 */
    @Column(length = 50)
    private String ipAddress;

    /** 만료 일시 */
    @Column(nullable = false)
    private LocalDateTime expiresAt;

    /** 폐기 여부 */
    private boolean revoked;
}
