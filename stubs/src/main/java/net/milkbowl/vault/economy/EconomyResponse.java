/* 替身（stubs/）：代替 Vault 的经济接口，只含 SyBank 调用的成员，实现为自写代码。 */
package net.milkbowl.vault.economy;

/** 一次经济操作的结果 */
public class EconomyResponse {

    private final boolean success;

    /**
     * Vault's response also carries amount, balance, type and an error message.
     */
    public EconomyResponse(boolean success) {
        this.success = success;
    }

    public boolean transactionSuccess() {
        return success;
    }
}
