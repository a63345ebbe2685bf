/*
 * Wraps a Vault Economy provider to check, take and add a player's cash; only withdraw reports the
 * provider's result, while deposit drops the returned response.
 */
package com.dranoto.sybank.economy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;

/**
 * Vault经济系统封装
 * 通过Vault操作玩家的现金
 */
public class VaultEconomy {

    private final Economy economy;

    public VaultEconomy(Economy economy) {
        this.economy = economy;
    }

    /**
     * 检查玩家现金是否足够
     */
    public boolean has(Player player, double amount) {
        return economy.has(player, amount);
    }

    /**
     * 从玩家现金中扣款
     * @return 是否扣款成功
     */
    public boolean withdraw(Player player, double amount) {
        // Success comes from the provider's EconomyResponse, so the provider decides what counts
        // as insufficient funds.
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    /**
     * 给玩家现金加款
     */
    public void deposit(Player player, double amount) {
        economy.depositPlayer(player, amount);
    }
}
