/* 替身（stubs/）：代替服务器中的在线玩家，把收到的消息、界面和效果打印出来。 */
package org.bukkit.standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;

public class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final Map<String, MetadataValue> metadata = new HashMap<>();
    private InventoryView openView;

    public StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    /** 玩家当前打开的界面，没有时为 null */
    public InventoryView getOpenView() {
        return openView;
    }

    void print(String line) {
        server.print("[" + name + "] " + ChatColor.stripColor(line));
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    /** 替身中加入的玩家不会退出 */
    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        print(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // True only for plugin.yml permissions declared with default true; one declared default
        // not op is false here, though Bukkit grants it to non-op players.
        return server.isDefaultPermission(permission);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                StringBuilder line = new StringBuilder();
                for (BaseComponent component : components) {
                    line.append(component.toPlainText());
                    if (component.getClickEvent() != null) {
                        line.append(" (click: ").append(component.getClickEvent().getValue()).append(")");
                    }
                }
                print(line.toString());
            }
        };
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        StandInInventory top = (StandInInventory) inventory;
        // A view already open is replaced without an InventoryCloseEvent, which Bukkit fires
        // before opening the new one.
        openView = new InventoryView() {
            @Override
            public Inventory getTopInventory() {
                return top;
            }

            @Override
            public HumanEntity getPlayer() {
                return StandInPlayer.this;
            }

            @Override
            public String getTitle() {
                return top.getTitle();
            }
        };
        print("opens \"" + top.getTitle() + "\"");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                String line = "  " + slot + ": " + item.getType() + " " + meta.getDisplayName();
                if (meta.getLore() != null) {
                    line += " | " + String.join(" | ", meta.getLore());
                }
                print(line);
            }
        }
        return openView;
    }

    @Override
    public void closeInventory() {
        if (openView != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(openView));
            openView = null;
            print("inventory closed");
        }
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        print("effect " + effect.getType().getName() + " amplifier " + effect.getAmplifier()
                + " for " + effect.getDuration() + " ticks");
        return true;
    }

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        // Holds one value per key, so another plugin's value replaces this one; Bukkit keeps a
        // value per plugin.
        metadata.put(metadataKey, newMetadataValue);
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return metadata.containsKey(metadataKey);
    }

    @Override
    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        MetadataValue value = metadata.get(metadataKey);
        if (value != null && value.getOwningPlugin() == owningPlugin) {
            metadata.remove(metadataKey);
        }
    }
}
