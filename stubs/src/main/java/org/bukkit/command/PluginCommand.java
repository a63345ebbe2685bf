/* 替身（stubs/）：代替 Spigot/Paper 服务器提供的 Bukkit API，只含 SyBank 调用的成员，实现为自写代码。 */
package org.bukkit.command;

/** plugin.yml 中声明的命令，由替身服务器创建 */
public final class PluginCommand extends Command {

    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /**
     * Null until setExecutor is called, unlike Bukkit, where it starts as the owning plugin
     */
    public CommandExecutor getExecutor() {
        return executor;
    }
}
