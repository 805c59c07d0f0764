/*
 * Turns on JPA auditing, async method execution, scheduled tasks and annotation-driven caching for
 * the application; the class declares no beans itself.
 */
package kr.co.valdelin.wbx.spring.config;

import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableJpaAuditing
@EnableAsync
@EnableScheduling
@EnableCaching
public class WbxAutoConfiguration {
}
