package kr.co.valdelin.wbx.spring.config;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * WBX.Spring 전용 application.properties 매핑.
 */
@Component
@ConfigurationProperties(prefix = "wbx.spring")
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class WbxSpringProperties {

    /**
     * This is bound from wbx.spring.api-prefix. Spring Boot's relaxed binding maps kebab-case keys
     * onto these camelCase fields.
     */
    private String apiPrefix = "/api";
    private String apiVersion = "v1";

    /**
     * Each section is created here, so its defaults still apply when no keys are set under it,
     * such as wbx.spring.jwt.*.
     */
    private Jwt jwt = new Jwt();
    private Mfa mfa = new Mfa();
    private Password password = new Password();
    private Cors cors = new Cors();
    private FileConfig file = new FileConfig();
    private Approval approval = new Approval();
    private Notification notification = new Notification();
    private DataSourceConfig datasource = new DataSourceConfig();
    private AdminUi adminUi = new AdminUi();
    private Compat compat = new Compat();

    /**
     * Lombok gives each section value equality, so the outer class's equals and hashCode compare
     * the sections by content.
     */
    @Getter @Setter @ToString @EqualsAndHashCode
    public static class Jwt {
        private String secret = "wbx-spring-default-secret-key-change-in-production-minimum-256-bits";
        /**
         * If read as seconds, 28800 is 8 hours, and the 604800 below is 7 days.
         */
        private long expiration = 28800L;
        private long refreshExpiration = 604800L;
    }

    @Getter @Setter @ToString @EqualsAndHashCode
    public static class Mfa {
        private boolean enabled = false;
        private boolean forceForExternal = true;
        private boolean forceForInternal = false;
        private String totpIssuer = "WBX Platform";
        private int totpDigits = 6;
        private int totpPeriod = 30;
    }

    @Getter @Setter @ToString @EqualsAndHashCode
    public static class Password {
        private int minLength = 8;
        private int maxFailedAttempts = 5;
        private int expiryDays = 90;
        private int historyCount = 3;
        private boolean requireUppercase = true;
        private boolean requireDigit = true;
        private boolean requireSpecial = true;
    }

    @Getter @Setter @ToString @EqualsAndHashCode
    public static class Cors {
        /**
         * A mutable copy of List.of, which is immutable, so the list can still be changed after
         * the object is created.
         */
        private List<String> allowedOrigins = new ArrayList<>(List.of(
                "http://localhost:5173", "http://localhost:3000"));
    }

    @Getter @Setter @ToString @EqualsAndHashCode
    public static class FileConfig {
        private String storageType = "local";
        private String uploadDir = "./uploads";
        private long maxSizeMb = 50L;

        private AzureConfig azure = new AzureConfig();
        private AwsConfig aws = new AwsConfig();
        private GcpConfig gcp = new GcpConfig();

        @Getter @Setter @ToString @EqualsAndHashCode
        public static class AzureConfig {
            private String accountName = "";
            private String accountKey = "";
            private String containerName = "uploads";
        }

        @Getter @Setter @ToString @EqualsAndHashCode
        public static class AwsConfig {
            private String bucket = "";
            private String region = "ap-northeast-2";
            private String accessKey = "";
            private String secretKey = "";
        }

        @Getter @Setter @ToString @EqualsAndHashCode
        public static class GcpConfig {
            private String bucket = "";
            private String projectId = "";
        }
    }

    @Getter @Setter @ToString @EqualsAndHashCode
    public static class Notification {
        private boolean sseEnabled = true;
        private boolean websocketEnabled = false;
        private int heartbeatSeconds = 30;
    }

    @Getter @Setter @ToString @EqualsAndHashCode
    public static class AdminUi {
        private boolean enabled = false;
        private String path = "/admin";
        /**
         * This is the same mutable copy as the CORS origins. The default holds the single role SA.
         */
        private List<String> allowRoles = new ArrayList<>(List.of("SA"));
    }

    @Getter @Setter @ToString @EqualsAndHashCode
    public static class Approval {
        private boolean enabled = true;
    }

    @Getter @Setter @ToString @EqualsAndHashCode
    public static class DataSourceConfig {
        private boolean routingEnabled = false;
    }

    @Getter @Setter @ToString @EqualsAndHashCode
    public static class Compat {
        private String errorFormat = "fastapi";
        private String listKey = "items";
    }
}
