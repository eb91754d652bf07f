/*
 * Runs chat challenges (trivia, math and captcha) on a Bukkit server, both as timed global rounds
 * and as personal rounds a player starts by command. Every generated Challenge is stored in
 * activePlayerChallenges under each participating player's UUID, and a global round shares one
 * instance among all of them. The async chat handler looks up that entry and passes the trimmed
 * message to a main-thread task, which checks the answer, removes the entry and pays the
 * configured reward. Each round also schedules a delayed task that removes only entries still
 * holding that exact instance, so expiries and answers never clear a newer round. The cached
 * config is read on every call, and the admin reload command refreshes it before restarting the
 * timer.
 */
package com.ralrozo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * The plugin is its own chat listener. The two command executors are inner, non-static classes, so
 * they share this instance's maps, config and random source.
 */
public class RalroZo extends JavaPlugin implements Listener {

    /**
     * Cached reference read by every method. It must be reassigned after reloadConfig(), as the
     * admin reload does, or lookups keep returning the old values.
     */
    private FileConfiguration config;
    /**
     * Holds at most one challenge per player. The map is read from the async chat thread and
     * written from main-thread tasks. Removal uses remove(key, value), which compares by identity
     * because Challenge does not override equals.
     */
    private final Map<UUID, Challenge> activePlayerChallenges = new ConcurrentHashMap<>();
    private final Random random = new Random();
    /**
     * Each value is an absolute expiry time in epoch milliseconds, written after a correct answer.
     * It is read only by the /trivia start branch, and entries are overwritten rather than
     * removed.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Stays null when auto challenges are disabled at enable. After a reload that disables them,
     * it keeps pointing at the task that was already cancelled.
     */
    private BukkitTask challengeTask = null;

    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();
        // saveDefaultConfig only writes config.yml when the file is absent, so this picks up any
        // edits an admin has made.
        config = getConfig();

        // Register events
        getServer().getPluginManager().registerEvents(this, this);

        // Register commands
        getCommand("trivia").setExecutor(new TriviaCommand());
        getCommand("triviaadmin").setExecutor(new TriviaAdminCommand());

        // Start automatic challenges if enabled
        startAutomaticChallenges();

