package kr.co.valdelin.wbx.spring.notification;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * SSE 알림 스트림 서비스.
 */
@Slf4j
@Service
public class SseNotificationService {

    /**
     * 사용자 스트림을 연다. 연결 직후 {@code connect} 이벤트를 보내 클라이언트가 연결을 확인할 수 있게 한다.
     *
     * @param userId 사용자 ID
     * @return SSE 스트림 (시간 제한은 MVC 비동기 요청 기본값)
     */
    public SseEmitter connect(Long userId) {
        SseEmitter emitter = new SseEmitter();
        // A timeout ends the stream normally; the client reconnects.
        emitter.onTimeout(emitter::complete);
        try {
            emitter.send(SseEmitter.event().name("connect").data("connected"));
        } catch (IOException e) {
            log.debug("SSE connect event failed for user {}: {}", userId, e.getMessage());
            emitter.completeWithError(e);
        }
        return emitter;
    }
}
