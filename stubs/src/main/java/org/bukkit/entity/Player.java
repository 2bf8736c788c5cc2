// Stand-in for the Bukkit server API (org.bukkit): written from the plug-in's calls, not the real API.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Sign;

public interface Player extends HumanEntity, OfflinePlayer {
    Location getLocation();
    World getWorld();
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void updateCommands();
    void openSign(Sign sign);
    Spigot spigot();

    abstract class Spigot {
        public abstract void sendMessage(ChatMessageType type, BaseComponent... components);
    }
}
