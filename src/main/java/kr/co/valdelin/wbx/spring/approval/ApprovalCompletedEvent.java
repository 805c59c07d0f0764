package kr.co.valdelin.wbx.spring.approval;

/**
 * 결재 완료(승인됨) 이벤트.
 *
 * @param approvalType 결재 타입 key (예: {@code "ext"})
 * @param itemId       결재 대상 항목 ID
 * @param approverId   최종 승인자 ID
 * @param approval     타입별 실제 결재 엔티티. 수신 측에서 적절히 캐스팅한다
 */
public record ApprovalCompletedEvent(
        String approvalType,
        Long itemId,
        Long approverId,
        Object approval
) {
}
