/*
 * Tests what a trivia win pays out and how wins are counted: item and command rewards, weighted
 * reward pools, a pool forced by the question, placeholder values, saving across a restart, and
 * sixteen players answering at once. win() starts a trivia round, has Steve answer Paris and ticks
 * once. With max-winners.trivia set to 1, each call therefore yields one finished round and one
 * reward. items() lists the material of each stack in Steve's inventory.
 */
package com.ralrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class RewardsAndStatsTest extends RoundHarness {

    /** Steve wins one trivia round and gets its reward. */
    private void win() {
        console("triviaadmin start trivia");
        chat("Steve", "Paris");
        server.tick(1);
    }

    private List<Material> items() {
        return server.player("Steve").getInventory().getItems().stream().map(ItemStack::getType).toList();
    }

    @Test
    void itemAndCommandRewards() throws Exception {
        config.set("max-winners.trivia", 1);
        config.set("challenges.trivia.questions", List.of(question("Capital of France?", "Paris")));
        // An item reward of 2 diamonds puts a stack of amount 2 in the first slot and tells Steve
        // the count and the material.
        config.set("rewards.trivia", Map.of("type", "item", "item", "diamond", "amount", 2));
        enable();
        join("Steve");
        win();
        assertEquals(2, server.player("Steve").getInventory().getItems().get(0).getAmount());
        assertTrue(take("Steve").contains("You received 2 DIAMOND!"));

        // After apply() the reward becomes a command: {PLAYER} is replaced by the winner's name
        // and the command is issued by the console.
        config.set("rewards.trivia", Map.of("type", "command", "commands", List.of("give {PLAYER} emerald 1")));
        apply();
        output();
        win();
        assertTrue(output().contains("[Server] Console issued command: /give Steve emerald 1"));
        assertTrue(take("Steve").contains("You received your reward!"));
    }

    @Test
    void poolsArePickedByWeightUnlessAQuestionForcesOne() throws Exception {
        config.set("max-winners.trivia", 1);
        config.set("challenges.trivia.questions", List.of(question("Capital of France?", "Paris")));
        // Weight 0 keeps the "never" pool from being drawn, so eight wins give eight diamonds and
        // no emerald.
        config.set("rewards.trivia.pools", Map.of(
                "never", Map.of("weight", 0, "type", "item", "item", "EMERALD"),
                "always", Map.of("weight", 1, "type", "item", "item", "DIAMOND")));
        enable();
        join("Steve");
        for (int i = 0; i < 8; i++) {
            win();
        }
        assertEquals(List.of(Material.DIAMOND), items().stream().distinct().toList());
        assertEquals(8, items().size());

        // force-prize-pool on the question overrides the weights and picks the weight-0 pool, so
        // the ninth item, at index 8, is an emerald.
        config.set("challenges.trivia.questions", List.of(question("Capital of France?", "Paris", "force-prize-pool", "never")));
        apply();
        win();
        assertEquals(Material.EMERALD, items().get(8));
    }

    @Test
    void winsAreCountedShownSavedAndKeptAcrossRestarts() throws Exception {
        config.set("challenges.trivia.questions", List.of(question("Capital of France?", "Paris")));
        enable();
        join("Steve");
        win();
        console("triviaadmin start captcha");
        chat("Steve", question("Steve").substring("Type this code: ".length()));
        output();
        // Steve has one trivia win and one captcha win. Total and wins both read 2, each type
        // reads its own count, math reads 0, and an unknown placeholder is left as written.
        console("papi parse Steve %trivia_wins% %trivia_total% %trivia_trivia_wins% %trivia_captcha% %trivia_math% %trivia_nope%");
        assertEquals(List.of("[Console] 2 2 1 1 0 %trivia_nope%"), output());
        console("triviaadmin save");
        assertEquals(List.of("[Console] ✓ Player statistics saved successfully!"), output());
        // Stats are saved before disabling, and after enabling again the same counts come back.
        server.disable();

        enable();
        chat("Steve", "/trivia stats");
        assertEquals(List.of("=== Your Trivia Statistics ===", "Total Wins: 2", "Trivia Wins: 1", "Math Wins: 0",
                "Captcha Wins: 1", "FCFS Wins: 0", "Unscramble Wins: 0"), take("Steve"));
    }

    @Test
    void playersWinningAtOnceEachGetAPlaceAndAWin() throws Exception {
        // Sixteen winners are allowed, so every one of the sixteen answers can take a place.
        config.set("max-winners.trivia", 16);
        config.set("challenges.trivia.questions", List.of(question("Capital of France?", "Paris")));
        enable();
        List<Thread> answers = new ArrayList<>();
        // The latch holds every thread until the count-down, so the sixteen chats arrive as close
        // together as the threads allow.
        CountDownLatch start = new CountDownLatch(1);
        for (int i = 0; i < 16; i++) {
            String name = "P" + i;
            join(name);
            answers.add(new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                chat(name, "Paris");
            }));
        }
        console("triviaadmin start trivia");
        answers.forEach(Thread::start);
        start.countDown();
        for (Thread answer : answers) {
            // Every thread is joined before ticking, so all answers are in before the round
            // closes.
            answer.join();
        }
        server.tick(1);
        List<String> places = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            take("P" + i).stream().filter(message -> message.startsWith("Correct!")).forEach(places::add);
        }
        // Sixteen distinct "Correct! You are #n." lines means no place was handed out twice.
        assertEquals(16, places.stream().distinct().count(), places.toString());
        server.disable();

        enable();
        output();
        for (int i = 0; i < 16; i++) {
            console("papi parse P" + i + " %trivia_wins%");
        }
        // After a restart each player's wins placeholder reads 1, so no concurrent win was lost or
        // counted twice.
        assertEquals(List.of("[Console] 1"), output().stream().distinct().toList());
    }
}
