/*
 * Tests how rounds run: automatic starts, global rounds taking winners in order, timeouts, fcfs
 * claims, the fcfs multiple-answer cooldown and extra time, fcfs player requirements, and personal
 * challenges from /trivia start. Time moves only through server.tick() at 20 ticks a second. The
 * default 30-second timeout is therefore 600 ticks, and a 10-second interval is 200 ticks. Replies
 * are read with take() right after the action that caused them.
 */
package com.ralrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RoundsTest extends RoundHarness {

    @Test
    void automaticChallengesRunOnTheIntervalWithEnoughPlayers() throws Exception {
        config.set("auto-challenges.enabled", true);
        // With only Steve online, the start due at tick 200 is skipped. Once Alex has joined, the
        // next start comes at tick 400, after 199 quiet ticks and then one more.
        config.set("auto-challenges.interval", 10);
        config.set("auto-challenges.min-players", 2);
        enable();
        join("Steve");
        server.tick(200);
        assertEquals(List.of(), take("Steve"));
        join("Alex");
        server.tick(199);
        assertEquals(List.of(), take("Steve"));
        server.tick(1);
        assertEquals("CHALLENGE! First to answer in chat wins.", take("Alex").get(0));
    }

    @Test
    void globalRoundTakesWinnersInOrderThenFinishesEarly() throws Exception {
        config.set("max-winners.trivia", 2);
        config.set("challenges.trivia.questions", List.of(question("Capital of France?", "Paris", "post-answer-message", List.of("&7Fun fact"))));
        enable();
        join("Steve", "Alex", "Bob");
        // Dan lacks both permissions, so he is shown no question and his right answer is refused.
        server.player("Dan").setPermission("ralrozo.participate", false);
        server.player("Dan").setPermission("ralrozo.see", false);
        console("triviaadmin start trivia");
        assertEquals("Capital of France?", question("Bob"));
        assertEquals(List.of(), take("Dan"));
        chat("Dan", "Paris");
        assertEquals("That was right, but you may not take part in challenges.", take("Dan").get(0));
        take("Steve");
        take("Alex");
        take("Bob");

        chat("Steve", "Paris");
        assertEquals(List.of("Correct! You are #1.", "Steve is winner #1 of 2!"), take("Steve"));
        // A second right answer from the same winner is turned away rather than counted.
        chat("Steve", "Paris");
        assertEquals("You already answered this one.", take("Steve").get(0));
        // Lower-case "paris" wins, so matching ignores case by default, and Alex fills the second
        // of the two places.
        chat("Alex", "paris");
        assertTrue(take("Alex").contains("Correct! You are #2."));
        chat("Bob", "Paris");
        assertTrue(take("Bob").contains("Too late, all winners are in."));
        // With both places taken, one tick ends the round early. The post-answer message follows
        // without its &7 code, and no timeout comes in the next 600 ticks.
        server.tick(1);
        assertEquals(List.of("Challenge over! Winners: Steve, Alex. Answer: Paris", "Fun fact"), take("Bob"));
        server.tick(600);
        assertEquals(List.of(), take("Bob"));
    }

    @Test
    void roundExpiresWhenNobodyAnswers() throws Exception {
        config.set("challenges.trivia.questions", List.of(question("Capital of France?", "Paris")));
        enable();
        join("Steve");
        console("triviaadmin start trivia");
        take("Steve");
        // Nothing happens for 599 ticks, and the 600th tick (30 seconds) ends the round; a later
        // answer no longer wins.
        server.tick(599);
        assertEquals(List.of(), take("Steve"));
        server.tick(1);
        assertEquals(List.of("Time is up! The answer was: Paris"), take("Steve"));
        chat("Steve", "Paris");
        assertFalse(won("Steve"));
    }

    @Test
    void fcfsAnswersAreClaimedOnceAndOnePerPlayer() throws Exception {
        // "violet|purple" is one answer with two spellings, and a claim with either one is
        // announced under the first.
        config.set("challenges.fcfs.questions", List.of(question("A colour?", List.of("red", "violet|purple", "blue"))));
        enable();
        join("Steve", "Alex", "Bob");
        console("triviaadmin start fcfs");
        take("Steve");
        take("Alex");
        take("Bob");

        chat("Steve", "red");
        assertEquals(List.of("Correct! You are #1.", "Steve claimed red (1/3)!"), take("Steve"));
        // Each answer can be claimed only once, and without allow-multiple-answers each player
        // claims at most one.
        chat("Alex", "red");
        assertTrue(take("Alex").contains("red is already taken."));
        chat("Steve", "blue");
        assertEquals(List.of("You already claimed an answer in this round."), take("Steve"));
        chat("Alex", "Purple");
        assertEquals(List.of("Correct! You are #2.", "Alex claimed violet (2/3)!"), take("Alex"));
        // Bob has not answered, yet he still sees every claim broadcast with its count out of
        // three.
        assertEquals(List.of("Steve claimed red (1/3)!", "Alex claimed violet (2/3)!"), take("Bob"));
        chat("Bob", "blue");
        assertTrue(won("Bob"));
        server.tick(1);
        assertTrue(take("Steve").contains("Challenge over! Winners: Steve, Alex, Bob. Answer: red / violet / blue"));
    }

    @Test
    void fcfsMultipleAnswersWaitForTheCooldownAndExtendTheRound() throws Exception {
        config.set("challenges.fcfs.questions", List.of(question("A colour?", List.of("red", "green", "blue"),
                "allow-multiple-answers", true, "extra-time-per-answer", 2)));
        enable();
        join("Steve");
        console("triviaadmin start fcfs");
        chat("Steve", "red");
        assertTrue(won("Steve"));
        chat("Steve", "green");
        // The default multi-answer cooldown is still running right after the first claim, so 0 to
        // 3 seconds are left.
        assertTrue(take("Steve").get(0).matches("Wait [0-3] more seconds before your next answer\\."));
        // Setting the cooldown to 0 and applying lets the same player claim again at once.
        config.set("multi-answer-cooldown", 0);
        apply();
        chat("Steve", "green");
        assertTrue(won("Steve"));
        server.tick(1);
        take("Steve");
        // Counted from the start, 1 + 718 ticks pass with no message and the 720th ends the round.
        // That is 600 ticks of timeout plus 3 × 2 × 20 = 120 ticks, as the expression spells out
        // with 2 seconds of extra-time-per-answer.
        server.tick(30 * 20 + 3 * 2 * 20 - 2);
        assertEquals(List.of(), take("Steve"));
        server.tick(1);
        assertEquals(List.of("Challenge over! Winners: Steve, Steve. Answer: red / green / blue"), take("Steve"));
    }

    @Test
    void fcfsQuestionsNeedTheirPlayersOnline() throws Exception {
        // With 2 players online the 150% question does not run and the fallback number question is
        // used instead; a third player is enough.
        config.set("challenges.fcfs.questions", List.of(question("Percent?", List.of("a", "b"), "required-players-percent", 150)));
        enable();
        join("P1", "P2");
        console("triviaadmin start fcfs");
        assertEquals("Name a number from 1 to 5!", question("P1"));
        join("P3");
        console("triviaadmin start fcfs");
        assertEquals("Percent?", question("P1"));

        // With required-extra-players set to 2, three players online fall short and four suffice.
        config.set("challenges.fcfs.questions", List.of(question("Extra?", List.of("a", "b"), "required-extra-players", 2)));
        apply();
        console("triviaadmin start fcfs");
        assertEquals("Name a number from 1 to 5!", question("P1"));
        join("P4");
        console("triviaadmin start fcfs");
        assertEquals("Extra?", question("P1"));
    }

    @Test
    void personalChallengeIsWonByTheRightAnswerThenCoolsDownOrExpires() throws Exception {
        only("trivia");
        // The forced pool pays 1 diamond, and the reward line is expected once ticks have run, not
        // together with the win.
        config.set("challenges.trivia.questions", List.of(question("Capital of France?", "Paris", "force-prize-pool", "rare")));
        enable();
        chat("Steve", "/trivia start");
        assertEquals(List.of("Your challenge:", "Capital of France?"), take("Steve"));
        // A player may hold only one personal challenge at a time.
        chat("Steve", "/trivia start");
        assertEquals(List.of("You already have a challenge to answer."), take("Steve"));
        chat("Steve", "London");
        assertFalse(won("Steve"));
        chat("Steve", "Paris");
        assertTrue(won("Steve"));
        server.tick(600);
        assertEquals(List.of("You received 1 DIAMOND!"), take("Steve"));
        chat("Steve", "/trivia stats");
        assertEquals("Trivia Wins: 1", take("Steve").get(2));
        chat("Steve", "/trivia start");
        // The regex accepts 50 to 60 seconds of cooldown left after a win.
        assertTrue(take("Steve").get(0).matches("Wait (5\\d|60) more seconds before your next challenge\\."));

        // Alex never answers, so after 600 ticks the timeout comes as his third line, after the
        // header and the question.
        chat("Alex", "/trivia start");
        server.tick(600);
        assertEquals("Time is up! The answer was: Paris", take("Alex").get(2));
    }
}
