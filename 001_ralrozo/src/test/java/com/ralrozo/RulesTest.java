/*
 * Tests how answers are matched and how questions are generated: matching options, every simple
 * math difficulty, custom math with and without order of operations, captcha character sets,
 * unscramble modes, and weighted type choice with its trivia fallback. attempts() and rounds()
 * start rounds through the console and check each answer with won(). solve() from RoundHarness
 * computes the expected math answer, so a round passes only when the plugin accepts exactly that
 * value.
 */
package com.ralrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RulesTest extends RoundHarness {

    /** One trivia round of the question, each attempt from a player of its own; true where it won. */
    private List<Boolean> attempts(Map<String, Object> question, String... answers) throws Exception {
        // The question list is replaced and applied, so the next trivia round uses only this
        // question.
        config.set("challenges.trivia.questions", List.of(question));
        apply();
        console("triviaadmin start trivia");
        List<Boolean> won = new ArrayList<>();
        for (int i = 0; i < answers.length; i++) {
            // Each attempt comes from its own player (P0, P1 and so on), so one player's earlier
            // answer cannot block the next attempt.
            take("P" + i);
            chat("P" + i, answers[i]);
            won.add(won("P" + i));
        }
        // 600 ticks let the round time out before the next call starts another one.
        server.tick(600);
        return won;
    }

    @Test
    void answerMatching() throws Exception {
        // Ten winners are allowed, so several right answers in one round all count.
        config.set("max-winners.trivia", 10);
        enable();
        join("P0", "P1", "P2", "P3");
        // include finds the answer as a word inside the message: "the cat sat" wins, while
        // "bobcat", "cat!" and "cats cat" do not.
        assertEquals(List.of(true, false, false, false), attempts(question("Pet?", "cat", "include", true), "the cat sat", "bobcat", "cat!", "cats cat"));
        assertEquals(List.of(true), attempts(question("Pet?", "cat", "include", true, "ignore-whitespace", true), "thecatsat"));
        // include-all needs every answer in the message, so "red" alone fails.
        assertEquals(List.of(true, false), attempts(question("Colours?", List.of("red", "blue"), "include-all", true), "blue and red", "red"));
        // convert-numbers accepts the number word, the Roman numeral and padded digits for 4,
        // while without the option "four" is wrong.
        assertEquals(List.of(true, true, true, false), attempts(question("Legs?", 4, "convert-numbers", true), "four", "IV", " 4 ", "5"));
        assertEquals(List.of(false, true), attempts(question("Legs?", 4), "four", "4"));
        assertEquals(List.of(true, false), attempts(question("City?", "Paris", "case-sensitive", true), "Paris", "paris"));
        assertEquals(List.of(true), attempts(question("City?", "Paris"), "PARIS"));
        // ignore-whitespace lets "Ender  Pearl" match, but a missing letter still fails; without
        // the option "enderpearl" fails.
        assertEquals(List.of(true, false), attempts(question("Item?", "ender pearl", "ignore-whitespace", true), "Ender  Pearl", "ender pear"));
        assertEquals(List.of(false), attempts(question("Item?", "ender pearl"), "enderpearl"));
    }

    /** Starts rounds of the type and returns their questions, each answered by Steve where answer says. */
    private List<String> rounds(String type, int count, boolean precedence, boolean answer) {
        List<String> questions = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            console("triviaadmin start " + type);
            String question = question("Steve");
            questions.add(question);
            if (answer) {
                take("Steve");
                chat("Steve", solve(question, precedence));
                assertTrue(won("Steve"), question);
                // One tick after each win closes the round before the next start.
                server.tick(1);
            }
        }
        return questions;
    }

    @Test
    void eachSimpleMathDifficultyExpectsTheExactValueOfItsQuestion() throws Exception {
        enable();
        join("Steve");
        // Each difficulty from 1 to 10 gets 25 rounds, and solve() fails the test on any answer
        // that is not whole.
        for (int difficulty = 1; difficulty <= 10; difficulty++) {
            config.set("challenges.math.difficulty", difficulty);
            apply();
            rounds("math", 25, true, true);
        }
    }

    @Test
    void customMathWithAndWithoutOrderOfOperations() throws Exception {
        config.set("challenges.math", Map.of("mode", "custom", "min-number", 1, "max-number", 9,
                "min-operations", 2, "max-operations", 3, "operations", List.of("+", "*")));
        enable();
        join("Steve");
        // The questions are digits from 1 to 9 joined by 2 or 3 operators taken from + and *.
        assertTrue(rounds("math", 20, true, true).stream().allMatch(q -> q.matches("What is \\d( [+*] \\d){2,3}\\?")));
        // Without order of operations, answers are read left to right, so "2 + 3 * 4" must be
        // answered 20, not 14.
        config.set("challenges.math.respect-order-of-operations", false);
        apply();
        rounds("math", 20, false, true);
    }

    @Test
    void captchaCharacterSets() throws Exception {
        config.set("challenges.captcha.length", 8);
        enable();
        join("Steve");
        // Each key is the pattern the 8-character code must match, and each value gives
        // use-letters and then use-numbers.
        Map<String, String> sets = Map.of("[A-Z0-9]{8}", "true true", "[A-Z]{8}", "true false", "[0-9]{8}", "false true");
        for (Map.Entry<String, String> set : sets.entrySet()) {
            String[] uses = set.getValue().split(" ");
            config.set("challenges.captcha.use-letters", Boolean.parseBoolean(uses[0]));
            config.set("challenges.captcha.use-numbers", Boolean.parseBoolean(uses[1]));
            apply();
            for (String question : rounds("captcha", 6, true, false)) {
                assertTrue(question.substring("Type this code: ".length()).matches(set.getKey()), question);
            }
        }
        // With both sets off the code falls back to letters only, and a lower-case answer still
        // wins.
        config.set("challenges.captcha.use-letters", false);
        config.set("challenges.captcha.use-numbers", false);
        apply();
        String code = rounds("captcha", 1, true, false).get(0).substring("Type this code: ".length());
        assertTrue(code.matches("[A-Z]{8}"), code);
        take("Steve");
        chat("Steve", code.toLowerCase());
        assertTrue(won("Steve"));
    }

    private static String sorted(String word) {
        char[] letters = word.toCharArray();
        Arrays.sort(letters);
        return new String(letters);
    }

    @Test
    void unscrambleMixesLettersOrEachWord() throws Exception {
        config.set("challenges.unscramble.words", List.of("ender pearl"));
        enable();
        join("Steve");
        String question = rounds("unscramble", 1, true, false).get(0);
        // The letters of "ender pearl" are mixed as one run with the space count given, and the
        // answer is the word without its space.
        assertTrue(question.startsWith("Unscramble this (1 spaces): "), question);
        assertEquals(sorted("enderpearl"), sorted(question.substring(question.indexOf(": ") + 2)));
        chat("Steve", "enderpearl");
        assertTrue(won("Steve"));

        // word-scramble mixes each word on its own, so each shown word holds exactly the letters
        // of its source word.
        config.set("challenges.unscramble.word-scramble", true);
        apply();
        String[] words = rounds("unscramble", 1, true, false).get(0).substring("Unscramble these words: ".length()).split(" ");
        assertEquals(List.of(sorted("ender"), sorted("pearl")), List.of(sorted(words[0]), sorted(words[1])));
    }

    @Test
    void typesArePickedByWeightAndTriviaWhenNoneIsEnabled() throws Exception {
        only("math");
        config.set("challenges.trivia.enabled", true);
        // Trivia is enabled with weight 0, so across 20 rounds every pick is math.
        config.set("challenges.trivia.weight", 0);
        config.set("challenges.trivia.questions", List.of(question("Capital of France?", "Paris")));
        // With a one-second interval and timeout, a round ends and a new one starts every 20
        // ticks.
        config.set("auto-challenges", Map.of("enabled", true, "interval", 1, "min-players", 1));
        config.set("challenge-timeout", 1);
        enable();
        join("Steve");
        for (int i = 0; i < 20; i++) {
            server.tick(20);
            assertTrue(question("Steve").startsWith("What is "), question("Steve"));
        }
        // With no type enabled, trivia is the one used.
        only("none");
        apply();
        server.tick(20);
        assertEquals("Capital of France?", question("Steve"));
    }
}
