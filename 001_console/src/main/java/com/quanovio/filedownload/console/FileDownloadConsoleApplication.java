/*
 * Starts the console as a Spring Boot application with scheduling enabled, scanning beans from the
 * filedownload and plugin.file packages and registering MyBatis mappers from the core mapper
 * package.
 */
package com.quanovio.filedownload.console;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@ComponentScan({"com.quanovio.filedownload", "com.quanovio.plugin.file"})
@MapperScan(basePackages = "com.quanovio.filedownload.core.dao.mapper")
@EnableScheduling
public class FileDownloadConsoleApplication {

    public static void main(String[] args) {

        // Passes the command-line arguments to Spring, so startup overrides reach the context.
        SpringApplication.run(FileDownloadConsoleApplication.class, args);

    }

}
