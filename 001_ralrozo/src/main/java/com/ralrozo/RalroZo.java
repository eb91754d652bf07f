/*
 * Runs chat quiz rounds on a Bukkit server. It builds trivia, math, captcha, FCFS and unscramble
 * questions from config.yml, judges chat messages against them, pays rewards and counts wins per
 * player in stats.yml. A repeating timer or /triviaadmin start opens a global round: a
 * GlobalChallenge is stored and every participating player gets the same Challenge in
 * activePlayerChallenges. /trivia start gives one player a personal Challenge with its own expiry
 * timer. onPlayerChat runs on async chat threads, matches answers through Challenge, records
 * winners in GlobalChallenge and hands rewards and the end of the round to the main thread through
 * runTask. finishGlobalChallenge runs from the round's timeout task or after the last winner; it
 * clears the assignments, broadcasts the answers and saves the stats.
 */
package com.ralrozo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * The plugin is also its own chat listener, so onPlayerChat only receives events once onEnable has
 * registered it.
 */
public class RalroZo extends JavaPlugin implements Listener {
    
    /**
     * Holds the plugin's loaded config.yml. Code reads values from it at each use rather than
     * caching them, so a successful /triviaadmin reload, which reassigns this field, takes effect
     * for the next question, message or reward.
     */
    private FileConfiguration config;
    /**
     * In-memory copy of stats.yml, set by loadStatsConfig. Win counts are changed here and written
     * to statsFile by saveStatsConfig; both fields must be set before any win is recorded.
     */
    private FileConfiguration statsConfig;
    private File statsFile;
    /**
     * Maps each player's UUID to the challenge they may answer. It holds both the shared challenge
     * of a global round and personal /trivia start challenges. It is concurrent because async chat
     * threads read it while main-thread timers and commands add and remove entries.
     */
    private final Map<UUID, Challenge> activePlayerChallenges = new ConcurrentHashMap<>();
    private final Random random = new Random();
    /**
     * Time in epoch milliseconds of each player's last /trivia start. It is compared with
     * command-cooldown to refuse early restarts. Entries are overwritten, never removed.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Repeating auto-challenge timer. /triviaadmin reload cancels it and replaces it with a new
     * one so that a changed interval applies.
     */
    private BukkitTask challengeTask = null;
    private BukkitTask autoSaveTask = null;
    /**
     * Timer that ends the current global round when the time runs out. The early-finish path
     * cancels it before ending the round itself.
     */
    private BukkitTask currentChallengeTimeoutTask = null;
    /**
     * Volatile because the main thread writes it when a round starts and ends, while async chat
     * threads read it. Null means no global round is running.
     */
    private volatile GlobalChallenge currentGlobalChallenge = null;
    
    private PlayerStatsManager statsManager;
    
    // Number conversion map for flexible answer matching
    private static final Map<String, List<String>> NUMBER_CONVERSIONS = new HashMap<>();
    static {
        // Each key is the digit form that convertNumbersInString returns, and the list holds every
        // spelling treated as that number. Each spelling appears under one key only, so HashMap
        // iteration order does not change the result.
        NUMBER_CONVERSIONS.put("0", Arrays.asList("0", "zero"));
        NUMBER_CONVERSIONS.put("1", Arrays.asList("1", "one", "i"));
        NUMBER_CONVERSIONS.put("2", Arrays.asList("2", "two", "ii"));
        NUMBER_CONVERSIONS.put("3", Arrays.asList("3", "three", "iii"));
        NUMBER_CONVERSIONS.put("4", Arrays.asList("4", "four", "iv"));
        NUMBER_CONVERSIONS.put("5", Arrays.asList("5", "five", "v"));
        NUMBER_CONVERSIONS.put("6", Arrays.asList("6", "six", "vi"));
        NUMBER_CONVERSIONS.put("7", Arrays.asList("7", "seven", "vii"));
        NUMBER_CONVERSIONS.put("8", Arrays.asList("8", "eight", "viii"));
        NUMBER_CONVERSIONS.put("9", Arrays.asList("9", "nine", "ix"));
        NUMBER_CONVERSIONS.put("10", Arrays.asList("10", "ten", "x"));
        NUMBER_CONVERSIONS.put("11", Arrays.asList("11", "eleven", "xi"));
        NUMBER_CONVERSIONS.put("12", Arrays.asList("12", "twelve", "xii"));
        NUMBER_CONVERSIONS.put("13", Arrays.asList("13", "thirteen", "xiii"));
        NUMBER_CONVERSIONS.put("14", Arrays.asList("14", "fourteen", "xiv"));
        NUMBER_CONVERSIONS.put("15", Arrays.asList("15", "fifteen", "xv"));
        NUMBER_CONVERSIONS.put("16", Arrays.asList("16", "sixteen", "xvi"));
        NUMBER_CONVERSIONS.put("17", Arrays.asList("17", "seventeen", "xvii"));
        NUMBER_CONVERSIONS.put("18", Arrays.asList("18", "eighteen", "xviii"));
        NUMBER_CONVERSIONS.put("19", Arrays.asList("19", "nineteen", "xix"));
        NUMBER_CONVERSIONS.put("20", Arrays.asList("20", "twenty", "xx"));
        NUMBER_CONVERSIONS.put("50", Arrays.asList("50", "fifty", "l"));
        NUMBER_CONVERSIONS.put("100", Arrays.asList("100", "hundred", "c"));
        NUMBER_CONVERSIONS.put("500", Arrays.asList("500", "d"));
        NUMBER_CONVERSIONS.put("1000", Arrays.asList("1000", "thousand", "m"));
        NUMBER_CONVERSIONS.put("1912", Arrays.asList("1912", "mcmxii"));
        NUMBER_CONVERSIONS.put("1776", Arrays.asList("1776", "mdcclxxvi"));
        NUMBER_CONVERSIONS.put("1492", Arrays.asList("1492", "mcdxcii"));
    }

    /**
     * The order of setup matters. config must be loaded before formatMessage or any timer uses it,
     * and statsConfig before the stats manager or the chat listener can record a win.
     */
    @Override
    public void onEnable() {
        // Ensure data folder exists
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        
        // Writes the bundled config.yml only when the data folder has none. getConfig then returns
        // the file's contents with the bundled values as defaults.
        saveDefaultConfig();
        config = getConfig();
        
        // Load stats config
        loadStatsConfig();
        
        // Initialize stats manager
        statsManager = new PlayerStatsManager();
        
        // From here on, chat messages reach onPlayerChat, so stats and config are already in
        // place.
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null for a command not declared in plugin.yml, so both commands must
        // be declared there for these lines to work.
        getCommand("trivia").setExecutor(new TriviaCommand());
        getCommand("triviaadmin").setExecutor(new TriviaAdminCommand());
        
        // Register PlaceholderAPI expansion if available
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The expansion is registered only when a plugin named PlaceholderAPI is loaded, so
            // the plugin also runs without it.
            new TriviaPapiExpansion(this).register();
            getLogger().info("PlaceholderAPI expansion registered!");
        }
        
        // Returns at once when auto-challenges are disabled. Rounds can then still be started with
        // /triviaadmin start.
        startAutomaticChallenges();
        
