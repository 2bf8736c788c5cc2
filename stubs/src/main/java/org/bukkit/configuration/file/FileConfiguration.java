// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

/** A root section read from and written to text, with a header and defaults. */
public abstract class FileConfiguration extends ConfigurationSection {
    private final Options options = new Options();

    public Options options() {
        return options;
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /** Reads the file as UTF-8; a missing file throws FileNotFoundException. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        loadFromString(text.toString());
    }

    /** Replaces all values, comments and the header with those of the text. */
    public abstract void loadFromString(String text) throws InvalidConfigurationException;

    public abstract String saveToString();

    public static final class Options {
        private List<String> header = List.of();

        /** Header comment lines without '# '. */
        public List<String> getHeader() {
            return header;
        }

        public Options setHeader(List<String> lines) {
            header = lines == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(lines));
            return this;
        }
    }
}
