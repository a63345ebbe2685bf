/*
 * Caches plugin configuration values in fields so other code reads them without touching the
 * configuration each time. The constructor and reload both take the plugin's current configuration
 * and run loadConfig, which reads every key with a fallback default that is used when the key is
 * absent. Values change only through those two calls. Three text getters translate color codes
 * through ColorUtils on each call, while the rest return the cached value as is.
 */
package com.dranoto.sybank.utils;

import com.dranoto.sybank.SyBankPlugin;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * 配置文件管理器
 * 统一管理配置文件的读取和缓存
 */
public class ConfigManager {

    private final SyBankPlugin plugin;
    /**
     * Replaced on reload; loadConfig reads only from this field.
     */
    private FileConfiguration config;

    // 缓存的配置值
    private double interestRate;
    private double loanInterestRate;
    private int loanDefaultDuration;
    private int loanMaxDuration;
    private double loanMaxAmount;
    private boolean allowMultipleLoans;
    private String guiTitle;
    private int guiSize;
    private boolean reminderEnabled;
    private String reminderMessage;
    private boolean showRepayButton;
    private String repayButtonText;
    private int overdueGracePeriod;
    private boolean enableSlowEffect;
    /**
     * Stored as raw text; OverduePenaltyTask parses both this and the end time with an HH:mm
     * pattern and also prints them in its warning message.
     */
    private String slowEffectStartTime;
    private String slowEffectEndTime;
    /**
     * One-based; the penalty task subtracts one and clamps the result to 0–3 before using it as an
     * amplifier.
     */
    private int slowEffectLevel;

    public ConfigManager(SyBankPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        loadConfig();
    }

    /**
     * 重新加载配置
     */
    public void reload() {
        // Fetched again so that loadConfig reads the configuration object the plugin currently
        // holds.
        this.config = plugin.getConfig();
        loadConfig();
    }

    /**
     * 加载所有配置值
     */
    private void loadConfig() {
        // 利率设置
        interestRate = config.getDouble("bank.interest-rate", 2.0);
        loanInterestRate = config.getDouble("bank.loan-interest-rate", 2.5);
        loanDefaultDuration = config.getInt("bank.loan-default-duration", 1);
        loanMaxDuration = config.getInt("bank.loan-max-duration", 3);
        loanMaxAmount = config.getDouble("bank.loan-max-amount", 100000.0);
        allowMultipleLoans = config.getBoolean("bank.allow-multiple-loans", false);

        // GUI设置
        guiTitle = config.getString("gui.title", "&6&lSyBank 银行系统");
        guiSize = config.getInt("gui.size", 27);

        // 贷款到期提醒设置
        reminderEnabled = config.getBoolean("reminder.enabled", true);
        reminderMessage = config.getString("reminder.message", 
            "&c&l[贷款提醒] &e您有未还清的贷款 &6{amount} &e游戏币，请及时还款！");
        showRepayButton = config.getBoolean("reminder.show-repay-button", true);
        repayButtonText = config.getString("reminder.repay-button-text", "&a[点击使用余额还款]");

        // 逾期惩罚设置
        overdueGracePeriod = config.getInt("overdue.grace-period", 1);
        enableSlowEffect = config.getBoolean("overdue.enable-slow-effect", true);
        // The default 17:00 to 10:00 window wraps past midnight, which the penalty task's range
        // check handles.
        slowEffectStartTime = config.getString("overdue.slow-effect.start-time", "17:00");
        slowEffectEndTime = config.getString("overdue.slow-effect.end-time", "10:00");
        slowEffectLevel = config.getInt("overdue.slow-effect.level", 2);
    }

    // Getters
    public double getInterestRate() {
        return interestRate;
    }

    public double getLoanInterestRate() {
        return loanInterestRate;
    }

    public int getLoanDefaultDuration() {
        return loanDefaultDuration;
    }

    public int getLoanMaxDuration() {
        return loanMaxDuration;
    }

    public double getLoanMaxAmount() {
        return loanMaxAmount;
    }

    public boolean isAllowMultipleLoans() {
        return allowMultipleLoans;
    }

    public String getGuiTitle() {
        // Colorized on each call, so the cached field keeps its untranslated & codes.
        return ColorUtils.colorize(guiTitle);
    }

    public int getGuiSize() {
        return guiSize;
    }

    public boolean isReminderEnabled() {
        return reminderEnabled;
    }

    public String getReminderMessage() {
        return ColorUtils.colorize(reminderMessage);
    }

    public boolean isShowRepayButton() {
        return showRepayButton;
    }

    public String getRepayButtonText() {
        return ColorUtils.colorize(repayButtonText);
    }

    public int getOverdueGracePeriod() {
        return overdueGracePeriod;
    }

    public boolean isEnableSlowEffect() {
        return enableSlowEffect;
    }

    public String getSlowEffectStartTime() {
        return slowEffectStartTime;
    }

    public String getSlowEffectEndTime() {
        return slowEffectEndTime;
    }

    public int getSlowEffectLevel() {
        return slowEffectLevel;
    }
}
