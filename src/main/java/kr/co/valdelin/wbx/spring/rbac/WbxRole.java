package kr.co.valdelin.wbx.spring.rbac;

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
 * 역할(Role) 엔티티.
 *
 * wbx_roles 테이블과 매핑되며, WBX 시스템의 권한 단위 역할을 정의한다.
 */
@Entity
@Table(name = "wbx_roles")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class WbxRole {

    /** 기본키 (자동 증가) */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** 역할 코드 (고유) */
    @Column(nullable = false, unique = true, length = 30)
    private String code;

    /** 역할 표시명 */
    @Column(nullable = false, length = 100)
    private String name;

    /** 역할 설명 */
    @Column(length = 500)
    private String description;

    /** 시스템 역할 여부 (기본값: false) */
    @Builder.Default
    @Column(name = "is_system")
    private boolean isSystem = false;
}
