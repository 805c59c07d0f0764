package kr.co.valdelin.wbx.spring.auth;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 사용자 엔티티.
 *
 * <p>로그인 실패 횟수와 잠금 시각으로 계정 잠금을 관리한다.</p>
 */
@Entity
@Table(name = "wbx_users")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WbxUser {

    /** 사용자 ID (PK, 자동 생성) */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** 이메일 (로그인 ID, 고유) */
    @Column(nullable = false, unique = true)
    private String email;

    /** 사용자명 (고유) */
    @Column(nullable = false, unique = true, length = 100)
    private String username;

    /** BCrypt 비밀번호 해시 (SSO 사용자는 빈 문자열). JSON에는 쓰지 않는다 */
    @JsonIgnore
    @Column(nullable = false)
    private String hashedPassword;

    /** 이름 */
    @Column(length = 100)
    private String fullName;

    /** 전화번호 */
    @Column(length = 50)
    private String phone;

    /** 직위 */
    @Column(length = 100)
    private String positionTitle;

    /** 사번 (고유, 없으면 null) */
    @Column(unique = true, length = 50)
    private String employeeNumber;

    /** 활성 여부 */
    @Builder.Default
    private boolean isActive = true;

    /** 관리자(SA) 여부 */
    private boolean isAdmin;

    /** 연속 로그인 실패 횟수 */
    private int failedLoginAttempts;

    /** 마지막 로그인 실패 일시 */
    private LocalDateTime lastFailedLogin;

    /** 잠금 해제 일시 (이 시각 전까지 잠김) */
    private LocalDateTime lockedUntil;

    /** 다음 로그인 시 비밀번호 변경 필요 여부 */
    private boolean mustChangePassword;

    /** MFA(TOTP) 사용 여부 */
    private boolean mfaEnabled;

    /** SSO 제공자 (예: {@code "azure"}), 로컬 계정은 null */
    @Column(length = 30)
    private String ssoProvider;

    /** Azure AD 객체 ID */
    @Column(length = 100)
    private String azureOid;

    /** 소속 부서 ID */
    private Long departmentId;

    /** 비밀번호 변경 일시 */
    private LocalDateTime passwordChangedAt;

    /** 잠금 해제 일시가 아직 지나지 않았으면 잠긴 상태 */
    public boolean isLocked() {
        return lockedUntil != null && lockedUntil.isAfter(LocalDateTime.now());
    }

    /** 로그인 실패를 기록하고, 실패가 maxAttempts회에 이르면 lockMinutes분 동안 잠근다 */
    public void recordLoginFailure(int maxAttempts, int lockMinutes) {
        failedLoginAttempts++;
        lastFailedLogin = LocalDateTime.now();
        if (failedLoginAttempts >= maxAttempts) {
            lockedUntil = lastFailedLogin.plusMinutes(lockMinutes);
        }
    }

    /** 로그인 성공 시 실패 횟수와 잠금을 해제한다 */
    public void recordLoginSuccess() {
        failedLoginAttempts = 0;
        lockedUntil = null;
    }

    /** JWT 발급용 인증 주체. 관리자는 SA, 그 외는 USER 역할 */
    public WbxUserDetails toUserDetails() {
        return new WbxUserDetails(id, email, username, fullName != null ? fullName : "",
                isAdmin, departmentId, List.of(isAdmin ? "SA" : "USER"));
    }
}
