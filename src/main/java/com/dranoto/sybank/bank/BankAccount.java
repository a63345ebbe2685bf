/*
 * Holds one player's bank balance in memory, starting at 0.0 unless a balance is given; withdraw
 * asks hasEnough first and leaves the balance untouched when it fails.
 */
package com.dranoto.sybank.bank;

import java.util.UUID;

/**
 * 银行账户
 * 保存单个玩家的银行余额
 */
public class BankAccount {

    private final UUID playerUUID;
    private double balance;

    public BankAccount(UUID playerUUID) {
        this(playerUUID, 0.0);
    }

    public BankAccount(UUID playerUUID, double balance) {
        this.playerUUID = playerUUID;
        this.balance = balance;
    }

    public double getBalance() {
        return balance;
    }

    /**
     * 存入金额
     */
    public void deposit(double amount) {
        balance += amount;
    }

    /**
     * 取出金额，余额不足时不做任何改动
     * @return 是否取出成功
     */
    public boolean withdraw(double amount) {
        if (!hasEnough(amount)) {
            return false;
        }
        balance -= amount;
        return true;
    }

    /**
     * 检查余额是否足够
     */
    public boolean hasEnough(double amount) {
        // The comparison is inclusive, so a balance of 50.0 can withdraw exactly 50.0 and end at
        // 0.0.
        return balance >= amount;
    }
}
