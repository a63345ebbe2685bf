/*
 * Builds the bank chest menu for one player and recognises it again later by its title.
 * openBankGUI reads the player's account and loan, puts four information items and four buttons in
 * fixed slots, fills every slot still empty with a gray pane, and then opens the menu. The items
 * carry no click logic of their own: GUIListener tells the buttons apart only by their material,
 * so each button here must keep a material that no other item in the menu uses. isBankGUI compares
 * a view's title with the configured title, so any inventory that shares that title is also
 * treated as the bank menu.
 */
package com.dranoto.sybank.gui;

import com.dranoto.sybank.SyBankPlugin;
import com.dranoto.sybank.bank.BankAccount;
import com.dranoto.sybank.loan.Loan;
import com.dranoto.sybank.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 银行界面管理器
 * 创建和管理银行的可视化界面
 */
public class GUIManager {

    /**
     * Gives access to the config, bank and loan managers; rates, limits and the title are read
     * each time an item is built, so the menu always shows the config values current when it
     * opens.
     */
    private final SyBankPlugin plugin;

    public GUIManager(SyBankPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 为玩家打开银行界面
     * @param player 玩家
     */
    public void openBankGUI(Player player) {
        String title = plugin.getConfigManager().getGuiTitle();
        // Bukkit.createInventory needs a size that is a multiple of 9, and the buttons go up to
        // slot 26, so the configured size must be at least 27 (three rows); with 18 the call at
        // slot 26 would fail.
        int size = plugin.getConfigManager().getGuiSize();

        // There is no holder, so this inventory can be recognised later only by its title.
        Inventory inventory = Bukkit.createInventory(null, size, title);

        // 获取玩家账户信息
        BankAccount account = plugin.getBankManager().getAccount(player);
        // getLoan returns null when the player has no loan; the next lines turn that into a shown
        // balance of 0.
        Loan loan = plugin.getLoanManager().getLoan(player.getUniqueId());

        double bankBalance = account.getBalance();
        double loanBalance = loan != null ? loan.getRemainingAmount() : 0;

        // 放置信息物品
        inventory.setItem(11, createBalanceItem(bankBalance));
        // Slots are numbered row by row in rows of 9: slot 2 is row 0, column 2, and slot 11 is
        // row 1, column 2, so the rate items sit directly above their balance items.
        inventory.setItem(2, createInterestRateItem());
        inventory.setItem(15, createLoanBalanceItem(loanBalance, loan));
        inventory.setItem(6, createLoanInterestRateItem());

        // 底部放置按钮物品
        inventory.setItem(20, createDepositItem());
        inventory.setItem(22, createWithdrawItem());
        inventory.setItem(24, createLoanItem());
        inventory.setItem(26, createCloseItem());

        // 填充空槽位（灰色玻璃板）
        fillEmptySlots(inventory);

        // 打开界面
        player.openInventory(inventory);
    }

    /**
     * 创建余额物品
     * @param balance 余额
     * @return 物品
     */
    private ItemStack createBalanceItem(double balance) {
        ItemStack item = new ItemStack(Material.GOLD_INGOT);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(ColorUtils.colorize("&6&l账户余额"));
        List<String> lore = new ArrayList<>();
        lore.add(ColorUtils.colorize("&7当前银行账户余额:"));
        // "%.2f" rounds to two decimals, so a balance of 1234.567 shows as 1234.57.
        lore.add(ColorUtils.colorize("&e" + String.format("%.2f", balance) + " &6游戏币"));
        meta.setLore(lore);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * 创建存款利率物品
     * @return 物品
     */
    private ItemStack createInterestRateItem() {
        ItemStack item = new ItemStack(Material.SUNFLOWER);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(ColorUtils.colorize("&e&l存款利率"));
        List<String> lore = new ArrayList<>();
        lore.add(ColorUtils.colorize("&7当前存款月利率:"));
        // The configured rate is appended unformatted, followed by a percent sign, unlike the
        // balance, which goes through String.format.
        lore.add(ColorUtils.colorize("&a" + plugin.getConfigManager().getInterestRate() + "%"));
        lore.add(ColorUtils.colorize("&7"));
        lore.add(ColorUtils.colorize("&7存款每月自动结算利息"));
        meta.setLore(lore);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * 创建贷款余额物品
     * @param balance 余额
     * @param loan 贷款信息
     * @return 物品
     */
    private ItemStack createLoanBalanceItem(double balance, Loan loan) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(ColorUtils.colorize("&c&l贷款余额"));
        List<String> lore = new ArrayList<>();
        lore.add(ColorUtils.colorize("&7当前未还贷款:"));

        // A remaining amount of zero or less shows "no loan", even when a Loan object exists; the
        // grace-period lines can only appear inside this branch.
        if (balance > 0) {
            lore.add(ColorUtils.colorize("&c" + String.format("%.2f", balance) + " &6游戏币"));

            // The null check is needed because this method does not assume that a positive balance
            // comes with a loan.
            if (loan != null && loan.isInGracePeriod()) {
                lore.add(ColorUtils.colorize("&7"));
                lore.add(ColorUtils.colorize("&c&l[宽限期中]"));
                lore.add(ColorUtils.colorize("&e剩余天数: &6" + loan.getRemainingGracePeriodDays() + " &e天"));
            }

            lore.add(ColorUtils.colorize("&7"));
            // The click hint matches GUIListener, which reacts to this PAPER item only when the
            // player has a loan.
            lore.add(ColorUtils.colorize("&e点击还款"));
        } else {
            lore.add(ColorUtils.colorize("&a无贷款"));
        }

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * 创建贷款利率物品
     * @return 物品
     */
    private ItemStack createLoanInterestRateItem() {
        ItemStack item = new ItemStack(Material.CLOCK);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(ColorUtils.colorize("&c&l贷款利息"));
        List<String> lore = new ArrayList<>();
        lore.add(ColorUtils.colorize("&7当前贷款月利率:"));
        lore.add(ColorUtils.colorize("&c" + plugin.getConfigManager().getLoanInterestRate() + "%"));
        lore.add(ColorUtils.colorize("&7"));
        lore.add(ColorUtils.colorize("&7逾期将产生额外惩罚"));
        meta.setLore(lore);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * 创建存款物品
     * @return 物品
     */
    private ItemStack createDepositItem() {
        ItemStack item = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(ColorUtils.colorize("&a&l存款"));
        List<String> lore = new ArrayList<>();
        lore.add(ColorUtils.colorize("&7将现金存入银行账户"));
        lore.add(ColorUtils.colorize("&7"));
        lore.add(ColorUtils.colorize("&e使用方法:"));
        lore.add(ColorUtils.colorize("&7/sbk save <金额>"));
        meta.setLore(lore);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * 创建取款物品
     * @return 物品
     */
    private ItemStack createWithdrawItem() {
        ItemStack item = new ItemStack(Material.REDSTONE_BLOCK);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(ColorUtils.colorize("&c&l取款"));
        List<String> lore = new ArrayList<>();
        lore.add(ColorUtils.colorize("&7从银行账户取出现金"));
        lore.add(ColorUtils.colorize("&7"));
        lore.add(ColorUtils.colorize("&e使用方法:"));
        lore.add(ColorUtils.colorize("&7/sbk wd <金额>"));
        meta.setLore(lore);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * 创建贷款申请物品
     * @return 物品
     */
    private ItemStack createLoanItem() {
        ItemStack item = new ItemStack(Material.DIAMOND);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(ColorUtils.colorize("&b&l申请贷款"));
        List<String> lore = new ArrayList<>();
        lore.add(ColorUtils.colorize("&7申请银行贷款"));
        lore.add(ColorUtils.colorize("&7"));
        lore.add(ColorUtils.colorize("&e月利率: &6" + plugin.getConfigManager().getLoanInterestRate() + "%"));
        // "%.0f" rounds the limit to a whole number, so 50000.6 shows as 50001.
        lore.add(ColorUtils.colorize("&e贷款上限: &6" + String.format("%.0f", plugin.getConfigManager().getLoanMaxAmount())));
        lore.add(ColorUtils.colorize("&7"));
        lore.add(ColorUtils.colorize("&e使用方法:"));
        lore.add(ColorUtils.colorize("&7/sbk loan <金额> <月数>"));
        meta.setLore(lore);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * 创建关闭物品
     * @return 物品
     */
    private ItemStack createCloseItem() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(ColorUtils.colorize("&c&l关闭"));
        List<String> lore = new ArrayList<>();
        lore.add(ColorUtils.colorize("&7点击关闭银行界面"));
        meta.setLore(lore);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * 填充空槽位
     * @param inventory 物品栏
     */
    private void fillEmptySlots(Inventory inventory) {
        // A single filler stack is built once and handed to every empty slot.
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        // A name of one space hides the pane's default item name on hover.
        meta.setDisplayName(" ");
        filler.setItemMeta(meta);

        for (int i = 0; i < inventory.getSize(); i++) {
            // Only null slots are filled, so the eight items placed earlier are kept; the filler
            // material matches no case in GUIListener, so clicking it does nothing beyond the
            // cancel.
            if (inventory.getItem(i) == null) {
                inventory.setItem(i, filler);
            }
        }
    }

    /**
     * 检查是否是银行GUI
     * @param view 物品栏视图
     * @return 是否是银行GUI
     */
    public boolean isBankGUI(InventoryView view) {
        // The match is on exact title text, so the same title must not be used by any other
        // inventory, or clicks there would be cancelled as well.
        return view.getTitle().equals(plugin.getConfigManager().getGuiTitle());
    }
}
