/*
 * Tests a smaller plugin with three challenge types (trivia, math and captcha), where a win pays
 * its reward at once and does not end the round for other players. question() takes the line after
 * the last challenge header. answer() clears the player's messages, chats, ticks once and looks
 * for the reward line. trivia() makes trivia the only enabled type and gives it one question. The
 * tests cover enabling, automatic rounds and their timeout, menus and refusals, personal
 * challenges, admin commands, command rewards, and answer checks for captcha and math.
 */
package com.ralrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.PluginHarness;

class RalroZoTest extends PluginHarness {

    /** The question shown after the last challenge header the player got. */
    private String question(String name) {
        List<String> messages = server.player(name).getMessages();
        // Starting one before the last line keeps i + 1 inside the list.
        for (int i = messages.size() - 2; i >= 0; i--) {
            if (messages.get(i).equals("Your challenge:") || messages.get(i).startsWith("CHALLENGE!")) {
                return messages.get(i + 1);
            }
        }
        throw new AssertionError(name + " was shown no question: " + messages);
    }

    /** Says the answer and lets the main thread judge it; true when it won. */
    private boolean answer(String name, String answer) {
        take(name);
        chat(name, answer);
        server.tick(1);
        return take(name).contains("Correct! Here is your reward.");
    }

    private void trivia(String question, String answer) {
        only("trivia");
        config.set("challenges.trivia.questions", List.of(question(question, answer)));
    }

    @Test
    void enableWritesTheDefaultConfigAndDisableLogs() throws Exception {
        // The server is loaded by hand, so the config.yml checked below is the one written on
        // enabling.
        server = new Server(folder, null);
        server.load(getClass().getClassLoader());
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(output().contains("[RalroZo] RalroZo has been enabled!"));
        server.disable();
        assertTrue(output().contains("[RalroZo] RalroZo has been disabled!"));
    }

    @Test
    void automaticChallengesNeedEnoughPlayersAndExpire() throws Exception {
        trivia("Capital of France?", "Paris");
        // The 10-second interval is 200 ticks and the 5-second timeout is 100 ticks; the round
        // starts at tick 400, once Alex is the second player.
        config.set("auto-challenges", Map.of("enabled", true, "interval", 10, "min-players", 2));
        config.set("challenge-timeout", 5);
        enable();
        join("Steve");
        server.tick(200);
        assertEquals(List.of(), take("Steve"));
        join("Alex");
        server.tick(200);
        assertEquals(List.of("CHALLENGE! Answer in chat to win.", "Capital of France?"), take("Alex"));
        // Steve's win does not end the round for Alex, who still gets the timeout at tick 500:
        // 400, plus 1 in answer(), plus 98 quiet ticks, plus 1.
        assertTrue(answer("Steve", "Paris"));
        take("Alex");
        server.tick(98);
        assertEquals(List.of(), take("Alex"));
        server.tick(1);
        assertEquals(List.of("Time is up! The answer was: Paris"), take("Alex"));
    }

    @Test
    void menuHelpAndRefusals() throws Exception {
        enable();
        chat("Steve", "/trivia");
        assertEquals(List.of("=== Trivia Menu ===", "/trivia start - Get a challenge of your own",
                "Answer in chat before the time runs out to win a reward.", "/trivia help - Show help"), take("Steve"));
        chat("Steve", "/trivia help");
        // Plain help has three lines, and ops get a fourth for /triviaadmin.
        assertEquals(3, take("Steve").size());
        console("op Alex");
        chat("Alex", "/trivia help");
        assertEquals("/triviaadmin - Admin commands", take("Alex").get(3));
        chat("Steve", "/trivia dance");
        assertEquals(List.of("Unknown subcommand. Use /trivia help."), take("Steve"));
        chat("Steve", "/triviaadmin");
        assertEquals(List.of("You don't have permission to do that."), take("Steve"));
        // Without ralrozo.use, even the bare menu is refused.
        server.player("Bob").setPermission("ralrozo.use", false);
        chat("Bob", "/trivia");
        assertEquals(List.of("You don't have permission to do that."), take("Bob"));
        output();
        console("trivia start");
        assertEquals(List.of("[Console] This command can only be used by players."), output());
    }

