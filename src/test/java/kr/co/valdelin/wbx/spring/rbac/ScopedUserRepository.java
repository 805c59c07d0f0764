package kr.co.valdelin.wbx.spring.rbac;

import kr.co.valdelin.wbx.spring.auth.WbxUser;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/** A caller's repository that applies {@link DeptScope#toSpec} to users (the framework ships none). */
interface ScopedUserRepository extends JpaRepository<WbxUser, Long>, JpaSpecificationExecutor<WbxUser> {
}
