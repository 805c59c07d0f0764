package kr.co.valdelin.wbx.spring.approval;

/**
 * 결재 처리 결과.
 *
 * <p>승인/반려 결과와 선택적으로 핸들러별 추가 데이터를 포함한다.</p>
 *
 * @param success 처리 성공 여부
 * @param message 결과 메시지
 * @param data    핸들러별 추가 데이터 (nullable)
 */
public record ApprovalResult(
        boolean success,
        String message,
        Object data
) {

    /**
     * 데이터 없는 성공 결과 생성.
     *
     * @param message 결과 메시지
     * @return 성공 결과
     */
    public static ApprovalResult success(String message) {
        // Data is null here and in failure, so consumers must null-check before casting data.
        return new ApprovalResult(true, message, null);
    }

    /**
     * 데이터 포함 성공 결과 생성.
     *
     * @param message 결과 메시지
     * @param data    핸들러별 추가 데이터
     * @return 성공 결과
     */
    public static ApprovalResult success(String message, Object data) {
        return new ApprovalResult(true, message, data);
    }

    /**
     * 실패 결과 생성.
     *
     * @param message 실패 사유
     * @return 실패 결과
     */
    public static ApprovalResult failure(String message) {
        // Failure is a returned value, not an exception; callers must inspect success.
        return new ApprovalResult(false, message, null);
    }
}
