package com.sylarix.lib;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Catches System.out (the engine stand-in's lines) until close(). */
class EngineOut implements AutoCloseable {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final PrintStream saved = System.out;

    EngineOut() {
        System.setOut(new PrintStream(bytes, true));
    }

    /** What was printed once the GL thread has run everything posted so far. */
    String text() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Sylarix.runOnGLThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return bytes.toString();
    }

    @Override
    public void close() {
        System.setOut(saved);
    }
}
