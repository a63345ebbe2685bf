/* 替身（stubs/）：代替 Spigot/Paper 服务器提供的 Bukkit API，只含 SyBank 调用的成员，实现为自写代码。 */
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {

    Spigot spigot();

    /** 发送聊天组件（可点击的文本） */
    abstract class Spigot {

        /**
         * Forwards to the array form, where Bukkit's default body throws
         * UnsupportedOperationException.
         */
        public void sendMessage(BaseComponent component) {
            sendMessage(new BaseComponent[]{component});
        }

        public abstract void sendMessage(BaseComponent... components);
    }
}
