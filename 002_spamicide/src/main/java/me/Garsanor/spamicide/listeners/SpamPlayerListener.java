/*
 * Blocks or lower-cases chat messages that are mostly capital letters. The letters of each message
 * are counted once. If the message is long enough and the sender lacks the caps bypass permission,
 * the upper-case share is compared with the configured percentage, and the LowerCase setting picks
 * which of the two blocks acts. Settings are read on each event through a static plugin reference
 * that the constructor sets.
 */
package me.Garsanor.spamicide.listeners;

import me.Garsanor.spamicide.Spamicide;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class SpamPlayerListener implements Listener {

    public static Spamicide spam;

    public SpamPlayerListener(Spamicide instance) {
        spam = instance;
        Bukkit.getServer().getPluginManager().registerEvents(this, instance);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        final Player player = event.getPlayer();
        String message = event.getMessage();
        // These are doubles so that the ratio below uses floating-point division rather than
        // integer division.
        double upper = 0;
        double lower = 0;
        for (int i = 0; i < message.length(); i++) {
            char character = message.charAt(i);
            if (Character.isLetter(character)) {
                if (Character.isUpperCase(character)) {
                    upper++;
                } else {
                    lower++;
                }
            }

        }

        // Either lower-case the message or block it, depending on the LowerCase setting
        if (spam.getConfig().getBoolean("Settings.AntiCaps.LowerCase")) {



            if (message.length() >= spam.getConfig().getLong("Settings.AntiCaps.StartCheck")) {

                if (!event.getPlayer().hasPermission("spamicide.bypass.caps")) {
                    // Example: "HELLO world" has 5 upper-case and 5 lower-case letters, giving 50.
                    // A message with no letters gives 0/0 = NaN, which fails the comparison, so
                    // such a message is never touched.
                    double test = (upper / (upper + lower)) * 100;
                    // The comparison is strictly greater, so with Percentage at 50 the example
                    // above is left alone.
                    if (test > spam.getConfig().getLong("Settings.AntiCaps.Percentage")) {
                        event.setMessage(event.getMessage().toLowerCase());
                    }
                }
            }
        }
        // This block runs even after the one above. The LowerCase check inside keeps the two
        // outcomes exclusive, and the counts still come from the original text.
        if (!event.getPlayer().hasPermission("spamicide.bypass.caps")) {

            if (message.length() >= spam.getConfig().getLong("Settings.AntiCaps.StartCheck")) {

                if (!spam.getConfig().getBoolean("Settings.AntiCaps.LowerCase")) {
                    double test = (upper / (upper + lower)) * 100;
                    if (test > spam.getConfig().getLong("Settings.AntiCaps.Percentage")) {
                        event.setCancelled(true);
                        event.getPlayer().sendMessage(ChatColor.RED + spam.getConfig().getString("Settings.AntiCaps.Message"));
                        for (Player p : event.getPlayer().getServer().getOnlinePlayers()) {
                            if (p.hasPermission("spamicide.alert.caps")) {
                                p.sendMessage(ChatColor.RED + "[Spamicide] " + ChatColor.YELLOW + player.getDisplayName() + ChatColor.WHITE + " attempted to spam with CAPS");
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the text from the first "> " onward, marker included ("<Bob> hi" gives "> hi"). When
     * the marker is absent, indexOf returns -1 and substring throws.
     */
    public String getActualMessage(String msg) {
        int index = msg.indexOf("> ");

        return msg.substring(index);

    }
}
