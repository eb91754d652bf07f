// Stand-in for the Minecraft server's console (no registry serves the server): loads one plug-in jar
// and reads typed lines. "<Name>: <text>" is that player's chat (a command when it starts with '/');
// any other line is a command the console runs; "stop" or the end of input disables the plug-in.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;

public final class ConsoleServer {
    private static final Pattern CHAT = Pattern.compile("([A-Za-z0-9_]{1,16}):\\s?(.*)");
    private static final long TICK_NANOS = 50_000_000L;

    private ConsoleServer() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar server.jar <plug-in jar>");
            System.exit(2);
        }
        Server server = new Server(new File("").getAbsoluteFile(), System.out);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, ConsoleServer.class.getClassLoader()));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        // The main thread: one typed line at most, then one tick, 20 times a second.
        long next = System.nanoTime();
        while (true) {
            String line = lines.poll();
            if (line != null && !handle(server, line.trim())) {
                break;
            }
            server.tick(1);
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
        server.disable();
    }

    /** False for stop. */
    private static boolean handle(Server server, String line) {
        if (line.equals("stop") || line.equals("/stop")) {
            return false;
        }
        try {
            Matcher chat = CHAT.matcher(line);
            if (chat.matches()) {
                server.chat(server.player(chat.group(1)), chat.group(2));
            } else if (!line.isEmpty()) {
                server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return true;
    }
}