        getLogger().info(formatMessage("plugin-enabled"));
    }

    /**
     * Stops the auto-challenge timer and writes stats.yml one last time, so wins recorded since
     * the last save are kept.
     */
    @Override
    public void onDisable() {
        if (challengeTask != null) {
            challengeTask.cancel();
        }
        
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
        }
        
        // Save stats
        saveStatsConfig();
        
        getLogger().info(formatMessage("plugin-disabled"));
    }
    
    /**
     * Creates an empty stats.yml on first run, then loads it. If creating the file fails, the
     * error is logged and loading still goes ahead.
     */
    private void loadStatsConfig() {
        statsFile = new File(getDataFolder(), "stats.yml");
        
        if (!statsFile.exists()) {
            try {
                statsFile.createNewFile();
                getLogger().info("Created new stats.yml file");
            } catch (IOException e) {
                getLogger().severe("Could not create stats.yml file!");
                e.printStackTrace();
            }
        }
        
        // An empty or missing file loads as an empty configuration, so every getInt in
        // PlayerStatsManager falls back to 0 for new players.
        statsConfig = YamlConfiguration.loadConfiguration(statsFile);
        getLogger().info("Loaded player statistics from stats.yml");
    }
    
    /**
     * Synchronized on the plugin, which is the same lock PlayerStatsManager takes, so a save from
     * a command or from finishGlobalChallenge cannot write the file while an async chat thread is
     * changing the counts.
     */
    private synchronized void saveStatsConfig() {
        if (statsConfig != null && statsFile != null) {
            try {
                statsConfig.save(statsFile);
            } catch (IOException e) {
                getLogger().severe("Could not save stats.yml file!");
                e.printStackTrace();
            }
        } else {
            getLogger().warning("Cannot save stats - config or file is null!");
        }
    }
    
    private void startAutomaticChallenges() {
        // When auto-challenges are disabled, challengeTask stays as it was and no timer is
        // scheduled.
        if (!config.getBoolean("auto-challenges.enabled")) return;
        
        // The config value is in seconds and Bukkit timers count ticks at 20 per second; for
        // example, 300 becomes 6000 ticks. The same value is used as the first delay and as the
        // period.
        long interval = config.getLong("auto-challenges.interval") * 20L;
        
        challengeTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Check if there are enough players online
                if (Bukkit.getOnlinePlayers().size() < config.getInt("auto-challenges.min-players", 1)) {
                    // A skipped run leaves the timer running, so the player count is checked again
                    // one interval later.
                    return;
                }
                
                // Randomly select a challenge type based on enabled and weights
                String challengeType = getRandomChallengeType();
                // Passing false applies the FCFS player-count filters, so an auto round only picks
                // FCFS questions the current number of online players can fill.
                Challenge challenge = generateChallenge(challengeType, false); // false = don't ignore requirements for auto
                
                if (challenge != null) {
                    // A new round simply replaces any round still running. The older round's
                    // timeout task then no longer matches currentGlobalChallenge and does nothing.
                    startGlobalChallenge(challenge, challengeType);
                }
            }
        }.runTaskTimer(this, interval, interval);
    }
    
    /**
     * Must run on the main thread because it schedules a Bukkit task and iterates online players.
     * It publishes the new round before assigning the challenge to players, so a chat message
     * arriving in between is judged against the new round.
     */
    private void startGlobalChallenge(Challenge challenge, String challengeType) {
        // Get max winners for this challenge type
        int maxWinners = config.getInt("max-winners." + challengeType, 1);
        
        // max-winners is read per challenge type with a default of 1. Only the non-FCFS path of
        // onPlayerChat uses it to close the round.
        currentGlobalChallenge = new GlobalChallenge(challenge, maxWinners, challengeType);
        
        // Broadcast to all players with see permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Seeing and answering use separate permissions: ralrozo.see controls who gets the
            // broadcast and ralrozo.participate controls who is assigned the challenge below.
            if (player.hasPermission("ralrozo.see")) {
                player.sendMessage(formatMessage("global-challenge-start"));
                
                // Send the challenge with max winners info
                String broadcastMsg = formatMessage("challenge-broadcast")
                    .replace("{CHALLENGE}", challenge.getQuestion())
                    .replace("{MAX_WINNERS}", String.valueOf(maxWinners));
                // The question text replaces {CHALLENGE} and the winner limit replaces
                // {MAX_WINNERS} in the configured challenge-broadcast line.
                player.sendMessage(broadcastMsg);
            }
        }
        
        // Set all eligible players as having an active challenge
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("ralrozo.participate")) {
                // Every participating player is given the same Challenge object. An existing
                // personal challenge of that player is overwritten, so its expiry timer's
                // remove(key, value) no longer matches and stays silent.
                activePlayerChallenges.put(player.getUniqueId(), challenge);
            }
        }
        
        // Set timeout
        int timeout = config.getInt("challenge-timeout", 30);
        
        // For FCFS challenges, add extra time per answer
        if (challenge.isFCFS() && challenge.getExtraTimePerAnswer() > 0) {
            // For example, a base timeout of 30 seconds, 4 FCFS answers and extra-time-per-answer
            // 5 give 30 + 4 × 5 = 50 seconds, which is 1000 ticks.
            int extraTime = challenge.getAnswers().size() * challenge.getExtraTimePerAnswer();
            timeout += extraTime;
        }
        
        // The check inside the task makes a late-firing timer from an earlier round harmless,
        // because it only ends the round whose challenge it was created for.
        currentChallengeTimeoutTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The comparison uses Challenge.equals, which compares question, answers and type,
                // not object identity.
                if (currentGlobalChallenge != null && currentGlobalChallenge.getChallenge().equals(challenge)) {
                    finishGlobalChallenge();
                }
            }
        }.runTaskLater(this, timeout * 20L);
    }
    
    /**
     * Validates config.yml before touching the live configuration. The file is parsed into a
     * throwaway YamlConfiguration, and reloadConfig is called only when the parse and all checks
     * pass, so a broken file leaves the running settings unchanged. Returns true only after the
     * reload; every failure path reports its reason to the sender and returns false.
     */
    private boolean reloadConfigSafely(CommandSender sender) {
        try {
            // Create a temporary configuration to test loading
            File configFile = new File(getDataFolder(), "config.yml");
            if (!configFile.exists()) {
                sender.sendMessage(ChatColor.RED + "✗ Config file not found!");
                return false;
            }
            
            // Create a new YamlConfiguration and load without saving
            YamlConfiguration testConfig = new YamlConfiguration();
            
            // InvalidConfigurationException means the YAML itself could not be parsed. It is
            // handled separately so the sender gets the syntax hints, while any other exception
            // goes to the outer catch.
            try {
                // This will throw an exception if the YAML is invalid
                testConfig.load(configFile);
            } catch (InvalidConfigurationException e) {
                sender.sendMessage(ChatColor.RED + "✗ Config reload failed: Invalid YAML syntax!");
                sender.sendMessage(ChatColor.YELLOW + "Common issues:");
                sender.sendMessage(ChatColor.YELLOW + "  - Using TAB instead of spaces for indentation");
                sender.sendMessage(ChatColor.YELLOW + "  - Incorrect spacing or missing colons");
                sender.sendMessage(ChatColor.YELLOW + "  - Unmatched quotes or special characters");
                sender.sendMessage(ChatColor.GRAY + "Error: " + e.getMessage());
                sender.sendMessage(ChatColor.GRAY + "Check console for the full error details.");
                
                // Log the full error to console for admins to check
                getLogger().severe("Config YAML syntax error: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
            
            // Validate essential config sections
            List<String> errors = new ArrayList<>();
            
            // Only the presence of the four top-level sections is checked, not their contents.
            if (!testConfig.contains("auto-challenges")) {
                errors.add("Missing 'auto-challenges' section");
            }
            if (!testConfig.contains("challenges")) {
                errors.add("Missing 'challenges' section");
            }
            if (!testConfig.contains("rewards")) {
                errors.add("Missing 'rewards' section");
            }
            if (!testConfig.contains("messages")) {
                errors.add("Missing 'messages' section");
            }
            
            // Check if any challenge types are enabled but have no questions
            List<String> challengeTypes = Arrays.asList("trivia", "fcfs");
            // Only trivia and fcfs read question lists from config. The other types generate their
            // questions, so an enabled type without questions is an error only for these two.
            for (String type : challengeTypes) {
                if (testConfig.getBoolean("challenges." + type + ".enabled", false)) {
                    List<?> questions = testConfig.getList("challenges." + type + ".questions");
                    if (questions == null || questions.isEmpty()) {
                        errors.add("Challenge type '" + type + "' is enabled but has no questions configured");
                    }
                }
            }
            
            // If there were validation errors (but valid YAML), report them
            if (!errors.isEmpty()) {
                // All problems are collected first and reported together, so an admin can correct
                // several at once.
                sender.sendMessage(ChatColor.RED + "✗ Config validation failed!");
                sender.sendMessage(ChatColor.YELLOW + "Found " + errors.size() + " error(s):");
                for (String error : errors) {
                    sender.sendMessage(ChatColor.YELLOW + "  - " + error);
                }
                return false;
            }
            
            // If all validation passed, reload the actual config
            reloadConfig();
            // At this point reloadConfig has replaced the plugin's configuration. The caller must
            // still reassign its config field from getConfig() for the new values to be used.
            return true;
            
        } catch (Exception e) {
            // Catches anything else, such as an I/O error while reading, so a reload failure is
            // reported instead of reaching the command handler.
            sender.sendMessage(ChatColor.RED + "✗ Unexpected error during config reload!");
            sender.sendMessage(ChatColor.GRAY + "Error: " + e.getMessage());
            getLogger().severe("Unexpected error during config reload: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Picks one enabled challenge type at random, in proportion to its configured weight. For
     * example, trivia with weight 3 and math with weight 1 give a total of 4: draws 0 to 2 return
     * trivia and a draw of 3 returns math.
     */
    private String getRandomChallengeType() {
        List<WeightedEntry<String>> weightedTypes = new ArrayList<>();
        
        // Get enabled challenges and their weights
        ConfigurationSection challengesSection = config.getConfigurationSection("challenges");
        // Without a challenges section, or with no type enabled, trivia is returned.
        // generateRalroZo then falls back to the configured default question.
        if (challengesSection == null) return "trivia"; // fallback
        
        // Only these five names are checked. A type added under challenges in config.yml is not
        // picked unless it is also listed here.
        List<String> typeNames = Arrays.asList("trivia", "math", "captcha", "fcfs", "unscramble");
        
        for (String type : typeNames) {
            if (challengesSection.getBoolean(type + ".enabled", false)) {
                // Enabled types are added with whatever weight is configured, including zero.
                // nextInt below requires the weights to sum to more than zero.
                int weight = challengesSection.getInt(type + ".weight", 1);
                weightedTypes.add(new WeightedEntry<>(type, weight));
            }
        }
        
        if (weightedTypes.isEmpty()) {
            return "trivia"; // fallback if no types are enabled
        }
        
        // Calculate total weight
        int totalWeight = weightedTypes.stream().mapToInt(WeightedEntry::getWeight).sum();
        
        // Random selection
        int randomValue = random.nextInt(totalWeight);
        // The running total grows one entry at a time, and the first entry whose cumulative weight
        // exceeds the draw is chosen.
        int currentWeight = 0;
        
        for (WeightedEntry<String> entry : weightedTypes) {
            currentWeight += entry.getWeight();
            if (randomValue < currentWeight) {
                return entry.getValue();
            }
        }
        
        // Only reached when no cumulative weight exceeds the draw.
        return weightedTypes.get(0).getValue(); // fallback
    }

    /**
     * Type names are matched case-insensitively, and any unknown name yields a trivia question.
     * The flag only affects FCFS, where it turns off the online-player filters.
     */
    private Challenge generateChallenge(String type, boolean ignoreRequirements) {
        switch (type.toLowerCase()) {
            case "trivia": return generateRalroZo();
            case "math": return generateMathChallenge();
            case "captcha": return generateCaptchaChallenge();
            // Only the FCFS generator receives ignoreRequirements; the other types have no
            // player-count rules.
            case "fcfs": return generateFCFSChallenge(ignoreRequirements);
            case "unscramble": return generateUnscrambleChallenge();
            default: return generateRalroZo();
        }
    }

    /**
     * Builds a trivia challenge from a random entry of challenges.trivia.questions. Each entry
     * must be a map with a question and an answer, which may be a single value or a list, plus
     * optional matching flags, a forced prize pool and post-answer lines. An empty list or a
     * non-map entry yields the default question and answer from messages.
     */
    @SuppressWarnings("unchecked")
    private Challenge generateRalroZo() {
        List<?> questionsList = config.getList("challenges.trivia.questions");
        if (questionsList == null || questionsList.isEmpty()) {
            // Fallback to default if no questions configured
            String defaultQuestion = formatMessage("default-trivia-question");
            String defaultAnswer = formatMessage("default-trivia-answer");
            return new Challenge(defaultQuestion, Collections.singletonList(defaultAnswer), "trivia");
        }
        
        // Picks from the raw list before any validation, so a malformed entry is not skipped in
        // favour of another; it produces the default question.
        Object randomQuestionObj = questionsList.get(random.nextInt(questionsList.size()));
        
        if (!(randomQuestionObj instanceof Map)) {
            // Fallback to default
            String defaultQuestion = formatMessage("default-trivia-question");
            String defaultAnswer = formatMessage("default-trivia-answer");
            return new Challenge(defaultQuestion, Collections.singletonList(defaultAnswer), "trivia");
        }
        
        Map<String, Object> questionMap = (Map<String, Object>) randomQuestionObj;
        // The cast assumes the question value is a string; a value of another type fails with
        // ClassCastException.
        String question = (String) questionMap.getOrDefault("question", formatMessage("default-trivia-question"));
        
        // Handle multiple answers in YAML
        List<String> answers = new ArrayList<>();
        Object answerObj = questionMap.get("answer");
        
        // Non-string answers are turned into text, so a YAML list like [Paris, 1889] gives the
        // answers "Paris" and "1889".
        if (answerObj instanceof List) {
            List<?> answerList = (List<?>) answerObj;
            for (Object ans : answerList) {
                answers.add(String.valueOf(ans));
            }
        } else if (answerObj != null) {
            answers.add(String.valueOf(answerObj));
        }
        
        // Guarantees at least one answer, so checkAnswer always has something to compare against.
        if (answers.isEmpty()) {
            answers.add(formatMessage("default-trivia-answer"));
        }
        
        // Get additional settings
        boolean ignoreWhitespace = getBoolean(questionMap, "ignore-whitespace", false);
        // Flags count only when YAML parsed them as real booleans; for example, a quoted "true" is
        // a string and leaves the default false.
        boolean include = getBoolean(questionMap, "include", false);
        boolean includeAll = getBoolean(questionMap, "include-all", false);
        boolean convertNumbers = getBoolean(questionMap, "convert-numbers", false);
        boolean caseSensitive = getBoolean(questionMap, "case-sensitive", false);
        String forcePrizePool = getString(questionMap, "force-prize-pool", null);
        
        Challenge challenge = new Challenge(question, answers, "trivia");
        challenge.setIgnoreWhitespace(ignoreWhitespace);
        challenge.setInclude(include);
        challenge.setIncludeAll(includeAll);
        challenge.setConvertNumbers(convertNumbers);
        challenge.setCaseSensitive(caseSensitive);
        challenge.setForcePrizePool(forcePrizePool);
        // Handle post-answer-message with multiple lines support
        Object pamObj = questionMap.get("post-answer-message");
        List<String> postAnswerMessages = new ArrayList<>();
        // post-answer-message accepts either a list of lines or a single string. & colour codes
        // are translated here, once, and finishGlobalChallenge broadcasts the lines as they are.
        if (pamObj instanceof List) {
            List<?> pamList = (List<?>) pamObj;
            for (Object line : pamList) {
                postAnswerMessages.add(ChatColor.translateAlternateColorCodes('&', String.valueOf(line)));
            }
        } else if (pamObj instanceof String) {
            postAnswerMessages.add(ChatColor.translateAlternateColorCodes('&', (String) pamObj));
        }
        challenge.setPostAnswerMessages(postAnswerMessages);
        
        return challenge;
    }

    /**
     * Dispatches on challenges.math.mode. Only "custom", in any letter case, selects the
     * configurable generator; any other value or a missing section uses the fixed difficulty
     * levels.
     */
    private Challenge generateMathChallenge() {
        ConfigurationSection mathConfig = config.getConfigurationSection("challenges.math");
        String mode = mathConfig != null ? mathConfig.getString("mode", "simple") : "simple";
        
        // The custom generator reads the math section directly; it is only reached when that
        // section exists, because a missing section forces mode "simple".
        if (mode.equalsIgnoreCase("custom")) {
            return generateCustomMathChallenge();
        } else {
            return generateSimpleMathChallenge();
        }
    }
    
    /**
     * Builds a question for one of ten fixed difficulty levels from challenges.math.difficulty,
     * default 2. Every branch sets both question and answer, and the answer is stored as its
     * decimal text, so a player must type the exact integer, for example "-45" for a negative
     * result.
     */
    private Challenge generateSimpleMathChallenge() {
        int difficulty = config.getInt("challenges.math.difficulty", 2);
        int answer;
        String question;
        
        switch (difficulty) {
            // Operands run from 1 to 10, so sums run from 2 to 20.
            case 1: // Very easy - single digit addition/subtraction
                int num1 = random.nextInt(10) + 1;
                int num2 = random.nextInt(10) + 1;
                String operation = random.nextBoolean() ? "+" : "-";
                if (operation.equals("+")) {
                    answer = num1 + num2;
                } else {
                    // Ensure positive result
                    if (num1 < num2) {
                        // Swapping the operands keeps the difference at zero or above; for
                        // example, 3 - 8 is asked as 8 - 3 = 5.
                        int temp = num1;
                        num1 = num2;
                        num2 = temp;
                    }
                    answer = num1 - num2;
                }
                question = formatMessage("math-question-prefix") + num1 + " " + operation + " " + num2 + formatMessage("math-question-suffix");
                break;
                
            case 2: // Easy - two digit addition/subtraction (DEFAULT)
                num1 = random.nextInt(50) + 1;
                num2 = random.nextInt(50) + 1;
                operation = random.nextBoolean() ? "+" : "-";
                if (operation.equals("+")) {
                    answer = num1 + num2;
                } else {
                    // Ensure positive result
                    if (num1 < num2) {
                        int temp = num1;
                        num1 = num2;
                        num2 = temp;
                    }
                    answer = num1 - num2;
                }
                question = formatMessage("math-question-prefix") + num1 + " " + operation + " " + num2 + formatMessage("math-question-suffix");
                break;
                
            case 3: // Medium - multiplication/division
                // Operands run from 2 to 13.
                num1 = random.nextInt(12) + 2;
                num2 = random.nextInt(12) + 2;
                operation = random.nextBoolean() ? "*" : "/";
                if (operation.equals("/")) {
                    // Ensure clean division
                    answer = num1;
                    // Division is built backwards from the answer so it comes out whole; for
                    // example, num1 7 and num2 4 are asked as 28 / 4 with the answer 7.
                    num1 = answer * num2;
                } else {
                    answer = num1 * num2;
                }
                question = formatMessage("math-question-prefix") + num1 + " " + operation + " " + num2 + formatMessage("math-question-suffix");
                break;
                
            case 4: // Hard - three digit operations
                // Operands run from 100 to 999.
                num1 = random.nextInt(900) + 100;
                num2 = random.nextInt(900) + 100;
                operation = random.nextBoolean() ? "+" : "-";
                if (operation.equals("+")) {
                    answer = num1 + num2;
                } else {
                    // Ensure positive result
                    if (num1 < num2) {
                        int temp = num1;
                        num1 = num2;
                        num2 = temp;
                    }
                    answer = num1 - num2;
                }
                question = formatMessage("math-question-prefix") + num1 + " " + operation + " " + num2 + formatMessage("math-question-suffix");
                break;
                
            case 5: // Very hard - four digit operations
                // Operands run from 1000 to 9999.
                num1 = random.nextInt(9000) + 1000;
                num2 = random.nextInt(9000) + 1000;
                operation = random.nextBoolean() ? "+" : "-";
                if (operation.equals("+")) {
                    answer = num1 + num2;
                } else {
                    // Ensure positive result
                    if (num1 < num2) {
                        int temp = num1;
                        num1 = num2;
                        num2 = temp;
                    }
                    answer = num1 - num2;
                }
                question = formatMessage("math-question-prefix") + num1 + " " + operation + " " + num2 + formatMessage("math-question-suffix");
                break;
                
            case 6: // Expert - multi-step operations
                // Evaluated strictly left to right, and the result can be negative; for example,
                // 10 - 25 - 30 gives -45.
                num1 = random.nextInt(50) + 10;
                num2 = random.nextInt(30) + 1;
                int num3 = random.nextInt(30) + 1;
                String op1 = random.nextBoolean() ? "+" : "-";
                String op2 = random.nextBoolean() ? "+" : "-";
                
                // Evaluated left to right
                int temp = op1.equals("+") ? num1 + num2 : num1 - num2;
                answer = op2.equals("+") ? temp + num3 : temp - num3;
                
                question = formatMessage("math-question-prefix") + num1 + " " + op1 + " " + num2 + " " + op2 + " " + num3 + formatMessage("math-question-suffix");
                break;
                
            case 7: // Expert - order of operations
                // The question is shown as "a + b * c" and answered with multiplication first; for
                // example, 5 + 3 * 4 gives 17, not 32.
                num1 = random.nextInt(20) + 1;
                num2 = random.nextInt(10) + 1;
                num3 = random.nextInt(10) + 1;
                
                // True order of operations: num1 + (num2 * num3)
                answer = num1 + (num2 * num3);
                question = formatMessage("math-question-prefix") + num1 + " + " + num2 + " * " + num3 + formatMessage("math-question-suffix");
                break;
                
            case 8: // Expert - multiplication and division
                // Worked through with answer 3, num2 4 and num3 5: num1 = 12 / 5 = 2 in integer
                // division, then 2 × 4 = 8, and the answer becomes 8 × 5 / 4 = 10. The question is
                // "8 * 5 / 4". The first random answer only seeds num1, and the final answer can
                // be 0 when num1 comes out 0.
                num2 = random.nextInt(10) + 2;
                num3 = random.nextInt(10) + 2;
                answer = random.nextInt(20) + 1;
                num1 = (answer * num2) / num3;
                // Make num1 a multiple of num2, so num1 * num3 / num2 is whole
                num1 *= num2;
                answer = (num1 * num3) / num2;
                question = formatMessage("math-question-prefix") + num1 + " * " + num3 + " / " + num2 + formatMessage("math-question-suffix");
                break;
                
            case 9: // Extreme - square roots
                // The roots run from 2 to 16, so the squares run from 4 to 256. This level and
                // level 10 use fixed English wording instead of the configured prefix and suffix.
                answer = random.nextInt(15) + 2;
                int squared = answer * answer;
                question = "What is the square root of " + squared + "?";
                break;
                
            case 10: // Extreme - algebra (find x)
                // The equation is built from its roots p and q, each from 1 to 10, as x² - (p+q)x
                // + pq = 0. For example, p 2 and q 5 give "x² - 7x + 10 = 0" with the answer 2.
                int p = random.nextInt(10) + 1;
                int q = random.nextInt(10) + 1;
                int b = -(p + q);
                int c = p * q;
                
                StringBuilder eq = new StringBuilder();
                eq.append("x² ");
                if (b > 0) eq.append("+ ").append(b).append("x ");
                else if (b < 0) eq.append("- ").append(Math.abs(b)).append("x ");
                if (c > 0) eq.append("+ ").append(c);
                else if (c < 0) eq.append("- ").append(Math.abs(c));
                eq.append(" = 0");
                
                // Answer is one of the roots
                answer = Math.min(p, q);
                // When p equals q the equation has a single root, and that root is the answer.
                question = "Solve for x (smallest solution): " + eq.toString();
                break;
                
            // Any level outside 1 to 10 gets the same two-digit addition and subtraction as level
            // 2.
            default:
                // Default to easy
                num1 = random.nextInt(50) + 1;
                num2 = random.nextInt(50) + 1;
                operation = random.nextBoolean() ? "+" : "-";
                if (operation.equals("+")) {
                    answer = num1 + num2;
                } else {
                    // Ensure positive result
                    if (num1 < num2) {
                        int temp2 = num1;
                        num1 = num2;
                        num2 = temp2;
                    }
                    answer = num1 - num2;
                }
                question = formatMessage("math-question-prefix") + num1 + " " + operation + " " + num2 + formatMessage("math-question-suffix");
        }
        
        // Every math challenge has exactly one answer, the integer result as text, so matching
        // compares the trimmed message with that text.
        return new Challenge(question, Collections.singletonList(String.valueOf(answer)), "math");
    }
    
    /**
     * Builds an expression from the math section's min-number, max-number, min-operations,
     * max-operations, operations and respect-order-of-operations. The first number comes from the
     * configured range, and each operator picked at random is followed by a generated operand. The
     * answer is the expression evaluated with or without operator precedence and rounded to the
     * nearest integer.
     */
    private Challenge generateCustomMathChallenge() {
        ConfigurationSection mathConfig = config.getConfigurationSection("challenges.math");
        
        // max-number must be at least min-number, and the range must be positive, because nextInt
        // rejects a bound of zero or less.
        int minNumber = mathConfig.getInt("min-number", 1);
        int maxNumber = mathConfig.getInt("max-number", 100);
        int minOperations = mathConfig.getInt("min-operations", 1);
        int maxOperations = mathConfig.getInt("max-operations", 1);
        List<String> operations = mathConfig.getStringList("operations");
        boolean respectOrderOfOperations = mathConfig.getBoolean("respect-order-of-operations", true);
        
        // getStringList returns an empty list when the key is missing, so the four basic operators
        // are the default.
        if (operations.isEmpty()) {
            operations = Arrays.asList("+", "-", "*", "/"); // default operations
        }
        
        // Generate random number of operations between min and max
        int numOperations = minOperations;
        // For example, min 1 and max 3 give nextInt(3) + 1, which is 1 to 3 operations. When max
        // is not above min, exactly min-operations are used.
        if (maxOperations > minOperations) {
            numOperations = random.nextInt(maxOperations - minOperations + 1) + minOperations;
        }
        
        // Build the equation
        List<Integer> numbers = new ArrayList<>();
        List<String> ops = new ArrayList<>();
        
        // First number of the expression
        int targetAnswer = random.nextInt(maxNumber - minNumber + 1) + minNumber;
        // This value is the first operand, not the answer; the answer is computed from the whole
        // expression further down.
        numbers.add(targetAnswer);
        
        // Pick the operations and the numbers that follow them
        for (int i = 0; i < numOperations; i++) {
            // Operators are taken as configured, so a string other than + - * / produces an
            // operand and shows in the question, but both evaluators treat it as subtraction or
            // skip it.
            String op = operations.get(random.nextInt(operations.size()));
            ops.add(op);
            
            int nextNum;
            // Divisors are taken from the first number, not from the value reached so far. Later
            // divisions can therefore leave a fraction, which the rounding below absorbs; for
            // example, "12 + 5 / 4" with precedence gives 13.25, which rounds to 13.
            if (op.equals("/") && targetAnswer != 0) {
                // Pick a divisor of the first number
                List<Integer> factors = new ArrayList<>();
                // Collects the divisors of the first number from 2 up to 20; for example, 12 gives
                // [2, 3, 4, 6, 12], and 1 gives none, so the divisor falls back to 1. Math.abs
                // lets negative first numbers work too.
                for (int f = 2; f <= Math.min(20, Math.abs(targetAnswer)); f++) {
                    if (targetAnswer % f == 0) {
                        factors.add(f);
                    }
                }
                if (!factors.isEmpty()) {
                    nextNum = factors.get(random.nextInt(factors.size()));
                } else {
                    nextNum = 1;
                }
            } else if (op.equals("/")) {
                nextNum = 1; // Avoid division by zero
            } else {
                // Operands after +, - and * run from 1 up to the size of the range capped at 50,
                // ignoring min-number; for example, min 1 and max 100 give operands from 1 to 50.
                nextNum = random.nextInt(Math.min(maxNumber - minNumber + 1, 50)) + 1;
            }
            
            numbers.add(nextNum);
        }
        
        // Build the expression
        StringBuilder expression = new StringBuilder();
        // numbers always holds one more entry than ops, so operand i + 1 follows operator i.
        expression.append(numbers.get(0));
        
        for (int i = 0; i < ops.size(); i++) {
            expression.append(" ").append(ops.get(i)).append(" ").append(numbers.get(i + 1));
        }
        
        // Calculate the answer
        int answer;
        // The two modes can give different answers for the same text; for example, "12 + 5 / 4"
        // gives 13 with precedence and round(17 / 4) = 4 from left to right.
        if (respectOrderOfOperations) {
            answer = (int) Math.round(evaluateExpressionDouble(numbers, ops));
        } else {
            // Simple left to right evaluation
            double result = numbers.get(0);
            // Math.round rounds halves upward; for example, 4.5 becomes 5 and -4.5 becomes -4.
            for (int i = 0; i < ops.size(); i++) {
                String op = ops.get(i);
                double num = numbers.get(i + 1);
                switch (op) {
                    case "+": result += num; break;
                    case "-": result -= num; break;
                    case "*": result *= num; break;
                    case "/": if (num != 0) result /= num; break;
                }
            }
            answer = (int) Math.round(result);
        }
        
        String prefix = formatMessage("math-question-prefix");
        String suffix = formatMessage("math-question-suffix");
        String question = prefix + expression.toString() + suffix;
        
        return new Challenge(question, Collections.singletonList(String.valueOf(answer)), "math");
    }
    
    /**
     * Two-pass evaluation on copies of the inputs. The first pass folds each * or / into its left
     * operand and removes the right operand and the operator, so both lists shrink together. The
     * second pass adds and subtracts what is left from left to right. For example, [2, 3, 4] with
     * [+, *] becomes [2, 12] with [+], and then 14.
     */
    private double evaluateExpressionDouble(List<Integer> numbers, List<String> ops) {
        // Create a copy to avoid modifying the original
        List<Double> nums = new ArrayList<>();
        for (Integer num : numbers) {
            nums.add((double) num);
        }
        List<String> operators = new ArrayList<>(ops);
        
        // First pass: handle * and /
        for (int i = 0; i < operators.size(); i++) {
            String op = operators.get(i);
            // Dividing by zero keeps the left operand instead of producing infinity.
            if (op.equals("*") || op.equals("/")) {
                double left = nums.get(i);
                double right = nums.get(i + 1);
                double result = op.equals("*") ? left * right : (right != 0 ? left / right : left);
                
                nums.set(i, result);
                nums.remove(i + 1);
                operators.remove(i);
                // After a removal the next operator has shifted into index i, so i is stepped back
                // to look at that slot again.
                i--; // Recheck this position
            }
        }
        
        // Second pass: handle + and -
        double result = nums.get(0);
        // Every operator other than + is subtracted here, since only + and - remain after the
        // first pass for the configured operator set.
        for (int i = 0; i < operators.size(); i++) {
            String op = operators.get(i);
            double num = nums.get(i + 1);
            result = op.equals("+") ? result + num : result - num;
        }
        
        return result;
    }

    /**
     * Builds a random code of challenges.captcha.length characters, default 5, from upper-case
     * letters and/or digits. With both sets turned off, letters are used. Matching is
     * case-insensitive unless a flag is set, and captcha never sets one, so "ab3cd" answers
     * "AB3CD".
     */
    private Challenge generateCaptchaChallenge() {
        int length = config.getInt("challenges.captcha.length", 5);
        boolean useLetters = config.getBoolean("challenges.captcha.use-letters", true);
        boolean useNumbers = config.getBoolean("challenges.captcha.use-numbers", true);
        
        StringBuilder captcha = new StringBuilder();
        String chars = "";
        
        if (useLetters) chars += "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        if (useNumbers) chars += "0123456789";
        
        if (chars.isEmpty()) chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        
        // A length of 0 or less produces an empty code, and the question is then only the prefix.
        for (int i = 0; i < length; i++) {
            captcha.append(chars.charAt(random.nextInt(chars.length())));
        }
        
        String prefix = formatMessage("captcha-question-prefix");
        String question = prefix + captcha.toString();
        
        return new Challenge(question, Collections.singletonList(captcha.toString()), "captcha");
    }

    /**
     * Builds an FCFS challenge in which each answer in the list can be claimed by one player.
     * Questions are first filtered by the number of online players, unless ignoreRequirements is
     * set, and one of the remaining map entries is chosen at random. Answers may carry
     * "|"-separated alternates, which are stored per primary answer for findMatchingAnswer.
     */
    private Challenge generateFCFSChallenge(boolean ignoreRequirements) {
        List<?> questionsList = config.getList("challenges.fcfs.questions");
        // With no questions configured, or none that pass the filter below, the default question
        // is used with the five answers "1" to "5" and no alternates.
        if (questionsList == null || questionsList.isEmpty()) {
            String defaultQuestion = formatMessage("default-fcfs-question");
            List<String> defaultAnswers = Arrays.asList("1", "2", "3", "4", "5");
            Challenge challenge = new Challenge(defaultQuestion, defaultAnswers, "fcfs");
            challenge.setFCFS(true);
            return challenge;
        }
        
        // The player count is taken once, when the challenge is generated; players who join or
        // leave later don't change which questions were eligible.
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        List<Map<String, Object>> validQuestions = new ArrayList<>();
        
        // Filter questions based on player requirements (unless ignored)
        for (Object questionObj : questionsList) {
            if (!(questionObj instanceof Map)) continue;
            
            @SuppressWarnings("unchecked")
            Map<String, Object> questionMap = (Map<String, Object>) questionObj;
            
            // /triviaadmin start with -ignorereqs passes true and skips the filters below; auto
            // rounds and /trivia start always apply them.
            if (!ignoreRequirements) {
                // Count answers to determine required players
                Object answerObj = questionMap.get("answer");
                int answerCount = 0;
                // A single answer, or a missing answer key, counts as one answer for the player
                // rules.
                if (answerObj instanceof List) {
                    answerCount = ((List<?>) answerObj).size();
                } else {
                    answerCount = 1;
                }
                
                // Check percentage requirement
                int requiredPercent = getInt(questionMap, "required-players-percent", -1);
                // Check flat requirement
                int requiredExtra = getInt(questionMap, "required-extra-players", -1);
                
                // Both rules can be set, and a question must pass every rule that is set. A value
                // of -1, which is also the default, leaves a rule off.
                boolean meetsRequirement = true;
                
                if (requiredPercent > 0) {
                    // Percent of the answer count, with integer division; for example, 4 answers
                    // at 150 percent require 6 online players, and 3 answers at 50 percent require
                    // 1.
                    int requiredPlayers = (answerCount * requiredPercent) / 100;
                    if (onlinePlayers < requiredPlayers) {
                        meetsRequirement = false;
                    }
                }
                
                // Zero is a real setting here, unlike for the percentage; for example, 4 answers
                // with 0 extra require 4 players and with 2 extra require 6.
                if (requiredExtra >= 0) {
                    int requiredPlayers = answerCount + requiredExtra;
                    if (onlinePlayers < requiredPlayers) {
                        meetsRequirement = false;
                    }
                }
                
                if (!meetsRequirement) continue;
            }
            
            validQuestions.add(questionMap);
        }
        
        // If no valid questions, use fallback
        if (validQuestions.isEmpty()) {
            // Same fallback as for an empty list, so an FCFS round still starts when no question
            // fits the current player count.
            String defaultQuestion = formatMessage("default-fcfs-question");
            List<String> defaultAnswers = Arrays.asList("1", "2", "3", "4", "5");
            Challenge challenge = new Challenge(defaultQuestion, defaultAnswers, "fcfs");
            challenge.setFCFS(true);
            return challenge;
        }
        
        // Random question from valid ones
        Map<String, Object> questionMap = validQuestions.get(random.nextInt(validQuestions.size()));
        
        // Build question
        String question = (String) questionMap.getOrDefault("question", formatMessage("default-fcfs-question"));
        
        // Handle answers
        List<String> answers = new ArrayList<>();
        // Maps each primary answer to every text accepted for it, so a match on any alternate
        // still claims the primary answer.
        Map<String, List<String>> answerAlternates = new HashMap<>();
        Object answerObj = questionMap.get("answer");
        
        if (answerObj instanceof List) {
            List<?> answerList = (List<?>) answerObj;
            for (Object ans : answerList) {
                String answerStr = String.valueOf(ans);
                // Check if answer has alternates (separated by |)
                if (answerStr.contains("|")) {
                    // For example, "red | crimson" gives the primary answer "red" and the
                    // alternates ["red", "crimson"]; the loop starts at index 0, so the primary is
                    // also one of its own alternates.
                    String[] parts = answerStr.split("\\|");
                    String primaryAnswer = parts[0].trim();
                    answers.add(primaryAnswer);
                    
                    List<String> alternates = new ArrayList<>();
                    for (int i = 0; i < parts.length; i++) {
                        alternates.add(parts[i].trim());
                    }
                    answerAlternates.put(primaryAnswer, alternates);
                } else {
                    answers.add(answerStr);
                    answerAlternates.put(answerStr, Collections.singletonList(answerStr));
                }
            }
        } else if (answerObj != null) {
            String answerStr = String.valueOf(answerObj);
            answers.add(answerStr);
            answerAlternates.put(answerStr, Collections.singletonList(answerStr));
        }
        
        // Only the answers "1" to "5" are added here, without alternates; findMatchingAnswer then
        // matches each of them by its own text.
        if (answers.isEmpty()) {
            answers.addAll(Arrays.asList("1", "2", "3", "4", "5"));
        }
        
        // Get settings
        boolean ignoreWhitespace = getBoolean(questionMap, "ignore-whitespace", false);
        boolean include = getBoolean(questionMap, "include", false);
        boolean includeAll = getBoolean(questionMap, "include-all", false);
        boolean convertNumbers = getBoolean(questionMap, "convert-numbers", false);
        boolean caseSensitive = getBoolean(questionMap, "case-sensitive", false);
        boolean allowMultipleAnswers = getBoolean(questionMap, "allow-multiple-answers", false);
        int extraTimePerAnswer = getInt(questionMap, "extra-time-per-answer", 0);
        String forcePrizePool = getString(questionMap, "force-prize-pool", null);
        
        // FCFS challenges carry all the trivia flags plus the multi-answer rules, extra time and
        // alternates, all read from the chosen question.
        Challenge challenge = new Challenge(question, answers, "fcfs");
        challenge.setIgnoreWhitespace(ignoreWhitespace);
        challenge.setInclude(include);
        challenge.setIncludeAll(includeAll);
        challenge.setConvertNumbers(convertNumbers);
        challenge.setCaseSensitive(caseSensitive);
        challenge.setFCFS(true);
        challenge.setAllowMultipleAnswers(allowMultipleAnswers);
        challenge.setExtraTimePerAnswer(extraTimePerAnswer);
        challenge.setAnswerAlternates(answerAlternates);
        challenge.setForcePrizePool(forcePrizePool);
        
        return challenge;
    }

    /**
     * Picks a word or phrase from challenges.unscramble.words, or from the built-in list, and
     * shuffles its letters. By default all spaces are removed and the letters of the whole phrase
     * are mixed, with the number of removed spaces shown in the prefix. With word-scramble
     * enabled, each word is shuffled on its own and the spaces stay where they were.
     */
    private Challenge generateUnscrambleChallenge() {
        // Get word list from config or use defaults
        List<String> words = config.getStringList("challenges.unscramble.words");
        // getStringList does not return null; the null check is kept together with the empty case.
        if (words == null || words.isEmpty()) {
            // Default minecraft-themed words
            words = Arrays.asList("minecraft", "creeper", "diamond", "enderman", "redstone", 
                                 "obsidian", "netherite", "enchantment", "villager", "skeleton");
        }
        
        // The answer is the configured text itself, not its shuffled form.
        String originalWord = words.get(random.nextInt(words.size()));
        boolean wordScramble = config.getBoolean("challenges.unscramble.word-scramble", false);
        
        String scrambled;
        String prefix;
        
        if (!wordScramble) {
            // Character scramble mode - count spaces and remove them
            long spaceCount = originalWord.chars().filter(c -> c == ' ').count();
            // For example, "ender pearl" gives spaceCount 1 and shuffles the ten letters of
            // "enderpearl".
            String noSpaces = originalWord.replace(" ", "");
            char[] chars = noSpaces.toCharArray();
            scrambled = noSpaces; // Start with same in case we can't scramble
            
            // Try to scramble, but limit attempts to avoid infinite loop
            for (int attempt = 0; attempt < 20; attempt++) {
                // Fisher-Yates shuffle
                char[] shuffled = chars.clone();
                // Each attempt shuffles a fresh copy of the original letters, so retries are
                // independent.
                for (int i = shuffled.length - 1; i > 0; i--) {
                    int j = random.nextInt(i + 1);
                    char temp = shuffled[i];
                    shuffled[i] = shuffled[j];
                    shuffled[j] = temp;
                }
                // A word that cannot change, such as one letter or all the same letter, keeps its
                // last shuffle after 20 attempts and is shown unchanged.
                scrambled = new String(shuffled);
                
                // Check if it's different from original (case insensitive)
                if (!scrambled.equalsIgnoreCase(noSpaces)) {
                    break;
                }
            }
            
            // Lowercase the scrambled word
            scrambled = scrambled.toLowerCase();
            
            // The space count is filled into {SPACES} in the prefix, so players know how many gaps
            // to put back.
            prefix = formatMessage("unscramble-question-prefix").replace("{SPACES}", String.valueOf(spaceCount));
        } else {
            // Word scramble mode - scramble each word individually
            String[] wordParts = originalWord.split(" ");
            // Splitting on a single space keeps the word order and spacing of the original.
            StringBuilder scrambledBuilder = new StringBuilder();
            
            for (int w = 0; w < wordParts.length; w++) {
                char[] chars = wordParts[w].toCharArray();
                String scrambledWord = wordParts[w]; // Start with same in case we can't scramble
                
                // Try to scramble this word
                for (int attempt = 0; attempt < 20; attempt++) {
                    // Fisher-Yates shuffle
                    char[] shuffled = chars.clone();
                    for (int i = shuffled.length - 1; i > 0; i--) {
                        int j = random.nextInt(i + 1);
                        char temp = shuffled[i];
                        shuffled[i] = shuffled[j];
                        shuffled[j] = temp;
                    }
                    scrambledWord = new String(shuffled);
                    
                    // Check if it's different from original (case insensitive)
                    if (!scrambledWord.equalsIgnoreCase(wordParts[w])) {
                        break;
                    }
                }
                
                // A single space is placed between scrambled words, matching how the phrase was
                // split.
                if (w > 0) scrambledBuilder.append(" ");
                scrambledBuilder.append(scrambledWord.toLowerCase()); // Lowercase each scrambled word
            }
            
            scrambled = scrambledBuilder.toString();
            prefix = formatMessage("unscramble-question-prefix-word");
        }
        String suffix = formatMessage("unscramble-question-suffix");
        String question = prefix + scrambled + suffix;
        
        // Because whitespace is ignored, "enderpearl" and "ender pearl" both match an answer of
        // "ender pearl", since both sides lose their spaces before comparing.
        Challenge challenge = new Challenge(question, Collections.singletonList(originalWord), "unscramble");
        challenge.setIgnoreWhitespace(true); // Always ignore spaces for unscramble
        
        return challenge;
    }

    /**
     * This handler runs on an async chat thread, not the main server thread. Rewards and ending
     * the round are pushed to the main thread with runTask. Winner bookkeeping relies on
     * GlobalChallenge's synchronized methods. A challenge that is not the current global one is a
     * personal one from /trivia start, won by its first correct answer.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Read once: the main thread may end the round while this thread judges the answer
        GlobalChallenge currentGlobalChallenge = this.currentGlobalChallenge;
        // Players are keyed by UUID in activePlayerChallenges and stats, but GlobalChallenge
        // tracks winners and claims by player name.
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        // The entry is looked up before the checks below, so a player assigned nothing is only
        // told when their message would have answered the running round.
        Challenge challenge = activePlayerChallenges.get(playerId);
        
        // Players without an assigned challenge during a global challenge
        if (challenge == null && currentGlobalChallenge != null) {
            // Check if player has permission to participate
            if (!player.hasPermission("ralrozo.participate")) {
                // The message is not cancelled here, so it still appears in chat.
                String userAnswer = event.getMessage();
                // Tell them if the message would have been a correct answer
                if (currentGlobalChallenge.getChallenge().accepts(userAnswer)) {
                    sendMessage(player, "no-participate-permission");
                }
            }
            return;
        }
        
        // If player has no challenge assigned, ignore
        if (challenge == null) return;
        
        String userAnswer = event.getMessage();
        
        // A personal challenge: removing the entry only while it still holds this challenge
        // keeps its expiry timer quiet
        if (currentGlobalChallenge == null || !currentGlobalChallenge.getChallenge().equals(challenge)) {
            if (challenge.accepts(userAnswer) && activePlayerChallenges.remove(playerId, challenge)) {
                // Cancelling keeps a correct answer out of public chat. Wrong guesses are not
                // cancelled and are seen by everyone.
                event.setCancelled(true);
                sendMessage(player, "correct-answer");
                Bukkit.getScheduler().runTask(this, () -> giveReward(player, challenge.getType(), challenge.getForcePrizePool()));
                statsManager.addWin(playerId, challenge.getType());
            }
            return;
        }
        
        // Check answer based on challenge type
        if (challenge.isFCFS()) {
            // FCFS challenge logic
            String matchedAnswer = challenge.findMatchingAnswer(userAnswer);
            
            // A null result means the message matched no answer or alternate. Such a message stays
            // in chat with no reply.
            if (matchedAnswer != null) {
                // Check if player has already answered (and multiple answers not allowed)
                if (!challenge.getAllowMultipleAnswers() && currentGlobalChallenge.hasPlayerAnswered(player.getName())) {
                    sendMessage(player, "fcfs-answer-already-answered");
                    event.setCancelled(true);
                    return;
                }
                
                // Check if answer is already taken
                if (currentGlobalChallenge.isAnswerClaimed(matchedAnswer)) {
                    sendMessage(player, "fcfs-answer-taken", "{ANSWER}", matchedAnswer);
                    event.setCancelled(true);
                    return;
                }
                
                // Check multi-answer cooldown
                if (challenge.getAllowMultipleAnswers()) {
                    // The config value is in seconds; for example, 3 becomes 3000 milliseconds.
                    long multiAnswerCooldown = config.getLong("multi-answer-cooldown", 3) * 1000L; // Default 3 seconds
                    if (currentGlobalChallenge.isOnCooldown(player.getName(), multiAnswerCooldown)) {
                        // Integer division rounds the remaining time down; for example, a 3000 ms
                        // cooldown with 1200 ms passed shows 1800 / 1000 = 1 second.
                        long timeLeft = (multiAnswerCooldown - (System.currentTimeMillis() - currentGlobalChallenge.getLastAnswerTime(player.getName()))) / 1000;
                        sendMessage(player, "multi-answer-cooldown", "{TIME}", String.valueOf(timeLeft));
                        event.setCancelled(true);
                        return;
                    }
                }
                
                // Player claims this answer
                int position = currentGlobalChallenge.claimAnswer(matchedAnswer, player.getName());
                
                // A position of -1 means another player claimed the answer between the check above
                // and this call. That player's message is left in chat and no reply is sent.
                if (position > 0) { // Valid position
                    event.setCancelled(true);

                    // Give reward, using the forced prize pool if set
                    String challengeType = challenge.getType();
                    String forcePrizePool = challenge.getForcePrizePool();
                    
                    // Inventory changes and console commands are done on the main thread, so the
                    // reward is queued there; the values are copied into locals before the lambda.
                    Bukkit.getScheduler().runTask(this, () -> giveReward(player, challengeType, forcePrizePool));
                    
                    // Update stats
                    statsManager.addWin(playerId, challenge.getType());
                    
                    // Send appropriate message
                    sendMessage(player, "correct-answer-position", "{POSITION}", String.valueOf(position));
                    // {TOTAL} is the number of answers in the challenge, so the broadcast reads
                    // like position 2 of 5.
                    broadcastMessage("fcfs-winner-announcement", "{PLAYER}", player.getName(), "{ANSWER}", matchedAnswer, "{POSITION}", String.valueOf(position), "{TOTAL}", String.valueOf(challenge.getAnswers().size()));

                    // Check if all answers claimed
                    if (currentGlobalChallenge.areAllAnswersClaimed() && config.getBoolean("early-finish", true)) {
                        // Two threads can both see all answers claimed and queue this task twice.
                        // finishGlobalChallenge returns at once when currentGlobalChallenge is
                        // already null, so the second run does nothing.
                        Bukkit.getScheduler().runTask(this, () -> {
                            if (currentChallengeTimeoutTask != null) currentChallengeTimeoutTask.cancel();
                            finishGlobalChallenge();
                        });
                    }
                }
            }
        } else {
            // Normal challenge logic
            if (challenge.checkAnswer(userAnswer)) {
                // Check if player has already won
                if (currentGlobalChallenge.hasPlayerWon(player.getName())) {
                    // The message is not cancelled, so a repeated correct answer from a winner is
                    // visible in chat.
                    sendMessage(player, "trivia-answer-already-answered");
                    return;
                }
                
                // Try to add as winner
                if (currentGlobalChallenge.addWinner(player.getName())) {
                    // addWinner refuses both a full round and a player already listed, so two
                    // quick messages from one player count once, and the second one is answered
                    // with too-late.
                    event.setCancelled(true);
                    
                    // Position is this player's place among the winners; for example, the second
                    // accepted answer gives 2.
                    int position = currentGlobalChallenge.getWinners().indexOf(player.getName()) + 1;
                    
                    // Give reward
                    String challengeType = currentGlobalChallenge.getChallengeType();
                    String forcePrizePool = challenge.getForcePrizePool();
                    Bukkit.getScheduler().runTask(this, () -> giveReward(player, challengeType, forcePrizePool));
                    
                    // Update stats
                    statsManager.addWin(playerId, currentGlobalChallenge.getChallengeType());
                    
                    // Check if we should send position-specific message
                    boolean singleWinner = currentGlobalChallenge.getMaxWinners() == 1 && config.getBoolean("early-finish", true);
                    // With a single winner and early finish on, the round ends right away, so the
                    // player gets the plain correct-answer line and the completion broadcast names
                    // them, instead of a position announcement.
                    if (!singleWinner) {
                        sendMessage(player, "correct-answer-position", "{POSITION}", String.valueOf(position));
                        broadcastMessage("winner-announcement", "{PLAYER}", player.getName(), "{POSITION}", String.valueOf(position), "{MAX_WINNERS}", String.valueOf(currentGlobalChallenge.getMaxWinners()));
                    } else {
                        sendMessage(player, "correct-answer");
                    }
                    
                    // Check if challenge is complete
                    if (currentGlobalChallenge.isComplete() && config.getBoolean("early-finish", true)) {
                        // The timeout task is cancelled first so it cannot fire later; the null
                        // check in finishGlobalChallenge also makes a second run harmless.
                        Bukkit.getScheduler().runTask(this, () -> {
                            if (currentChallengeTimeoutTask != null) {
                                currentChallengeTimeoutTask.cancel();
                            }
                            finishGlobalChallenge();
                        });
                    }
                } else {
                    // Reached when max-winners have already been reached, or when this player was
                    // added by another of their messages in the meantime.
                    sendMessage(player, "too-late");
                }
            }
        }
    }

    /**
     * Must run on the main thread: it is called from the round's timeout task and from
     * early-finish tasks queued with runTask. It reads the round's winners and challenge,
     * announces the result and saves stats, and it clears currentGlobalChallenge last, so a chat
     * thread that reads the field during the broadcast still finds the round.
     */
    private void finishGlobalChallenge() {
        if (currentGlobalChallenge == null) return;
        
        // Clear all active challenges
        for (Player player : Bukkit.getOnlinePlayers()) {
            // This also drops any personal challenge that an online player holds.
            activePlayerChallenges.remove(player.getUniqueId());
        }
        
        // getWinners returns a copy taken under the round's lock. For FCFS, a player who claimed
        // two answers appears twice in it and in the broadcast.
        List<String> winners = currentGlobalChallenge.getWinners();
        Challenge challenge = currentGlobalChallenge.getChallenge();
        // Players who left during the round keep no entry of it
        activePlayerChallenges.values().removeIf(challenge::equals);
        
        // With no winners, the round counts as expired and the answers are still revealed.
        if (winners.isEmpty()) {
            broadcastMessage("challenge-expired", "{ANSWER}", challenge.getAnswersDisplay());
        } else {
            broadcastMessage("challenge-completed", "{WINNERS}", String.join(", ", winners), "{ANSWER}", challenge.getAnswersDisplay());
        }
        
        // Send any post answer messages
        for (String line : challenge.getPostAnswerMessages()) {
             Bukkit.broadcastMessage(line);
        }
        
        // Save stats after each challenge
        saveStatsConfig();
        // Stats were already saved on each win by addWin; this save repeats that under the same
        // lock.
        String challengeType = currentGlobalChallenge.getChallengeType();
        getLogger().info("Saved player statistics after " + challengeType + " challenge completion");
        
        // The timeout reference is dropped without cancelling it; a timer that has not fired yet
        // finds no matching round and does nothing.
        currentGlobalChallenge = null;
        currentChallengeTimeoutTask = null;
    }
    
    /**
     * Reads typed values from a raw question map. A value of the wrong type counts as missing, so
     * "5" in quotes is not an Integer and "yes" is not a Boolean, and the default is returned.
     */
    private boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return defaultValue;
    }

    private int getInt(Map<String, Object> map, String key, int defaultValue) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return defaultValue;
    }
    
    private String getString(Map<String, Object> map, String key, String defaultValue) {
        Object value = map.get(key);
        if (value instanceof String) {
            return (String) value;
        }
        return defaultValue;
    }

    /**
     * Looks up rewards.<type> and, when it has a pools section, picks one pool: the forced pool
     * when it exists, otherwise a weighted random choice among pools with weight above zero.
     * Without pools, the type's own section is the reward. Runs on the main thread, queued by
     * onPlayerChat.
     */
    private void giveReward(Player player, String challengeType, String forcePrizePool) {
        ConfigurationSection rewardSection = config.getConfigurationSection("rewards." + challengeType);
        if (rewardSection == null) return;

        // Check if there are multiple pools defined
        ConfigurationSection poolsSection = rewardSection.getConfigurationSection("pools");
        if (poolsSection != null) {
             String selectedPool = null;
             
             // Logic for picking pool
             if (forcePrizePool != null && poolsSection.contains(forcePrizePool)) {
                  // A forced pool is used even when its weight is 0, because the weight filter
                  // below only applies to the random choice.
                  selectedPool = forcePrizePool;
             } else {
                 // Weighted Pool Selection
                 List<WeightedEntry<String>> pools = new ArrayList<>();
                 // A pool's weight defaults to 1, and pools of weight 0 or less are left out; for
                 // example, common 8 and rare 2 give draws 0 to 7 for common and 8 to 9 for rare.
                 for (String poolName : poolsSection.getKeys(false)) {
                     int weight = poolsSection.getInt(poolName + ".weight", 1);
                     if (weight > 0) {
                         pools.add(new WeightedEntry<>(poolName, weight));
                     }
                 }
                 
                 if (!pools.isEmpty()) {
                     int totalWeight = pools.stream().mapToInt(WeightedEntry::getWeight).sum();
                     int randomValue = random.nextInt(totalWeight);
                     int currentWeight = 0;
                     
                     for (WeightedEntry<String> entry : pools) {
                         currentWeight += entry.getWeight();
                         if (randomValue < currentWeight) {
                             selectedPool = entry.getValue();
                             break;
                         }
                     }
                 }
             }
             
             // When every pool has a weight of 0 or less and none is forced, no pool is chosen and
             // no reward is given.
             if (selectedPool != null) {
                 giveRewardFromPool(player, challengeType, selectedPool);
             }
        } else {
            // Single reward without pools
            giveRewardFromPool(player, challengeType, null);
        }
    }
    
    /**
     * Pays one reward section. Type item adds the item and also runs any commands; any other type
     * runs only the commands. Commands run from the console with {PLAYER} replaced by the winner's
     * name.
     */
    private void giveRewardFromPool(Player player, String challengeType, String poolName) {
        String basePath = "rewards." + challengeType;
        if (poolName != null) {
            basePath += ".pools." + poolName;
        }
        
        // The type defaults to command, so a section with only a commands list works without a
        // type key.
        String rewardType = config.getString(basePath + ".type", "command");
        
        if (rewardType.equalsIgnoreCase("item")) {
            String itemName = config.getString(basePath + ".item", "DIAMOND");
            int amount = config.getInt(basePath + ".amount", 1);
            
            try {
                // The material name is upper-cased before lookup, so "diamond" works. An unknown
                // name is logged and gives no item, but the commands below still run.
                Material material = Material.valueOf(itemName.toUpperCase());
                ItemStack item = new ItemStack(material, amount);
                player.getInventory().addItem(item);
                sendMessage(player, "reward-item", "{AMOUNT}", String.valueOf(amount), "{ITEM}", material.name());
            } catch (IllegalArgumentException e) {
                getLogger().warning("Invalid material: " + itemName);
            }
        }
        
        // getStringList returns an empty list for a missing key, so a reward without commands
        // simply skips this block.
        List<String> commands = config.getStringList(basePath + ".commands");
        if (!commands.isEmpty()) {
            for (String command : commands) {
                String processedCommand = command.replace("{PLAYER}", player.getName());
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), processedCommand);
            }
            // Item rewards have already sent reward-item, so reward-command is only sent for other
            // types to avoid a second message.
            if (!rewardType.equalsIgnoreCase("item")) {
                sendMessage(player, "reward-command");
            }
        }
    }

    /**
     * Handles /trivia: help text, a personal challenge with start, and win counts with stats. Only
     * players can use it, and the ralrozo.use permission is required.
     */
    private class TriviaCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // A sender that is not a player gets the configured console-only message.
            if (!(sender instanceof Player)) {
                sendMessage(sender, "console-only");
                return true;
            }
            
            Player player = (Player) sender;
            
            if (!player.hasPermission("ralrozo.use")) {
                sendMessage(player, "no-permission");
                return true;
            }
            
            if (args.length == 0) {
                sendMessage(player, "help-header");
                sendMessage(player, "help-start");
                sendMessage(player, "help-stats");
                if (player.hasPermission("ralrozo.admin")) {
                    sendMessage(player, "help-admin");
                }
                return true;
            }
            
            switch (args[0].toLowerCase()) {
                case "start":
                    // Any entry counts, including the shared challenge of a running global round,
                    // so a player cannot start a personal challenge while assigned to one.
                    if (activePlayerChallenges.containsKey(player.getUniqueId())) {
                        sendMessage(player, "challenge-already-active");
                        return true;
                    }
                    
                    long cooldownTime = config.getLong("command-cooldown", 60);
                    if (cooldowns.containsKey(player.getUniqueId())) {
                        // For example, with command-cooldown 60 and the last start 45 seconds ago,
                        // (start + 60000 - now) / 1000 = 15 seconds left. Below one second the
                        // division gives 0 and the start is allowed.
                        long timeLeft = (cooldowns.get(player.getUniqueId()) + (cooldownTime * 1000) - System.currentTimeMillis()) / 1000;
                        if (timeLeft > 0) {
                            sendMessage(player, "cooldown-active", "{TIME}", String.valueOf(timeLeft));
                            return true;
                        }
                    }
                    
                    // A personal challenge uses the same weighted type choice and player-count
                    // filters as an auto round, but it is answered only by this player.
                    String challengeType = getRandomChallengeType();
                    Challenge challenge = generateChallenge(challengeType, false);
                    if (challenge != null) {
                        activePlayerChallenges.put(player.getUniqueId(), challenge);
                        sendMessage(player, "challenge-start");
                        sendMessage(player, "challenge-question", "{CHALLENGE}", challenge.getQuestion());
                        
                        // The cooldown starts when the challenge is handed out, whether or not it
                        // is answered.
                        cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
                        
                        int timeout = config.getInt("challenge-timeout", 30);
                        // Uses the same challenge-timeout as global rounds, without FCFS extra
                        // time.
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                // The two-argument remove only matches while this exact challenge,
                                // by equals, is still the player's entry. A correct answer, a
                                // global round that replaced it, or a round end that cleared it
                                // therefore keep the expiry message from being sent.
                                if (activePlayerChallenges.remove(player.getUniqueId(), challenge)) {
                                    sendMessage(player, "challenge-expired", "{ANSWER}", challenge.getAnswersDisplay());
                                }
                            }
                        }.runTaskLater(RalroZo.this, timeout * 20L);
                    }
                    break;
                    
                case "stats":
                    // Counts are read from statsConfig under the plugin lock, so the numbers
                    // include wins not yet written to disk.
                    PlayerStats stats = statsManager.getStats(player.getUniqueId());
                    player.sendMessage(ChatColor.GOLD + "=== Your Trivia Statistics ===");
                    player.sendMessage(ChatColor.GREEN + "Total Wins: " + ChatColor.YELLOW + stats.getTotalWins());
                    player.sendMessage(ChatColor.GREEN + "Trivia Wins: " + ChatColor.YELLOW + stats.getTriviaWins());
                    player.sendMessage(ChatColor.GREEN + "Math Wins: " + ChatColor.YELLOW + stats.getMathWins());
                    player.sendMessage(ChatColor.GREEN + "Captcha Wins: " + ChatColor.YELLOW + stats.getCaptchaWins());
                    player.sendMessage(ChatColor.GREEN + "FCFS Wins: " + ChatColor.YELLOW + stats.getFCFSWins());
                    player.sendMessage(ChatColor.GREEN + "Unscramble Wins: " + ChatColor.YELLOW + stats.getUnscrambleWins());
                    break;
                    
                case "help":
                    sendMessage(player, "help-header");
                    sendMessage(player, "help-start");
                    sendMessage(player, "help-stats");
                    if (player.hasPermission("ralrozo.admin")) {
                        sendMessage(player, "help-admin");
                    }
                    break;
                    
                default:
                    sendMessage(player, "unknown-command");
                    break;
            }
            
            return true;
        }
    }

    /**
     * Handles /triviaadmin reload, start <type> [-ignorereqs] and save. Any sender with
     * ralrozo.admin, including the console, may use it.
     */
    private class TriviaAdminCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!sender.hasPermission("ralrozo.admin")) {
                sendMessage(sender, "no-permission");
                return true;
            }
            
            if (args.length == 0) {
                sendMessage(sender, "admin-help-header");
                sendMessage(sender, "admin-help-reload");
                sendMessage(sender, "admin-help-start");
                sender.sendMessage(ChatColor.GREEN + "/triviaadmin save" + ChatColor.GRAY + " - Save player statistics");
                return true;
            }
            
            switch (args[0].toLowerCase()) {
                case "reload":
                    sender.sendMessage(ChatColor.YELLOW + "Reloading configuration...");
                    
                    // Validate the config file before applying it
                    if (!reloadConfigSafely(sender)) {
                        // On failure the live config and the auto-challenge timer are left exactly
                        // as they were.
                        sender.sendMessage(ChatColor.RED + "Plugin continues running with previous configuration.");
                        break;
                    }
                    
                    // Safe to reload the actual config now
                    config = getConfig();
                    
                    // Restart automatic challenges if needed
                    if (challengeTask != null) {
                        // After a reload the config field is reassigned from getConfig, then the
                        // timer is cancelled and restarted, so a changed interval or enabled flag
                        // takes effect. A round already running continues with its challenge.
                        challengeTask.cancel();
                    }
                    startAutomaticChallenges();
                    
                    sender.sendMessage(ChatColor.GREEN + "✓ Configuration reloaded successfully!");
                    sender.sendMessage(ChatColor.GRAY + "Auto-challenges restarted with new settings.");
                    
                    // Log to console for monitoring
                    getLogger().info(sender.getName() + " reloaded the plugin configuration");
                    break;
                    
                case "start":
                    if (args.length < 2) {
                        sendMessage(sender, "specify-challenge-type");
                        return true;
                    }
                    
                    String challengeType = args[1].toLowerCase();
                    // The type is checked against the five known names before generating, because
                    // generateChallenge would turn any unknown name into a trivia question.
                    if (!Arrays.asList("trivia", "math", "captcha", "fcfs", "unscramble").contains(challengeType)) {
                        sendMessage(sender, "invalid-challenge-type");
                        return true;
                    }
                    
                    // Check for -ignorereqs argument
                    boolean ignoreRequirements = args.length > 2 && args[2].equalsIgnoreCase("-ignorereqs");
                    
                    // The third argument only changes FCFS question selection; for other types it
                    // has no effect.
                    Challenge challenge = generateChallenge(challengeType, ignoreRequirements);
                    if (challenge != null) {
                        startGlobalChallenge(challenge, challengeType);
                        
                        if (ignoreRequirements) {
                            sender.sendMessage(ChatColor.YELLOW + "(Player requirements ignored for this challenge)");
                        }
                    } else {
                        // Only reached if generation returns null.
                        sender.sendMessage(ChatColor.RED + "No valid questions found for challenge type: " + challengeType);
                    }
                    break;
                    
                case "save":
                    // saveStatsConfig logs its failures instead of throwing, so the success line
                    // is sent even when the write failed.
                    saveStatsConfig();
                    sender.sendMessage(ChatColor.GREEN + "✓ Player statistics saved successfully!");
                    break;
                    
                default:
                    sendMessage(sender, "unknown-admin-command");
                    break;
            }
            
            return true;
        }
    }

    /**
     * Unlike sendMessage, a missing key yields the visible text "Message not found: <path>"
     * instead of nothing.
     */
    private String formatMessage(String path) {
        String message = config.getString("messages." + path, "Message not found: " + path);
        return ChatColor.translateAlternateColorCodes('&', message);
    }
    
    /**
     * A missing or empty message key sends nothing, so setting a message to an empty string in
     * config.yml turns it off. Replacements come in placeholder and value pairs; an odd last entry
     * is ignored.
     */
    private void sendMessage(CommandSender sender, String path, String... replacements) {
        if (!config.contains("messages." + path)) return;
        
        String raw = config.getString("messages." + path, "");
        
        if (raw.isEmpty()) return;
        
        String message = ChatColor.translateAlternateColorCodes('&', raw);
        
        // Each placeholder is replaced everywhere it occurs, after colour codes are translated, so
        // a value that contains & is not turned into a colour.
        for (int i = 0; i < replacements.length - 1; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        
        sender.sendMessage(message);
    }
    
    /**
     * Same lookup and placeholder rules as sendMessage, sent to every online player through
     * Bukkit.broadcastMessage.
     */
    private void broadcastMessage(String path, String... replacements) {
        if (!config.contains("messages." + path)) return;
        
        String raw = config.getString("messages." + path, "");
        
        if (raw.isEmpty()) return;
        
        String message = ChatColor.translateAlternateColorCodes('&', raw);
        
        for (int i = 0; i < replacements.length - 1; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        
        Bukkit.broadcastMessage(message);
    }

    /**
     * Reads and updates per-player win counts stored in statsConfig. Every access holds the
     * plugin's monitor so that the async chat threads and the main thread do not interleave.
     */
    public class PlayerStatsManager {
        public PlayerStats getStats(UUID playerId) {
            // Missing entries read as 0, so a player with no wins gets an all-zero snapshot.
            synchronized (RalroZo.this) {
                String path = playerId.toString();
                int totalWins = statsConfig.getInt(path + ".total", 0);
                int triviaWins = statsConfig.getInt(path + ".trivia", 0);
                int mathWins = statsConfig.getInt(path + ".math", 0);
                int captchaWins = statsConfig.getInt(path + ".captcha", 0);
                int fcfsWins = statsConfig.getInt(path + ".fcfs", 0);
                int unscrambleWins = statsConfig.getInt(path + ".unscramble", 0);
                
                return new PlayerStats(totalWins, triviaWins, mathWins, captchaWins, fcfsWins, unscrambleWins);
            }
        }
        
        /**
         * Counts are stored per UUID under <uuid>.total and <uuid>.<type>. getStats only reads
         * trivia, math, captcha, fcfs and unscramble. Every win rewrites the whole stats file.
         * Wins come from the async chat threads, so the stats are read, changed and saved under
         * the plugin's lock, which saveStatsConfig holds too.
         */
        public void addWin(UUID playerId, String challengeType) {
            synchronized (RalroZo.this) {
                String path = playerId.toString();
                int total = statsConfig.getInt(path + ".total", 0);
                int typeWins = statsConfig.getInt(path + "." + challengeType, 0);
                
                // For example, a player with total 4 and math 1 who wins a math round is stored as
                // total 5 and math 2.
                statsConfig.set(path + ".total", total + 1);
                statsConfig.set(path + "." + challengeType, typeWins + 1);
                
                saveStatsConfig();
            }
        }
    }
    
    /**
     * Immutable snapshot of one player's counts, built by getStats. Later wins do not change an
     * existing instance.
     */
    public static class PlayerStats {
        private final int totalWins;
        private final int triviaWins;
        private final int mathWins;
        private final int captchaWins;
        private final int fcfsWins;
        private final int unscrambleWins;
        
        public PlayerStats(int totalWins, int triviaWins, int mathWins, int captchaWins, int fcfsWins, int unscrambleWins) {
            this.totalWins = totalWins;
            this.triviaWins = triviaWins;
            this.mathWins = mathWins;
            this.captchaWins = captchaWins;
            this.fcfsWins = fcfsWins;
            this.unscrambleWins = unscrambleWins;
        }
        
        public int getTotalWins() { return totalWins; }
        public int getTriviaWins() { return triviaWins; }
        public int getMathWins() { return mathWins; }
        public int getCaptchaWins() { return captchaWins; }
        public int getFCFSWins() { return fcfsWins; }
        public int getUnscrambleWins() { return unscrambleWins; }
    }

    /**
     * One question with its accepted answers and matching rules. The generators set all fields
     * before the challenge is stored in activePlayerChallenges, and no setter is called after
     * that. Chat threads then only read it through checkAnswer, findMatchingAnswer and accepts.
     */
    private static class Challenge {
        private final String question;
        private final List<String> answers;
        private final String type;
        /**
         * Lines already colour-translated by generateRalroZo, broadcast as they are when a global
         * round ends.
         */
        private List<String> postAnswerMessages = new ArrayList<>();
        private boolean ignoreWhitespace = false;
        private boolean include = false;
        private boolean includeAll = false;
        private boolean convertNumbers = false;
        private boolean caseSensitive = false;
        /**
         * Set by the FCFS generator. It makes onPlayerChat use claims per answer and accepts take
         * alternates, and it lets startGlobalChallenge add extra time.
         */
        private boolean isFCFS = false;
        private boolean allowMultipleAnswers = false;
        /**
         * Seconds added to the global timeout for each answer of an FCFS challenge; 0 adds
         * nothing.
         */
        private int extraTimePerAnswer = 0;
        // Map of primary answer -> list of alternate answers for flexible matching
        private Map<String, List<String>> answerAlternates = new HashMap<>();
        /**
         * Name of a reward pool under rewards.<type>.pools to use instead of a weighted draw; null
         * means a random pool.
         */
        private String forcePrizePool = null;

        /**
         * The answers are copied, so later changes to the caller's list don't affect this
         * challenge or its equals and hashCode.
         */
        public Challenge(String question, List<String> answers, String type) {
            this.question = question;
            this.answers = new ArrayList<>(answers);
            this.type = type;
        }

        public String getQuestion() { return question; }
        /**
         * Returns a new copy on each call, so callers cannot change the answers.
         */
        public List<String> getAnswers() { return new ArrayList<>(answers); }
        /**
         * Shows every answer joined with " / "; for example, "red / blue". Alternates are not
         * shown.
         */
        public String getAnswersDisplay() { return String.join(" / ", answers); }
        public String getType() { return type; }
        public void setIgnoreWhitespace(boolean ignoreWhitespace) { this.ignoreWhitespace = ignoreWhitespace; }
        public void setInclude(boolean include) { this.include = include; }
        public void setIncludeAll(boolean includeAll) { this.includeAll = includeAll; }
        public void setConvertNumbers(boolean convertNumbers) { this.convertNumbers = convertNumbers; }
        public void setCaseSensitive(boolean caseSensitive) { this.caseSensitive = caseSensitive; }
        public void setFCFS(boolean isFCFS) { this.isFCFS = isFCFS; }
        public void setAllowMultipleAnswers(boolean allowMultipleAnswers) { this.allowMultipleAnswers = allowMultipleAnswers; }
        public void setExtraTimePerAnswer(int extraTimePerAnswer) { this.extraTimePerAnswer = extraTimePerAnswer; }
        /**
         * A null list is stored as empty, so finishGlobalChallenge can loop over the messages
         * without a null check.
         */
        public void setPostAnswerMessages(List<String> messages) { this.postAnswerMessages = messages != null ? new ArrayList<>(messages) : new ArrayList<>(); }
        /**
         * The map is stored as given. Primary answers missing from it fall back to matching their
         * own text in findMatchingAnswer.
         */
        public void setAnswerAlternates(Map<String, List<String>> answerAlternates) { this.answerAlternates = answerAlternates; }
        public void setForcePrizePool(String forcePrizePool) { this.forcePrizePool = forcePrizePool; }
        
        public boolean isFCFS() { return isFCFS; }
        public boolean getAllowMultipleAnswers() { return allowMultipleAnswers; }
        public int getExtraTimePerAnswer() { return extraTimePerAnswer; }
        public String getForcePrizePool() { return forcePrizePool; }
        public List<String> getPostAnswerMessages() { return postAnswerMessages; }

        /**
         * Find which answer matches the user's input (including alternates)
         * Returns null if no match found
         */
        public String findMatchingAnswer(String userAnswer) {
            // Answers are tried in list order, so when a message matches alternates of two
            // answers, the earlier answer is returned and claimed.
            for (String validAnswer : answers) {
                List<String> alternates = answerAlternates.getOrDefault(validAnswer, Collections.singletonList(validAnswer));
                for (String alternate : alternates) {
                    if (matchesAnswer(userAnswer, alternate)) {
                        return validAnswer;
                    }
                }
            }
            return null;
        }

        /**
         * Whether the message answers this challenge; an FCFS challenge also takes an alternate of
         * any of its answers.
         */
        public boolean accepts(String userAnswer) {
            // checkAnswer is tried first; for FCFS it is extended with the alternates, so a player
            // without permission is told about any accepted form.
            return checkAnswer(userAnswer) || (isFCFS && findMatchingAnswer(userAnswer) != null);
        }

        /**
         * With include-all set, the message must contain every answer; otherwise matching any
         * single answer is enough. Alternates are not used here.
         */
        public boolean checkAnswer(String userAnswer) {
            if (includeAll) {
                return checkIncludeAll(userAnswer);
            }
            
            for (String validAnswer : answers) {
                if (matchesAnswer(userAnswer, validAnswer)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Each answer only has to appear somewhere in the message, with no word-boundary check and
         * no number conversion. For example, answers "red" and "blue" accept "blue and red" but
         * not "blue".
         */
        private boolean checkIncludeAll(String userAnswer) {
            String processedUserAnswer = preprocessAnswer(userAnswer);
            for (String validAnswer : answers) {
                String processedValid = preprocessAnswer(validAnswer);
                if (caseSensitive) {
                    if (!processedUserAnswer.contains(processedValid)) {
                        return false;
                    }
                } else {
                    if (!processedUserAnswer.toLowerCase().contains(processedValid.toLowerCase())) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Both sides are trimmed, with all whitespace removed when ignore-whitespace is set, and
         * then converted to digits when convert-numbers is set. They are then compared either as a
         * substring with word boundaries, in include mode, or as the whole text, with case ignored
         * unless case-sensitive is set.
         */
        private boolean matchesAnswer(String userAnswer, String validAnswer) {
            String processedUserAnswer = preprocessAnswer(userAnswer);
            String processedValid = preprocessAnswer(validAnswer);
            
            // Check number conversions if enabled
            if (convertNumbers) {
                processedUserAnswer = convertNumbersInString(processedUserAnswer);
                processedValid = convertNumbersInString(processedValid);
            }
            
            // For example, with answer "paris", the message "i think paris is" matches, while
            // "parisian" fails because the character after the match is not whitespace.
            if (include) {
                String searchIn = caseSensitive ? processedUserAnswer : processedUserAnswer.toLowerCase();
                String searchFor = caseSensitive ? processedValid : processedValid.toLowerCase();
                
                int index = searchIn.indexOf(searchFor);
                if (index == -1) {
                    return false;
                }
                
                // If ignore-whitespace is enabled, we don't care about boundaries
                if (ignoreWhitespace) {
                    // With whitespace already removed there are no spaces to use as boundaries, so
                    // any substring counts.
                    return true;
                }
                
                // Check if the substring is properly separated (surrounded by whitespace or string boundaries)
                // Check character before the substring
                if (index > 0) {
                    // Only the first occurrence is checked; "parisian paris" fails on the first
                    // match even though a later one is separated.
                    char before = searchIn.charAt(index - 1);
                    if (!Character.isWhitespace(before)) {
                        return false;
                    }
                }
                
                // Check character after the substring
                int endIndex = index + searchFor.length();
                if (endIndex < searchIn.length()) {
                    char after = searchIn.charAt(endIndex);
                    if (!Character.isWhitespace(after)) {
                        return false;
                    }
                }
                
                return true;
            } else {
                // Without include, the whole processed message must equal the answer; extra words
                // make it fail.
                if (caseSensitive) {
                    return processedUserAnswer.equals(processedValid);
                } else {
                    return processedUserAnswer.equalsIgnoreCase(processedValid);
                }
            }
        }

        /**
         * Removing all whitespace, not only trimming, is what lets "ender pearl" and "enderpearl"
         * match.
         */
        private String preprocessAnswer(String answer) {
            String processed = answer.trim();
            if (ignoreWhitespace) {
                // Remove all whitespace
                processed = processed.replaceAll("\\s+", "");
            }
            return processed;
        }

        /**
         * Converts only a whole string, never a number inside a longer text; for example, "five"
         * and "v" become "5", but "5 apples" stays as it is. The comparison ignores case, so "I"
         * becomes "1".
         */
        private String convertNumbersInString(String input) {
            String lower = input.toLowerCase().trim();
            
            for (Map.Entry<String, List<String>> entry : NUMBER_CONVERSIONS.entrySet()) {
                for (String conversion : entry.getValue()) {
                    if (lower.equals(conversion.toLowerCase())) {
                        return entry.getKey();
                    }
                }
            }
            
            // Without a match, the input is returned as it came in, not lowercased; case handling
            // is left to the comparison in matchesAnswer.
            return input;
        }

        /**
         * Equality is by question, answers and type only; flags, alternates and prize pool are
         * ignored. This is what remove(key, value), removeIf and the timeout check compare, so two
         * separately generated challenges with the same text and answers count as the same.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Challenge)) return false;
            Challenge other = (Challenge) obj;
            return this.question.equals(other.question) && 
                   this.answers.equals(other.answers) &&
                   this.type.equals(other.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(question, answers, type);
        }
    }

    /**
     * State of one global round: the winners in order and, for FCFS, which player claimed which
     * answer. winners is a plain list guarded by this object's monitor, and every method that
     * touches it is synchronized. The FCFS maps are concurrent and are also read without that
     * lock.
     */
    private static class GlobalChallenge {
        private final Challenge challenge;
        private final List<String> winners;
        private final int maxWinners;
        private final String challengeType;
        
        // FCFS specific tracking
        private final Map<String, String> claimedAnswers; // answer -> player who claimed it
        private final Set<String> playersWhoAnswered; // players who already got an answer (for multi-answer)
        private final Map<String, Long> lastAnswerTime; // playerName -> timestamp of last answer (for multi-answer-cooldown)
        
        public GlobalChallenge(Challenge challenge, int maxWinners, String challengeType) {
            this.challenge = challenge;
            this.maxWinners = maxWinners;
            this.challengeType = challengeType;
            this.winners = new ArrayList<>();
            this.claimedAnswers = new ConcurrentHashMap<>();
            this.playersWhoAnswered = ConcurrentHashMap.newKeySet();
            this.lastAnswerTime = new ConcurrentHashMap<>();
        }
        
        /**
         * Fails when the round is full or the player is already listed; success adds the player at
         * the end, so list order is winning order.
         */
        public synchronized boolean addWinner(String playerName) {
            if (winners.size() >= maxWinners) {
                return false;
            }
            
            if (winners.contains(playerName)) {
                return false;
            }
            
            winners.add(playerName);
            return true;
        }
        
        /**
         * Claims are keyed by the primary answer returned from findMatchingAnswer, so claiming by
         * an alternate still blocks the primary and its other alternates.
         */
        public synchronized int claimAnswer(String answer, String playerName) {
            if (claimedAnswers.containsKey(answer)) {
                return -1; // Answer already taken
            }
            
            claimedAnswers.put(answer, playerName);
            playersWhoAnswered.add(playerName);
            winners.add(playerName); // Keep track for display
            lastAnswerTime.put(playerName, System.currentTimeMillis());
            
            // The position is the number of claims so far, including this one; for example, the
            // third claimed answer gives 3.
            return claimedAnswers.size(); // Return position
        }
        
        /**
         * Counts from this player's last successful claim. A player with no claim yet, or a
         * cooldown of 0, is never on cooldown.
         */
        public boolean isOnCooldown(String playerName, long cooldownMillis) {
            if (!lastAnswerTime.containsKey(playerName)) return false;
            long timeSinceLastAnswer = System.currentTimeMillis() - lastAnswerTime.get(playerName);
            return timeSinceLastAnswer < cooldownMillis;
        }
        
        public long getLastAnswerTime(String playerName) {
            return lastAnswerTime.getOrDefault(playerName, 0L);
        }
        
        public synchronized boolean hasPlayerWon(String playerName) {
            return winners.contains(playerName);
        }
        
        /**
         * Unlocked read used for the quick "already taken" reply in onPlayerChat; claimAnswer
         * decides the claim under the lock.
         */
        public boolean isAnswerClaimed(String answer) {
            return claimedAnswers.containsKey(answer);
        }
        
        public boolean hasPlayerAnswered(String playerName) {
            return playersWhoAnswered.contains(playerName);
        }
        
        /**
         * Compares the number of claimed primaries with the number of answers, so an FCFS round
         * counts as finished once each answer has an owner.
         */
        public boolean areAllAnswersClaimed() {
            return claimedAnswers.size() >= challenge.getAnswers().size();
        }
        
        public Challenge getChallenge() { return challenge; }
        public synchronized List<String> getWinners() { return new ArrayList<>(winners); }
        public int getMaxWinners() { return maxWinners; }
        /**
         * Only the non-FCFS path consults this. FCFS claims also add to winners but end the round
         * through areAllAnswersClaimed instead.
         */
        public synchronized boolean isComplete() { return winners.size() >= maxWinners; }
        public String getChallengeType() { return challengeType; }
    }
    
    /**
     * A value paired with its draw weight. It is used for both challenge-type and prize-pool
     * selection, where each entry covers a slice of the total as wide as its weight.
     */
    private static class WeightedEntry<T> {
        private final T value;
        private final int weight;
        
        public WeightedEntry(T value, int weight) {
            this.value = value;
            this.weight = weight;
        }
        
        public T getValue() { return value; }
        public int getWeight() { return weight; }
    }
    
    /**
     * Returns the same manager that records wins, so outside readers see the same stats as /trivia
     * stats.
     */
    public PlayerStatsManager getStatsManager() {
        return statsManager;
    }
}
