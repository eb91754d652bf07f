// Stand-in for the Bukkit API (no registry serves it): a player's items, kept in the order given.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class PlayerInventory {
    private final Server server;
    private final Player owner;
    private final List<ItemStack> items = Collections.synchronizedList(new ArrayList<>());

    public PlayerInventory(Server server, Player owner) {
        this.server = server;
        this.owner = owner;
    }

    /** Keeps every item; nothing is left over, so the returned map is empty. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        for (ItemStack stack : stacks) {
            items.add(stack);
            server.print("[Server] " + owner.getName() + " received " + stack.getAmount() + " " + stack.getType());
        }
        return new HashMap<>();
    }

    public List<ItemStack> getItems() {
        synchronized (items) {
            return new ArrayList<>(items);
        }
    }
}
