package kr.co.valdelin.wbx.spring.approval;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kr.co.valdelin.wbx.spring.common.SecurityUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 통합 결재 컨트롤러 (타입 디스패치).
 *
 * <p>모든 결재 타입에 대해 공통 승인/반려/대기 API를 제공한다.</p>
 *
 * <p>모든 엔드포인트는 {@link SecurityUtils#getCurrentUserId()}로 현재 사용자 ID를 얻어
 * 핸들러에 전달한다.</p>
 */
@RestController
@RequestMapping("${wbx.spring.api-prefix:/api}/approvals/unified")
@RequiredArgsConstructor
public class UnifiedApprovalController {

    private final ApprovalHandlerRegistry registry;

    /**
     * 결재 승인 처리 (타입별 디스패치).
     *
     * <pre>POST /api/approvals/unified/action/{type}/{id}/approve</pre>
     *
     * @param type     결재 타입 key (예: {@code "ext"})
     * @param id       결재 대상 항목 ID
     * @param request  결재 의견 (nullable)
     * @return         처리 결과
     */
    @PostMapping("/action/{type}/{id}/approve")
    public ApprovalResult approve(
            @PathVariable String type,
            @PathVariable Long id,
            @RequestBody(required = false) ActionRequest request) {
        // The type is resolved before the user, so an unknown type fails with BusinessException
        // first.
        ApprovalHandler handler = registry.get(type);
        Long userId = SecurityUtils.getCurrentUserId();
        // The body is optional here; a missing body passes a null comment.
        return handler.approve(id, userId, request != null ? request.comment() : null);
    }

    /**
     * 결재 반려 처리 (타입별 디스패치).
     *
     * <pre>POST /api/approvals/unified/action/{type}/{id}/reject</pre>
     *
     * @param type    결재 타입 key (예: {@code "ext"})
     * @param id      결재 대상 항목 ID
     * @param request 반려 사유
     * @return        처리 결과
     */
    @PostMapping("/action/{type}/{id}/reject")
    public ApprovalResult reject(
            @PathVariable String type,
            @PathVariable Long id,
            @RequestBody ActionRequest request) {
        ApprovalHandler handler = registry.get(type);
        Long userId = SecurityUtils.getCurrentUserId();
        // The body is required for reject, so a request without one is refused before this runs.
        return handler.reject(id, userId, request.comment());
    }

    /**
     * 전체 결재 대기 목록 (skip/limit 기반 페이징).
     *
     * <p>모든 결재 타입의 대기 목록(타입별 최대 100건)을 합산하여 제출 일시 역순으로 반환한다.
     * 응답 본문에 {@code total}을 포함한다.</p>
     *
     * <pre>GET /api/approvals/unified/pending?skip=0&amp;limit=20</pre>
     *
     * @param skip  시작 위치
     * @param limit 페이지 크기
     * @return      대기 결재 목록 + total
     */
    @GetMapping("/pending")
    public Map<String, Object> pending(
            @RequestParam(defaultValue = "0") int skip,
            @RequestParam(defaultValue = "20") int limit) {
        Long userId = SecurityUtils.getCurrentUserId();
        // Only the first 100 pending items per handler are fetched, so total and paging never
        // reach past 100 per type. A null submittedAt makes the sort throw.
        List<ApprovalPendingDto> all = registry.getAll().stream()
                .flatMap(h -> h.getPending(userId, PageRequest.of(0, 100)).getContent().stream())
                .sorted(Comparator.comparing(ApprovalPendingDto::submittedAt).reversed())
                .toList();
        int total = all.size();
        // Example: skip 40, limit 20 and total 50 give items 40 to 49; skip 60 gives an empty list
        // with total still 50.
        int end = Math.min(skip + limit, total);
        List<ApprovalPendingDto> page = skip < total ? all.subList(skip, end) : List.of();
        return Map.of("items", page, "total", total);
    }
}
