/* 替身（stubs/）：代替 Spigot/Paper 服务器提供的 Bukkit API，只含 SyBank 调用的成员，实现为自写代码。 */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** 固定不变的元数据值 */
public class FixedMetadataValue implements MetadataValue {

    private final Plugin owningPlugin;

    /**
     * Drops value, which Bukkit returns from value().
     */
    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
    }

    @Override
    public Plugin getOwningPlugin() {
        return owningPlugin;
    }
}
