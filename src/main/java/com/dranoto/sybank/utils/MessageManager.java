/*
 * Loads messages.yml from the plugin data folder and turns message keys into colored chat text.
 * sendMessage puts the colored prefix entry in front and sendRawMessage does not; both replace
 * {name} placeholders after coloring. Lookups read the cached configuration, so edits to the file
 * show only after reload.
 */
package com.dranoto.sybank.utils;

import com.dranoto.sybank.SyBankPlugin;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * 消息管理器
 * 从 messages.yml 读取消息，替换占位符后发送给玩家
 */
public class MessageManager {

    private final SyBankPlugin plugin;
    private FileConfiguration messages;

    public MessageManager(SyBankPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * 重新加载消息文件
     */
    public void reload() {
        this.messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    public String getPrefix() {
        return getMessage("prefix");
    }

    /**
     * 获取已上色的消息，找不到时返回键名
     */
    public String getMessage(String key) {
        // The key is its own default, so a missing 'prefix' entry puts the literal word prefix
        // before every message.
        return ColorUtils.colorize(messages.getString(key, key));
    }

    public void sendMessage(Player player, String key) {
        sendMessage(player, key, Collections.emptyMap());
    }

    /**
     * 发送带前缀的消息，{名称} 替换为对应的值
     */
    public void sendMessage(Player player, String key, Map<String, String> placeholders) {
        player.sendMessage(getPrefix() + format(key, placeholders));
    }

    /**
     * 发送不带前缀的消息
     */
    public void sendRawMessage(Player player, String key, Map<String, String> placeholders) {
        player.sendMessage(format(key, placeholders));
    }

    private String format(String key, Map<String, String> placeholders) {
        String message = getMessage(key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Values go in after coloring, so '&' codes inside a value are not translated.
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return message;
    }
}
