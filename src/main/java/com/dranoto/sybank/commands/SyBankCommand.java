/*
 * Handles every /sbk subcommand for the bank plugin: onCommand picks a handler from the first
 * argument, and each handler checks the sender, the permission and the arguments before calling
 * the loan manager, the bank manager or the Vault economy. A loan is taken in two steps:
 * handleLoan stores a pending application and sends clickable buttons that run "/sbk confirm" or
 * "/sbk cancel", which handleConfirm and handleCancel then settle. Repayment can be a typed cash
 * amount, all the debt in cash, or as much as the bank balance allows. Each handler returns true,
 * so Bukkit never prints the plugin.yml usage text.
 */
package com.dranoto.sybank.commands;

import com.dranoto.sybank.SyBankPlugin;
import com.dranoto.sybank.loan.Loan;
import com.dranoto.sybank.loan.LoanManager;
import com.dranoto.sybank.utils.MessageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * SyBank主命令处理器
 */
public class SyBankCommand implements CommandExecutor {
    
    /**
     * Kept to reach the config, loan, bank, GUI and economy services when a command runs, not when
     * the executor is built.
     */
    private final SyBankPlugin plugin;
    /**
     * Read once in the constructor, so this executor keeps the MessageManager instance it got from
     * the plugin at construction time.
     */
    private final MessageManager messageManager;
    
    public SyBankCommand(SyBankPlugin plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
    }
    
    /**
     * Lowercases the first argument, so "/sbk OPEN" and "/sbk open" reach the same handler;
     * anything unknown falls through to the help text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments a player gets the bank GUI, while the console, which cannot open a
        // GUI, gets the help text.
        if (args.length == 0) {
            // 无参数，执行默认操作
            if (sender instanceof Player) {
                return handleOpen(sender);
            } else {
                sendHelp(sender);
                return true;
            }
        }
        
        String subCommand = args[0].toLowerCase();
        
        // The confirm, cancel and repaybank cases are not in the help list; the first two are run
        // by the clickable loan buttons.
        switch (subCommand) {
            case "open":
                return handleOpen(sender);
                
            case "reload":
                return handleReload(sender);
                
            case "loan":
                return handleLoan(sender, args);
                
            case "rp":
                return handleRepay(sender, args);
                
            case "rpall":
                return handleRepayAll(sender);
                
            case "save":
                return handleDeposit(sender, args);
                
            case "wd":
                return handleWithdraw(sender, args);
                
            case "confirm":
                return handleConfirm(sender);
                
            case "cancel":
                return handleCancel(sender);
                
            case "repaybank":
                return handleRepayWithBankBalance(sender);
                
            case "op":
                return handleAdminView(sender, args);
                
            default:
                sendHelp(sender);
                return true;
        }
    }
    
    /**
     * 发送帮助信息
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§6§l======== SyBank 银行系统 ========");
        sender.sendMessage("§e/sbk §7- 打开银行GUI");
        sender.sendMessage("§e/sbk loan <金额> [月数] §7- 申请贷款");
        sender.sendMessage("§e/sbk rp <金额> §7- 还款");
        sender.sendMessage("§e/sbk rpall §7- 使用现金还清全部贷款");
        sender.sendMessage("§e/sbk save <金额> §7- 存款");
        sender.sendMessage("§e/sbk wd <金额> §7- 取款");
        // The reload and op lines are shown only to holders of sybank.admin, the same node that
        // handleReload and handleAdminView check.
        if (sender.hasPermission("sybank.admin")) {
            sender.sendMessage("§e/sbk reload §7- 重载插件");
            sender.sendMessage("§e/sbk op <玩家名> §7- 查看玩家待还贷款");
        }
        sender.sendMessage("§6§l================================");
    }
    
    /**
     * 处理打开GUI命令
     */
    private boolean handleOpen(CommandSender sender) {
        // Console and command blocks are turned away first, because the GUI needs a Player
        // instance.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c此命令只能由玩家执行！");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (!player.hasPermission("sybank.use")) {
            messageManager.sendMessage(player, "no-permission");
            return true;
        }
        
