package pl.FENBEZO.STORMKITS;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** Starts the plug-in from target/classes on the stand-in server in a fresh folder, as the README start does. */
abstract class ServerTestBase {
    @TempDir
    Path dir;
    StandInServer server;

    /** The plug-in's data folder, plugins/<name from plugin.yml>. */
    Path data(String file) {
        return dir.resolve("plugins/StormKits").resolve(file);
    }

    String read(String file) throws Exception {
        return Files.readString(data(file), StandardCharsets.UTF_8);
    }

    void write(String file, String contents) throws Exception {
        Files.createDirectories(data(file).getParent());
        Files.writeString(data(file), contents, StandardCharsets.UTF_8);
    }

    void start() throws Exception {
        server = new StandInServer(dir);
        server.loadPlugin(Path.of("target/classes"));
        server.start();
        server.console("wait 1");
    }

    /** Runs console lines and returns everything they printed, one line per printed line. */
    String run(String... lines) throws Exception {
        StringBuilder printed = new StringBuilder();
        for (String line : lines) for (String out : server.console(line)) printed.append(out).append('\n');
        return printed.toString();
    }

    List<String> output() {
        synchronized (server.output) {
            return List.copyOf(server.output);
        }
    }

    @AfterEach
    void stopServer() throws Exception {
        if (server != null) server.stop();
    }
}
