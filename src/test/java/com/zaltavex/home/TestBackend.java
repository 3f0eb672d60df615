package com.zaltavex.home;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the backend stand-in of stubs/server in a process of its own, once for all tests (a
 * running one is reused), at the address of the string resource base_url, and calls it.
 */
public final class TestBackend {

    public static final String URL = "https://localhost:8443/";

    private TestBackend() {
    }

    public static synchronized void start() throws Exception {
        if (isUp()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("backend.classpath"),
                "backend.Backend", "8443", System.getProperty("backend.keystore"))
                .redirectErrorStream(true)
                .redirectOutput(new File("target/backend.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300 && !isUp(); i++) {
            if (!process.isAlive()) {
                throw new IllegalStateException("backend stand-in stopped, see target/backend.log");
            }
            Thread.sleep(100);
        }
    }

    private static boolean isUp() {
        try {
            call("GET", "control/mail/nobody", null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Calls the stand-in and answers the body of its reply; a status of 400 or more throws. */
    public static String call(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8);
        }
    }
}
