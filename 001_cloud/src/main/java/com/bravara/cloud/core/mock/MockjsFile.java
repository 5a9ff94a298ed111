/*
 * Loads the classpath resource /static/mock.js once into a UTF-8 string held by one shared
 * instance. `MockjsRunner` reads it through `getInstance().getCode()` to seed each script scope. A
 * failed read leaves the text "ERROR" in place of the script.
 */
package com.bravara.cloud.core.mock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import okio.BufferedSource;
import okio.Okio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockjsFile {
    private static final Logger log = LoggerFactory.getLogger(MockjsFile.class);
    private static final String MOCKJS_PATH = "/static/mock.js";
    private static volatile MockjsFile instance;
    private String code;

    private MockjsFile() {
        initCode();
    }

    /**
     * The first call builds the instance and reads the file in the constructor; later calls return
     * that same instance.
     */
    public static synchronized MockjsFile getInstance() {
        if (Objects.isNull(instance)) {
            synchronized (MockjsFile.class) {
                if (Objects.isNull(instance)) {
                    instance = new MockjsFile();
                }
            }
        }
        return instance;
    }

    private void initCode() {
        try {
            BufferedSource source = Okio.buffer(Okio.source(MockjsFile.class.getResourceAsStream(MOCKJS_PATH)));
            // The whole resource is read into memory before it is decoded, so the script is held
            // as a single string.
            byte[] encoded = source.readByteArray();
            code = new String(encoded, StandardCharsets.UTF_8);
            source.close();
        } catch (IOException e) {
            log.error("Load mock.js failed", e);
            // Callers get this marker instead of null, so `getCode` never returns null after
            // construction.
            code = "ERROR";
        }
    }

    public String getCode() {
        return code;
    }
}
