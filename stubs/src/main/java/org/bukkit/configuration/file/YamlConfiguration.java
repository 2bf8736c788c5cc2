// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.configuration.file;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;

/**
 * YAML text on snakeyaml. Loading keeps the comment lines above every key of a section; the
 * leading comments up to the first blank line are the header. Saving writes block style with a
 * 2-space indent and the same comments, so save, load and save again gives the same text.
 * An ItemStack is a mapping whose key '==' is org.bukkit.inventory.ItemStack.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final String ITEM = "org.bukkit.inventory.ItemStack";
    private static final LoaderOptions LOADING = new LoaderOptions();
    private static final DumperOptions DUMPING = new DumperOptions();

    static {
        LOADING.setProcessComments(true);
        DUMPING.setSplitLines(false);
    }

    private static final class Builder extends SafeConstructor {
        Builder() {
            super(LOADING);
        }

        Object build(Node node) {
            return constructObject(node);
        }
    }

    @Override
    public void loadFromString(String text) throws InvalidConfigurationException {
        try {
            Node node = new Yaml(LOADING).compose(new StringReader(text));
            if (node != null && !(node instanceof MappingNode)) throw new IllegalArgumentException("top level is not a mapping");
            clear();
            options().setHeader(null);
            if (node == null) return;
            MappingNode root = (MappingNode) node;
            fill(this, root, new Builder());
            List<String> lead = lines(root.getBlockComments());
            String first = getKeys(false).stream().findFirst().orElse(null);
            lead.addAll(first == null ? lines(root.getEndComments()) : getComments(first));
            while (!lead.isEmpty() && lead.get(0) == null) lead.remove(0);
            int blank = lead.indexOf(null);
            if (blank > 0) {
                options().setHeader(lead.subList(0, blank));
                lead = lead.subList(blank + 1, lead.size());
            }
            if (first != null) setComments(first, lead);
        } catch (RuntimeException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        }
    }

    private static void fill(ConfigurationSection section, MappingNode mapping, Builder builder) {
        for (NodeTuple tuple : mapping.getValue()) {
            String key = String.valueOf(builder.build(tuple.getKeyNode()));
            if (tuple.getValueNode() instanceof MappingNode child && child.getValue().stream()
                    .noneMatch(t -> t.getKeyNode() instanceof ScalarNode k && k.getValue().equals("==")))
                fill(section.createSection(key), child, builder);
            else section.set(key, items(builder.build(tuple.getValueNode())));
            section.setComments(key, lines(tuple.getKeyNode().getBlockComments()));
        }
    }

    /** Turns every ItemStack mapping inside the value into an ItemStack, in place. */
    @SuppressWarnings("unchecked")
    private static Object items(Object value) {
        if (value instanceof Map<?, ?> map) {
            if (ITEM.equals(map.get("=="))) {
                Map<String, Object> fields = new LinkedHashMap<>((Map<String, Object>) map);
                fields.remove("==");
                return ItemStack.deserialize(fields);
            }
            ((Map<Object, Object>) map).replaceAll((key, child) -> items(child));
        } else if (value instanceof List<?> list) ((List<Object>) list).replaceAll(YamlConfiguration::items);
        return value;
    }

    private static List<String> lines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments != null) for (CommentLine line : comments) {
            String text = line.getValue();
            lines.add(line.getCommentType() == CommentType.BLANK_LINE ? null : text.startsWith(" ") ? text.substring(1) : text);
        }
        return lines;
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        Yaml yaml = new Yaml(DUMPING);
        comment(out, options().getHeader(), "");
        if (out.length() > 0) out.append('\n');
        if (getKeys(false).isEmpty()) return out.length() > 0 ? out.append("{}\n").toString() : "";
        mapping(out, yaml, this, getKeys(false), "", false);
        return out.toString();
    }

    /** Blank lines are skipped at the very start, where loading could not tell them apart. */
    private static void comment(StringBuilder out, List<String> lines, String indent) {
        for (String line : lines) {
            if (line != null) out.append(indent).append('#').append(line.isEmpty() ? "" : " " + line).append('\n');
            else if (out.length() > 0) out.append('\n');
        }
    }

    /** Writes the entries of a section or map; inline puts the first one after a list dash. */
    private static void mapping(StringBuilder out, Yaml yaml, Object map, Collection<?> keys, String indent, boolean inline) {
        ConfigurationSection section = map instanceof ConfigurationSection s ? s : null;
        for (Object key : keys) {
            String name = String.valueOf(key);
            if (section != null && !inline) comment(out, section.getComments(name), indent);
            out.append(inline ? "" : indent).append(scalar(yaml, name, indent)).append(':');
            value(out, yaml, section != null ? section.get(name, null) : ((Map<?, ?>) map).get(key), indent, false);
            inline = false;
        }
    }

    /** Writes a value after "key:" or a list dash written at indent; lists sit at their key's indent. */
    private static void value(StringBuilder out, Yaml yaml, Object value, String indent, boolean item) {
        if (value instanceof ItemStack stack) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("==", ITEM);
            map.putAll(stack.serialize());
            value = map;
        }
        Collection<?> keys = value instanceof ConfigurationSection section ? section.getKeys(false)
            : value instanceof Map<?, ?> map ? map.keySet() : null;
        if (keys != null && !keys.isEmpty()) {
            out.append(item ? " " : "\n");
            mapping(out, yaml, value, keys, indent + "  ", item);
        } else if (value instanceof List<?> list && !list.isEmpty()) {
            out.append(item ? " " : "\n");
            String inner = item ? indent + "  " : indent;
            for (Object element : list) {
                out.append(item ? "" : inner).append('-');
                value(out, yaml, element, inner, true);
                item = false;
            }
        } else out.append(' ').append(keys != null ? "{}" : value instanceof List ? "[]" : scalar(yaml, value, indent)).append('\n');
    }

    /** One scalar as snakeyaml writes it, quoted only where YAML needs it. */
    private static String scalar(Yaml yaml, Object value, String indent) {
        if (!(value == null || value instanceof String || value instanceof Number || value instanceof Boolean)) value = String.valueOf(value);
        String text = yaml.dump(value);
        return text.substring(0, text.length() - 1).replace("\n", "\n" + indent);
    }
}
