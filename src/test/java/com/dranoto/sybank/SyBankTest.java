/*
 * Runs the SyBank plugin end to end inside StandInServer. Each test starts the server in its own
 * temporary directory, feeds it console lines (join, give, player commands, click, drag, wait,
 * stop), and checks the captured text or the plugin's bank and loan managers. All server output
 * goes into one byte buffer, and start and run empty it through take, so each assertion sees only
 * what its own lines printed. Files under plugins/SyBank are written before start, or before a
 * console reload, so tests that change settings must reload afterwards.
 */
package com.dranoto.sybank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 每项功能一个测试：像替身服务器一样启动插件，加入玩家、输入命令、点击界面、让 tick 过去，
 * 检查玩家收到的消息以及银行、贷款和现金
 */
class SyBankTest {

    /**
     * Thirty days in milliseconds, 2,592,000,000, which is larger than int can hold; the 30L makes
     * the product long. writeLoans multiplies it by month counts, so a month here is always
     * exactly 30 days.
     */
    private static final long MONTH = 30L * 24 * 60 * 60 * 1000;

    /**
     * JUnit gives each test a fresh empty directory as the server root, so no files carry over
     * between tests.
     */
    @TempDir
    File dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    // ==================== 辅助方法 ====================

    /** 启动服务器与插件，返回启动时的输出 */
    private String start(boolean withVault) throws Exception {
        // A second call, as in dataSurvivesRestart, replaces the server but keeps the same
        // directory, so saved plugin data is read back. The startup text is returned so tests can
        // check the enable and disable messages.
        server = new StandInServer(dir, withVault, new PrintStream(out, true, StandardCharsets.UTF_8));
        return take();
    }

    /** 执行控制台行，返回它们的输出 */
    private String run(String... lines) {
        // Lines run in the given order and their output comes back as one string, so tests that
        // compare exact text depend on this order.
        for (String line : lines) {
            server.execute(line);
        }
        return take();
    }

    private String take() {
        String text = out.toString(StandardCharsets.UTF_8);
        // Resetting after each read makes the next start or run return only new output.
        out.reset();
        return text;
    }

    /**
     * Checks substrings only, so the order of the expected texts is not verified. The failure
     * message includes the full output.
     */
    private static void assertHas(String output, String... expected) {
        for (String text : expected) {
            assertTrue(output.contains(text), "缺少 \"" + text + "\"，输出:\n" + output);
        }
    }

    private SyBankPlugin plugin() {
        return (SyBankPlugin) server.getPluginManager().getPlugin("SyBank");
    }

    private static UUID uuid(String name) {
        // The tests look up bank and loan records by this name-based id, so it has to match the id
        // of the joined player.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void write(String path, String text) throws IOException {
        File file = new File(dir, "plugins/SyBank/" + path);
        // Creates plugins/SyBank and subfolders such as data, which do not exist yet before the
        // first start.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** 写入 config.yml：jar 中的默认配置，改动成对给出的键和值 */
    private void config(String... pairs) throws IOException {
        // Starts from the default config.yml on the test classpath, so keys that are not named
        // keep their defaults.
        String yml = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < pairs.length; i += 2) {
            // (?m) makes ^ and $ match at each line, and replaceFirst changes only the first line
            // whose key matches, at any indent. $1 keeps the key and colon and the rest of the
            // line is replaced, so ("level", "3") turns '  level: <old>' into '  level: 3'. Keys
            // are regex text, and pairs must have even length or pairs[i + 1] throws.
            yml = yml.replaceFirst("(?m)^(\\s*" + pairs[i] + ":).*$", "$1 " + pairs[i + 1]);
        }
        write("config.yml", yml);
    }

    /** 现在加上若干小时，格式 'HH:mm'（带引号，免得 YAML 当作六十进制数） */
    private static String hoursFromNow(int hours) {
        // Doubled quotes in the pattern print literal quotes, so 13:05 becomes '13:05'. LocalTime
        // wraps past midnight: at 23:30, hoursFromNow(1) gives '00:30'.
        return LocalTime.now().plusHours(hours).format(DateTimeFormatter.ofPattern("''HH:mm''"));
    }

