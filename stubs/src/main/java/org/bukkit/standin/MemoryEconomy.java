/* 替身（stubs/）：代替 Vault 背后的经济插件，把每个玩家的现金保存在内存中。 */
package org.bukkit.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

public class MemoryEconomy implements Economy {

    private final Map<UUID, Double> wallets = new HashMap<>();

    public double getBalance(OfflinePlayer player) {
        return wallets.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    /** 现金不足时失败，不扣款 */
    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (!has(player, amount)) {
            return new EconomyResponse(false);
        }
        wallets.put(player.getUniqueId(), getBalance(player) - amount);
        return new EconomyResponse(true);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        wallets.put(player.getUniqueId(), getBalance(player) + amount);
        return new EconomyResponse(true);
    }
}
