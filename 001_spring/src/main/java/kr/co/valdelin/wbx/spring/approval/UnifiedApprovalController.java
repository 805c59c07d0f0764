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
 * Unified Approval Controller — approve/reject items of any module through a common endpoint.
 *
 * Features:
 *   - Pending approval list across all modules
 *   - Approve/reject per item, with an optional comment
 */
@RestController
@RequestMapping("${wbx.spring.api-prefix:/api}/approvals/unified")
@RequiredArgsConstructor
public class UnifiedApprovalController {

    private final ApprovalHandlerRegistry registry;

    /** Approve an item in any module */
    @PostMapping("/action/{type}/{id}/approve")
    public ApprovalResult approve(@PathVariable String type,
            @PathVariable Long id, @RequestBody(required = false) ActionRequest req) {
        var handler = registry.get(type);
        return handler.approve(id, SecurityUtils.getCurrentUserId(), req != null ? req.comment() : null);
    }

    /** Reject an item in any module */
    @PostMapping("/action/{type}/{id}/reject")
    public ApprovalResult reject(@PathVariable String type, @PathVariable Long id,
                                    @RequestBody ActionRequest req) {
        var handler = registry.get(type);
        return handler.reject(id, SecurityUtils.getCurrentUserId(), req.comment());
    }

    /** List pending approvals across all modules (unified view) */
    @GetMapping("/pending")
    public Map<String, Object> pending(@RequestParam(defaultValue = "0") int skip,
                                         @RequestParam(defaultValue = "20") int limit) {
        var userId = SecurityUtils.getCurrentUserId();
        // Up to 100 pending items per module, newest first
        List<ApprovalPendingDto> all = registry.getAll().stream()
                .flatMap(h -> h.getPending(userId, PageRequest.of(0, 100)).getContent().stream())
                .sorted(Comparator.comparing(ApprovalPendingDto::submittedAt).reversed())
                .toList();
        int end = Math.min(skip + limit, all.size());
        return Map.of("items", skip < all.size() ? all.subList(skip, end) : List.of(),
                "total", all.size());
    }
}
