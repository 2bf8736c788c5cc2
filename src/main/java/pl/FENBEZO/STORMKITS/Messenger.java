/*
 * Sends player-facing text: messages looked up by key through LanguageManager with placeholders
 * filled in, plus fixed chat, title and action-bar helpers. A looked-up plain string goes to chat.
 * A section can also carry a title, subtitle and action bar, which only players receive. Empty
 * parts are skipped, so a blank entry sends nothing.
 */
package pl.FENBEZO.STORMKITS;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class Messenger {
    /**
     * The plugin argument is not kept.
     */
    public Messenger(STORMKITS plugin) {
    }

    public void sendMessageKey(CommandSender sender, String key, String... placeholders) {
        // Keys are relative to "messages.", e.g. "player-only" looks up "messages.player-only".
        sendConfigMessage(sender, "messages." + key, placeholders);
    }

    public void sendConfigMessage(CommandSender sender, String path, String... placeholders) {
        // Placeholders are name/value pairs applied by GuiConfig.
        sendFormatted(sender, LanguageManager.lookup(path), text -> GuiConfig.applyPlaceholders(text, placeholders));
    }

    public void sendErrorException(CommandSender sender, IllegalArgumentException ex) {
        // A MessageException carries its own key and arguments; any other exception is shown
        // through "invalid-value" with its message, or "?" when it has none.
        if (ex instanceof LanguageManager.MessageException messageException) {
            sendConfigMessage(sender, messageException.key, messageException.args);
        } else {
            sendMessageKey(sender, "invalid-value", "error", Objects.requireNonNullElse(ex.getMessage(), "?"));
        }
    }

    private void sendFormatted(CommandSender sender, Object value, UnaryOperator<String> placeholders) {
        // Values that are neither a string nor a section, null included, send nothing.
        if (value instanceof String chat) {
            if (!chat.isEmpty()) {
                sender.sendMessage(TextUtil.colorize(placeholders.apply(chat)));
            }
        } else if (value instanceof ConfigurationSection message) {
            String chat = message.getString("chat", "");
            if (!chat.isEmpty()) {
                sender.sendMessage(TextUtil.colorize(placeholders.apply(chat)));
            }
            if (sender instanceof Player player) {
                String title = message.getString("title", "");
                String subtitle = message.getString("subtitle", "");
                // The title is sent when either line has text, with timings defaulting to 10, 70
                // and 20 ticks.
                if (!title.isEmpty() || !subtitle.isEmpty()) {
                    player.sendTitle(TextUtil.colorize(placeholders.apply(title)), TextUtil.colorize(placeholders.apply(subtitle)),
                            message.getInt("fade-in", 10), message.getInt("stay", 70), message.getInt("fade-out", 20));
                }
                String actionbar = message.getString("actionbar", "");
                if (!actionbar.isEmpty()) {
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                            TextComponent.fromLegacyText(TextUtil.colorize(placeholders.apply(actionbar))));
                }
            }
        }
    }

    public void sendKitMessage(Player player, String key, Kit kit, long time) {
        // Kit messages fill placeholders from the player, the kit and the time instead of
        // name/value pairs.
        sendFormatted(player, LanguageManager.lookup("messages." + key),
                value -> TextUtil.applyPlaceholders(value, player, kit, time));
    }

    public void sendTitled(Player player, String title, String message) {
        sendWarning(player, ChatMessages.promptMessage(title, message));
        // The title text is sent again as a subtitle after the chat line.
        sendSubtitle(player, title);
    }

    public void sendSubtitle(Player player, String message) {
        // Shown for 60 ticks with no fade.
        player.sendTitle("", TextUtil.colorize(ChatMessages.promptChat(message)), 0, 60, 0);
    }

    public void clearTitle(Player player) {
        // An empty title shown for one tick replaces whatever title is on screen.
        player.sendTitle("", "", 0, 1, 0);
    }

    public void sendTyped(CommandSender sender, ChatMessages.MessageType type, String message) {
        sender.sendMessage(TextUtil.colorize(ChatMessages.prefixed(type, message)));
    }

    public void sendErrorText(CommandSender sender, String message) {
        sendTyped(sender, ChatMessages.MessageType.ERROR, message);
    }

    public void sendSuccess(CommandSender sender, String message) {
        sendTyped(sender, ChatMessages.MessageType.SUCCESS, message);
    }

    public void sendWarning(CommandSender sender, String message) {
        sendTyped(sender, ChatMessages.MessageType.WARNING, message);
    }

    public void sendActionBar(Player player, String message) {
        // fromLegacyText turns the colour codes into components, since the action bar takes
        // components.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(TextUtil.colorize(ChatMessages.normalize(message))));
    }

    public void sendTitlePair(Player player, String title, String subtitle) {
        player.sendTitle(TextUtil.colorize(ChatMessages.normalize(title)),
                TextUtil.colorize(ChatMessages.normalize(subtitle)), 10, 60, 15);
    }
}
