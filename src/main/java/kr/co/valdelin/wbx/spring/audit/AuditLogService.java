package kr.co.valdelin.wbx.spring.audit;

import kr.co.valdelin.wbx.spring.common.SecurityUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 감사 로그 기록 서비스.
 *
 * <p>현재 인증 컨텍스트에서 사용자 정보를 추출하여 {@link WbxAuditLog}를 DB에 저장한다.</p>
 */
@Service
@RequiredArgsConstructor
public class AuditLogService {

    private final AuditLogRepository repository;

    /**
     * 감사 로그를 DB에 기록한다.
     *
     * @param action     액션 (예: "CREATE", "UPDATE", "DELETE")
     * @param resource   리소스/엔드포인트 (예: "/api/menus")
     * @param resourceId 대상 리소스 ID (없으면 null)
     * @param detail     상세 메시지
     */
    public void log(String action, String resource, Long resourceId, String detail) {
        // User id and name come from the current security context; createdAt is set when build
        // runs, and ipAddress stays null.
        repository.save(WbxAuditLog.builder()
                .userId(SecurityUtils.getCurrentUserId())
                .username(SecurityUtils.getCurrentUsername())
                .action(action)
                .resource(resource)
                .resourceId(resourceId)
                .detail(detail)
                .build());
    }
}
