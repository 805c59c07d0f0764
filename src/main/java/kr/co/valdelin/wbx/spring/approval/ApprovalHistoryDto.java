package kr.co.valdelin.wbx.spring.approval;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 결재 이력 DTO.
 *
 * @param itemId          결재 대상 항목 ID
 * @param approvalType    결재 타입 key
 * @param status          결재 상태명
 * @param authorName      작성자 이름
 * @param submittedAt     제출 일시
 * @param approvalLines   결재선 목록
 */
public record ApprovalHistoryDto(
        Long itemId,
        String approvalType,
        String status,
        String authorName,
        LocalDateTime submittedAt,
        List<ApprovalLineDto> approvalLines
) {
}
