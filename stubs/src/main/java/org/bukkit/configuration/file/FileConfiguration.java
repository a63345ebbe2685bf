/* 替身（stubs/）：代替 Spigot/Paper 服务器提供的 Bukkit API，只含 SyBank 调用的成员，实现为自写代码。 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {

    public abstract void save(File file) throws IOException;
}
