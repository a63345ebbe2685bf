/* 替身（stubs/）：代替 Spigot/Paper 服务器提供的 Bukkit API，只含 SyBank 调用的成员，实现为自写代码。 */
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /** 由替身服务器在启动时设置 */
    public static void setServer(Server server) {
        // Overwrites any earlier server, where Bukkit throws once one is set.
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }
}
