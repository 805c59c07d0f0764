/*
 * Starts a local Redis server when the Spring context comes up and stops it at shutdown. It skips
 * the start if something already accepts TCP connections on the configured port. If building or
 * starting the server throws, the field is reset to null, so stop does nothing.
 */
package kr.co.valdelin.wbx.spring.config;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.net.Socket;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

import redis.embedded.RedisServer;

@Slf4j
@Configuration
public class EmbeddedRedisConfig {

    /**
     * Defaults to 6379 when spring.data.redis.port is unset; the same port is both probed and used
     * for the server.
     */
    @Value("${spring.data.redis.port:6379}")
    private int redisPort;

    /**
     * Stays null when an external listener was found or startup failed.
     */
    private RedisServer redisServer;

    @PostConstruct
    public void start() {
        if (isRedisRunning()) {
            log.info("[WBX] 외부 Redis 감지 — Embedded Redis 건너뜀 (port: {})", redisPort);
            return;
        }

        try {
            // Memory is capped at 128 MB, and any key may be evicted by LRU once that limit is
            // hit.
            redisServer = RedisServer.builder()
                    .port(redisPort)
                    .setting("maxmemory 128mb")
                    .setting("maxmemory-policy allkeys-lru")
                    .build();
            redisServer.start();
            log.info("[WBX] Embedded Redis 시작 (port: {})", redisPort);
        } catch (Exception e) {
            log.warn("[WBX] Embedded Redis 시작 실패 — 인메모리 캐시로 전환됩니다 ({})", e.getMessage());
            redisServer = null;
        }
    }

    @PreDestroy
    public void stop() {
        if (redisServer != null && redisServer.isActive()) {
            redisServer.stop();
            log.info("[WBX] Embedded Redis 종료");
        }
    }

    /**
     * Any listener counts, Redis or not; a refused connection or any other exception yields false.
     */
    private boolean isRedisRunning() {
        try {
            var socket = new Socket("localhost", redisPort);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
