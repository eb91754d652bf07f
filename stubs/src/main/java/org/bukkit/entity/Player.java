// Stand-in for the Bukkit API (no registry serves it): an online player of the stand-in server. It
// keeps the messages sent to it and the items given to it, for tests to read.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean op;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        // An offline-mode UUID: the same name always gets the same UUID.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventory = new PlayerInventory(server, this);
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
        server.print("[to " + name + "] " + message);
    }

    /** Keeps a message shown to this player, without colour codes. */
    public void receive(String message) {
        messages.add(ChatColor.stripColor(message));
    }

    /** A permission set for this player decides; else an op has it; else the plugin.yml default. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) {
            return set;
        }
        return op || server.permissionDefault(permission);
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
