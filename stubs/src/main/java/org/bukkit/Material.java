// Stand-in for the Bukkit API (no registry serves it): the item materials that the shipped configs name.
package org.bukkit;

public enum Material {
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT
}
