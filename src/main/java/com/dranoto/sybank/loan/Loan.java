/*
 * Models one player's loan with simple monthly interest, where a month is taken as 30 days of
 * milliseconds. The first constructor starts a new loan at the current time; the other two rebuild
 * a stored one, with or without its grace-period state. Interest is recomputed from the clock on
 * every call rather than stored. remainingAmount starts equal to the principal and only the repay
 * method lowers it. The overdue, grace-period and penalty checks each compare the current time
 * against the stored timestamps.
 */
package com.dranoto.sybank.loan;

import java.util.UUID;

public class Loan {
    private final UUID playerUUID;
    /**
     * Percent charged per month on the principal, as used by both interest calculations.
     */
    private double principal;
    private double interestRate;
    /**
     * Term in 30-day months; it sets dueTime and the interest for the full term.
     */
    private int duration;
    private double remainingAmount;
    private long applyTime;
    private long dueTime;
    /**
     * Zero means no grace period has been started.
     */
    private long gracePeriodDueTime;
    private boolean inGracePeriod;

    public Loan(UUID playerUUID, double principal, double interestRate, int duration) {
        this.playerUUID = playerUUID;
        this.principal = principal;
        this.interestRate = interestRate;
        this.duration = duration;
        this.remainingAmount = principal;
        this.applyTime = System.currentTimeMillis();
        // Each month adds 2,592,000,000 ms, so a 3-month loan is due 7,776,000,000 ms after
        // applyTime; the 30L literal makes the product long so it cannot overflow int.
        this.dueTime = this.applyTime + (duration * 30L * 24 * 60 * 60 * 1000);
        this.gracePeriodDueTime = 0;
        this.inGracePeriod = false;
    }

    /**
     * Restores a stored loan whose grace period has not been recorded, leaving it inactive.
     */
    public Loan(UUID playerUUID, double principal, double interestRate, int duration, 
                double remainingAmount, long applyTime, long dueTime) {
        this.playerUUID = playerUUID;
        this.principal = principal;
        this.interestRate = interestRate;
        this.duration = duration;
        this.remainingAmount = remainingAmount;
        this.applyTime = applyTime;
        this.dueTime = dueTime;
        this.gracePeriodDueTime = 0;
        this.inGracePeriod = false;
    }

    public Loan(UUID playerUUID, double principal, double interestRate, int duration, 
                double remainingAmount, long applyTime, long dueTime,
                long gracePeriodDueTime, boolean inGracePeriod) {
        this.playerUUID = playerUUID;
        this.principal = principal;
        this.interestRate = interestRate;
        this.duration = duration;
        this.remainingAmount = remainingAmount;
        this.applyTime = applyTime;
        this.dueTime = dueTime;
        this.gracePeriodDueTime = gracePeriodDueTime;
        this.inGracePeriod = inGracePeriod;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public double getPrincipal() {
        return principal;
    }

    public double getInterestRate() {
        return interestRate;
    }

    public int getDuration() {
        return duration;
    }

    public double getRemainingAmount() {
        return remainingAmount;
    }

    public long getApplyTime() {
        return applyTime;
    }

    public long getDueTime() {
        return dueTime;
    }

    public long getGracePeriodDueTime() {
        return gracePeriodDueTime;
    }

    public void setGracePeriodDueTime(long gracePeriodDueTime) {
        this.gracePeriodDueTime = gracePeriodDueTime;
    }

    public boolean isInGracePeriod() {
        return inGracePeriod;
    }

    public void setInGracePeriod(boolean inGracePeriod) {
        this.inGracePeriod = inGracePeriod;
    }

    public double calculateTotalAmount() {
        // Example: principal 1000 at 2.5 for 3 months gives 1000 + 1000 × 0.025 × 3 = 1075.
        return principal + (principal * interestRate / 100.0 * duration);
    }

    public double calculateCurrentAmountDue() {
        int monthsPassed = getMonthsPassed();
        // At least one month of interest is always charged, so a loan repaid on day one still owes
        // 1000 × 1.025 = 1025 at a 2.5 rate.
        if (monthsPassed < 1) monthsPassed = 1;
        
        double interest = principal * interestRate / 100.0 * monthsPassed;
        return principal + interest;
    }

    public int getMonthsPassed() {
        long timePassed = System.currentTimeMillis() - applyTime;
        // Whole 30-day periods since applyTime, truncated, so 45 days counts as 1.
        return (int) (timePassed / (30L * 24 * 60 * 60 * 1000));
    }

    /**
     * Returns false only for non-positive amounts; paying more than remains clamps remainingAmount
     * to 0 rather than going negative.
     */
    public boolean repay(double amount) {
        if (amount <= 0) {
            return false;
        }
        if (amount >= remainingAmount) {
            remainingAmount = 0;
            return true;
        }
        remainingAmount -= amount;
        return true;
    }

    public boolean isFullyRepaid() {
        return remainingAmount <= 0;
    }

    public boolean isOverdue() {
        return System.currentTimeMillis() > dueTime && remainingAmount > 0;
    }

    public boolean isGracePeriodExpired() {
        // True once a started grace period has passed its end time.
        return inGracePeriod && System.currentTimeMillis() > gracePeriodDueTime;
    }

    public boolean shouldApplyPenalty() {
        return isGracePeriodExpired() && remainingAmount > 0;
    }

    public void startGracePeriod(int gracePeriodMonths) {
        this.inGracePeriod = true;
        // Counts months from now, not from dueTime.
        this.gracePeriodDueTime = System.currentTimeMillis() + 
                                   (gracePeriodMonths * 30L * 24 * 60 * 60 * 1000);
    }

    public long getRemainingGracePeriodDays() {
        if (!inGracePeriod || gracePeriodDueTime == 0) {
            return 0;
        }
        long remaining = gracePeriodDueTime - System.currentTimeMillis();
        // Truncates to whole days, so 36 hours left reports 1.
        return remaining > 0 ? remaining / (24 * 60 * 60 * 1000) : 0;
    }
}
