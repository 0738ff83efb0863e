// Stand-in for a Minecraft server, which no registry serves: it loads one plug-in and drives it from console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLClassLoader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.yaml.snakeyaml.Yaml;

/** The console lines it takes are listed in README.md. */
public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Map<String, Object>> commands;
    public final JavaPlugin plugin;
    public final List<String> consoleMessages = new ArrayList<>();
    public final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            consoleMessages.add(message);
            System.out.println("[console] " + message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** Loads the plug-in whose plugin.yml the loader holds, with its data folder under folder/plugins, and enables it. */
    @SuppressWarnings("unchecked")
    public Server(ClassLoader loader, File folder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        String name = (String) description.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugin.onEnable();
        System.out.println("Enabled " + name + " " + description.get("version"));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** The player of that name, who joins on first mention. */
    public Player player(String name) {
        return players.computeIfAbsent(name, Player::new);
    }

    /** Runs one console line; gives the event it fired, or null for a command. */
    public Event handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].startsWith("/")) {
            command(console, words, 0);
            return null;
        } else if (words.length > 1 && words[1].startsWith("/")) {
            command(player(words[0]), words, 1);
            return null;
        }
        Event event = switch (words[0]) {
            case "hit" -> new EntityDamageByEntityEvent(player(words[1]), player(words[2]));
            case "shoot" -> new EntityDamageByEntityEvent(new Projectile(words[1].equals("-")
                    ? new ProjectileSource() { } : player(words[1])), player(words[2]));
            case "splash" -> {
                List<LivingEntity> reached = new ArrayList<>();
                for (String name : Arrays.copyOfRange(words, 3, words.length)) {
                    reached.add(player(name));
                }
                PotionEffect effect = new PotionEffect(PotionEffectType.valueOf(words[2].toUpperCase()));
                yield new PotionSplashEvent(new ThrownPotion(player(words[1]), List.of(effect)), reached);
            }
            case "quit" -> new PlayerQuitEvent(player(words[1]));
            default -> throw new IllegalArgumentException("Unknown line: " + line);
        };
        pluginManager.callEvent(event);
        if (event instanceof PlayerQuitEvent) {
            players.remove(words[1]);
        }
        System.out.println(words[0] + (event.isCancelled() ? ": cancelled" : ": not cancelled"));
        return event;
    }

    private void command(CommandSender sender, String[] words, int at) {
        String label = words[at].substring(1);
        Map<String, Object> command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command /" + label);
        } else if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, at + 1, words.length))) {
            // The usage text is sent as written, and as "null" when plugin.yml has none; Bukkit
            // replaces <command> with the label, splits it into lines and sends nothing for an
            // empty usage.
            sender.sendMessage(String.valueOf(command.get("usage")));
        }
    }

    /** java -jar server.jar plugin.jar: loads the plug-in into the working folder, then reads lines until "stop". */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Server.class.getClassLoader());
        Server server = new Server(loader, new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                if (!line.isBlank()) {
                    server.handle(line);
                }
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
    }
}
