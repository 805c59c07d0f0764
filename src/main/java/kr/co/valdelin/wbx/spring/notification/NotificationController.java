package kr.co.valdelin.wbx.spring.notification;

import java.util.Map;

import kr.co.valdelin.wbx.spring.auth.WbxUserDetails;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 알림 Controller.
 * Base path: {wbx.spring.api-prefix}/notifications
 */
@RestController
@RequestMapping("${wbx.spring.api-prefix:/api}/notifications")
@RequiredArgsConstructor
public class NotificationController {

    /**
     * Injected through the constructor Lombok generates for final fields.
     */
    private final SseNotificationService sseService;
    private final NotificationRepository notificationRepository;

    /** SSE 실시간 알림 스트림 */
    @GetMapping(value = "/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter stream(@AuthenticationPrincipal WbxUserDetails user) {
        // The stream is bound to the authenticated principal's ID, so a caller cannot subscribe to
        // another user's notifications.
        return sseService.connect(user.getId());
    }

    /** 미읽음 알림 수 */
    @GetMapping("/unread-count")
    public Map<String, Object> unreadCount(@AuthenticationPrincipal WbxUserDetails user) {
        return Map.of("count", notificationRepository.countByUserIdAndIsReadFalse(user.getId()));
    }
}
