package com.quanovio.filedownload.console;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;

/**
 * Starts the whole program against the MariaDB test database (created by .ci/run) with its files
 * under target/fdp.
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestPropertySource(properties = {"FDP_DB_NAME=fdp_test", "FDP_HOME=target/fdp"})
public abstract class WebTestBase {
}
