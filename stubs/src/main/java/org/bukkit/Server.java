// Stand-in for the Minecraft server (no registry serves it): one plug-in loaded from its plugin.yml,
// the players who have joined, chat, commands, permissions and a scheduler that the owner of the main
// thread advances by tick(). Every line it shows is printed without colour codes and kept for tests.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[Console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "Console";
        }
    };
    private JavaPlugin plugin;

    /** A server whose folder holds plugins/; out may be null when only the kept lines are wanted. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        PlaceholderAPI.unregisterAll();
        pluginManager.addPlugin(() -> "PlaceholderAPI");
    }

    /** Reads plugin.yml through the loader, makes the main class and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml in the plug-in");
            }
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        for (Object command : ((Map<Object, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(String.valueOf(command).toLowerCase(), new PluginCommand(String.valueOf(command)));
        }
        for (Map.Entry<Object, Object> permission : ((Map<Object, Object>) description.getOrDefault("permissions", Map.of())).entrySet()) {
            Object settings = permission.getValue();
            Object def = settings instanceof Map ? ((Map<?, ?>) settings).get("default") : null;
            permissionDefaults.put(String.valueOf(permission.getKey()), String.valueOf(def));
        }
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader, commands);
        pluginManager.addPlugin(plugin);
        print("[Server] Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
        return plugin;
    }

    public void disable() {
        if (plugin != null) {
            print("[Server] Disabling " + plugin.getName());
            plugin.onDisable();
        }
        scheduler.cancelAll();
    }

    /** Shows one line: printed without colour codes, and kept. */
    public void print(String line) {
        String plain = ChatColor.stripColor(line);
        output.add(plain);
        if (out != null) {
            out.println(plain);
        }
    }

    public List<String> getOutput() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** The player of that name; joins the first time. */
    public Player player(String name) {
        return players.computeIfAbsent(name, n -> new Player(this, n));
    }

    public List<Player> getOnlinePlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    /** True when the plugin.yml default of the permission is true; op-only and unknown ones are false. */
    public boolean permissionDefault(String permission) {
        return "true".equals(permissionDefaults.get(permission));
    }

    public int broadcastMessage(String message) {
        return showToAll("[Broadcast] " + message, message);
    }

    /** Prints the shown line once and gives the message to every online player; returns their count. */
    private int showToAll(String shown, String message) {
        print(shown);
        List<Player> online = getOnlinePlayers();
        for (Player player : online) {
            player.receive(message);
        }
        return online.size();
    }

    /** A plugin.yml command goes to its executor; the console may also run op and papi parse. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (command != null) {
            return command.execute(sender, label, args);
        }
        if (sender == console && label.equals("op") && args.length == 1) {
            player(args[0]).setOp(true);
            print("[Server] Made " + args[0] + " a server operator");
            return true;
        }
        if (sender == console && label.equals("papi") && args.length >= 3 && args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage(PlaceholderAPI.setPlaceholders(player(args[1]), line.trim().split("\\s+", 4)[3]));
            return true;
        }
        print("[Server] " + sender.getName() + " issued command: /" + line);
        return true;
    }

    /**
     * A chat line: a command when it starts with '/', else an AsyncPlayerChatEvent fired on a thread of
     * its own. A line that no handler cancelled is shown to everyone.
     */
    public void chat(Player player, String text) {
        if (text.startsWith("/")) {
            dispatchCommand(player, text.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        Thread thread = new Thread(() -> pluginManager.callEvent(event), "Async Chat Thread - " + player.getName());
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!event.isCancelled()) {
            String line = "<" + player.getName() + "> " + text;
            showToAll(line, line);
        }
    }

    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
