/*
 * Enforces password rules read from the configured properties: validate checks length and the
 * required character classes and reports every failure together, and isExpired measures password
 * age against the configured number of days.
 */
package kr.co.valdelin.wbx.spring.auth;

import java.time.LocalDateTime;
import java.util.ArrayList;

import kr.co.valdelin.wbx.spring.common.BusinessException;
import kr.co.valdelin.wbx.spring.config.WbxSpringProperties;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Password policy enforcement.
 */
@Component
@RequiredArgsConstructor
public class PasswordPolicy {

    private final WbxSpringProperties props;

    /** Validate password policy. */
    public void validate(String password) {
        var cfg = props.getPassword();
        var errors = new ArrayList<String>();

        // Every rule is checked and its message collected, so a single exception with code
        // PASSWORD_POLICY lists all failures joined by spaces.
        if (password.length() < cfg.getMinLength()) {
            errors.add("비밀번호는 " + cfg.getMinLength() + "자 이상이어야 합니다.");
        }
        // Only ASCII A to Z counts, so accented or other upper-case letters do not satisfy this
        // rule.
        if (cfg.isRequireUppercase() && !password.matches(".*[A-Z].*")) {
            errors.add("대문자를 포함해야 합니다.");
        }
        if (cfg.isRequireDigit() && !password.matches(".*[0-9].*")) {
            errors.add("숫자를 포함해야 합니다.");
        }
        if (cfg.isRequireSpecial() && !password.matches(".*[!@#$%^&*()_+\\-=\\[\\]{};':\",./<>?].*")) {
            errors.add("특수문자를 포함해야 합니다.");
        }

        if (!errors.isEmpty()) {
            throw new BusinessException(String.join(" ", errors), "PASSWORD_POLICY");
        }
    }

    /** Check if password is expired. */
    public boolean isExpired(WbxUser user) {
        // A user with no recorded change date counts as expired. Otherwise, with expiryDays 90, a
        // password changed 91 days ago returns true.
        if (user.getPasswordChangedAt() == null) return true;
        return user.getPasswordChangedAt()
                .plusDays(props.getPassword().getExpiryDays())
                .isBefore(LocalDateTime.now());
    }

    /** Check if account is locked. */
    public boolean isLocked(WbxUser user) {
        return user.getFailedLoginAttempts() >= props.getPassword().getMaxFailedAttempts()
                && user.isLocked();
    }
}
