package kr.co.valdelin.wbx.spring.rbac;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 역할-권한 데이터 접근 Repository.
 *
 * PermissionEvaluator에서 사용자 권한 확인 시 호출된다.
 */
@Repository
public interface RolePermissionRepository extends JpaRepository<RolePermission, Long> {

    /**
     * 특정 사용자의 모듈/액션 권한 존재 여부를 확인한다.
     *
     * @param userId 사용자 ID
     * @param module 모듈명
     * @param action 액션명
     * @return 권한이 있으면 true, 없으면 false
     */
    @Query("""
                SELECT CASE WHEN COUNT(rp) > 0 THEN true ELSE false END
                FROM RolePermission rp
                JOIN kr.co.valdelin.wbx.spring.rbac.WbxUserRole ur ON rp.roleId = ur.roleId
                WHERE ur.userId = :userId AND rp.module = :module AND rp.action = :action
            """)
    boolean existsByUserIdAndModuleAndAction(@Param("userId") Long userId,
                                             @Param("module") String module,
                                             @Param("action") String action);

    /**
     * 특정 사용자의 모듈/액션에 대한 최대 부서 스코프를 반환한다.
     * 복수 역할 보유 시 COMPANY > DEPT > OWN 순으로 가장 넓은 범위를 선택한다.
     *
     * @param userId 사용자 ID
     * @param module 모듈명
     * @param action 액션명
     * @param limit  {@code Limit.of(1)}: 정렬된 결과 중 가장 넓은 스코프 한 건만 받는다
     * @return 최대 DeptScope (없으면 Optional.empty())
     */
    @Query("""
                SELECT rp.deptScope FROM RolePermission rp
                JOIN kr.co.valdelin.wbx.spring.rbac.WbxUserRole ur ON rp.roleId = ur.roleId
                WHERE ur.userId = :userId AND rp.module = :module AND rp.action = :action
                ORDER BY CASE rp.deptScope WHEN 'COMPANY' THEN 3 WHEN 'DEPT' THEN 2 ELSE 1 END DESC
            """)
    Optional<DeptScope> findMaxDeptScope(@Param("userId") Long userId,
                                          @Param("module") String module,
                                          @Param("action") String action,
                                          Limit limit);

    /**
     * 특정 역할의 모든 권한 항목을 조회한다.
     *
     * @param roleId 역할 ID
     * @return 해당 역할의 권한 목록
     */
    List<RolePermission> findByRoleId(Long roleId);

    /**
     * 특정 역할의 모든 권한을 삭제한다.
     *
     * @param roleId 역할 ID
     */
    @Modifying
    @Transactional
    void deleteByRoleId(Long roleId);
}
