/*
 * Delivers localized and styled text to players and the console. Lang.getObject resolves a key to a
 * plain string or a section, and deliver turns that into chat lines, titles and action-bar text.
 * Every piece passes through a formatter chosen by the caller: replacement strings for
 * sendMessagePath, and player, kit and time placeholders for sendTimedMessage. The other methods
 * send warnings, hints, titles and action bars in fixed styles built by Messages.
 */
package pl.FENBEZO.STORMKITS;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class MessageSender {
    /**
     * The plugin argument is not kept, so instances hold no state.
     */
    public MessageSender(STORMKITS plugin) {}

    /** Sends a message from the messages section of the language file. */
    public void sendMessage(CommandSender sender, String key, String... replacements) {
        sendMessagePath(sender, "messages." + key, replacements);
    }

    /** Sends text or configured chat/title/action-bar delivery from any localized path. */
    public void sendMessagePath(CommandSender sender, String path, String... replacements) {
        deliver(sender, Lang.getObject(path), text -> GuiConfig.applyPlaceholders(text, replacements));
    }

    /** Reports an exception that carries a language key, otherwise the generic invalid-value message. */
    public void sendError(CommandSender sender, IllegalArgumentException e) {
        // A LocalizedException supplies its own key and arguments. Any other exception falls back
        // to messages.invalid-value with the exception's message, or "?" when that message is
        // null.
        if (e instanceof Lang.LocalizedException localized)
            sendMessagePath(sender, localized.key, localized.args);
        else sendMessage(sender, "invalid-value", "error", Objects.requireNonNullElse(e.getMessage(), "?"));
    }

    private void deliver(CommandSender sender, Object configured, UnaryOperator<String> formatter) {
        // A string value becomes one chat line, and an empty string sends nothing.
        if (configured instanceof String text) {
            if (!text.isEmpty()) sender.sendMessage(TextUtil.colorize(formatter.apply(text)));
            return;
        }
        // A value that is neither a string nor a section, including a missing key, sends nothing.
        if (!(configured instanceof ConfigurationSection delivery)) return;
        String chat = delivery.getString("chat", "");
        if (!chat.isEmpty()) sender.sendMessage(TextUtil.colorize(formatter.apply(chat)));
        // Senders that are not players, such as the console, stop after the chat part, since
        // titles and action bars need a player.
        if (!(sender instanceof Player player)) return;
        String title = delivery.getString("title", "");
        String subtitle = delivery.getString("subtitle", "");
        // A title is shown when either line is set, and the unset line stays blank. Fade-in, stay
        // and fade-out are in ticks and default to 10, 70 and 20.
        if (!title.isEmpty() || !subtitle.isEmpty()) {
            player.sendTitle(TextUtil.colorize(formatter.apply(title)),
                TextUtil.colorize(formatter.apply(subtitle)), delivery.getInt("fade-in", 10),
                delivery.getInt("stay", 70), delivery.getInt("fade-out", 20));
        }
        String actionBar = delivery.getString("actionbar", "");
        if (!actionBar.isEmpty()) player.spigot().sendMessage(
            ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(
                TextUtil.colorize(formatter.apply(actionBar))));
    }

    /** Sends a message formatted with player, kit and time placeholders. */
    public void sendTimedMessage(Player player, String key, Kit definition, long remaining) {
        // Uses the same delivery as sendMessagePath, but text is formatted with the player, the
        // kit and the remaining time, not with replacement strings.
        deliver(player, Lang.getObject("messages." + key), text -> TextUtil.applyPlaceholders(text, player, definition, remaining));
    }

    /** Prompts for interactive text and mirrors it in the title area. */
    public void sendPrompt(Player player, String field, String hint) {
        // The chat prompt includes the hint, while the subtitle names only the field.
        sendWarning(player, Messages.typePrompt(field, hint));
        sendSubtitle(player, field);
    }

    /** Asks for the given field in a subtitle. */
    public void sendSubtitle(Player player, String field) {
        // No fade in or out, and a 60-tick stay, which is three seconds at the normal tick rate.
        player.sendTitle("", TextUtil.colorize(Messages.typeHint(field)), 0, 60, 0);
    }

    /** Removes a transient input heading after confirmation or expiry. */
    public void clearTitle(Player player) {
        // An empty title with a one-tick stay replaces whatever title is showing, so it vanishes
        // almost at once.
        player.sendTitle("", "", 0, 1, 0);
    }

    /** Sends a message styled for the given type. */
    public void sendStyled(CommandSender sender, Messages.MessageType type, String text) {
        sender.sendMessage(TextUtil.colorize(Messages.withIcon(type, text)));
    }

    public void sendErrorText(CommandSender sender, String text) { sendStyled(sender, Messages.MessageType.ERROR, text); }

    public void sendSuccess(CommandSender sender, String text) { sendStyled(sender, Messages.MessageType.SUCCESS, text); }

    public void sendWarning(CommandSender sender, String text) { sendStyled(sender, Messages.MessageType.WARNING, text); }

    /** Sends a transient action-bar message. */
    public void sendActionBar(Player player, String message) {
        // The text is colorized and formatted first, then fromLegacyText turns the legacy colour
        // codes into components for the action bar.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(TextUtil.colorize(Messages.normalize(message))));
    }

    /** Sends a short title with a subtitle. */
    public void sendTitleAndSubtitle(Player player, String title, String subtitle) {
        player.sendTitle(TextUtil.colorize(Messages.normalize(title)), TextUtil.colorize(Messages.normalize(subtitle)), 10, 60, 15);
    }
}
