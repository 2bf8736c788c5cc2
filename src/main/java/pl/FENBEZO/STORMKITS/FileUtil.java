package pl.FENBEZO.STORMKITS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileUtil {
    private FileUtil() {
    }

    /** Writes UTF-8 text, creating the parent folders first; a file that already holds the text is left as it is. */
    public static void write(Path path, String contents) throws IOException {
        if (Files.exists(path) && Files.readString(path, StandardCharsets.UTF_8).equals(contents)) return;
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.writeString(path, contents, StandardCharsets.UTF_8);
    }
}
