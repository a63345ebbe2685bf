/*
 * Bukkit entry point that wires SyBank's managers together and ties their lifetime to the
 * plugin's. onEnable builds the config and message managers, then needs a Vault economy provider;
 * without one it disables itself before the bank, loan and GUI managers exist. With one, it
 * creates those managers, registers the sbk command and two listeners, and starts the repeating
 * overdue-penalty task. Other classes reach everything through these getters or the static
 * instance.
 */
package com.dranoto.sybank;

import com.dranoto.sybank.bank.BankManager;
import com.dranoto.sybank.commands.SyBankCommand;
import com.dranoto.sybank.economy.VaultEconomy;
import com.dranoto.sybank.gui.GUIManager;
import com.dranoto.sybank.listener.GUIListener;
import com.dranoto.sybank.listener.PlayerLoginListener;
import com.dranoto.sybank.loan.LoanManager;
import com.dranoto.sybank.task.OverduePenaltyTask;
import com.dranoto.sybank.utils.ConfigManager;
import com.dranoto.sybank.utils.MessageManager;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * SyBank插件主类
 * 管理插件的生命周期和核心功能
 */
public class SyBankPlugin extends JavaPlugin {

    /**
     * Assigned at the start of onEnable and never cleared, so it stays set after the plugin is
     * disabled.
     */
    private static SyBankPlugin instance;

    // 管理器引用
    private ConfigManager configManager;
    private MessageManager messageManager;
    private VaultEconomy vaultEconomy;
    private BankManager bankManager;
    private LoanManager loanManager;
    private GUIManager guiManager;

    // 任务
    private BukkitTask overduePenaltyTask;

    @Override
    public void onEnable() {
        instance = this;

        // 初始化配置
        saveDefaultConfig();
        // Passing false keeps an existing messages.yml, so server edits survive restarts.
        saveResource("messages.yml", false);

        // 初始化管理器
        this.configManager = new ConfigManager(this);
        this.messageManager = new MessageManager(this);

        // 初始化Vault经济系统
        if (!setupEconomy()) {
            getLogger().severe("未找到Vault插件，SyBank插件将禁用！");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 初始化其他管理器
        this.bankManager = new BankManager(this);
        this.loanManager = new LoanManager(this);
        this.guiManager = new GUIManager(this);

        // 注册命令
        getCommand("sbk").setExecutor(new SyBankCommand(this));

        // 注册事件监听器
        getServer().getPluginManager().registerEvents(new GUIListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerLoginListener(this), this);

        // 启动逾期惩罚任务（每30秒检查一次）
        startOverduePenaltyTask();

        getLogger().info("SyBank插件已成功启用！作者: Example Author");
    }

    @Override
    public void onDisable() {
        // 取消所有任务
        if (overduePenaltyTask != null) {
            // Cancelled before the saves so no further penalty check runs while data is written
            // out.
            overduePenaltyTask.cancel();
        }

        // 保存所有数据
        if (bankManager != null) {
            bankManager.saveAll();
        }
        if (loanManager != null) {
            loanManager.saveAll();
        }

        getLogger().info("SyBank插件已禁用！");
    }

    /**
     * 设置Vault经济系统
     */
    private boolean setupEconomy() {
        // The Vault plugin alone is not enough; an economy provider must also be registered with
        // the services manager, checked next.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }

        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }

        this.vaultEconomy = new VaultEconomy(rsp.getProvider());
        return true;
    }

    /**
     * 启动逾期惩罚任务
     * 每30秒检查一次逾期贷款
     */
    private void startOverduePenaltyTask() {
        // 20 ticks = 1秒，30秒 = 600 ticks
        this.overduePenaltyTask = new OverduePenaltyTask(this).runTaskTimer(this, 20L, 600L);
    }

    // ==================== Getters ====================

    public static SyBankPlugin getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public VaultEconomy getVaultEconomy() {
        return vaultEconomy;
    }

    public BankManager getBankManager() {
        return bankManager;
    }

    public LoanManager getLoanManager() {
        return loanManager;
    }

    public GUIManager getGuiManager() {
        return guiManager;
    }

    /**
     * 重载插件配置
     */
    public void reload() {
        // Bukkit's config is reread first so the managers below pick up the new values;
        // bankManager.reload also saves pending balances before rereading its file.
        reloadConfig();
        configManager.reload();
        messageManager.reload();
        bankManager.reload();
        loanManager.reload();

        // 重启逾期任务
        if (overduePenaltyTask != null) {
            overduePenaltyTask.cancel();
        }
        startOverduePenaltyTask();
    }
}
