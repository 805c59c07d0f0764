package kr.co.valdelin.wbx.spring.common;

import lombok.Getter;

/**
 * 업무 규칙 위반 예외.
 *
 * <p>{@link GlobalExceptionHandler}가 400과 {@code {"detail": message, "code": code}}로 응답한다.</p>
 */
@Getter
public class BusinessException extends RuntimeException {

    /** 오류 코드 (예: {@code "ACCOUNT_LOCKED"}), 없으면 null */
    private final String code;

    public BusinessException(String message) {
        this(message, null);
    }

    public BusinessException(String message, String code) {
        super(message);
        this.code = code;
    }
}