    /**
     * 启动前写入 data/loans.yml，每项为 "玩家 申请月 到期月 [宽限期到期月]"，月数相对现在（负数为过去），
     * 每笔贷款本金 1000，月利率 2.5%
     */
    private void writeLoans(String... loans) throws IOException {
        StringBuilder yml = new StringBuilder("loans:\n");
        // One shared now keeps all offsets relative to the same instant. For example, "Carol -2 1"
        // puts applyTime 60 days back and dueTime 30 days ahead.
        long now = System.currentTimeMillis();
        for (String loan : loans) {
            String[] f = loan.split(" ");
            yml.append("  ").append(uuid(f[0])).append(":\n")
               .append("    principal: 1000.0\n    interestRate: 2.5\n    duration: 1\n    remainingAmount: 1000.0\n")
               .append("    applyTime: ").append(now + Long.parseLong(f[1]) * MONTH).append('\n')
               .append("    dueTime: ").append(now + Long.parseLong(f[2]) * MONTH).append('\n');
            // A fourth field writes the loan as already in its grace period, with its own end
            // time. Without it, no grace keys are written.
            if (f.length > 3) {
                yml.append("    inGracePeriod: true\n    gracePeriodDueTime: ")
                   .append(now + Long.parseLong(f[3]) * MONTH).append('\n');
            }
        }
        write("data/loans.yml", yml.toString());
    }

    // ==================== 测试 ====================

    @Test
    void startWritesResourcesAndServesCommand() throws Exception {
        assertHas(start(true), "SyBank插件已成功启用");
        assertTrue(new File(dir, "plugins/SyBank/config.yml").isFile());
        assertTrue(new File(dir, "plugins/SyBank/messages.yml").isFile());
        assertHas(run("join Alice", "Alice /sbk"), "[Alice] opens \"SyBank 银行系统\"");
    }

    @Test
    void startWithoutVaultDisablesPlugin() throws Exception {
        assertHas(start(false), "未找到Vault插件，SyBank插件将禁用！", "SyBank插件已禁用！");
        assertFalse(plugin().isEnabled());
        assertEquals("[Alice] Unknown command\n", run("join Alice", "Alice /sbk"));
    }

    @Test
    void bankGuiShowsAccountAndCancelsEveryClick() throws Exception {
        start(true);
        // give adds 1500 cash and saving 200 puts 200 in the bank, which is the figure slot 11
        // shows.
        String gui = run("join Alice", "give Alice 1500", "Alice /sbk save 200", "Alice /sbk open");
        assertHas(gui, "2: SUNFLOWER 存款利率 | 当前存款月利率: | 2.0%",
                "6: CLOCK 贷款利息 | 当前贷款月利率: | 2.5%",
                "11: GOLD_INGOT 账户余额 | 当前银行账户余额: | 200.00 游戏币",
                "15: PAPER 贷款余额 | 当前未还贷款: | 无贷款",
                "20: EMERALD_BLOCK 存款", "22: REDSTONE_BLOCK 取款",
                "24: DIAMOND 申请贷款 | 申请银行贷款 |  | 月利率: 2.5% | 贷款上限: 100000",
                "26: BARRIER 关闭");
        // No raw '&' colour codes may remain in any rendered name or lore line.
        assertFalse(gui.contains("&"));
        // 无贷款时贷款余额与填充物只取消点击，界面保持打开
        assertEquals("[Alice] click on slot 15: cancelled\n[Alice] click on slot 0: cancelled\n"
                + "[Alice] drag on slot 4: cancelled\n", run("click Alice 15", "click Alice 0", "drag Alice 4"));
        assertHas(run("click Alice 20"), "inventory closed", "请使用 /sbk save <金额> 进行存款", "cancelled");
        // Each action button closes the menu, so it is reopened before the next click.
        run("Alice /sbk");
        assertHas(run("click Alice 22"), "inventory closed", "请使用 /sbk wd <金额> 进行取款");
        run("Alice /sbk");
        assertHas(run("click Alice 24"), "inventory closed", "请使用 /sbk loan <金额> [月数] 申请贷款");
        run("Alice /sbk");
        assertEquals("[Alice] inventory closed\n[Alice] click on slot 26: cancelled\n", run("click Alice 26"));

        // Once a loan exists, slot 15 shows the amount plus a click-to-repay line, and clicking it
        // closes the menu.
        assertHas(run("Alice /sbk loan 1000", "Alice /sbk confirm", "Alice /sbk"),
                "15: PAPER 贷款余额 | 当前未还贷款: | 1000.00 游戏币 |  | 点击还款");
        assertHas(run("click Alice 15"), "inventory closed", "请使用 /sbk rp <金额> 进行还款");
    }

