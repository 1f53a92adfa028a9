/*
 * Runs the scale script as a child process with its standard error passed through, and gives tests
 * its port and the lines it prints. The first printed line is the device path, read in the
 * constructor. Every later line goes into received through a background thread, while tell writes
 * lines to the script's input. preferences and await are static helpers that act on the app under
 * test rather than on one scale.
 */
package com.example.zqebtest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Runs stubs/scale.py for a test and collects what it prints. */
final class ScaleStandIn implements AutoCloseable {
    final String portName;
    private final Process process;
    private final Writer stdin;
    private final List<String> received = new ArrayList<>();

    ScaleStandIn(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("python3", "stubs/scale.py"));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // The constructor blocks until the script prints its device path, and /dev/ is cut off, so
        // /dev/ttyX is stored as ttyX; if the script ends first, readLine returns null and this
        // throws.
        portName = out.readLine().substring("/dev/".length());
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (received) {
                        received.add(line);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive, and the loop ends once the process closes
        // its output.
        reader.setDaemon(true);
        reader.start();
    }

    /** Points the app's settings at this scale. */
    ScaleStandIn useFor(String type) {
        preferences().edit().putString("Port_List", portName).putString("Type_List", type).commit();
        return this;
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.example.zqebtest_preferences", Context.MODE_PRIVATE);
    }

    void tell(String line) throws IOException {
        stdin.write(line + "\n");
        // Flushing makes the line reach the script at once instead of waiting in the writer's
        // buffer.
        stdin.flush();
    }

    List<String> received() {
        synchronized (received) {
            // The copy is taken under the lock, so callers can stream it while the reader thread
            // keeps adding lines.
            return new ArrayList<>(received);
        }
    }

    /** Runs the main looper until the condition holds, for up to 5 s; returns the condition. */
    static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling the main looper on each pass runs the UI work posted in the meantime, so the
            // condition sees it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // The condition gets one more check after the 5000 ms deadline passes, and then false
            // is returned; passes are 20 ms apart.
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
