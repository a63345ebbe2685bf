/*
 * Applies a timed slowness penalty to online players with overdue loans during a configured daily
 * window. Each run reads the enable flag and the window from ConfigManager, and stops early if the
 * penalty is disabled or the current time is outside the window. It then asks the loan manager,
 * player by player, whether to punish. The warning message is rate-limited by a player metadata
 * flag that a delayed task clears.
 */
package com.dranoto.sybank.task;

import com.dranoto.sybank.SyBankPlugin;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * 逾期后惩罚任务
 * 检查逾期玩家，并应用惩罚效果
 */
public class OverduePenaltyTask extends BukkitRunnable {

    private final SyBankPlugin plugin;
    private final DateTimeFormatter timeFormatter;

    public OverduePenaltyTask(SyBankPlugin plugin) {
        this.plugin = plugin;
        this.timeFormatter = DateTimeFormatter.ofPattern("HH:mm");
    }

    @Override
    public void run() {
        // 检查是否启用惩罚
        if (!plugin.getConfigManager().isEnableSlowEffect()) {
            return;
        }

        // 检查当前时间是否在惩罚时间段内
        LocalTime now = LocalTime.now();
        // Both strings must be in two-digit HH:mm form; a value such as 9:00 makes LocalTime.parse
        // throw here.
        LocalTime startTime = LocalTime.parse(plugin.getConfigManager().getSlowEffectStartTime(), timeFormatter);
        LocalTime endTime = LocalTime.parse(plugin.getConfigManager().getSlowEffectEndTime(), timeFormatter);

        if (!isInPenaltyTime(now, startTime, endTime)) {
            return;
        }

        // 对所有应该被惩罚的玩家应用效果
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            UUID playerUUID = player.getUniqueId();
            
            if (plugin.getLoanManager().shouldApplyPenalty(playerUUID)) {
                applySlowEffect(player);
            }
        }
    }

    /**
     * 检查当前时间是否在惩罚时间段内
     * 处理跨天的情况（如晚上17:00到第二天10:00）
     */
    private boolean isInPenaltyTime(LocalTime now, LocalTime startTime, LocalTime endTime) {
        // A start later than the end means the window wraps past midnight. With 17:00–10:00, 23:00
        // passes the first test, 08:00 the second, and 12:00 fails both. Both ends are inclusive,
        // and an equal start and end take the same-day branch.
        if (startTime.isAfter(endTime)) {
            // 跨天情况：例如17:00到次日10:00
            return now.isAfter(startTime) || now.equals(startTime) || 
                   now.isBefore(endTime) || now.equals(endTime);
        } else {
            // 同一天内的时间段
            return (now.isAfter(startTime) || now.equals(startTime)) && 
                   (now.isBefore(endTime) || now.equals(endTime));
        }
    }

    /**
     * 给玩家应用缓慢效果
     */
    private void applySlowEffect(Player player) {
        int level = plugin.getConfigManager().getSlowEffectLevel();
        // PotionEffect 等级从0开始，所以减1
        // ambient = false 表示不使用信标效果，显示粒子和图标
        level = Math.max(0, Math.min(3, level - 1)); // 限制等级在0-3之间
        // The configured level is one-based and becomes a zero-based amplifier clamped to 0–3: a
        // setting of 2 gives 1, 0 gives 0, and 10 gives 3.
        PotionEffect slowEffect = new PotionEffect(
            PotionEffectType.SLOWNESS,
            700,     // 持续时间700 ticks (35秒)
            level,
            false,   // ambient = false，显示为正常的减速效果
            true,    // 显示粒子
            true     // 显示图标
        );
        
        // The effect is reapplied on every qualifying run; only the message below is rate-limited.
        player.addPotionEffect(slowEffect);
        
        // 发送提示消息（每5分钟最多发一次）
        if (!player.hasMetadata("sybank_penalty_msg_cooldown")) {
            player.sendMessage("§c§l[逾期惩罚] §e由于贷款逾期未还，您受到了缓慢效果惩罚！");
            player.sendMessage("§e请在每天 " + plugin.getConfigManager().getSlowEffectStartTime() + 
                             "-" + plugin.getConfigManager().getSlowEffectEndTime() + " 之外的时间还款");
            
            // 设置冷却标记
            player.setMetadata("sybank_penalty_msg_cooldown", 
                new FixedMetadataValue(plugin, true));
            
            // 5分钟后移除冷却标记
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // Runs 6000 ticks later, which is 300 seconds at 20 ticks per second, so the next
                // qualifying run after that sends the message again.
                if (player.hasMetadata("sybank_penalty_msg_cooldown")) {
                    player.removeMetadata("sybank_penalty_msg_cooldown", plugin);
                }
            }, 6000L); // 6000 ticks = 5分钟
        }
    }
}
