/*
 * '&' is converted only before a valid code letter, so '&z' stays as typed.
 */
package com.dranoto.sybank.utils;

import net.md_5.bungee.api.ChatColor;

/**
 * 颜色工具类
 * 将 '&' 颜色代码转换为服务器使用的 '§' 颜色代码
 */
public class ColorUtils {

    public static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
