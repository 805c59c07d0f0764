package kr.co.valdelin.wbx.spring.rbac;

import kr.co.valdelin.wbx.spring.common.SecurityUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Limit;
import org.springframework.stereotype.Component;

/**
 * 권한 확인 컴포넌트 (@wbx.check())
 *
 * 빈 이름 "wbx"로 등록되어 SpEL에서 @wbx.check('MODULE', 'ACTION') 형태로 사용할 수 있다.
 *
 * 처리 흐름:
 *   1. SecurityUtils에서 현재 로그인 사용자 ID를 획득한다.
 *   2. RolePermissionRepository에서 해당 사용자 권한을 조회한다.
 *   3. 결과는 @Cacheable로 캐시된다.
 *
 * 캐시 키: {module}:{action}:{userId} (사용자별 분리)
 */
@Component("wbx")
@RequiredArgsConstructor
public class PermissionEvaluator {

    private final RolePermissionRepository permRepo;

    /**
     * 현재 로그인 사용자의 지정 모듈/액션 권한 여부를 확인한다.
     *
     * @param module 모듈명
     * @param action 액션명
     * @return 권한이 있으면 true, 없으면 false
     */
    @Cacheable(value = "permissions", key = "#module + ':' + #action + ':' + T(kr.co.valdelin.wbx.spring.common.SecurityUtils).getCurrentUserId()")
    public boolean check(String module, String action) {
        // SecurityUtils를 통해 현재 로그인 사용자 ID 획득
        Long userId = SecurityUtils.getCurrentUserId();
        // The cache key is built before this body runs, so an unauthenticated call caches false
        // under a key ending in ":null".
        if (userId == null) return false;  // 미인증 사용자 → 권한 없음
        // RolePermission 테이블 조회로 실제 권한 여부 확인
        return permRepo.existsByUserIdAndModuleAndAction(userId, module, action);
    }

    /**
     * 지정 모듈/액션에 대한 최대 부서 스코프를 반환한다.
     * 사용자에게 복수의 역할이 있을 경우 가장 넓은 범위(COMPANY > DEPT > OWN)를 반환.
     *
     * @param module 모듈명
     * @param action 액션명
     * @return DeptScope enum (OWN/DEPT/COMPANY), 미인증 또는 권한 없음 시 OWN
     */
    @Cacheable(value = "deptScopes", key = "#module + ':' + #action + ':' + T(kr.co.valdelin.wbx.spring.common.SecurityUtils).getCurrentUserId()")
    public DeptScope getScope(String module, String action) {
        Long userId = SecurityUtils.getCurrentUserId();
        // Unauthenticated callers get the narrowest scope rather than an error.
        if (userId == null) return DeptScope.OWN;  // 미인증 → 최소 범위
        // A user with no role granting this module/action also falls back to OWN.
        return permRepo.findMaxDeptScope(userId, module, action, Limit.of(1)).orElse(DeptScope.OWN);
    }
}