        getLogger().info("RalroZo has been enabled!");
    }

    @Override
    public void onDisable() {
        // Cancel any running tasks
        if (challengeTask != null) {
            challengeTask.cancel();
        }
        getLogger().info("RalroZo has been disabled!");
    }

    /**
     * Schedules a repeating global round. It returns without scheduling when
     * auto-challenges.enabled is false, and the reload command calls it again after cancelling the
     * previous timer.
     */
    private void startAutomaticChallenges() {
        if (!config.getBoolean("auto-challenges.enabled")) {
            return;
        }

        // For example, an interval of 300 seconds becomes 6000 ticks. The same value is used as
        // the initial delay, so the first round starts one full interval after scheduling.
        long interval = config.getLong("auto-challenges.interval") * 20L; // Convert seconds to ticks

        challengeTask = new BukkitRunnable() {
            @Override
            public void run() {
                // min-players defaults to 1, so no round is generated while the server is empty.
                if (Bukkit.getOnlinePlayers().size() < config.getInt("auto-challenges.min-players", 1)) {
                    return;
                }

                // The type is drawn afresh each round from whichever types are enabled at that
                // moment.
                String challengeType = getRandomChallengeType();
                Challenge challenge = generateChallenge(challengeType);

                if (challenge != null) {
                    // Broadcast the challenge to all players
                    Bukkit.broadcastMessage(formatMessage("global-challenge-start"));
                    Bukkit.broadcastMessage(formatMessage("challenge-broadcast").replace("{CHALLENGE}", challenge.getQuestion()));

                    // Assign the challenge to every eligible player
                    // Every player with the permission gets the same Challenge instance, replacing
                    // any challenge they already had. Players without it get no entry, so their
                    // chat is ignored.
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (player.hasPermission("ralrozo.participate")) {
                            activePlayerChallenges.put(player.getUniqueId(), challenge);
                        }
                    }

                    // Set timeout for challenge
                    int timeout = config.getInt("challenge-timeout", 30);
                    // With the default 30 seconds this fires 600 ticks later. The expiry message
                    // goes to everyone whether or not any entry was still waiting.
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            // Clear any remaining challenges
                            for (UUID playerId : activePlayerChallenges.keySet()) {
                                // Removes every entry that still holds this round, online or not;
                                // newer challenges stay.
                                activePlayerChallenges.remove(playerId, challenge);
                            }
                            Bukkit.broadcastMessage(formatMessage("challenge-expired").replace("{ANSWER}", challenge.getAnswer()));
                        }
                    }.runTaskLater(RalroZo.this, timeout * 20L);
                }
            }
        }.runTaskTimer(this, interval, interval);
    }

    /**
     * Rebuilds the list of enabled types on every call and picks one uniformly. With all three
     * enabled, each type has a one-in-three chance, and with none enabled the result is trivia.
     */
    private String getRandomChallengeType() {
        List<String> types = new ArrayList<>();

        if (config.getBoolean("challenges.trivia.enabled")) {
            types.add("trivia");
        }
        if (config.getBoolean("challenges.math.enabled")) {
            types.add("math");
        }
        if (config.getBoolean("challenges.captcha.enabled")) {
            types.add("captcha");
        }

        if (types.isEmpty()) {
            return "trivia"; // Default to trivia if none enabled
        }

        return types.get(random.nextInt(types.size()));
    }

    /**
     * Any type outside the three known names falls back to trivia, and every branch constructs a
     * new Challenge.
     */
    private Challenge generateChallenge(String type) {
        switch (type) {
            case "trivia":
                return generateRalroZo();
            case "math":
                return generateMathChallenge();
            case "captcha":
                return generateCaptchaChallenge();
            default:
                return generateRalroZo();
        }
    }

    private Challenge generateRalroZo() {
        // Each list entry is a map expected to hold question and answer keys. An empty or absent
        // list gives the built-in question below.
        List<Map<?, ?>> questions = config.getMapList("challenges.trivia.questions");

        if (questions.isEmpty()) {
            return new Challenge("What is the capital of France?", "Paris", "trivia");
        }

        Map<?, ?> questionData = questions.get(random.nextInt(questions.size()));
        // A missing key yields null here, and a non-string value such as a bare YAML number fails
        // the cast.
        String question = (String) questionData.get("question");
        String answer = (String) questionData.get("answer");

        return new Challenge(question, answer, "trivia");
    }

    private Challenge generateMathChallenge() {
        // Difficulty 1 gives operands from 1 to 10, 2 gives 1 to 50 and 3 gives 1 to 100. Any
        // other value gives 1 to 20.
        int difficulty = config.getInt("challenges.math.difficulty", 1);
        int num1, num2;

        switch (difficulty) {
            case 1:
                // nextInt(10) returns 0 to 9, so adding 1 gives the range 1 to 10.
                num1 = random.nextInt(10) + 1;
                num2 = random.nextInt(10) + 1;
                break;
            case 2:
                num1 = random.nextInt(50) + 1;
                num2 = random.nextInt(50) + 1;
                break;
            case 3:
                num1 = random.nextInt(100) + 1;
                num2 = random.nextInt(100) + 1;
                break;
            default:
                num1 = random.nextInt(20) + 1;
                num2 = random.nextInt(20) + 1;
        }

        String[] operators = {"+", "-", "*"};
        // Each of the three operators is equally likely.
        String operator = operators[random.nextInt(operators.length)];

        String answer;
        switch (operator) {
            case "+":
                answer = String.valueOf(num1 + num2);
                break;
            case "-":
                // Make sure result is not negative
                if (num1 < num2) {
                    int temp = num1;
                    num1 = num2;
                    num2 = temp;
                }
                answer = String.valueOf(num1 - num2);
                break;
            case "*":
                // The largest product, at difficulty 3, is 100 * 100 = 10000, well within int
                // range.
                answer = String.valueOf(num1 * num2);
                break;
            default:
                answer = String.valueOf(num1 + num2);
        }

        return new Challenge("What is " + num1 + " " + operator + " " + num2 + "?", answer, "math");
    }

    private Challenge generateCaptchaChallenge() {
        // Length, letters and numbers are read on each call, with defaults of 5, true and true.
        int length = config.getInt("challenges.captcha.length", 5);
        boolean useLetters = config.getBoolean("challenges.captcha.use-letters", true);
        boolean useNumbers = config.getBoolean("challenges.captcha.use-numbers", true);

        StringBuilder captcha = new StringBuilder();
        String chars = "";

        if (useLetters) {
            chars += "ABCDEFGHJKLMNPQRSTUVWXYZ"; // Removed similar-looking letters
        }
        if (useNumbers) {
            chars += "23456789"; // Removed 0 and 1 which look similar to O and I
        }

        // When both options are false, the full 32-character pool is used anyway, so the pool is
        // never empty.
        if (chars.isEmpty()) {
            chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        }

        // Each character is drawn independently, so repeats are allowed. A length of zero or less
        // gives an empty code.
        for (int i = 0; i < length; i++) {
            captcha.append(chars.charAt(random.nextInt(chars.length())));
        }

        return new Challenge("Type the following code: " + captcha, captcha.toString(), "captcha");
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Players without an entry, including those lacking ralrozo.participate during a global
        // round, are ignored here.
        Challenge challenge = activePlayerChallenges.get(playerId);
        if (challenge == null) {
            return;
        }

        // Trimming lets " Paris " match "Paris". Case handling is left to isChallengeAnswerValid.
        String message = event.getMessage().trim();

        // Make sure we run this on the main thread
        Bukkit.getScheduler().runTask(this, () -> {
            // Only while the player still holds this challenge: a second answer or an expiry
            // that came first leaves nothing to win
            if (isChallengeAnswerValid(challenge, message) && activePlayerChallenges.remove(playerId, challenge)) {
                // Send success message
                player.sendMessage(formatMessage("correct-answer"));

                // Give reward
                giveReward(player, challenge.getType());

                // Set cooldown if enabled
                int cooldownTime = config.getInt("answer-cooldown", 60);
                // A cooldown of zero or less skips the cooldown entirely. With the default of 60,
                // the expiry becomes now + 60000 ms.
                if (cooldownTime > 0) {
                    cooldowns.put(playerId, System.currentTimeMillis() + (cooldownTime * 1000L));
                }
            }
        });
    }

    /**
     * The comparison rule is chosen by challenge type: captcha is exact and case-sensitive, math
     * is numeric, and everything else ignores case.
     */
    private boolean isChallengeAnswerValid(Challenge challenge, String answer) {
        if (challenge.getType().equals("captcha")) {
            // Case sensitive check for CAPTCHA
            return challenge.getAnswer().equals(answer);
        } else if (challenge.getType().equals("math")) {
            try {
                // The expected math answer is always an integer string, so "12" and "12.0" both
                // match 12. A reply like "twelve" throws and falls through to the string
                // comparison below.
                double expectedAnswer = Double.parseDouble(challenge.getAnswer());
                double providedAnswer = Double.parseDouble(answer);
                return Math.abs(expectedAnswer - providedAnswer) < 0.001; // Allow for floating point precision
            } catch (NumberFormatException e) {
                return challenge.getAnswer().equalsIgnoreCase(answer);
            }
        } else {
            // Case insensitive check for other questions
            return challenge.getAnswer().equalsIgnoreCase(answer);
        }
    }

    /**
     * Reward settings are looked up under rewards.<type>, for example rewards.math.type. The
     * default type is "command". Any other type value gives nothing and sends no message.
     */
    private void giveReward(Player player, String challengeType) {
        String rewardType = config.getString("rewards." + challengeType + ".type", "command");

        if (rewardType.equalsIgnoreCase("item")) {
            // Material.valueOf needs the exact enum constant name, such as DIAMOND, and throws
            // IllegalArgumentException for any other name.
            Material material = Material.valueOf(config.getString("rewards." + challengeType + ".item", "DIAMOND"));
            int amount = config.getInt("rewards." + challengeType + ".amount", 1);

            ItemStack reward = new ItemStack(material, amount);
            player.getInventory().addItem(reward);

            player.sendMessage(formatMessage("reward-item").replace("{AMOUNT}", String.valueOf(amount)).replace("{ITEM}", material.toString()));
        } else if (rewardType.equalsIgnoreCase("command")) {
            // A missing list gives an empty list, so no command runs but the reward message below
            // is still sent.
            List<String> commands = config.getStringList("rewards." + challengeType + ".commands");

            for (String cmd : commands) {
                // "{PLAYER}" is replaced by the winner's name, so "give {PLAYER} diamond 1" names
                // the player who answered.
                cmd = cmd.replace("{PLAYER}", player.getName());
                // Commands run as the console sender, on the main thread because giveReward is
                // only reached from the scheduled chat task.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            }

            player.sendMessage(formatMessage("reward-command"));
        }
    }

    private String formatMessage(String path) {
        // A missing message key shows a red placeholder naming the path. The '&' colour codes are
        // translated into section-sign codes for chat.
        String message = config.getString("messages." + path, "&cMessage not found: " + path);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Handles /trivia: with no arguments it shows the chat menu, and otherwise it runs start, help
     * or sends an unknown-command message. Every path returns true, so Bukkit never prints the
     * usage text.
     */
    public class TriviaCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
            // Console senders are rejected because every subcommand needs a player to hold the
            // challenge.
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
                return true;
            }

            Player player = (Player) sender;

            if (!player.hasPermission("ralrozo.use")) {
                player.sendMessage(formatMessage("no-permission"));
                return true;
            }

            if (args.length == 0) {
                // Open GUI if no arguments
                openTriviaGUI(player);
                return true;
            }

            // Subcommands are matched case-insensitively, so START and Start work too.
            switch (args[0].toLowerCase()) {
                case "start":
                    // Check if player already has an active challenge
                    if (activePlayerChallenges.containsKey(player.getUniqueId())) {
                        player.sendMessage(formatMessage("challenge-already-active"));
                        return true;
                    }

                    // Check cooldown
                    long cooldownTime = cooldowns.getOrDefault(player.getUniqueId(), 0L);
                    if (System.currentTimeMillis() < cooldownTime) {
                        // Integer division truncates, so 42500 ms left is shown as 42 seconds.
                        long timeLeft = (cooldownTime - System.currentTimeMillis()) / 1000;
                        player.sendMessage(formatMessage("cooldown-active").replace("{TIME}", String.valueOf(timeLeft)));
                        return true;
                    }

                    // Generate and send a challenge
                    String challengeType = getRandomChallengeType();
                    Challenge challenge = generateChallenge(challengeType);

                    if (challenge != null) {
                        activePlayerChallenges.put(player.getUniqueId(), challenge);
                        player.sendMessage(formatMessage("challenge-start"));
                        player.sendMessage(formatMessage("challenge-question").replace("{CHALLENGE}", challenge.getQuestion()));

                        // Set timeout for challenge
                        int timeout = config.getInt("challenge-timeout", 30);
                        // This timeout is private to the player and removes only their own entry,
                        // unlike the global round's sweep.
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                // Only notifies if the player still holds this challenge, not
                                // after a correct answer or a newer challenge.
                                if (activePlayerChallenges.remove(player.getUniqueId(), challenge)) {
                                    player.sendMessage(formatMessage("challenge-expired").replace("{ANSWER}", challenge.getAnswer()));
                                }
                            }
                        }.runTaskLater(RalroZo.this, timeout * 20L);
                    }
                    break;

                case "help":
                    player.sendMessage(formatMessage("help-header"));
                    player.sendMessage(formatMessage("help-start"));
                    player.sendMessage(formatMessage("help-stats"));
                    if (player.hasPermission("ralrozo.admin")) {
                        player.sendMessage(formatMessage("help-admin"));
                    }
                    break;

                default:
                    player.sendMessage(formatMessage("unknown-command"));
                    break;
            }

            return true;
        }
    }

    /**
     * Handles /triviaadmin. It checks only the permission, so the console can use it as well as
     * players.
     */
    public class TriviaAdminCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
            if (!sender.hasPermission("ralrozo.admin")) {
                sender.sendMessage(formatMessage("no-permission"));
                return true;
            }

            if (args.length == 0) {
                sender.sendMessage(formatMessage("admin-help-header"));
                sender.sendMessage(formatMessage("admin-help-reload"));
                sender.sendMessage(formatMessage("admin-help-start"));
                return true;
            }

            switch (args[0].toLowerCase()) {
                case "reload":
                    // The order matters: the config is reloaded, then the cached reference is
                    // refreshed, then the old timer is cancelled before a new one starts. Skipping
                    // the cancel would leave two timers running.
                    reloadConfig();
                    config = getConfig();
                    // Restart tasks
                    if (challengeTask != null) {
                        challengeTask.cancel();
                    }
                    startAutomaticChallenges();
                    sender.sendMessage(formatMessage("config-reloaded"));
                    break;

                case "start":
                    if (args.length < 2) {
                        sender.sendMessage(formatMessage("specify-challenge-type"));
                        return true;
                    }

                    // Only the three known types are accepted here, so a mistyped name is reported
                    // instead of silently becoming trivia.
                    String challengeType = args[1].toLowerCase();
                    if (!Arrays.asList("trivia", "math", "captcha").contains(challengeType)) {
                        sender.sendMessage(formatMessage("invalid-challenge-type"));
                        return true;
                    }

                    // A manual global round runs alongside the timer's rounds. It overwrites any
                    // challenge that participating players currently hold.
                    Challenge challenge = generateChallenge(challengeType);
                    if (challenge != null) {
                        // Broadcast the challenge
                        Bukkit.broadcastMessage(formatMessage("global-challenge-start"));
                        Bukkit.broadcastMessage(formatMessage("challenge-broadcast").replace("{CHALLENGE}", challenge.getQuestion()));

                        // Set active challenge for all eligible players
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            if (player.hasPermission("ralrozo.participate")) {
                                activePlayerChallenges.put(player.getUniqueId(), challenge);
                            }
                        }

                        // Set timeout
                        int timeout = config.getInt("challenge-timeout", 30);
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                // Clear any remaining challenges
                                for (UUID playerId : activePlayerChallenges.keySet()) {
                                    // Entries already replaced by a newer round, or removed by a
                                    // correct answer, do not match this instance and are left
                                    // alone.
                                    activePlayerChallenges.remove(playerId, challenge);
                                }
                                Bukkit.broadcastMessage(formatMessage("challenge-expired").replace("{ANSWER}", challenge.getAnswer()));
                            }
                        }.runTaskLater(RalroZo.this, timeout * 20L);
                    }
                    break;

                default:
                    sender.sendMessage(formatMessage("unknown-admin-command"));
                    break;
            }

            return true;
        }
    }

    /**
     * Sends the menu as four configurable chat lines rather than opening an inventory.
     */
    private void openTriviaGUI(Player player) {
        // Shows the menu as chat messages
        player.sendMessage(formatMessage("gui-header"));
        player.sendMessage(formatMessage("gui-start-challenge"));
        player.sendMessage(formatMessage("gui-view-stats"));
        player.sendMessage(formatMessage("gui-help"));
    }

    /**
     * This class is immutable. Because equals is not overridden, two challenges with identical
     * text are still separate rounds for the remove(key, value) calls.
     */
    private static class Challenge {
        private final String question;
        private final String answer;
        private final String type;

        public Challenge(String question, String answer, String type) {
            this.question = question;
            this.answer = answer;
            this.type = type;
        }

        public String getQuestion() {
            return question;
        }

        public String getAnswer() {
            return answer;
        }

        public String getType() {
            return type;
        }
    }
}
