/*
 * Checks the notification unread count and SSE stream, and the unified approval endpoints that
 * combine every ApprovalHandler bean. The nested configuration adds two RecordingHandler beans,
 * ext and leave. Their pending items sit at fixed hour offsets from T0, so the merged order and
 * the paging have known answers. The ext bean is also autowired, letting tests read which approve
 * or reject calls the action endpoint forwarded to it. Notification rows are saved straight
 * through the repository to set read flags without going through the API.
 */
package kr.co.valdelin.wbx.spring.notification;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.valdelin.wbx.spring.ApiTestSupport;
import kr.co.valdelin.wbx.spring.approval.ApprovalHandler;
import kr.co.valdelin.wbx.spring.approval.ApprovalHistoryDto;
import kr.co.valdelin.wbx.spring.approval.ApprovalPendingDto;
import kr.co.valdelin.wbx.spring.approval.ApprovalResult;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpMethod;

class NotificationAndApprovalTest extends ApiTestSupport {

    /**
     * A fixed base time keeps submitted times deterministic. Only the hour offsets from it decide
     * the order.
     */
    private static final LocalDateTime T0 = LocalDateTime.of(2026, 1, 1, 9, 0);

    /** Two approval types, as a module built on the framework would hand them in. */
    @TestConfiguration
    static class Handlers {
        @Bean
        RecordingHandler extHandler() {
            // ext owns items 1 and 3, and leave owns items 2 and 4. Merged newest first, they read
            // 4, 3, 2, 1 with types alternating leave, ext, leave, ext.
            return new RecordingHandler("ext", 1, 3);
        }

        @Bean
        RecordingHandler leaveHandler() {
            return new RecordingHandler("leave", 2, 4);
        }
    }

    @Autowired
    NotificationRepository notifications;

    @Autowired
    RecordingHandler extHandler;

    @Test
    void unreadCountCountsOnlyTheCallersUnreadRows() throws Exception {
        long me = register("reader@example.com");
        long other = register("other-reader@example.com");
        String token = read(login("reader@example.com", PASSWORD)).get("access_token").asText();
        // The caller has two unread rows and one read row, and another user has one unread row.
        // Only the caller's two unread rows should count.
        notifications.saveAll(List.of(notice(me, false), notice(me, false), notice(me, true), notice(other, false)));

        call(HttpMethod.GET, "/api/notifications/unread-count", token, null).andExpect(jsonPath("$.count").value(2));
    }

    @Test
    void theStreamOpensWithAConnectEvent() throws Exception {
        String token = registerAndLogin("stream@example.com");

        // The stream stays open as an async response. The content written so far is just the
        // initial event.
        var result = call(HttpMethod.GET, "/api/notifications/stream", token, null)
                .andExpect(request().asyncStarted()).andReturn();

        assertThat(result.getResponse().getContentAsString()).startsWith("event:connect\ndata:connected");
        // Without a token the stream is refused with 403, not 401.
        call(HttpMethod.GET, "/api/notifications/stream", null, null).andExpect(status().isForbidden());
    }

    @Test
    void pendingMergesEveryTypeNewestFirstAndPages() throws Exception {
        String token = registerAndLogin("pending@example.com");

        // skip=1 drops item 4 and limit=2 keeps items 3 and 2. total still counts all four items
        // across both handlers.
        call(HttpMethod.GET, "/api/approvals/unified/pending?skip=1&limit=2", token, null)
                .andExpect(jsonPath("$.total").value(4))
                .andExpect(jsonPath("$.items[*].id", contains(3, 2)))
                .andExpect(jsonPath("$.items[*].approval_type", contains("ext", "leave")));
    }

    @Test
    void approveAndRejectReachTheHandlerOfTheirType() throws Exception {
        long userId = register("approver@example.com");
        String token = read(login("approver@example.com", PASSWORD)).get("access_token").asText();

        // The path carries the type key and item id. The handler's success message passes through
        // as the response message.
        call(HttpMethod.POST, "/api/approvals/unified/action/ext/7/approve", token, Map.of("comment", "ok"))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.message").value("approve 7"));
        assertThat(extHandler.calls).last().isEqualTo("approve 7 by " + userId + ": ok");

        // With no body, the comment reaches the handler as null, which string concatenation
        // records as "null".
        call(HttpMethod.POST, "/api/approvals/unified/action/ext/8/approve", token, null).andExpect(status().isOk());
        assertThat(extHandler.calls).last().isEqualTo("approve 8 by " + userId + ": null");

        // A reject without a body is answered with 400, unlike the bodiless approve above.
        call(HttpMethod.POST, "/api/approvals/unified/action/ext/9/reject", token, null)
                .andExpect(status().isBadRequest());
        // An unknown type key gives 400, and the detail names the type.
        call(HttpMethod.POST, "/api/approvals/unified/action/nope/1/approve", token, null)
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.detail").value("Unknown approval type: nope"));
    }

    private static Notification notice(long userId, boolean read) {
        // Only userId and isRead affect the unread count. The type and title are filler.
        return Notification.builder().userId(userId).type("REMINDER").title("t").isRead(read).build();
    }

    /** Records each call; its pending items are submitted the given hours after {@link #T0}. */
    static class RecordingHandler implements ApprovalHandler {
        private final String type;
        private final int[] hours;
        /**
         * Calls are appended in order, so last() is the most recent action.
         */
        final List<String> calls = new ArrayList<>();

        RecordingHandler(String type, int... hours) {
            this.type = type;
            this.hours = hours;
        }

        @Override
        public String getTypeKey() {
            return type;
        }

        @Override
        public String getTypeDisplay() {
            return type;
        }

        @Override
        public ApprovalResult approve(Long itemId, Long approverId, String comment) {
            calls.add("approve " + itemId + " by " + approverId + ": " + comment);
            return ApprovalResult.success("approve " + itemId);
        }

        @Override
        public ApprovalResult reject(Long itemId, Long approverId, String comment) {
            calls.add("reject " + itemId + " by " + approverId + ": " + comment);
            return ApprovalResult.success("reject " + itemId);
        }

        @Override
        public ApprovalHistoryDto getApprovalHistory(Long itemId) {
            return null;
        }

        @Override
        public Page<ApprovalPendingDto> getPending(Long approverId, Pageable pageable) {
            // Builds one item per hour offset. Each id equals its hour, and each is submitted that
            // many hours after T0.
            List<ApprovalPendingDto> items = new ArrayList<>();
            for (int h : hours) {
                items.add(new ApprovalPendingDto((long) h, type, "item " + h, "requester", T0.plusHours(h)));
            }
            // Returns every item whatever the pageable's offset or size, with total equal to the
            // item count. The skip and limit in the pending test are therefore not applied here.
            return new PageImpl<>(items, pageable, items.size());
        }
    }
}
