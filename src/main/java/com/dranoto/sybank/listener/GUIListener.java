/*
 * Stops players from moving items in the bank menu and turns button clicks into chat hints. Clicks
 * and drags in any view that GUIManager.isBankGUI accepts are cancelled. The clicked item's
 * material then chooses the action: deposit, withdraw and loan close the menu and print the
 * command syntax, paper does so only when the player has a loan, and the barrier just closes the
 * menu.
 */
package com.dranoto.sybank.listener;

import com.dranoto.sybank.SyBankPlugin;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * GUI界面监听器
 * 处理银行界面的点击事件
 */
public class GUIListener implements Listener {

    private final SyBankPlugin plugin;

    public GUIListener(SyBankPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        Inventory clickedInventory = event.getClickedInventory();

        // A click outside every inventory gives null, and it is ignored before the title check
        // runs.
        if (clickedInventory == null) {
            return;
        }

        // 检查是否是银行GUI
        if (!plugin.getGuiManager().isBankGUI(event.getView())) {
            return;
        }

        // Cancelling before the item is read also blocks clicks in the player's own inventory
        // while the bank view is open, since the title check covers the whole view; without it,
        // shift-clicks could move items into the menu.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        // 根据点击的物品处理
        Material material = clickedItem.getType();
        
        // The cases must match the materials GUIManager gives the buttons; the information items
        // and the filler fall through with no action.
        switch (material) {
            case EMERALD_BLOCK:
                // 存款
                player.closeInventory();
                player.sendMessage("§e请使用 §6/sbk save <金额> §e进行存款");
                break;
            case REDSTONE_BLOCK:
                // 取款
                player.closeInventory();
                player.sendMessage("§e请使用 §6/sbk wd <金额> §e进行取款");
                break;
            case DIAMOND:
                // 申请贷款
                player.closeInventory();
                player.sendMessage("§e请使用 §6/sbk loan <金额> [月数] §e申请贷款");
                break;
            case PAPER:
                // 贷款还款
                if (plugin.getLoanManager().hasLoan(player)) {
                    player.closeInventory();
                    player.sendMessage("§e请使用 §6/sbk rp <金额> §e进行还款");
                }
                break;
            case BARRIER:
                // 关闭
                player.closeInventory();
                break;
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        // 检查是否是银行GUI
        if (plugin.getGuiManager().isBankGUI(event.getView())) {
            // Drags are cancelled for the whole view, because one drag can place items in several
            // slots at once.
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
    }
}
