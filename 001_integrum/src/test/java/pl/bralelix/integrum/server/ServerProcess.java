/*
 * Launches the server main class in a child JVM with the test's classpath and the given arguments,
 * and collects its merged output line by line on a daemon thread. Tests filter the collected
 * lines, or block in await until enough matching lines arrive. The reader thread notifies waiters
 * on the list's monitor after each line, so the list holds the output and is also the lock.
 * exitCode waits up to a minute for the process to end.
 */
package pl.bralelix.integrum.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The server as its users start it: IntegrumSynch in its own JVM, with the settings folder of the
 * environment, and everything it prints kept line by line (and in target/server-PID.log).
 */
class ServerProcess {

    final Process process;
    final List<String> lines = new ArrayList<>();

    ServerProcess(String... args) throws IOException {
        // Uses the same java binary and classpath as the test JVM, so the child runs the code just
        // built.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), IntegrumSynch.class.getName()));
        command.addAll(List.of(args));
        // stderr is merged into stdout, so records logged to stderr are captured too, interleaved
        // in output order.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The hook kills the child if the test JVM exits, so a failed run leaves no server holding
        // its ports.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter log = new PrintWriter(Files.newBufferedWriter(Paths.get("target", "server-" + process.pid() + ".log")), true)) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    log.println(line);
                    synchronized (lines) {
                        lines.add(line);
                        // Wakes every await, and each one rechecks its own match.
                        lines.notifyAll();
                    }
                }
            } catch (IOException ex) {
                // the process ended
            }
        });
        // A daemon thread never keeps the test JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
    }

    List<String> lines(Predicate<String> match) {
        synchronized (lines) {
            return lines.stream().filter(match).collect(Collectors.toList());
        }
    }

    List<String> lines(String part) {
        return lines(line -> line.contains(part));
    }

    /** Waits until count lines match, and returns the last of them. */
    String await(int count, Predicate<String> match, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        // Checking and waiting under the same monitor means no line is missed between the check
        // and the wait. wait releases the lock so the reader can add lines, and the nested
        // lines(match) call re-enters the monitor, which Java allows.
        synchronized (lines) {
            while (true) {
                List<String> found = lines(match);
                if (found.size() >= count) {
                    // count - 1 picks the count-th match. With count 2, the second matching line
                    // is returned.
                    return found.get(count - 1);
                }
                // The deadline is fixed at the start, and each wait uses only the time left, so
                // unrelated wakeups never stretch the 60 s.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("No " + what + " in:\n" + String.join("\n", lines));
                }
                lines.wait(left);
            }
        }
    }

    /** Waits until count lines hold every part, and returns the last of them. */
    String await(int count, String... parts) throws InterruptedException {
        // A line matches only if it contains every part, in any order. The parts joined with " + "
        // name the wait in the failure message.
        return await(count, line -> List.of(parts).stream().allMatch(line::contains), String.join(" + ", parts));
    }

    String await(String... parts) throws InterruptedException {
        return await(1, parts);
    }

    int exitCode() throws InterruptedException {
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            throw new AssertionError("The server did not stop");
        }
        return process.exitValue();
    }
}
