package com.meldelia.tls;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Starts stubs/tls_server.py once per test run, on the port that R.string.tls_server_url names,
 * with a fresh store folder, and waits for the app's background work.
 */
public final class StandInServer {

    private static Process process;
    private static File store;

    private StandInServer() {
    }

    public static synchronized File start() throws Exception {
        if (process == null) {
            store = Files.createTempDirectory("tls-store").toFile();
            File log = new File(store, "server.log");
            process = new ProcessBuilder("python3", "stubs/tls_server.py", "--port", "8089",
                    "--store", store.getAbsolutePath()).redirectErrorStream(true).redirectOutput(log).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            while (!new String(Files.readAllBytes(log.toPath())).contains("listening")) {
                if (!process.isAlive()) {
                    throw new IllegalStateException("the stand-in server stopped (is port 8089 taken?)");
                }
                Thread.sleep(50);
            }
        }
        return store;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }
}
