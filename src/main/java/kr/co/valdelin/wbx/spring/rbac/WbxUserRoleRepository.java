package kr.co.valdelin.wbx.spring.rbac;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * {@link WbxUserRole} 리포지토리.
 */
@Repository
public interface WbxUserRoleRepository extends JpaRepository<WbxUserRole, Long> {

    /**
     * 사용자에게 할당된 역할 매핑을 조회한다.
     *
     * @param userId 사용자 ID
     * @return 역할 매핑 목록
     */
    List<WbxUserRole> findByUserId(Long userId);

    /**
     * 사용자의 모든 역할 매핑을 삭제한다.
     *
     * @param userId 사용자 ID
     */
    @Modifying
    @Transactional
    void deleteByUserId(Long userId);

    /**
     * 역할의 모든 사용자 매핑을 삭제한다.
     *
     * @param roleId 역할 ID
     */
    @Modifying
    @Transactional
    void deleteByRoleId(Long roleId);
}
