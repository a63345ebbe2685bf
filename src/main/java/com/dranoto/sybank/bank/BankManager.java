/*
 * Bank balances are kept in memory as a map from player UUID to BankAccount, filled from
 * data/bank_accounts.yml when the manager is built. Every successful deposit or withdraw rewrites
 * the whole file through saveAll. deposit moves money from the player's Vault wallet into the
 * bank, and withdraw moves it back. Lookups for unknown players create an empty account, which is
 * stored on the next save.
 */
package com.dranoto.sybank.bank;

import com.dranoto.sybank.SyBankPlugin;
import com.dranoto.sybank.economy.VaultEconomy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * 银行管理器
 * 管理所有银行账户，支持存款、取款功能
 */
public class BankManager {

    private final SyBankPlugin plugin;
    private final Map<UUID, BankAccount> accounts;
    private File dataFile;
    private FileConfiguration dataConfig;

    public BankManager(SyBankPlugin plugin) {
        this.plugin = plugin;
        this.accounts = new HashMap<>();
        loadData();
    }

    /**
     * 重载数据
     */
    public void reload() {
        // Saving before clearing keeps in-memory changes that were not yet written from being lost
        // when the file is reread.
        saveAll();
        accounts.clear();
        loadData();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        dataFile = new File(plugin.getDataFolder(), "data/bank_accounts.yml");

        if (!dataFile.exists()) {
            // Creates the data folder on first run; if file creation fails it is only logged and
            // loading goes on.
            dataFile.getParentFile().mkdirs();
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("无法创建银行账户数据文件: " + e.getMessage());
            }
        }

        dataConfig = YamlConfiguration.loadConfiguration(dataFile);

        // 加载所有账户
        if (dataConfig.contains("accounts")) {
            // Only the top-level keys under accounts are read, each expected to be a player UUID.
            for (String uuidString : dataConfig.getConfigurationSection("accounts").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidString);
                    // An entry without a balance loads as 0.0.
                    double balance = dataConfig.getDouble("accounts." + uuidString + ".balance", 0.0);
                    accounts.put(uuid, new BankAccount(uuid, balance));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("无效的UUID: " + uuidString);
                }
            }
        }
    }

    /**
     * 保存所有数据
     */
    public void saveAll() {
        // Clearing first means the file ends up holding exactly the accounts in memory; other
        // top-level keys are left alone.
        dataConfig.set("accounts", null); // 清空旧数据

        for (Map.Entry<UUID, BankAccount> entry : accounts.entrySet()) {
            String uuidString = entry.getKey().toString();
            BankAccount account = entry.getValue();
            dataConfig.set("accounts." + uuidString + ".balance", account.getBalance());
        }

        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("无法保存银行账户数据: " + e.getMessage());
        }
    }

    /**
     * 获取玩家的银行账户
     * 如果账户不存在则创建新账户
     */
    public BankAccount getAccount(UUID playerUUID) {
        // Creates and stores a new account through BankAccount's UUID constructor when none
        // exists, so even a balance check adds an entry.
        return accounts.computeIfAbsent(playerUUID, BankAccount::new);
    }

    /**
     * 获取玩家的银行账户
     */
    public BankAccount getAccount(Player player) {
        return getAccount(player.getUniqueId());
    }

    /**
     * 获取玩家银行账户余额
     */
    public double getBalance(UUID playerUUID) {
        return getAccount(playerUUID).getBalance();
    }

    /**
     * 获取玩家银行账户余额
     */
    public double getBalance(Player player) {
        return getBalance(player.getUniqueId());
    }

    /**
     * 存款到银行
     * 从玩家钱包扣除，存入银行账户
     */
    public boolean deposit(Player player, double amount) {
        // Zero or negative amounts are refused before Vault is touched.
        if (amount <= 0) {
            return false;
        }

        VaultEconomy economy = plugin.getVaultEconomy();

        // For example, depositing 50 with 30 in the wallet fails here, leaving both wallet and
        // bank unchanged.
        if (!economy.has(player, amount)) {
            return false;
        }

        // The bank is credited only if Vault's withdraw succeeds, so money never appears without
        // leaving the wallet.
        if (economy.withdraw(player, amount)) {
            BankAccount account = getAccount(player);
            account.deposit(amount);
            saveAll();
            return true;
        }

        return false;
    }

    /**
     * 从银行取款
     * 从银行账户扣除，存入玩家钱包
     */
    public boolean withdraw(Player player, double amount) {
        if (amount <= 0) {
            return false;
        }

        BankAccount account = getAccount(player);

        // Refuses amounts above the bank balance before any money moves.
        if (!account.hasEnough(amount)) {
            return false;
        }

        VaultEconomy economy = plugin.getVaultEconomy();

        // The bank account is debited first; the wallet is credited only when that debit succeeds.
        if (account.withdraw(amount)) {
            economy.deposit(player, amount);
            saveAll();
            return true;
        }

        return false;
    }
}