        plugin.getGuiManager().openBankGUI(player);
        return true;
    }
    
    /**
     * 处理重载命令
     */
    private boolean handleReload(CommandSender sender) {
        // A player without permission gets the configurable no-permission message, while a
        // non-player gets a fixed line, since sendMessage on the manager takes a Player.
        if (!sender.hasPermission("sybank.admin")) {
            if (sender instanceof Player) {
                messageManager.sendMessage((Player) sender, "no-permission");
            } else {
                sender.sendMessage("§c您没有权限执行此操作！");
            }
            return true;
        }
        
        // The success text is read after plugin.reload(), so it comes from the freshly loaded
        // messages.
        plugin.reload();
        sender.sendMessage(messageManager.getPrefix() + messageManager.getMessage("reload.success"));
        return true;
    }
    
    /**
     * 处理贷款申请命令
     */
    private boolean handleLoan(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c此命令只能由玩家执行！");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Only this handler and handleOpen check a per-player permission; sybank.loan gates
        // applying for a loan.
        if (!player.hasPermission("sybank.loan")) {
            messageManager.sendMessage(player, "no-permission");
            return true;
        }
        
        if (args.length < 2) {
            player.sendMessage("§c用法: /sbk loan <金额> [月数]");
            return true;
        }
        
        // Both numbers are parsed before any range check, so a malformed amount or month count is
        // reported before the configured limits are read.
        double amount;
        try {
            amount = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            messageManager.sendMessage(player, "loan.invalid-amount");
            return true;
        }
        
        // The month count is optional: "/sbk loan 1000" uses the configured default duration,
        // while "/sbk loan 1000 6" asks for six months.
        int duration = plugin.getConfigManager().getLoanDefaultDuration();
        if (args.length >= 3) {
            try {
                duration = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                messageManager.sendMessage(player, "loan.invalid-duration");
                return true;
            }
        }
        
        // Double.parseDouble accepts "NaN" and "Infinity", and NaN fails no "<= 0" test, so those
        // values are rejected here by name; for example "/sbk loan Infinity" parses without error
        // and stops at this check.
        if (amount <= 0 || Double.isNaN(amount) || Double.isInfinite(amount)) {
            messageManager.sendMessage(player, "loan.invalid-amount");
            return true;
        }
        
        if (duration <= 0) {
            messageManager.sendMessage(player, "loan.invalid-duration");
            return true;
        }
        
        int maxDuration = plugin.getConfigManager().getLoanMaxDuration();
        // The limit is shown in a fixed line rather than a message key, for example a 24-month
        // request against a maximum of 12 prints "12".
        if (duration > maxDuration) {
            player.sendMessage("§c贷款期限不能超过 " + maxDuration + " 个月！");
            return true;
        }
        
        // The maximum is formatted with no decimals for the exceed-max message, so a configured
        // maximum of 50000.0 shows as "50000".
        if (amount > plugin.getConfigManager().getLoanMaxAmount()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("max", String.format("%.0f", plugin.getConfigManager().getLoanMaxAmount()));
            messageManager.sendMessage(player, "loan.exceed-max", placeholders);
            return true;
        }
        
        LoanManager loanManager = plugin.getLoanManager();
        
        // An unconfirmed application blocks a new one, whatever the multiple-loans setting, so
        // each player has at most one pending request at a time.
        if (loanManager.hasPendingLoan(player)) {
            messageManager.sendMessage(player, "loan.has-pending");
            return true;
        }
        
        // An existing active loan blocks a new application only when the config disallows multiple
        // loans.
        if (!plugin.getConfigManager().isAllowMultipleLoans() && loanManager.hasLoan(player)) {
            messageManager.sendMessage(player, "loan.has-loan");
            return true;
        }
        
        // applyLoan only records a pending application here; nothing is paid out until the player
        // runs /sbk confirm.
        if (loanManager.applyLoan(player.getUniqueId(), amount, duration)) {
            // The pending entry just stored supplies the interest rate and the total, so the
            // player sees the terms before confirming; for 1000 over 6 months the amount shows as
            // "1000.00" and the total comes from calculateTotalAmount.
            LoanManager.PendingLoan pending = loanManager.getPendingLoan(player);
            
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("amount", String.format("%.2f", amount));
            placeholders.put("duration", String.valueOf(duration));
            placeholders.put("rate", String.valueOf(pending.getInterestRate()));
            placeholders.put("total", String.format("%.2f", pending.calculateTotalAmount()));
            
            // The header is sent with the prefix and the details with sendRawMessage, then the
            // buttons arrive as a separate chat line.
            messageManager.sendMessage(player, "loan.apply-pending");
            messageManager.sendRawMessage(player, "loan.details", placeholders);
            
            sendLoanConfirmButtons(player);
        } else {
            player.sendMessage("§c贷款申请失败，请重试！");
        }
        
        return true;
    }
    
    /**
     * 发送贷款确认按钮
     */
    private void sendLoanConfirmButtons(Player player) {
        // Each button runs its subcommand as the player when clicked and shows a hover hint; the
        // three components join into one chat line reading confirm, separator, cancel.
        TextComponent confirmButton = new TextComponent("§a§l[确认申请]");
        confirmButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sbk confirm"));
        confirmButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
            new ComponentBuilder("§a点击确认贷款申请").create()));
        
        TextComponent cancelButton = new TextComponent("§c§l[取消申请]");
        cancelButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sbk cancel"));
        cancelButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
            new ComponentBuilder("§c点击取消贷款申请").create()));
        
        TextComponent separator = new TextComponent(" §7| ");
        
        // Sent through player.spigot() because plain sendMessage takes only text and cannot carry
        // click or hover events.
        player.spigot().sendMessage(new BaseComponent[]{confirmButton, separator, cancelButton});
    }
    
    /**
     * 处理确认贷款命令
     */
    private boolean handleConfirm(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c此命令只能由玩家执行！");
            return true;
        }
        
        Player player = (Player) sender;
        LoanManager loanManager = plugin.getLoanManager();
        
        // Stops confirm with no pending application, such as a second click on the button after a
        // loan was confirmed.
        if (!loanManager.hasPendingLoan(player)) {
            messageManager.sendMessage(player, "loan.no-pending");
            return true;
        }
        
        // The pending entry is read before confirmLoan so its amount is still in hand for the
        // success message whatever confirmLoan does with the pending record.
        LoanManager.PendingLoan pending = loanManager.getPendingLoan(player);
        
        if (loanManager.confirmLoan(player.getUniqueId())) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("amount", String.format("%.2f", pending.getAmount()));
            messageManager.sendMessage(player, "loan.confirm-success", placeholders);
        } else {
            player.sendMessage("§c贷款确认失败，请重试！");
        }
        
        return true;
    }
    
    /**
     * 处理取消贷款命令
     */
    private boolean handleCancel(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c此命令只能由玩家执行！");
            return true;
        }
        
        Player player = (Player) sender;
        LoanManager loanManager = plugin.getLoanManager();
        
        // The cancelLoan result decides the reply: false is reported as "no pending loan", so
        // clicking cancel twice gives the no-pending message the second time.
        if (loanManager.cancelLoan(player.getUniqueId())) {
            messageManager.sendMessage(player, "loan.cancel-success");
        } else {
            messageManager.sendMessage(player, "loan.no-pending");
        }
        
        return true;
    }
    
    /**
     * 处理还款命令
     */
    private boolean handleRepay(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c此命令只能由玩家执行！");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (args.length < 2) {
            player.sendMessage("§c用法: /sbk rp <金额>");
            return true;
        }
        
        double amount;
        try {
            amount = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            messageManager.sendMessage(player, "repay.invalid");
            return true;
        }
        
        // Same NaN, Infinity and non-positive check as for loans, so "/sbk rp NaN" is refused
        // before any loan lookup.
        if (amount <= 0 || Double.isNaN(amount) || Double.isInfinite(amount)) {
            messageManager.sendMessage(player, "repay.invalid");
            return true;
        }
        
        LoanManager loanManager = plugin.getLoanManager();
        
        if (!loanManager.hasLoan(player)) {
            messageManager.sendMessage(player, "repay.no-loan");
            return true;
        }
        
        // Repaying more than is owed is refused rather than capped; with 150.50 left, "/sbk rp
        // 200" gets the over-repay message and nothing is taken.
        double remaining = loanManager.getRemainingLoanAmount(player.getUniqueId());
        
        if (amount > remaining) {
            messageManager.sendMessage(player, "repay.over-repay");
            return true;
        }
        
        // Cash is checked through Vault before the loan manager is called, so a short wallet gets
        // a message with the requested amount rather than a failed repayment.
        if (!plugin.getVaultEconomy().has(player, amount)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("amount", String.format("%.2f", amount));
            messageManager.sendMessage(player, "repay.insufficient", placeholders);
            return true;
        }
        
        if (loanManager.repayLoan(player.getUniqueId(), amount)) {
            // The balance is read again after repayment to choose the reply: at zero or below the
            // full-repay message is used, otherwise the success message shows the amount paid and
            // what is left.
            double newRemaining = loanManager.getRemainingLoanAmount(player.getUniqueId());
            
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("amount", String.format("%.2f", amount));
            placeholders.put("remaining", String.format("%.2f", newRemaining));
            
            if (newRemaining <= 0) {
                messageManager.sendMessage(player, "repay.full-repay");
            } else {
                messageManager.sendMessage(player, "repay.success", placeholders);
            }
        } else {
            player.sendMessage("§c还款失败，请重试！");
        }
        
        return true;
    }
    
    /**
     * 处理使用现金还清全部贷款命令
     */
    private boolean handleRepayAll(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c此命令只能由玩家执行！");
            return true;
        }
        
        Player player = (Player) sender;
        LoanManager loanManager = plugin.getLoanManager();
        
        if (!loanManager.hasLoan(player)) {
            messageManager.sendMessage(player, "repay.no-loan");
            return true;
        }
        
        // The whole remaining debt is the amount taken; if cash covers less than all of it,
        // nothing is paid and the needed sum is printed to two decimals.
        double remainingAmount = loanManager.getRemainingLoanAmount(player.getUniqueId());
        
        if (!plugin.getVaultEconomy().has(player, remainingAmount)) {
            player.sendMessage("§c您的现金不足，无法还清全部贷款！");
            player.sendMessage("§c需要: §6" + String.format("%.2f", remainingAmount) + " §c游戏币");
            return true;
        }
        
        // repayLoan gets the exact remaining amount, so success is reported as a full repayment
        // without reading the balance again.
        if (loanManager.repayLoan(player.getUniqueId(), remainingAmount)) {
            messageManager.sendMessage(player, "repay.full-repay");
        } else {
            player.sendMessage("§c还款失败，请重试！");
        }
        
        return true;
    }
    
    /**
     * 处理使用银行账户余额还款命令
     */
    private boolean handleRepayWithBankBalance(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c此命令只能由玩家执行！");
            return true;
        }
        
        Player player = (Player) sender;
        LoanManager loanManager = plugin.getLoanManager();
        
        if (!loanManager.hasLoan(player)) {
            messageManager.sendMessage(player, "repay.no-loan");
            return true;
        }
        
        double remainingAmount = loanManager.getRemainingLoanAmount(player.getUniqueId());
        // The bank balance comes from the bank manager, not from Vault cash, so this path can pay
        // a loan with an empty wallet.
        double bankBalance = plugin.getBankManager().getBalance(player);
        
        // A zero or negative bank balance stops here, before the loan manager is asked to move any
        // money.
        if (bankBalance <= 0) {
            player.sendMessage("§c您的银行账户余额不足！");
            return true;
        }
        
        // 计算需要还款的金额（取剩余贷款和银行余额的较小值）
        double repayAmount = Math.min(remainingAmount, bankBalance);
        
        if (loanManager.repayLoanWithBankBalance(player.getUniqueId())) {
            // Reading the remaining debt again picks the message: zero or below means the loan is
            // settled, otherwise both the amount paid and the new remaining amount are shown.
            double newRemaining = loanManager.getRemainingLoanAmount(player.getUniqueId());
            
            if (newRemaining <= 0) {
                player.sendMessage("§a§l[还款成功] §e您已成功还清所有贷款！");
                player.sendMessage("§e使用银行账户余额还款: §6" + String.format("%.2f", repayAmount) + " §e游戏币");
            } else {
                player.sendMessage("§a§l[还款成功] §e您已成功还款 §6" + String.format("%.2f", repayAmount) + " §e游戏币");
                player.sendMessage("§e剩余贷款: §6" + String.format("%.2f", newRemaining) + " §e游戏币");
            }
        } else {
            player.sendMessage("§c还款失败，请重试！");
        }
        
        return true;
    }
    
    /**
     * 处理存款命令
     */
    private boolean handleDeposit(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c此命令只能由玩家执行！");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (args.length < 2) {
            player.sendMessage("§c用法: /sbk save <金额>");
            return true;
        }
        
        double amount;
        try {
            amount = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            messageManager.sendMessage(player, "deposit.invalid");
            return true;
        }
        
        // Same NaN, Infinity and non-positive guard as the other amount commands, reported with
        // the deposit.invalid key.
        if (amount <= 0 || Double.isNaN(amount) || Double.isInfinite(amount)) {
            messageManager.sendMessage(player, "deposit.invalid");
            return true;
        }
        
        // A deposit moves Vault cash into the bank account, so the wallet is checked first and a
        // short wallet gets the requested amount in the message.
        if (!plugin.getVaultEconomy().has(player, amount)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("amount", String.format("%.2f", amount));
            messageManager.sendMessage(player, "deposit.insufficient", placeholders);
            return true;
        }
        
        if (plugin.getBankManager().deposit(player, amount)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("amount", String.format("%.2f", amount));
            messageManager.sendMessage(player, "deposit.success", placeholders);
        } else {
            player.sendMessage("§c存款失败，请重试！");
        }
        
        return true;
    }
    
    /**
     * 处理取款命令
     */
    private boolean handleWithdraw(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c此命令只能由玩家执行！");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (args.length < 2) {
            player.sendMessage("§c用法: /sbk wd <金额>");
            return true;
        }
        
        double amount;
        try {
            amount = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            messageManager.sendMessage(player, "withdraw.invalid");
            return true;
        }
        
        if (amount <= 0 || Double.isNaN(amount) || Double.isInfinite(amount)) {
            messageManager.sendMessage(player, "withdraw.invalid");
            return true;
        }
        
        // A withdrawal draws on the bank account, so the check uses the account's hasEnough rather
        // than the Vault wallet.
        if (!plugin.getBankManager().getAccount(player).hasEnough(amount)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("amount", String.format("%.2f", amount));
            messageManager.sendMessage(player, "withdraw.insufficient", placeholders);
            return true;
        }
        
        // A false result from withdraw gets a generic retry line, apart from the
        // insufficient-funds message above.
        if (plugin.getBankManager().withdraw(player, amount)) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("amount", String.format("%.2f", amount));
            messageManager.sendMessage(player, "withdraw.success", placeholders);
        } else {
            player.sendMessage("§c取款失败，请重试！");
        }
        
        return true;
    }
    
    /**
     * 处理管理员查看贷款命令
     */
    private boolean handleAdminView(CommandSender sender, String[] args) {
        // Works from the console too, since it checks only the permission and never casts the
        // sender to Player.
        if (!sender.hasPermission("sybank.admin")) {
            sender.sendMessage("§c您没有权限执行此操作！");
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§c用法: /sbk op <玩家名>");
            return true;
        }
        
        String targetName = args[1];
        // Bukkit.getPlayer looks the name up among online players, so a player who is offline
        // cannot be inspected by name and gets the "not online" reply.
        Player target = Bukkit.getPlayer(targetName);
        
        if (target == null || !target.isOnline()) {
            sender.sendMessage("§c玩家 " + targetName + " 不在线！");
            return true;
        }
        
        // Loans are then looked up by UUID, so the report follows the account even if the typed
        // name differs in case from the player's real name.
        UUID targetUUID = target.getUniqueId();
        LoanManager loanManager = plugin.getLoanManager();
        
        sender.sendMessage("§6§l======== 玩家贷款信息 ========");
        sender.sendMessage("§e玩家: §6" + targetName);
        
        if (!loanManager.hasLoan(targetUUID)) {
            sender.sendMessage("§a该玩家没有未还清的贷款");
        } else {
            Loan loan = loanManager.getLoan(targetUUID);
            sender.sendMessage("§e贷款本金: §6" + String.format("%.2f", loan.getPrincipal()) + " §e游戏币");
            sender.sendMessage("§e剩余待还: §6" + String.format("%.2f", loan.getRemainingAmount()) + " §e游戏币");
            sender.sendMessage("§e贷款期限: §6" + loan.getDuration() + " §e个月");
            sender.sendMessage("§e月利率: §6" + loan.getInterestRate() + "%");
            
            // Overdue loans show either the grace days left or a penalty notice, decided by
            // whether the grace period has expired; a loan that is not overdue prints neither
            // line.
            if (loan.isOverdue()) {
                sender.sendMessage("§c§l[已逾期]");
                if (!loan.isGracePeriodExpired()) {
                    sender.sendMessage("§e宽限期剩余: §6" + loanManager.getRemainingGracePeriodDays(targetUUID) + " §e天");
                } else {
                    sender.sendMessage("§c§l宽限期已结束，正在受到惩罚！");
                }
            }
        }
        
        // The footer is sent in both branches, so the report is framed whether or not the player
        // has a loan.
        sender.sendMessage("§6§l==============================");
        return true;
    }
}
