// Stand-in for the game server that hosts Bukkit plug-ins; it is no game. Started with plug-in jars (or class
// folders) on its command line, it reads each one's plugin.yml, creates its main class, calls onLoad then onEnable,
// and runs console lines from standard input:
//   join NAME IP [op]      a player (an operator with op) logs in from IP
//   quit NAME              that player leaves
//   as NAME COMMAND ARGS   that online player runs a command
//   stop                   (or end of input) disables the plug-ins and exits
//   anything else          the console runs it as a command
// Messages print with whom they are for, log lines with their logger's name. Data lives under ./plugins.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final File pluginsFolder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<String> bannedIps = new HashSet<>();
    private final Sender console = new Sender("CONSOLE", true);

    public StandInServer(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLoggerName() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"), System.out);
        server.load(Arrays.stream(args).map(File::new).toList());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        boolean running = true;
        while (running) {
            String line = in.readLine();
            try {
                running = server.line(line == null ? "stop" : line);
            } catch (Exception e) {
                System.out.println("Could not run '" + line + "': " + e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void load(List<File> files) throws Exception {
        for (File file : files) {
            URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
            Map<String, Object> description;
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                description = new Yaml().load(in);
            }
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                    .getDeclaredConstructor().newInstance();
            plugin.init(name, new File(pluginsFolder, name));
            // Only command names are registered; Bukkit also registers each command's aliases and
            // a label prefixed with the plug-in name.
            for (String command : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
                commands.put(command.toLowerCase(), plugin);
            }
            plugins.add(plugin);
        }
        for (JavaPlugin plugin : plugins) {
            plugin.onLoad();
        }
        for (JavaPlugin plugin : plugins) {
            plugin.setEnabled(true);
        }
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean line(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> join(words[1], words[2], words.length > 3 && words[3].equals("op"));
            case "quit" -> {
                online.remove(words[1]);
                PlayerQuitEvent event = new PlayerQuitEvent(words[1] + " left the game");
                pluginManager.callEvent(event);
                broadcast(event.getQuitMessage());
            }
            case "as" -> dispatch(online.get(words[1]), Arrays.copyOfRange(words, 2, words.length));
            case "stop" -> {
                // Plug-ins are disabled in load order here; Bukkit disables them in reverse.
                for (JavaPlugin plugin : plugins) {
                    pluginManager.disablePlugin(plugin);
                }
                return false;
            }
            default -> dispatch(console, words);
        }
        return true;
    }

    private void join(String name, String ip, boolean op) throws Exception {
        Sender player = new Sender(name, op);
        PlayerLoginEvent login = new PlayerLoginEvent(player, InetAddress.getByName(ip));
        if (bannedIps.contains(ip)) {
            login.disallow(PlayerLoginEvent.Result.KICK_BANNED, "Your IP address is banned from this server.");
        }
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            out.println(name + " was refused: " + login.getKickMessage());
            return;
        }
        online.put(name, player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        broadcast(event.getJoinMessage());
    }

    private void broadcast(String message) {
        if (message != null && !message.isEmpty()) {
            out.println(message);
        }
    }

    private void dispatch(CommandSender sender, String[] words) {
        JavaPlugin plugin = commands.get(words[0].toLowerCase());
        if (plugin == null) {
            sender.sendMessage("Unknown command");
        } else {
            // The result of onCommand is ignored here; Bukkit sends the command's usage text from
            // plugin.yml when it returns false.
            plugin.onCommand(sender, new Command(words[0].toLowerCase()), words[0],
                    Arrays.copyOfRange(words, 1, words.length));
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void banIP(String address) {
        bannedIps.add(address);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Hands out the live values of the online map; Bukkit's online-player collection is
        // read-only.
        return online.values();
    }

    /** The console or a player: the console and operators hold every permission, other players none. */
    private class Sender implements Player {
        private final String name;
        private final boolean op;

        Sender(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(Permission permission) {
            return op;
        }
    }
}
