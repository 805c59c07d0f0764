package kr.co.valdelin.wbx.spring.approval;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kr.co.valdelin.wbx.spring.common.BusinessException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * {@link ApprovalHandler} 구현체 레지스트리.
 *
 * <p>애플리케이션 내 모든 {@link ApprovalHandler} 빈을 타입 키 기준으로 수집하고,
 * 타입 키로 핸들러를 조회한다.</p>
 *
 * <pre>{@code
 * ApprovalHandler handler = registry.get("ext");
 * }</pre>
 *
 * @see ApprovalHandler
 */
@Slf4j
@Component
public class ApprovalHandlerRegistry {

    private final Map<String, ApprovalHandler> handlers;

    @Autowired
    public ApprovalHandlerRegistry(List<ApprovalHandler> handlerList) {
        // toMap rejects duplicate keys, so two handlers with the same type key stop the context
        // from starting.
        this.handlers = handlerList.stream()
                .collect(Collectors.toMap(ApprovalHandler::getTypeKey, Function.identity()));
        log.info("Registered approval handlers: {}", handlers.keySet());
    }

    /**
     * 타입 키로 핸들러 조회.
     *
     * @param typeKey 결재 타입 키 (예: {@code "ext"})
     * @return 해당 핸들러
     * @throws BusinessException 등록되지 않은 타입 키인 경우
     */
    public ApprovalHandler get(String typeKey) {
        // A missing key throws BusinessException; this never returns null.
        return Optional.ofNullable(handlers.get(typeKey))
                .orElseThrow(() -> new BusinessException("Unknown approval type: " + typeKey));
    }

    /**
     * 등록된 모든 핸들러 조회.
     *
     * @return 등록된 핸들러 컬렉션
     */
    public Collection<ApprovalHandler> getAll() {
        // Order follows the map, not registration order; pending sorts by date itself.
        return handlers.values();
    }

    /**
     * 타입 키 존재 여부 확인.
     *
     * @param typeKey 결재 타입 키
     * @return 등록 여부
     */
    public boolean hasHandler(String typeKey) {
        return handlers.containsKey(typeKey);
    }
}
