/* 替身（stubs/）：代替 Spigot/Paper 服务器提供的 Bukkit API，只含 SyBank 调用的成员，实现为自写代码。 */
package org.bukkit.potion;

public abstract class PotionEffectType {

    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS") {
    };

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
