/* 替身（stubs/）：代替 Spigot/Paper 服务器和 Vault。像服务器一样按 plugin.yml 加载并启用插件，
 * 再从标准输入读取控制台行（加入玩家、输入命令、点击界面、让 tick 过去），见 README。 */
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.md_5.bungee.api.ChatColor;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ServicesManager {

    private final PrintStream out;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final MemoryEconomy economy = new MemoryEconomy();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String name) {
            // Always true here; Bukkit's console is op, so it is refused permissions declared
            // default not op.
            return true;
        }
    };

    private record RegisteredHandler(Listener listener, Method method) {
    }

    /** 读取 plugin.yml，创建主类，数据文件夹为 serverDir/plugins/<name>；withVault 时注册 Vault 与经济服务，然后启用插件 */
    public StandInServer(File serverDir, boolean withVault, PrintStream out) throws Exception {
        this.out = out;
        Bukkit.setServer(this);
        Map<?, ?> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put(name.toString(), new PluginCommand());
        }
        for (Map.Entry<?, ?> permission : ((Map<?, ?>) description.get("permissions")).entrySet()) {
            if (Boolean.TRUE.equals(((Map<?, ?>) permission.getValue()).get("default"))) {
                defaultPermissions.add(permission.getKey().toString());
            }
        }
        File pluginsDir = new File(serverDir, "plugins");
        if (withVault) {
            JavaPlugin vault = new JavaPlugin() {
            };
            vault.init(this, new File(pluginsDir, "Vault"), "Vault");
            enable(vault);
            services.put(Economy.class, economy);
        }
        String name = description.get("name").toString();
        plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsDir, name), name);
        plugin.getLogger().setUseParentHandlers(false);
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        enable(plugin);
    }

    public static void main(String[] args) throws Exception {
        List<String> arguments = new ArrayList<>(Arrays.asList(args));
        boolean withVault = !arguments.remove("--without-vault");
        File serverDir = new File(arguments.isEmpty() ? "target/server" : arguments.get(0));
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(serverDir, withVault, out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!server.execute(line)) {
                    return;
                }
            } catch (RuntimeException e) {
                server.print("Error: " + e);
            }
        }
        server.execute("stop");
    }

    /** 执行一行控制台输入；stop 时返回 false */
    public boolean execute(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return true;
        }
        switch (words[0]) {
            case "stop":
                plugin.setEnabled(false);
                return false;
            case "join":
                players.putIfAbsent(words[1], new StandInPlayer(this, words[1]));
                callEvent(new PlayerJoinEvent(player(words[1])));
                break;
            case "console":
                dispatch(console, Arrays.copyOfRange(words, 1, words.length));
                break;
            case "click":
            case "drag":
                interact(player(words[1]), words[0], Integer.parseInt(words[2]));
                break;
            case "give":
                economy.depositPlayer(player(words[1]), Double.parseDouble(words[2]));
                break;
            case "money":
                player(words[1]).print(String.format("wallet %.2f", economy.getBalance(player(words[1]))));
                break;
            case "wait":
                scheduler.tick(Long.parseLong(words[1]));
                break;
            default:
                if (words.length < 2 || !words[1].startsWith("/")) {
                    throw new IllegalArgumentException("unknown line: " + line);
                }
                dispatch(player(words[0]), Arrays.copyOfRange(words, 1, words.length));
        }
        return true;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " has not joined");
        }
        return player;
    }

    /** 把命令交给 plugin.yml 中该命令的执行器 */
    private void dispatch(CommandSender sender, String[] words) {
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        // Labels match exactly, with no aliases, lowercase folding or permission check, and a
        // false return from the executor sends no usage message, unlike Bukkit.
        PluginCommand command = commands.get(label);
        if (command == null || command.getExecutor() == null || !plugin.isEnabled()) {
            sender.sendMessage("Unknown command");
            return;
        }
        command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
    }

    private void interact(StandInPlayer player, String kind, int slot) {
        InventoryView view = player.getOpenView();
        if (view == null) {
            player.print("has no inventory open");
            return;
        }
        InventoryInteractEvent event = kind.equals("click") ? new InventoryClickEvent(view, slot) : new InventoryDragEvent(view);
        callEvent(event);
        player.print(kind + " on slot " + slot + ": " + (event.isCancelled() ? "cancelled" : "not cancelled"));
    }

    private void enable(JavaPlugin javaPlugin) {
        plugins.put(javaPlugin.getName(), javaPlugin);
        javaPlugin.setEnabled(true);
    }

    void print(String line) {
        out.println(line);
    }

    boolean isDefaultPermission(String permission) {
        return defaultPermissions.contains(permission);
    }

    // ==================== Server ====================

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public Player getPlayer(String name) {
        // Matches only the whole name ignoring case; Bukkit also returns the closest player whose
        // name starts with the given text.
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is dropped, where Bukkit returns it from getHolder.
        return new StandInInventory(size, title);
    }

    // ==================== PluginManager ====================

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** 登记监听器中带 @EventHandler 的方法 */
    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned, and owner, priority and ignoreCancelled are ignored, so
        // handlers run in registration order; Bukkit sorts by priority and skips cancelled events
        // for ignoreCancelled handlers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(listener, method));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (RegisteredHandler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException e) {
                    // A handler's exception stops the remaining handlers and reaches the caller,
                    // where Bukkit logs it and goes on.
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Only switches the plugin off; its listeners, tasks and services stay registered, which
     * Bukkit removes on disable.
     */
    @Override
    public void disablePlugin(Plugin target) {
        ((JavaPlugin) target).setEnabled(false);
    }

    // ==================== ServicesManager ====================

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<>(service.cast(provider));
    }
}
