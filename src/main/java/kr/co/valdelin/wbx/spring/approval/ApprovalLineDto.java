package kr.co.valdelin.wbx.spring.approval;

import java.time.LocalDateTime;

/**
 * 결재선 항목 DTO.
 *
 * @param id            결재선 ID
 * @param approverId    결재자 ID
 * @param approverName  결재자 이름
 * @param approvalOrder 결재 순번
 * @param roleCode      결재 역할 코드
 * @param status        결재자 상태
 * @param comment       결재 의견
 * @param actedAt       처리 일시
 */
public record ApprovalLineDto(
        Long id,
        Long approverId,
        String approverName,
        int approvalOrder,
        String roleCode,
        String status,
        String comment,
        LocalDateTime actedAt
) {
}