    @Test
    void depositMovesCashToBank() throws Exception {
        start(true);
        run("join Alice", "give Alice 500");
        assertEquals("[Alice] [SyBank] 成功存入 200.00 游戏币！\n[Alice] wallet 300.00\n",
                run("Alice /sbk save 200", "money Alice"));
        assertEquals(200.0, plugin().getBankManager().getBalance(uuid("Alice")));
        // 300.01 is one cent more than the 300 cash left after saving 200 of 500.
        assertHas(run("Alice /sbk save 300.01"), "您的现金不足 300.01 游戏币！");
        assertHas(run("Alice /sbk save abc", "Alice /sbk save -5"), "请输入有效的存款金额！\n[Alice] [SyBank] 请输入有效的存款金额！");
        assertEquals(200.0, plugin().getBankManager().getBalance(uuid("Alice")));
    }

    @Test
    void withdrawMovesBankToCash() throws Exception {
        start(true);
        run("join Alice", "give Alice 500", "Alice /sbk save 500");
        assertEquals("[Alice] [SyBank] 成功取出 120.50 游戏币！\n[Alice] wallet 120.50\n",
                run("Alice /sbk wd 120.5", "money Alice"));
        assertHas(run("Alice /sbk wd 380"), "您的银行余额不足 380.00 游戏币！");
        assertEquals(379.5, plugin().getBankManager().getBalance(uuid("Alice")));
    }

    @Test
    void loanApplyConfirmCancel() throws Exception {
        start(true);
        run("join Alice");
        assertHas(run("Alice /sbk loan 100001"), "贷款金额不能超过 100000 游戏币！");
        // A term of 2 months at 2.5% owes 1000 + 1000 × 0.025 × 2 = 1050.
        assertHas(run("Alice /sbk loan 1000 4"), "贷款期限不能超过 3 个月！");
        assertEquals("[Alice] [SyBank] 贷款申请已提交，请确认：\n"
                + "[Alice] 金额: 1000.00 期限: 2 个月 月利率: 2.5% 到期应还: 1050.00\n"
                + "[Alice] [确认申请] (click: /sbk confirm) | [取消申请] (click: /sbk cancel)\n",
                run("Alice /sbk loan 1000 2"));
        assertHas(run("Alice /sbk loan 500"), "您有一笔待确认的贷款申请，请先确认或取消！");
        assertHas(run("Alice /sbk cancel"), "贷款申请已取消。");
        assertHas(run("Alice /sbk confirm"), "您没有待确认的贷款申请！");
        assertFalse(plugin().getLoanManager().hasLoan(uuid("Alice")));

        // With no month count given, the loan gets a duration of 1, as checked below.
        run("Alice /sbk loan 800");
        assertEquals("[Alice] [SyBank] 贷款成功！800.00 游戏币已发放到您的账户。\n[Alice] wallet 800.00\n",
                run("Alice /sbk confirm", "money Alice"));
        assertEquals(1, plugin().getLoanManager().getLoan(uuid("Alice")).getDuration());
        assertHas(run("Alice /sbk loan 100"), "您还有未还清的贷款，不能再次申请！");

        // 允许多笔贷款时，第二笔贷款不抹去第一笔的欠款 (800 + 20 利息 + 100)
        config("allow-multiple-loans", "true");
        // The changed allow-multiple-loans setting only takes effect after the console reload.
        run("console sbk reload", "Alice /sbk loan 100", "Alice /sbk confirm");
        assertEquals(920.0, plugin().getLoanManager().getLoan(uuid("Alice")).getPrincipal());
    }

