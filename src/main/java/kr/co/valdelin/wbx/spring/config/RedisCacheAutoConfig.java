/*
 * Picks the primary CacheManager at startup: it uses Redis if one connection can be opened, and
 * otherwise an in-memory map. It runs before Spring Boot's cache auto-configuration and after the
 * embedded Redis bean, so the probe sees any local server started there.
 */
package kr.co.valdelin.wbx.spring.config;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.cache.CacheAutoConfiguration;
import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;

@Slf4j
@Configuration
@AutoConfigureBefore(CacheAutoConfiguration.class)
public class RedisCacheAutoConfig {

    @Bean
    @Primary
    @DependsOn("embeddedRedisConfig")
    public CacheManager cacheManager(RedisConnectionFactory redisConnectionFactory) {
        try {
            // Opens and closes one connection only to test reachability; any exception selects the
            // fallback.
            redisConnectionFactory.getConnection().close();
            log.info("[WBX] Redis 캐시 사용 (연결 성공)");
            return RedisCacheManager.builder(redisConnectionFactory).build();
        } catch (Exception e) {
            log.warn("[WBX] Redis 연결 실패 — 인메모리 캐시로 전환 ({})", e.getMessage());
            // Only the caches "permissions" and "deptScopes" exist here, and the choice holds for
            // the life of the context.
            return new ConcurrentMapCacheManager("permissions", "deptScopes");
        }
    }
}
