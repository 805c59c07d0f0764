package kr.co.valdelin.wbx.spring.approval;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 결재 타입별 핸들러 인터페이스.
 *
 * <p>결재 대상 타입별로 승인/반려/결재이력/대기목록 조회를 구현한다.</p>
 *
 * <p>구현체가 빈으로 등록되면 {@link ApprovalHandlerRegistry}가
 * 타입 키와 함께 자동으로 수집하여 디스패치한다.</p>
 *
 * @see ApprovalHandlerRegistry
 */
public interface ApprovalHandler {

    /**
     * 결재 타입 키 반환.
     *
     * @return 타입 키 (예: {@code "ext"})
     */
    String getTypeKey();

    /**
     * 결재 타입 표시명 반환.
     *
     * @return 표시명 (예: {@code "외부평가"})
     */
    String getTypeDisplay();

    /**
     * 항목 승인 처리.
     *
     * @param itemId     결재 대상 항목 ID
     * @param approverId 승인자 ID
     * @param comment    결재 의견 (nullable)
     * @return 처리 결과
     */
    ApprovalResult approve(Long itemId, Long approverId, String comment);

    /**
     * 항목 반려 처리.
     *
     * @param itemId     결재 대상 항목 ID
     * @param approverId 반려자 ID
     * @param comment    반려 사유 (nullable)
     * @return 처리 결과
     */
    ApprovalResult reject(Long itemId, Long approverId, String comment);

    /**
     * 결재 이력 조회.
     *
     * @param itemId 결재 대상 항목 ID
     * @return 결재 이력 DTO
     */
    ApprovalHistoryDto getApprovalHistory(Long itemId);

    /**
     * 내 결재 대기 목록 조회.
     *
     * @param approverId 승인자 ID
     * @param pageable   페이지 정보
     * @return 결재 대기 목록
     */
    Page<ApprovalPendingDto> getPending(Long approverId, Pageable pageable);
}
