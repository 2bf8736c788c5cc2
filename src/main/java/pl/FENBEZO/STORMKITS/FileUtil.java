package pl.FENBEZO.STORMKITS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileUtil {
    private FileUtil() {
    }

    /** Writes UTF-8 text, creating the parent folders first. */
    public static void write(Path path, String contents) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.writeString(path, contents, StandardCharsets.UTF_8);
    }
}
