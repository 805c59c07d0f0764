package kr.co.valdelin.wbx.spring.rbac;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 역할-모듈-액션 매핑 엔티티.
 *
 * 특정 role에 대해 module/action 조합과 해당 권한이 적용되는
 * 부서 스코프(deptScope)를 저장한다.
 *
 * <ul>
 *   <li>(role_id, module, action) UNIQUE 제약으로 중복 방지</li>
 * </ul>
 */
@Entity
@Table(name = "wbx_role_permissions",
        uniqueConstraints = @UniqueConstraint(columnNames = {"role_id", "module", "action"}))
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RolePermission {

    /** 기본키 (자동 증가) */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** 역할 ID */
    @Column(name = "role_id", nullable = false)
    private Long roleId;

    /** 모듈명 */
    @Column(nullable = false, length = 50)
    private String module;

    /** 액션명 */
    @Column(nullable = false, length = 30)
    private String action;

    /** 부서 스코프 (OWN / DEPT / COMPANY, 기본값: OWN) */
    @Builder.Default
    @Enumerated(EnumType.STRING)
    @Column(name = "dept_scope", length = 10)
    private DeptScope deptScope = DeptScope.OWN;
}
