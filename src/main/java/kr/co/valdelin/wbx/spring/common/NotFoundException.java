package kr.co.valdelin.wbx.spring.common;

/**
 * 대상 리소스 없음 예외. {@link GlobalExceptionHandler}가 404로 응답한다.
 */
public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }
}
