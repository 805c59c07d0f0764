/*
 * Turns controller exceptions into JSON bodies with a detail field and an optional code.
 * Business-rule violations, bean-validation failures and unreadable bodies map to 400, and
 * NotFoundException maps to 404. Every handler builds its response through error().
 */
package kr.co.valdelin.wbx.spring.common;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * API 오류 응답 (wbx.spring.compat.error-format = fastapi).
 *
 * <p>{@code {"detail": "<message>"}} 형식으로, 오류 코드가 있으면 {@code "code"}를 함께 담는다.</p>
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(BusinessException.class)
    public ResponseEntity<Map<String, Object>> handleBusiness(BusinessException e) {
        return error(HttpStatus.BAD_REQUEST, e.getMessage(), e.getCode());
    }

    @ExceptionHandler(NotFoundException.class)
    public ResponseEntity<Map<String, Object>> handleNotFound(NotFoundException e) {
        return error(HttpStatus.NOT_FOUND, e.getMessage(), null);
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<Map<String, Object>> handleInvalid(MethodArgumentNotValidException e) {
        var field = e.getBindingResult().getFieldError();
        // Only the first field error is reported, as "email: <its default message>"; when there is
        // no field error, a fixed text is used instead.
        String detail = field != null ? field.getField() + ": " + field.getDefaultMessage() : "Invalid request";
        return error(HttpStatus.BAD_REQUEST, detail, null);
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<Map<String, Object>> handleUnreadable(HttpMessageNotReadableException e) {
        // The parser's own message is not echoed, so the detail is the same whatever went wrong in
        // the body.
        return error(HttpStatus.BAD_REQUEST, "Request body is missing or malformed", null);
    }

    private ResponseEntity<Map<String, Object>> error(HttpStatus status, String detail, String code) {
        // A LinkedHashMap keeps detail ahead of code in the serialized body.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("detail", detail);
        // When there is no code, the key is omitted instead of being sent as null, so the tests
        // check $.code only for BusinessExceptions that carry one.
        if (code != null) {
            body.put("code", code);
        }
        return ResponseEntity.status(status).body(body);
    }
}