    @Test
    void repayInCash() throws Exception {
        // Carol's loan was applied two months ago and is due in one month; she only joins at the
        // end of the test.
        writeLoans("Carol -2 1");
        start(true);
        run("join Alice", "Alice /sbk loan 1000", "Alice /sbk confirm");
        // One month at 2.5% makes 1000 owe 1025, so paying 300 leaves 725.
        assertHas(run("Alice /sbk rp 300"), "还款成功！已还 300.00 游戏币，剩余贷款 725.00 游戏币。");
        assertHas(run("Alice /sbk rp 725.01"), "还款金额超过了剩余贷款！");
        // Alice had 1000 cash from the loan and paid 300, so her 700 is short of the 725 owed.
        assertHas(run("Alice /sbk rpall"), "您的现金不足，无法还清全部贷款！", "需要: 725.00 游戏币");
        assertHas(run("Alice /sbk rp 0"), "请输入有效的还款金额！");
        run("give Alice 100");
        // After give 100 she holds 800 cash, and paying 725 leaves 75.
        assertEquals("[Alice] [SyBank] 恭喜！您已还清所有贷款！\n[Alice] wallet 75.00\n", run("Alice /sbk rpall", "money Alice"));
        assertFalse(plugin().getLoanManager().hasLoan(uuid("Alice")));
        assertHas(run("Alice /sbk rp 10"), "您没有需要偿还的贷款！");

        // 两个月前的贷款要付两个月的利息
        run("join Carol", "give Carol 1049");
        // 1000 plus 2 × 25 interest is 1050, so 1049 cash is one short and adding 1 is enough.
        assertHas(run("Carol /sbk rp 1050"), "您的现金不足 1050.00 游戏币！");
        run("give Carol 1");
        assertHas(run("Carol /sbk rp 1050"), "恭喜！您已还清所有贷款！");
    }

    @Test
    void repayFromBankBalance() throws Exception {
        start(true);
        run("join Alice", "Alice /sbk loan 1000", "Alice /sbk confirm");
        // Nothing has been saved yet, so the bank balance is zero.
        assertHas(run("Alice /sbk repaybank"), "您的银行账户余额不足！");
        run("Alice /sbk save 300");
        // The whole 300 bank balance goes to the 1025 debt, leaving 725.
        assertEquals("[Alice] [还款成功] 您已成功还款 300.00 游戏币\n[Alice] 剩余贷款: 725.00 游戏币\n",
                run("Alice /sbk repaybank"));
        // 700 + 100 = 800 goes to the bank; 725 clears the loan and 75 stays.
        run("give Alice 100", "Alice /sbk save 800");
        assertHas(run("Alice /sbk repaybank"), "您已成功还清所有贷款！", "使用银行账户余额还款: 725.00 游戏币");
        assertEquals(75.0, plugin().getBankManager().getBalance(uuid("Alice")));
    }

    @Test
    void adminViewsPlayerLoan() throws Exception {
        // Both loans were applied three months ago and fell due two months ago. Carol's grace
        // period ends in 30 days, shown as 29 because some milliseconds pass before start; Dave's
        // ended a month ago.
        writeLoans("Carol -3 -2 1", "Dave -3 -2 -1");
        start(true);
        run("join Carol", "join Dave", "join Erin");
        assertHas(run("console sbk op Carol"), "[console] 玩家: Carol", "贷款本金: 1000.00 游戏币",
                "剩余待还: 1000.00 游戏币", "贷款期限: 1 个月", "月利率: 2.5%", "[已逾期]", "宽限期剩余: 29 天");
        assertHas(run("console sbk op Dave"), "宽限期已结束，正在受到惩罚！");
        assertHas(run("console sbk op Erin"), "该玩家没有未还清的贷款");
        // Frank never joined, so he is not online.
        assertHas(run("console sbk op Frank"), "玩家 Frank 不在线！");
        assertEquals("[Erin] 您没有权限执行此操作！\n", run("Erin /sbk op Carol"));
    }

    @Test
    void reloadAppliesChangedConfig() throws Exception {
        start(true);
        run("join Alice");
        config("loan-interest-rate", "5.0");
        // Alice may not reload, so the new 5% rate only applies after the console reload. For the
        // default 1 month it gives 1000 + 50 = 1050.
        assertEquals("[Alice] [SyBank] 您没有权限执行此操作！\n", run("Alice /sbk reload"));
        assertHas(run("console sbk reload"), "[console] [SyBank] 插件已重载！");
        assertHas(run("Alice /sbk loan 1000"), "月利率: 5.0% 到期应还: 1050.00");
    }

