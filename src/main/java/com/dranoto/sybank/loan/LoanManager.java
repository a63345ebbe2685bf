/*
 * Keeps every player's active loan and any unconfirmed application, keyed by player UUID, and
 * stores active loans in data/loans.yml. A player applies, which checks limits and records a
 * PendingLoan, then confirms, which turns it into a Loan and pays out through the Vault economy.
 * Repayments come from the player's Vault wallet or bank account, are capped at the
 * interest-inclusive amount still owed, and remove the loan once it is paid off. Callers use the
 * overdue checks to start a grace period and then decide on penalties. Each state change writes
 * the whole file again.
 */
package com.dranoto.sybank.loan;

import com.dranoto.sybank.SyBankPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class LoanManager {
    private final SyBankPlugin plugin;
    private final Map<UUID, Loan> loans;
    /**
     * Held only in memory; saveAll never writes these, so a reload or restart drops them.
     */
    private final Map<UUID, PendingLoan> pendingLoans;
    private File dataFile;
    private FileConfiguration dataConfig;

    public LoanManager(SyBankPlugin plugin) {
        this.plugin = plugin;
        this.loans = new HashMap<>();
        this.pendingLoans = new HashMap<>();
        loadData();
    }

    /**
     * Saves first so in-memory changes survive, then clears both maps before loading the file
     * again.
     */
    public void reload() {
        saveAll();
        loans.clear();
        pendingLoans.clear();
        loadData();
    }

    private void loadData() {
        dataFile = new File(plugin.getDataFolder(), "data/loans.yml");
        if (!dataFile.exists()) {
            // Creates the data folder and an empty file on first run; a failure is only logged,
            // and loading then proceeds.
            dataFile.getParentFile().mkdirs();
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("无法创建贷款数据文件: " + e.getMessage());
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);

        if (dataConfig.contains("loans")) {
            // Each entry under loans is keyed by a UUID string; missing fields fall back to the
            // defaults given, and keys that fail UUID parsing are skipped with a warning.
            for (String uuidString : dataConfig.getConfigurationSection("loans").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidString);
                    double principal = dataConfig.getDouble("loans." + uuidString + ".principal", 0);
                    double interestRate = dataConfig.getDouble("loans." + uuidString + ".interestRate", 2.5);
                    int duration = dataConfig.getInt("loans." + uuidString + ".duration", 1);
                    double remainingAmount = dataConfig.getDouble("loans." + uuidString + ".remainingAmount", 0);
                    long applyTime = dataConfig.getLong("loans." + uuidString + ".applyTime", System.currentTimeMillis());
                    long dueTime = dataConfig.getLong("loans." + uuidString + ".dueTime", System.currentTimeMillis());
                    long gracePeriodDueTime = dataConfig.getLong("loans." + uuidString + ".gracePeriodDueTime", 0);
                    boolean inGracePeriod = dataConfig.getBoolean("loans." + uuidString + ".inGracePeriod", false);

                    loans.put(uuid, new Loan(uuid, principal, interestRate, duration, 
                                              remainingAmount, applyTime, dueTime,
                                              gracePeriodDueTime, inGracePeriod));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("无效的UUID: " + uuidString);
                }
            }
        }
    }

    public void saveAll() {
        // Clearing the section first keeps loans removed from the map out of the saved file.
        dataConfig.set("loans", null);
        for (Map.Entry<UUID, Loan> entry : loans.entrySet()) {
            String uuidString = entry.getKey().toString();
            Loan loan = entry.getValue();

            dataConfig.set("loans." + uuidString + ".principal", loan.getPrincipal());
            dataConfig.set("loans." + uuidString + ".interestRate", loan.getInterestRate());
            dataConfig.set("loans." + uuidString + ".duration", loan.getDuration());
            dataConfig.set("loans." + uuidString + ".remainingAmount", loan.getRemainingAmount());
            dataConfig.set("loans." + uuidString + ".applyTime", loan.getApplyTime());
            dataConfig.set("loans." + uuidString + ".dueTime", loan.getDueTime());
            dataConfig.set("loans." + uuidString + ".gracePeriodDueTime", loan.getGracePeriodDueTime());
            dataConfig.set("loans." + uuidString + ".inGracePeriod", loan.isInGracePeriod());
        }

        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("无法保存贷款数据: " + e.getMessage());
        }
    }

    public Loan getLoan(UUID playerUUID) {
        return loans.get(playerUUID);
    }

    public Loan getLoan(Player player) {
        return getLoan(player.getUniqueId());
    }

    public boolean hasLoan(UUID playerUUID) {
        Loan loan = loans.get(playerUUID);
        // A stored loan with nothing left to pay does not count.
        return loan != null && !loan.isFullyRepaid();
    }

    public boolean hasLoan(Player player) {
        return hasLoan(player.getUniqueId());
    }

    public boolean hasPendingLoan(UUID playerUUID) {
        return pendingLoans.containsKey(playerUUID);
    }

    public boolean hasPendingLoan(Player player) {
        return hasPendingLoan(player.getUniqueId());
    }

    public PendingLoan getPendingLoan(UUID playerUUID) {
        return pendingLoans.get(playerUUID);
    }

    public PendingLoan getPendingLoan(Player player) {
        return getPendingLoan(player.getUniqueId());
    }

    /**
     * Rejects the application if one is already pending, if multiple loans are disallowed and an
     * unpaid loan exists, or if the amount is not positive or above the configured maximum; these
     * checks run in that order.
     */
    public boolean applyLoan(UUID playerUUID, double amount, int duration) {
        if (hasPendingLoan(playerUUID)) {
            return false;
        }

        if (!plugin.getConfigManager().isAllowMultipleLoans() && hasLoan(playerUUID)) {
            return false;
        }

        if (amount <= 0 || amount > plugin.getConfigManager().getLoanMaxAmount()) {
            return false;
        }

        if (duration <= 0) {
            duration = plugin.getConfigManager().getLoanDefaultDuration();
        }

        double interestRate = plugin.getConfigManager().getLoanInterestRate();
        // The interest rate is read from config now and fixed for this application.
        pendingLoans.put(playerUUID, new PendingLoan(playerUUID, amount, interestRate, duration));
        return true;
    }

    public boolean confirmLoan(UUID playerUUID) {
        // Removing before building the loan means a second confirm for the same application
        // returns false.
        PendingLoan pending = pendingLoans.remove(playerUUID);
        if (pending == null) {
            return false;
        }

        // 已有未还清的贷款时，把它的待还金额并入新贷款的本金
        Loan loan = new Loan(playerUUID, pending.getAmount() + getRemainingLoanAmount(playerUUID),
                             pending.getInterestRate(), pending.getDuration());
        loans.put(playerUUID, loan);

        Player player = plugin.getServer().getPlayer(playerUUID);
        if (player != null && player.isOnline()) {
            // Only the new amount is paid out, and only to an online player; the loan is stored
            // either way.
            plugin.getVaultEconomy().deposit(player, pending.getAmount());
        }

        saveAll();
        return true;
    }

    public boolean cancelLoan(UUID playerUUID) {
        return pendingLoans.remove(playerUUID) != null;
    }

    public boolean repayLoan(UUID playerUUID, double amount) {
        if (amount <= 0) {
            return false;
        }

        Loan loan = loans.get(playerUUID);
        if (loan == null || loan.isFullyRepaid()) {
            return false;
        }

        Player player = plugin.getServer().getPlayer(playerUUID);
        if (player == null || !player.isOnline()) {
            return false;
        }

        // Funds are checked against the requested amount before it is capped below.
        if (!plugin.getVaultEconomy().has(player, amount)) {
            return false;
        }

        double currentAmountDue = loan.calculateCurrentAmountDue();
        double alreadyRepaid = loan.getPrincipal() - loan.getRemainingAmount();
        // Owed = interest-inclusive total minus what was already paid: principal 1000 at 2.5 after
        // 2 months gives 1050, and with remainingAmount 600, 400 is already paid, leaving 650.
        double remainingToRepay = currentAmountDue - alreadyRepaid;

        if (amount > remainingToRepay) {
            amount = remainingToRepay;
        }

        if (plugin.getVaultEconomy().withdraw(player, amount)) {
            loan.repay(amount);
            // A remainder at or below 0.01 counts as paid off and drops the loan from the map.
            if (loan.getRemainingAmount() <= 0.01) {
                loans.remove(playerUUID);
            }
            saveAll();
            return true;
        }

        return false;
    }

    /**
     * Pays as much of the amount owed as the bank balance covers, through the bank account instead
     * of the Vault wallet.
     */
    public boolean repayLoanWithBankBalance(UUID playerUUID) {
        Loan loan = loans.get(playerUUID);
        if (loan == null || loan.isFullyRepaid()) {
            return false;
        }

        Player player = plugin.getServer().getPlayer(playerUUID);
        if (player == null || !player.isOnline()) {
            return false;
        }

        double currentAmountDue = loan.calculateCurrentAmountDue();
        double alreadyRepaid = loan.getPrincipal() - loan.getRemainingAmount();
        double remainingToRepay = currentAmountDue - alreadyRepaid;

        double bankBalance = plugin.getBankManager().getBalance(playerUUID);
        double repayAmount = Math.min(remainingToRepay, bankBalance);

        // A zero bank balance or nothing owed means no repayment.
        if (repayAmount <= 0) {
            return false;
        }

        if (plugin.getBankManager().getAccount(playerUUID).withdraw(repayAmount)) {
            loan.repay(repayAmount);
            if (loan.getRemainingAmount() <= 0.01) {
                loans.remove(playerUUID);
            }
            saveAll();
            return true;
        }

        return false;
    }

    public double getRemainingLoanAmount(UUID playerUUID) {
        Loan loan = loans.get(playerUUID);
        if (loan == null) {
            return 0;
        }
        double currentAmountDue = loan.calculateCurrentAmountDue();
        double alreadyRepaid = loan.getPrincipal() - loan.getRemainingAmount();
        double remainingToRepay = currentAmountDue - alreadyRepaid;
        // Clamped so a loan paid beyond its current total reports 0, not a negative amount.
        return Math.max(0, remainingToRepay);
    }

    public void checkAndStartGracePeriod(UUID playerUUID) {
        Loan loan = loans.get(playerUUID);
        if (loan == null || loan.isFullyRepaid()) {
            return;
        }

        // The grace period starts only once per loan, because inGracePeriod then stays true; the
        // player is warned only if online.
        if (loan.isOverdue() && !loan.isInGracePeriod()) {
            int gracePeriod = plugin.getConfigManager().getOverdueGracePeriod();
            loan.startGracePeriod(gracePeriod);
            saveAll();

            Player player = plugin.getServer().getPlayer(playerUUID);
            if (player != null && player.isOnline()) {
                player.sendMessage("§c§l[逾期警告] §e您的贷款已逾期！");
                player.sendMessage("§e您有 §6" + gracePeriod + " §e个月的宽限期来还款。");
                player.sendMessage("§c宽限期结束后，您将在每天17:00-10:00受到缓慢效果惩罚！");
            }
        }
    }

    public boolean shouldApplyPenalty(UUID playerUUID) {
        Loan loan = loans.get(playerUUID);
        if (loan == null || loan.isFullyRepaid()) {
            return false;
        }

        if (loan.isOverdue()) {
            // Starts the grace period on the first overdue check; with a positive number of grace
            // months that call returns false, because the end time still lies ahead.
            checkAndStartGracePeriod(playerUUID);
            return loan.shouldApplyPenalty();
        }

        return false;
    }

    public long getRemainingGracePeriodDays(UUID playerUUID) {
        Loan loan = loans.get(playerUUID);
        if (loan == null) {
            return 0;
        }
        return loan.getRemainingGracePeriodDays();
    }

    /**
     * Terms of an application between applyLoan and confirmLoan, with all fields fixed at
     * creation.
     */
    public static class PendingLoan {
        private final UUID playerUUID;
        private final double amount;
        private final double interestRate;
        private final int duration;

        public PendingLoan(UUID playerUUID, double amount, double interestRate, int duration) {
            this.playerUUID = playerUUID;
            this.amount = amount;
            this.interestRate = interestRate;
            this.duration = duration;
        }

        public UUID getPlayerUUID() {
            return playerUUID;
        }

        public double getAmount() {
            return amount;
        }

        public double getInterestRate() {
            return interestRate;
        }

        public int getDuration() {
            return duration;
        }

        public double calculateTotalAmount() {
            // Same simple-interest formula as Loan.calculateTotalAmount, applied to the requested
            // amount.
            return amount + (amount * interestRate / 100.0 * duration);
        }
    }
}
