package kr.co.valdelin.wbx.spring.rbac;

import org.springframework.data.jpa.domain.Specification;

/**
 * 부서 스코프 열거형.
 *
 * RolePermission.deptScope 컬럼 값으로 사용된다.
 *
 * <ul>
 *   <li>OWN     — 본인 데이터만 접근</li>
 *   <li>DEPT    — 소속 부서 전체 데이터 접근</li>
 *   <li>COMPANY — 전사 데이터 접근 (무제한)</li>
 * </ul>
 */
public enum DeptScope {

    /** 본인 데이터만 접근 가능 */
    OWN,

    /** 소속 부서 데이터 접근 가능 */
    DEPT,

    /** 전사 데이터 접근 가능 */
    COMPANY;

    /**
     * 부서 스코프를 JPA Specification으로 변환한다.
     *
     * @param userId     스코프 판단에 사용할 사용자 ID
     * @param deptId     스코프 판단에 사용할 부서 ID
     * @param userField  본인 판단에 사용할 필드명
     * @param deptField  부서 판단에 사용할 필드명
     * @param <T>        엔티티 타입
     * @return 해당 스코프에 맞는 조건 Specification
     */
    public <T> Specification<T> toSpec(Long userId, Long deptId, String userField, String deptField) {
        // The switch is exhaustive over the enum, so adding a scope fails to compile until it gets
        // a case here.
        return switch (this) {
            // Field names are resolved only when the query runs, so a wrong name fails then, not
            // here.
            case OWN -> (root, query, cb) -> cb.equal(root.get(userField), userId);
            case DEPT -> (root, query, cb) -> cb.equal(root.get(deptField), deptId);
            // Always-true predicate: no row filtering at company scope.
            case COMPANY -> (root, query, cb) -> cb.conjunction();
        };
    }
}
