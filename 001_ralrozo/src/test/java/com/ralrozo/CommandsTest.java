/*
 * Tests the plugin's commands: enabling and disabling, /trivia help and its refusals, /triviaadmin
 * help and start, reload, and the win counts each challenge type adds. Each test either sets
 * config before enable() or changes it and calls apply(). It then drives players through chat()
 * and the console through console(), and compares what take() and output() return. RoundHarness
 * supplies question() to read the shown question and solve() to work out math answers.
 */
package com.ralrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class CommandsTest extends RoundHarness {

    @Test
    void enableWritesConfigAndStatsAndDisableSavesStats() throws Exception {
        // The server is built and loaded by hand, so the files checked below are the ones the
        // plugin wrote itself when it was enabled.
        server = new Server(folder, null);
        server.load(getClass().getClassLoader());
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("stats.yml").isFile());
        assertTrue(output().contains("[RalroZo] RalroZo has been enabled!"));

        join("Steve");
        console("triviaadmin start captcha");
        // The captcha code is the shown question minus its fixed prefix, so typing it back gives
        // Steve one captcha win.
        chat("Steve", question("Steve").substring("Type this code: ".length()));
        // stats.yml is deleted before disabling, so the file read below can only come from the
        // save made on disable, and it must hold the captcha win under Steve's UUID.
        assertTrue(dataFile("stats.yml").delete());
        server.disable();
        String uuid = server.player("Steve").getUniqueId().toString();
        assertEquals(1, YamlConfiguration.loadConfiguration(dataFile("stats.yml")).getInt(uuid + ".captcha"));
        assertTrue(output().contains("[RalroZo] RalroZo has been disabled!"));
    }

    @Test
    void triviaHelpAndRefusals() throws Exception {
        enable();
        List<String> help = List.of("=== Trivia Help ===", "/trivia start - Get a challenge of your own", "/trivia stats - See your wins");
        chat("Steve", "/trivia");
        assertEquals(help, take("Steve"));
        chat("Steve", "/trivia help");
        assertEquals(help, take("Steve"));
        console("op Alex");
        chat("Alex", "/trivia help");
        // Alex is op, so his help gets a fourth line for /triviaadmin that Steve's three-line help
        // lacks.
        assertEquals("/triviaadmin - Admin commands", take("Alex").get(3));

        chat("Steve", "/trivia dance");
        assertEquals(List.of("Unknown subcommand. Use /trivia help."), take("Steve"));
        chat("Steve", "/triviaadmin");
        assertEquals(List.of("You don't have permission to do that."), take("Steve"));
        server.player("Bob").setPermission("ralrozo.use", false);
        chat("Bob", "/trivia start");
        assertEquals(List.of("You don't have permission to do that."), take("Bob"));
        // Earlier console lines are drained so the next comparison sees only the reply to the
        // console.
        output();
        console("trivia");
        assertEquals(List.of("[Console] This command can only be used by players."), output());
    }

    @Test
    void adminHelpStartArgumentsAndUnknown() throws Exception {
        enable();
        output();
        console("triviaadmin");
        // The fourth line of the admin help names the save subcommand.
        assertEquals("[Console] /triviaadmin save - Save player statistics", output().get(3));
        console("triviaadmin start");
        assertEquals(List.of("[Console] Usage: /triviaadmin start <trivia|math|captcha|fcfs|unscramble>"), output());
        console("triviaadmin start quiz");
        assertEquals(List.of("[Console] Unknown challenge type. Use trivia, math, captcha, fcfs or unscramble."), output());
        console("triviaadmin dance");
        assertEquals(List.of("[Console] Unknown subcommand. Use /triviaadmin."), output());
    }

    @Test
    void reloadKeepsTheOldConfigUnlessTheNewOneIsValid() throws Exception {
        enable();
        // Unclosed YAML makes the reload fail to parse, and the messages say the running config
        // stays in place.
        Files.writeString(dataFile("config.yml").toPath(), "messages: [unclosed\n");
        console("triviaadmin reload");
        List<String> lines = output();
        assertTrue(lines.contains("[Console] ✗ Config reload failed: Invalid YAML syntax!"), lines::toString);
        assertTrue(lines.contains("[Console] Plugin continues running with previous configuration."));

        // A config that parses but has no rewards section is rejected by validation, which prints
        // one line per problem.
        config.set("rewards", null);
        apply();
        assertTrue(output().contains("[Console]   - Missing 'rewards' section"));

        shippedConfig();
        // Trivia stays enabled with its questions removed, which validation flags. The
        // unknown-command reply below shows the earlier messages are still in use.
        config.set("challenges.trivia.questions", null);
        apply();
        assertTrue(output().contains("[Console]   - Challenge type 'trivia' is enabled but has no questions configured"));
        chat("Steve", "/trivia dance");
        assertEquals(List.of("Unknown subcommand. Use /trivia help."), take("Steve"));

        shippedConfig();
        // A valid config with a changed message takes effect, and Steve sees the text without its
        // &c colour code.
        config.set("messages.unknown-command", "&cNope.");
        apply();
        assertTrue(output().contains("[Console] ✓ Configuration reloaded successfully!"));
        chat("Steve", "/trivia dance");
        assertEquals(List.of("Nope."), take("Steve"));
    }

    @Test
    void adminStartsEachTypeAndEachWinCountsForItsType() throws Exception {
        // Trivia, fcfs and unscramble get fixed questions here, while math and captcha questions
        // are generated and answered from the shown text.
        config.set("challenges.trivia.questions", List.of(question("Capital of France?", "Paris")));
        config.set("challenges.fcfs.questions", List.of(question("A colour?", List.of("red", "blue"), "required-extra-players", 5)));
        config.set("challenges.unscramble.words", List.of("creeper"));
        enable();
        join("Steve");
        for (String type : List.of("trivia", "math", "captcha", "fcfs", "unscramble")) {
            output();
            // -ignorereqs starts the round even when the question's player requirements fail, such
            // as the fcfs question that needs 5 extra players while only Steve is online.
            console("triviaadmin start " + type + " -ignorereqs");
            assertTrue(output().contains("[Console] (Player requirements ignored for this challenge)"));
            String question = question("Steve");
            String answer = switch (type) {
                case "trivia" -> "Paris";
                case "math" -> solve(question, true);
                case "captcha" -> question.substring("Type this code: ".length());
                // With requirements ignored the configured colour question is expected, and "red"
                // claims one of its answers.
                case "fcfs" -> question.equals("A colour?") ? "red" : question;
                default -> "creeper";
            };
            chat("Steve", answer);
            assertTrue(won("Steve"), type + ": " + question);
            // One tick after each win lets the round close before the next start.
            server.tick(1);
        }
        // The round messages are cleared so the stats reply is compared alone; one win of each of
        // the five types gives Total Wins 5.
        take("Steve");
        chat("Steve", "/trivia stats");
        assertEquals(List.of("=== Your Trivia Statistics ===", "Total Wins: 5", "Trivia Wins: 1", "Math Wins: 1",
                "Captcha Wins: 1", "FCFS Wins: 1", "Unscramble Wins: 1"), take("Steve"));
    }
}
