package kr.co.valdelin.wbx.spring.notification;

import lombok.Builder;

/**
 * 알림 DTO
 *
 * @param type    알림 타입 (APPROVAL_REQUEST / APPROVAL_COMPLETE / REMINDER)
 * @param title   알림 제목
 * @param message 알림 본문
 * @param link    클릭 시 이동할 링크
 */
@Builder
public record NotificationDto(
    String type,
    String title,
    String message,
    String link
) {
    /** 결재 요청 알림 생성 */
    public static NotificationDto approvalRequest(String title, String message) {
        // Link is left null; set it through the builder when a target page exists.
        return NotificationDto.builder().type("APPROVAL_REQUEST").title(title).message(message).build();
    }

    /** 결재 완료 알림 생성 */
    public static NotificationDto approvalComplete(String title, String message) {
        return NotificationDto.builder().type("APPROVAL_COMPLETE").title(title).message(message).build();
    }

    /** 리마인더 알림 생성 */
    public static NotificationDto reminder(String message) {
        // Title is always fixed, so only the message varies between reminders.
        return NotificationDto.builder().type("REMINDER").title("리마인더").message(message).build();
    }
}
