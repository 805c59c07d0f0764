package kr.co.valdelin.wbx.spring.common;

import kr.co.valdelin.wbx.spring.auth.WbxUserDetails;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 현재 인증 컨텍스트의 사용자 정보 조회.
 *
 * <p>JWT로 인증된 {@link WbxUserDetails} 주체가 없으면 null을 반환한다.</p>
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /** 현재 사용자 ID (미인증 시 null) */
    public static Long getCurrentUserId() {
        WbxUserDetails user = getCurrentUser();
        return user != null ? user.getId() : null;
    }

    /** 현재 사용자명 (미인증 시 null) */
    public static String getCurrentUsername() {
        WbxUserDetails user = getCurrentUser();
        return user != null ? user.getUsername() : null;
    }

    private static WbxUserDetails getCurrentUser() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth != null && auth.getPrincipal() instanceof WbxUserDetails user ? user : null;
    }
}
