/*
 * Starts the Spring Boot application; @SpringBootApplication scans this package and its
 * subpackages for components and applies auto-configuration.
 */
package kr.co.valdelin.wbx.spring;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * WBX Spring 애플리케이션 시작 클래스.
 */
@SpringBootApplication
public class WbxSpringApplication {

    public static void main(String[] args) {
        SpringApplication.run(WbxSpringApplication.class, args);
    }
}
