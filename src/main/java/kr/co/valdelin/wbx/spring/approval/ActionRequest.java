package kr.co.valdelin.wbx.spring.approval;

/**
 * 결재 액션 요청 바디 (승인/반려 시 선택적 코멘트).
 */
public record ActionRequest(
        String comment
) {
}
