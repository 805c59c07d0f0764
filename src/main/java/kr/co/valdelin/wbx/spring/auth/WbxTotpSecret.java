package kr.co.valdelin.wbx.spring.auth;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 사용자별 TOTP 비밀키 엔티티.
 */
@Entity
@Table(name = "wbx_totp_secrets")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WbxTotpSecret {

    /** PK (자동 생성) */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** 사용자 ID */
    @Column(nullable = false)
    private Long userId;

    /** 암호화된 Base32 비밀키 */
    @Column(nullable = false, length = 500)
    private String encryptedSecret;

    /** 설정 확인(첫 코드 검증) 완료 여부 */
    private boolean verified;

    /** 백업 코드 해시 목록 (JSON 배열) */
    @Column(length = 4000)
    private String backupCodes;
}
