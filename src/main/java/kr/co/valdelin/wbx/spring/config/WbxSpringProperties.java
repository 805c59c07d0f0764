package kr.co.valdelin.wbx.spring.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * wbx-spring 프레임워크 전역 설정.
 *
 * application.yml의 {@code wbx.spring.*} 키로 바인딩된다.
 */
@Data
@Component
@ConfigurationProperties(prefix = "wbx.spring")
public class WbxSpringProperties {

    /** API 경로 접두사 */
    private String apiPrefix = "/api";

    /** API 버전 */
    private String apiVersion = "v1";

    /** JWT 설정 */
    private Jwt jwt = new Jwt();

    /** MFA 설정 */
    private Mfa mfa = new Mfa();

    /** 비밀번호 정책 */
    private Password password = new Password();

    /** CORS 설정 */
    private Cors cors = new Cors();

    /** 파일 스토리지 설정 */
    private FileConfig file = new FileConfig();

    /** 결재 설정 */
    private Approval approval = new Approval();

    /** 알림 설정 */
    private Notification notification = new Notification();

    /** 데이터소스 설정 */
    private DataSourceConfig datasource = new DataSourceConfig();

    /** 관리자 정적 UI 설정 */
    private AdminUi adminUi = new AdminUi();

    /** 레거시 호환 설정 */
    private Compat compat = new Compat();

    /**
     * Each nested block starts as a new instance, so a getter never returns null when its yml
     * section is missing. Both JWT lifetimes are in seconds: 28800 = 8 × 3600 and 604800 = 7 ×
     * 86400.
     */
    @Data
    public static class Jwt {
        /**
         * This value applies whenever wbx.spring.jwt.secret is not set.
         */
        private String secret = "wbx-spring-default-secret-key-change-in-production-minimum-256-bits";
        /** 액세스 토큰 만료 시간 (초, 기본 8시간) */
        private long expiration = 28800;
        /** 리프레시 토큰 만료 시간 (초, 기본 7일) */
        private long refreshExpiration = 604800;
    }

    @Data
    public static class Mfa {
        private boolean enabled = false;
        private boolean forceForExternal = true;
        private boolean forceForInternal = false;
        private String totpIssuer = "WBX Platform";
        private int totpDigits = 6;
        /**
         * The TOTP period is in seconds.
         */
        private int totpPeriod = 30;
    }

    @Data
    public static class Password {
        private int minLength = 8;
        private int maxFailedAttempts = 5;
        /** 비밀번호 만료 일수 */
        private int expiryDays = 90;
        /** 재사용 금지 이력 수 */
        private int historyCount = 3;
        private boolean requireUppercase = true;
        private boolean requireDigit = true;
        private boolean requireSpecial = true;
    }

    @Data
    public static class Cors {
        /**
         * List.of is immutable, so it is wrapped in an ArrayList to keep the list modifiable after
         * binding. An allowed-origins list in yml replaces these entries instead of adding to
         * them.
         */
        private List<String> allowedOrigins = new ArrayList<>(List.of(
                "http://localhost:5173",
                "http://localhost:3000"
        ));
    }

    @Data
    public static class FileConfig {
        /** 스토리지 타입 */
        private String storageType = "local";
        /** 로컬 업로드 디렉토리 */
        private String uploadDir = "./uploads";
        /** 최대 파일 크기 (MB) */
        private long maxSizeMb = 50;
        /**
         * All three provider blocks exist whatever storageType says, so their getters stay
         * non-null.
         */
        private AzureConfig azure = new AzureConfig();
        private AwsConfig aws = new AwsConfig();
        private GcpConfig gcp = new GcpConfig();

        @Data
        public static class AzureConfig {
            private String accountName = "";
            private String accountKey = "";
            private String containerName = "uploads";
        }

        @Data
        public static class AwsConfig {
            private String bucket = "";
            private String region = "ap-northeast-2";
            private String accessKey = "";
            private String secretKey = "";
        }

        @Data
        public static class GcpConfig {
            private String bucket = "";
            private String projectId = "";
        }
    }

    @Data
    public static class Notification {
        /** SSE 활성화 */
        private boolean sseEnabled = true;
        /** WebSocket 활성화 */
        private boolean websocketEnabled = false;
        /** SSE heartbeat 간격 (초) */
        private int heartbeatSeconds = 30;
    }

    /**
     * allowRoles is wrapped in an ArrayList for the same reason as the CORS origins. A yml list
     * replaces the default SA entry.
     */
    @Data
    public static class AdminUi {
        /** 관리자 정적 UI 활성화 여부 */
        private boolean enabled = false;
        /** 관리자 UI 경로 */
        private String path = "/admin";
        /** 접근 허용 역할 */
        private List<String> allowRoles = new ArrayList<>(List.of("SA"));
    }

    @Data
    public static class Approval {
        /** 결재 기능 활성화 */
        private boolean enabled = true;
    }

    @Data
    public static class DataSourceConfig {
        /** Dynamic DataSource Routing 활성화 */
        private boolean routingEnabled = false;
    }

    @Data
    public static class Compat {
        /** 오류 응답 형식 */
        private String errorFormat = "fastapi";
        /** 목록 응답 키 */
        private String listKey = "items";
    }
}