    @Test
    void helpShowsAdminLinesOnlyToAdmins() throws Exception {
        start(true);
        // "what" is not a known subcommand, so the help text is printed.
        String help = run("join Alice", "Alice /sbk what");
        assertHas(help, "[Alice] ======== SyBank 银行系统 ========", "/sbk loan <金额> [月数] - 申请贷款", "/sbk wd <金额> - 取款");
        assertFalse(help.contains("/sbk reload"));
        assertHas(run("console sbk"), "[console] /sbk reload - 重载插件", "[console] /sbk op <玩家名> - 查看玩家待还贷款");
    }

    @Test
    void joinReminderAfterFortyTicks() throws Exception {
        // Due a month ago with no grace fields; joining should put the loan into a one-month grace
        // period, which is asserted below.
        writeLoans("Carol -2 -1");
        start(true);
        assertEquals("[Carol] [逾期警告] 您的贷款已逾期！\n[Carol] 您有 1 个月的宽限期来还款。\n"
                + "[Carol] 宽限期结束后，您将在每天17:00-10:00受到缓慢效果惩罚！\n",
                run("join Carol", "join Alice"));
        assertTrue(plugin().getLoanManager().getLoan(uuid("Carol")).isInGracePeriod());
        run("give Carol 100", "Carol /sbk save 100");
        // The reminder appears 40 ticks after join: nothing after 39 ticks, then the full text at
        // tick 40.
        assertEquals("", run("wait 39"));
        // 1050 is 1000 plus two months of 2.5% interest, counted from the apply time two months
        // back.
        assertEquals("[Carol] [贷款提醒] 您有未还清的贷款 1050.00 游戏币，请及时还款！\n"
                + "[Carol] [宽限期] 您还有 29 天的宽限期来还款\n[Carol] 宽限期结束后将受到缓慢效果惩罚！\n"
                + "[Carol] [点击使用余额还款] (click: /sbk repaybank)\n", run("wait 1"));
        // 银行余额为零时不显示按钮
        run("Carol /sbk wd 100", "join Carol");
        // Rejoining after the bank is emptied schedules a new reminder 40 ticks later.
        assertHas(run("wait 40"), "[Carol] [银行账户余额不足，无法使用快捷还款]");
    }

    @Test
    void overduePenaltyInConfiguredHours() throws Exception {
        writeLoans("Carol -3 -2 1", "Dave -3 -2 -1");
        // The window from one hour ago to one hour ahead contains now; level 3 is sent as
        // amplifier 2 because amplifiers count from 0.
        config("enabled", "false", "start-time", hoursFromNow(-1), "end-time", hoursFromNow(1), "level", "3");
        start(true);
        run("join Carol", "join Dave");
        String warning = "[Dave] [逾期惩罚] 由于贷款逾期未还，您受到了缓慢效果惩罚！\n";
        String effect = "[Dave] effect SLOWNESS amplifier 2 for 700 ticks\n";
        // Within 20 ticks Dave, whose grace period has ended, is slowed; Carol is still in grace
        // and gets nothing.
        String first = run("wait 20");
        assertHas(first, effect + warning);
        assertFalse(first.contains("[Carol]"));
        // After 600 more ticks only the effect is reapplied, without the warning; the warning
        // returns within the next 6000 ticks.
        assertEquals(effect, run("wait 600"));
        assertHas(run("wait 6000"), warning);

        // 时间段之外没有惩罚
        config("start-time", hoursFromNow(1), "end-time", hoursFromNow(2), "level", "3");
        run("console sbk reload");
        assertEquals("", run("wait 620"));

        // 跨过午夜的时间段（从两小时后到次日一小时后）包含现在
        config("start-time", hoursFromNow(2), "end-time", hoursFromNow(1), "level", "3");
        run("console sbk reload");
        assertHas(run("wait 20"), effect);
    }

    @Test
    void dataSurvivesRestart() throws Exception {
        start(true);
        // After stop, a second start in the same directory must load the 200 balance and the
        // 3-month loan.
        run("join Alice", "give Alice 500", "Alice /sbk save 200", "Alice /sbk loan 1000 3", "Alice /sbk confirm", "stop");
        start(true);
        assertEquals(200.0, plugin().getBankManager().getBalance(uuid("Alice")));
        assertEquals(3, plugin().getLoanManager().getLoan(uuid("Alice")).getDuration());
        assertHas(run("join Alice", "Alice /sbk"), "当前银行账户余额: | 200.00", "当前未还贷款: | 1000.00");
    }
}