    @Test
    void personalChallengeIsWonWithItsRewardThenCoolsDownOrExpires() throws Exception {
        trivia("Capital of France?", "Paris");
        enable();
        chat("Steve", "/trivia start");
        assertEquals("Capital of France?", question("Steve"));
        take("Steve");
        chat("Steve", "/trivia start");
        assertEquals(List.of("You already have a challenge to answer."), take("Steve"));
        chat("Steve", "Paris");
        assertTrue(answer("Steve", "Paris"));
        assertEquals(List.of(Material.DIAMOND), server.player("Steve").getInventory().getItems().stream().map(ItemStack::getType).toList());
        chat("Steve", "/trivia start");
        // The regex accepts 50 to 60 seconds of cooldown left.
        assertTrue(take("Steve").get(0).matches("Wait (5\\d|60) more seconds before your next challenge\\."));

        chat("Alex", "/trivia start");
        take("Alex");
        // Alex's challenge expires after 600 ticks (30 seconds) with no answer.
        server.tick(600);
        assertEquals(List.of("Time is up! The answer was: Paris"), take("Alex"));
    }

    @Test
    void adminHelpReloadAndStart() throws Exception {
        enable();
        output();
        console("triviaadmin");
        // Admin help has three lines here, and start accepts only trivia, math and captcha.
        assertEquals(3, output().size());
        console("triviaadmin start");
        assertEquals(List.of("[Console] Usage: /triviaadmin start <trivia|math|captcha>"), output());
        console("triviaadmin start fcfs");
        assertEquals(List.of("[Console] Unknown challenge type. Use trivia, math or captcha."), output());

        // trivia() changes the config and apply() reloads it, and the lower-case "jupiter" still
        // wins.
        trivia("Largest planet?", "Jupiter");
        apply();
        assertEquals(List.of("[Console] Configuration reloaded."), output());
        join("Steve");
        console("triviaadmin start trivia");
        assertEquals("Largest planet?", question("Steve"));
        assertTrue(answer("Steve", "jupiter"));
    }

    @Test
    void commandRewardsRunAsTheConsole() throws Exception {
        trivia("Capital of France?", "Paris");
        // Both commands run from the console in order with {PLAYER} replaced, between the reward
        // line and the final notice.
        config.set("rewards.trivia", Map.of("type", "command", "commands", List.of("give {PLAYER} emerald 1", "say {PLAYER} won")));
        enable();
        chat("Steve", "/trivia start");
        output();
        assertTrue(answer("Steve", "Paris"));
        assertEquals(List.of("[to Steve] Correct! Here is your reward.", "[Server] Console issued command: /give Steve emerald 1",
                "[Server] Console issued command: /say Steve won", "[to Steve] You received your reward!"), output().subList(1, 5));
    }

    @Test
    void answerChecksByType() throws Exception {
        // There is no cooldown between answers, so Steve can answer again straight away.
        config.set("answer-cooldown", 0);
        enable();
        join("Steve");
        only("captcha");
        apply();
        console("triviaadmin start captcha");
        String code = question("Steve").substring("Type the following code: ".length());
        // The code has five characters and never contains I, O, 0 or 1.
        assertTrue(code.matches("[A-HJ-NP-Z2-9]{5}"), code);
        // A code with no letters equals its lower-case form, and only then may the lower-case
        // answer win; a code with letters shows the check is case-sensitive.
        boolean digitsOnly = code.equals(code.toLowerCase());
        assertEquals(digitsOnly, answer("Steve", code.toLowerCase()));
        assertTrue(answer("Steve", code));

        only("math");
        apply();
        console("triviaadmin start math");
        // The question is split into left number, operator and right number, and any operator
        // other than + or - is taken as multiplication.
        String[] math = question("Steve").replace("What is ", "").replace("?", "").split(" ");
        int a = Integer.parseInt(math[0]);
        int b = Integer.parseInt(math[2]);
        int expected = math[1].equals("+") ? a + b : math[1].equals("-") ? a - b : a * b;
        // An answer such as "7.0" for 7 is expected to win, so the answer is compared as a number.
        assertTrue(answer("Steve", expected + ".0"));
    }
}
