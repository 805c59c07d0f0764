package kr.co.valdelin.wbx.spring.approval;

import java.time.LocalDateTime;

/**
 * 결재 대기 목록 항목 DTO.
 *
 * <p>내가 처리해야 하는 결재 목록을 통합 표시할 때 사용.</p>
 *
 * @param id           결재 대상 항목 ID
 * @param approvalType 결재 타입 key
 * @param title        표시 제목
 * @param requesterName 요청자 이름
 * @param submittedAt  제출 일시
 */
public record ApprovalPendingDto(
        Long id,
        String approvalType,
        String title,
        String requesterName,
        LocalDateTime submittedAt
) {
}
