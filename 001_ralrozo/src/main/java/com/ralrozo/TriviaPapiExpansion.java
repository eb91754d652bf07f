/*
 * Exposes each player's win counts from the plugin's stats manager to PlaceholderAPI under the
 * "trivia" identifier, so placeholders like %trivia_wins% become numbers. Each request looks up
 * the player's stats by UUID and maps the parameter to one counter, with several aliases sharing a
 * counter.
 */
package com.ralrozo;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class TriviaPapiExpansion extends PlaceholderExpansion {

    private final RalroZo plugin;

    public TriviaPapiExpansion(RalroZo plugin) {
        this.plugin = plugin;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        return "trivia";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    @NotNull
    public String getVersion() {
        return "1.5";
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Without a player there are no stats to look up, so an empty string is shown.
        if (player == null) {
            return "";
        }

        // Stats are fetched before the parameter is checked, so unknown parameters still cause a
        // lookup.
        RalroZo.PlayerStats stats = plugin.getStatsManager()
                .getStats(player.getUniqueId());

        // Placeholders: %trivia_<param>%
        switch (params.toLowerCase()) {
            // Total wins
            case "total":
            case "total_wins":
            case "wins":
                // Matching uses the lower-cased parameter, so %trivia_WINS% resolves the same as
                // %trivia_wins%.
                return String.valueOf(stats.getTotalWins());

            // Per-event wins
            case "trivia":
            case "trivia_wins":
                return String.valueOf(stats.getTriviaWins());

            case "math":
            case "math_wins":
                return String.valueOf(stats.getMathWins());

            case "captcha":
            case "captcha_wins":
                return String.valueOf(stats.getCaptchaWins());

            case "fcfs":
            case "fcfs_wins":
                return String.valueOf(stats.getFCFSWins());

            case "unscramble":
            case "unscramble_wins":
                return String.valueOf(stats.getUnscrambleWins());

            default:
                // Returning null leaves the raw placeholder text in place.
                return null; // Invalid placeholder
        }
    }
}
