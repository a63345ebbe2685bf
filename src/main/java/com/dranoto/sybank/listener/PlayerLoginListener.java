/*
 * Reminds a player who has a loan of what they owe when they join. If reminders are enabled and
 * LoanManager reports a loan, an overdue loan gets checkAndStartGracePeriod, and the {amount}
 * placeholder in the configured message is filled in. The messages are sent 40 ticks later, so
 * they arrive after the join has finished. An optional clickable button runs /sbk repaybank, and
 * its hover text shows how much of the bank balance would go to the loan.
 */
package com.dranoto.sybank.listener;

import com.dranoto.sybank.SyBankPlugin;
import com.dranoto.sybank.loan.Loan;

import java.util.HashMap;
import java.util.Map;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * 玩家登录监听器
 * 玩家登录时提醒还款
 */
public class PlayerLoginListener implements Listener {

    private final SyBankPlugin plugin;

    public PlayerLoginListener(SyBankPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // 检查提醒功能是否启用
        if (!plugin.getConfigManager().isReminderEnabled()) {
            // This check comes first, so when reminders are off no loan lookups are made.
            return;
        }

        // 检查玩家是否有贷款
        if (plugin.getLoanManager().hasLoan(player)) {
            // The amount and the loan are captured now and used inside the delayed task, so the
            // messages show the state at join time, not the state two seconds later.
            double remainingAmount = plugin.getLoanManager().getRemainingLoanAmount(player.getUniqueId());

            // 获取贷款信息，检查是否逾期
            Loan loan = plugin.getLoanManager().getLoan(player);
            if (loan != null && loan.isOverdue()) {
                // This runs before the scheduled task reads isInGracePeriod on the same loan
                // object, so the grace-period lines are decided only after this call.
                plugin.getLoanManager().checkAndStartGracePeriod(player.getUniqueId());
            }

            // 发送提醒消息
            String message = plugin.getConfigManager().getReminderMessage();
            Map<String, String> placeholders = new HashMap<>();
            // Formatted to two decimals, so 1500 becomes "1500.00".
            placeholders.put("amount", String.format("%.2f", remainingAmount));

            // 替换占位符
            StringBuilder sb = new StringBuilder(message);
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                int index;
                // The search restarts from the start of the string after each replacement, so
                // every occurrence is replaced; the replaced span is the key length plus 2 for the
                // braces. For "You owe {amount}", the index is 8 and characters 8 to 16 are
                // replaced.
                while ((index = sb.indexOf("{" + entry.getKey() + "}")) != -1) {
                    sb.replace(index, index + entry.getKey().length() + 2, entry.getValue());
                }
            }
            String finalMessage = sb.toString();

            // 延迟发送消息，确保玩家已完全加入
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // The player may leave during the delay, so nothing is sent to someone who is
                // offline.
                if (player.isOnline()) {
                    player.sendMessage(finalMessage);

                    // 发送宽限期提示
                    if (loan != null && loan.isInGracePeriod()) {
                        long remainingGraceDays = loan.getRemainingGracePeriodDays();
                        player.sendMessage("§c§l[宽限期] §e您还有 §6" + remainingGraceDays +
                            " §e天的宽限期来还款");
                        player.sendMessage("§c宽限期结束后将受到缓慢效果惩罚！");
                    }

                    // 如果配置允许，显示快速还款按钮
                    if (plugin.getConfigManager().isShowRepayButton()) {
                        sendRepayButton(player, remainingAmount);
                    }
                }
            }, 40L); // 延迟2秒（40 ticks）
        }
    }

    /**
     * 发送快速还款按钮
     * @param player 玩家
     * @param remainingAmount 剩余贷款金额
     */
    private void sendRepayButton(Player player, double remainingAmount) {
        // 获取玩家银行余额
        double bankBalance = plugin.getBankManager().getBalance(player);

        // 如果银行余额为零或负数，提示无法快捷还款，不显示按钮
        if (bankBalance <= 0) {
            // With no positive balance, only this note is sent and no button is shown.
            player.sendMessage("§7[银行账户余额不足，无法使用快捷还款]");
            return;
        }

        // 计算可以还款的金额（取银行余额和剩余贷款的较小值）
        double repayAmount = Math.min(remainingAmount, bankBalance);

        // 创建可点击的文本
        TextComponent button = new TextComponent(plugin.getConfigManager().getRepayButtonText());
        // The command carries no amount, so the amount in the hover is only a preview; the actual
        // repayment is decided by the command handler.
        button.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sbk repaybank"));
        button.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder("§e点击使用银行账户余额还款\n§7可用余额: §6" + String.format("%.2f", bankBalance) + " §7游戏币\n§7将还款: §6" + String.format("%.2f", repayAmount) + " §7游戏币").create()));

        // Clickable components need player.spigot().sendMessage, because player.sendMessage takes
        // only plain strings.
        player.spigot().sendMessage(button);
    }
}
