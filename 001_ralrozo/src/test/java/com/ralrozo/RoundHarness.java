package com.ralrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.PluginHarness;

/** Reads the question of a global round as a player sees it, and works out its answer. */
abstract class RoundHarness extends PluginHarness {
    private static final Pattern SHOWN = Pattern.compile("(.*) \\(up to \\d+ winners\\)");
    private static final Pattern ROOT = Pattern.compile("What is the square root of (\\d+)\\?");
    private static final Pattern QUADRATIC = Pattern.compile("Solve for x \\(smallest solution\\): x² - (\\d+)x \\+ (\\d+) = 0");

    /** The question of the last round the player was shown. */
    String question(String name) {
        List<String> messages = server.player(name).getMessages();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Matcher shown = SHOWN.matcher(messages.get(i));
            if (shown.matches()) {
                return shown.group(1);
            }
        }
        throw new AssertionError(name + " was shown no question: " + messages);
    }

    /** The exact answer of a math question; it must be whole. */
    static String solve(String question, boolean precedence) {
        Matcher root = ROOT.matcher(question);
        Matcher quadratic = QUADRATIC.matcher(question);
        double value;
        if (root.matches()) {
            value = Math.sqrt(Double.parseDouble(root.group(1)));
        } else if (quadratic.matches()) {
            double b = Double.parseDouble(quadratic.group(1));
            value = (b - Math.sqrt(b * b - 4 * Double.parseDouble(quadratic.group(2)))) / 2;
        } else {
            value = evaluate(question.substring("What is ".length(), question.length() - 1), precedence);
        }
        assertEquals(Math.rint(value), value, 1e-9, "not whole: " + question);
        return String.valueOf(Math.round(value));
    }

    /** With precedence, * and / before + and -; else strictly left to right. */
    private static double evaluate(String expression, boolean precedence) {
        String[] tokens = expression.split(" ");
        double total = 0;
        double term = Double.parseDouble(tokens[0]);
        int sign = 1;
        for (int i = 1; i < tokens.length; i += 2) {
            double number = Double.parseDouble(tokens[i + 1]);
            boolean plus = tokens[i].equals("+");
            if (tokens[i].equals("*")) {
                term *= number;
            } else if (tokens[i].equals("/")) {
                term /= number;
            } else if (precedence) {
                total += sign * term;
                sign = plus ? 1 : -1;
                term = number;
            } else {
                term += plus ? number : -number;
            }
        }
        return total + sign * term;
    }

    /** Whether the player's last messages hold a win. */
    boolean won(String name) {
        return take(name).stream().anyMatch(message -> message.startsWith("Correct!"));
    }
}
