/*
 * Screens each login against a remote address-check service, can refuse logins during maintenance,
 * shows a banner to joining players, hides join and quit broadcasts, and lets admins switch these
 * behaviours through one chat command. Every behaviour hangs on keys in the plugin config. onLoad
 * seeds defaults and writes them to disk. The event handlers reread the values on every event, and
 * onCommand flips the booleans and saves at once, so a change applies from the next login or join
 * without a restart. The proxy decision rests on the first line of an HTTP response and whether it
 * contains a marker substring.
 */
package it.velreza.sproxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

    /**
     * addDefault only supplies values for keys the file lacks, and copyDefaults(true) makes
     * saveConfig write those missing keys out. reloadConfig then rereads the file, so an existing
     * edited value such as "protection: false" survives and is not reset to true.
     */
    public void onLoad() {
        this.getConfig().addDefault("metrics", true);
        this.getConfig().addDefault("protection", true);
        this.getConfig().addDefault("autoban-mode", false);
        this.getConfig().addDefault("maintenance", false);
        this.getConfig().addDefault("notify-op", false);
        this.getConfig().addDefault("welcomemsg", true);
        this.getConfig().addDefault("hidejoin", true);
        this.getConfig().addDefault("MaintenanceMSG", "Maintenance in progress...");
        this.getConfig().addDefault("YesProxyMSG", "tried to join using proxy!");
        this.getConfig().addDefault("NoProxyMSG", "doesn't use proxy!");
        this.getConfig().addDefault("KickMSG", "Proxy or Bad IP detected by StopProxy!");
        this.getConfig().addDefault("NoPermissionsMSG", "You are not allowed to use this command!");
        // onPlayerLogin appends the player's textual address straight onto this value with no
        // separator, so the configured URL must end exactly where the address belongs, as this
        // default does with "ip=".
        this.getConfig().addDefault("check-url", "http://proxycheck.example/algo3.php?ip=");
        this.getConfig().options().copyDefaults(true);
        saveConfig();
        reloadConfig();
    }

    @Override
    public void onEnable() {

        // The metrics flag is read only here, during enable. Changing it later through the file or
        // /sproxy reload has no effect until the plugin is enabled again. The created object is
        // not kept in a field.
        if (this.getConfig().getBoolean("metrics")) {
            new Metrics(this);
        }

        // Registers this same instance as the listener. This is what lets Bukkit call the three
        // @EventHandler methods below; without it no login check, banner or message hiding would
        // happen.
        Bukkit.getServer().getPluginManager().registerEvents(this,
                this);

        getLogger().info("#######################################################");
        getLogger().info("##                  StopProxy 2.0                    ##");
        getLogger().info("##                 By ExampleAuthor                  ##");
        getLogger().info("##                 Status: ENABLED                   ##");
        getLogger().info("#######################################################");

    }

    /**
     * Logs the disabled banner, then asks the plugin manager to disable this plugin.
     */
    public void onDisable() {
        getLogger().info("#######################################################");
        getLogger().info("##                  StopProxy 2.0                    ##");
        getLogger().info("##                 By ExampleAuthor                  ##");
        getLogger().info("##                 Status: DISABLED                  ##");
        getLogger().info("#######################################################");
        Bukkit.getPluginManager().disablePlugin(this);
    }


    /**
     * Runs at HIGH priority. The banner goes only to the joining player, and the empty sendMessage
     * calls give blank lines around it.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();

        if (this.getConfig().getBoolean("welcomemsg")) {
            p.sendMessage("");
            p.sendMessage(ChatColor.GOLD + "--------------------------------------");
            p.sendMessage(ChatColor.GREEN + "  This server is protected by" + ChatColor.GOLD + " [StopProxy]");
            p.sendMessage("");
            p.sendMessage(ChatColor.GREEN + "  Developed by" + ChatColor.GOLD + " ExampleAuthor");
            p.sendMessage(ChatColor.GOLD + "--------------------------------------");
            p.sendMessage("");
        }

        // Replacing the join message with an empty one stops the server broadcasting the usual
        // join line to everyone.
        if (this.getConfig().getBoolean("hidejoin")) {
            event.setJoinMessage("");
        }
    }

    /**
     * Runs at MONITOR, the last priority Bukkit calls, so a disallow here sets the final login
     * result. Every setting is reread per login so that /sproxy toggles apply at once. The else-if
     * order matters: with maintenance on, a player without the bypass permission is refused with
     * no network call at all. A player who has the bypass still falls through to the proxy check
     * unless they also hold stopproxy.nocheck.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerLogin(PlayerLoginEvent event) {
        boolean maintenance = this.getConfig().getBoolean("maintenance");
        boolean protection = this.getConfig().getBoolean("protection");
        boolean notifyop = this.getConfig().getBoolean("notify-op");

        String MaintenanceMSG = this.getConfig().getString("MaintenanceMSG");
        String YesProxyMSG = this.getConfig().getString("YesProxyMSG");
        String NoProxyMSG = this.getConfig().getString("NoProxyMSG");
        String KickMSG = this.getConfig().getString("KickMSG");

        Player player = event.getPlayer();
        String playerip = event.getAddress().getHostAddress();

        if (maintenance && !player.hasPermission(new Permission("stopproxy.maintenance.bypass"))) {
            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, ChatColor.RED + MaintenanceMSG);
        } else if (protection && !player.hasPermission(new Permission("stopproxy.nocheck"))) {
            try {
                // Each of the connect and read phases waits at most 3000 ms before throwing
                // SocketTimeoutException. That is an IOException, so a slow or unreachable service
                // is handled by the warning branch below and does not refuse the login.
                URLConnection connection = new URL(this.getConfig().getString("check-url") + playerip).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                String risultato;
                // Only the first line of the response body is read. Try-with-resources closes the
                // reader and the underlying stream even when readLine throws.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    risultato = in.readLine();
                }
                // A null first line means the body was empty. Throwing here sends that case down
                // the same warning-and-admit path as a network failure, instead of hitting a
                // NullPointerException at the contains call.
                if (risultato == null) {
                    throw new IOException("empty answer");
                }
                // A positive result is any first line containing "si_pr" anywhere in it. Every
                // other answer, including unexpected text, takes the else branch and the player is
                // admitted.
                if (risultato.contains("si_pr")) {
                    Bukkit.getLogger().info(player.getName() + " (" + playerip + ") " + YesProxyMSG);
                    // The log line above is written whatever notify-op says. The flag is tested
                    // inside the loop for each online player, and only operators get the red
                    // notice.
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (notifyop) {
                            if (p.isOp()) {
                                p.sendMessage(ChatColor.RED + player.getName() + " (" + playerip + ") " + YesProxyMSG);
                            }
                        }
                    }
                    // KICK_BANNED refuses this login with KickMSG in red. The same text reaches
                    // the player whether or not autoban is on.
                    event.disallow(PlayerLoginEvent.Result.KICK_BANNED,
                            ChatColor.RED + KickMSG);
                    // With autoban-mode on, the address also goes on the server's IP ban list.
                    // That ban stays after autoban or protection is later switched off, because
                    // turning autoban off only changes the config key.
                    if (this.getConfig().getBoolean("autoban-mode")) {
                        Bukkit.getServer().banIP(playerip);
                    }
                } else {
                    // Clean result: operators get a green notice when notify-op is on, and the log
                    // line below is written in every case.
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (notifyop) {
                            if (p.isOp()) {
                                p.sendMessage(ChatColor.GREEN + player.getName() + " (" + playerip + ") " + NoProxyMSG);
                            }
                        }
                    }
                    Bukkit.getLogger().info(player.getName() + " (" + playerip + ") " + NoProxyMSG);
                }


            } catch (MalformedURLException e) {
            } catch (IOException e) {
                // Reached by timeouts, refused connections, the empty-body case above, and HTTP
                // error statuses, which getInputStream reports as IOException. The login is left
                // allowed and the warning names the player and address. A malformed check-url is
                // caught by the branch just above, which logs nothing and also leaves the login
                // allowed.
                Bukkit.getLogger().warning("Could not check " + player.getName() + " (" + playerip + "): " + e);
            }


        } else {
            // Reached when protection is off or the player holds stopproxy.nocheck, and
            // maintenance did not refuse them. The login result is left as it was.
            return;
        }
    }

    /**
     * Applies the same hidejoin flag to quits, so one toggle hides both join and quit broadcasts.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (this.getConfig().getBoolean("hidejoin")) {
            event.setQuitMessage("");
        }
    }


    /**
     * The outer guard needs both the command name sproxy and stopproxy.admin; every other sender
     * gets NoPermissionsMSG. Inside, dispatch depends on the argument count. Zero arguments shows
     * the banner. Two or more are "<setting> <on|off>" toggles, and words after the second are
     * ignored. Exactly one is getconfig, help or reload. Returning false makes Bukkit send the
     * command's usage text as well.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if (cmd.getName().equalsIgnoreCase("sproxy") && sender.hasPermission(new Permission("stopproxy.admin"))) {

            if (args.length == 0) {
                sender.sendMessage(ChatColor.GOLD + "------------STOPPROXY v2.0----------------");
                sender.sendMessage("");
                sender.sendMessage(ChatColor.GOLD + "Plugin by ExampleAuthor");
                sender.sendMessage("");
                sender.sendMessage(ChatColor.GOLD + "------------------------------------------");
                // Returns false after the banner, so the sender also sees Bukkit's usage text for
                // the command.
                return false;
            } else if (args.length > 1) {

                // Subcommand words and on/off are compared case-insensitively in this branch. For
                // example, "/sproxy Protection ON extra" enables protection.
                if (args[0].equalsIgnoreCase("protection") && sender.hasPermission(new Permission("stopproxy.admin"))) {
                    if (args[1].equalsIgnoreCase("on")) {
                        // Saving straight after set writes the value to disk. Without it, a later
                        // /sproxy reload would reread the file and discard the in-memory change.
                        this.getConfig().set("protection", true);
                        this.saveConfig();
                        sender.sendMessage(ChatColor.GOLD + "[StopProxy] Protection: " + ChatColor.GREEN + "Enabled!");
                        getLogger().info("Protection enabled");
                        return true;
                    } else if (args[1].equalsIgnoreCase("off")) {
                        this.getConfig().set("protection", false);
                        this.saveConfig();
                        sender.sendMessage(ChatColor.GOLD + "[StopProxy] Protection: " + ChatColor.RED + "Disabled!");
                        getLogger().info("Protection disabled");
                        return true;
                    } else {
                        // Any second word other than on or off prints the usage line for this
                        // setting and returns false, leaving the config untouched.
                        sender.sendMessage(ChatColor.GREEN + "/sproxy protection [ON/OFF] - Enable or Disable protection");
                        return false;
                    }

                } else if (args[0].equalsIgnoreCase("maintenance") && sender.hasPermission(new Permission("stopproxy.admin"))) {
                    if (args[1].equalsIgnoreCase("on")) {
                        // Turning maintenance on affects only later logins. Players already online
                        // are not removed by this command.
                        this.getConfig().set("maintenance", true);
                        this.saveConfig();
                        sender.sendMessage(ChatColor.GOLD + "[StopProxy] Maintenance Mode: " + ChatColor.GREEN + "Enabled!");
                        getLogger().info("Maintenance mode enabled");
                        return true;
                    } else if (args[1].equalsIgnoreCase("off")) {
                        this.getConfig().set("maintenance", false);
                        this.saveConfig();
                        sender.sendMessage(ChatColor.GOLD + "[StopProxy] Maintenance Mode: " + ChatColor.RED + "Disabled!");
                        getLogger().info("Maintenance mode disabled");
                        return true;
                    } else {
                        sender.sendMessage(ChatColor.GREEN + "/sproxy maintenance [ON/OFF] - Enable or Disable maintenance");
                        return false;
                    }
                } else if (args[0].equalsIgnoreCase("notify") && sender.hasPermission(new Permission("stopproxy.admin"))) {
                    if (args[1].equalsIgnoreCase("on")) {
                        // The word "notify" maps to the key notify-op, which controls whether
                        // operators are messaged about login checks.
                        this.getConfig().set("notify-op", true);
                        this.saveConfig();
                        sender.sendMessage(ChatColor.GOLD + "[StopProxy] Notifications : " + ChatColor.GREEN + "Enabled!");
                        getLogger().info("Notifications enabled");
                        return true;
                    } else if (args[1].equalsIgnoreCase("off")) {
                        this.getConfig().set("notify-op", false);
                        this.saveConfig();
                        sender.sendMessage(ChatColor.GOLD + "[StopProxy] Notifications : " + ChatColor.RED + "Disabled!");
                        getLogger().info("Notifications disabled");
                        return true;
                    } else {
                        sender.sendMessage(ChatColor.GREEN + "/sproxy notify [ON/OFF] - Enable or Disable notifications");
                        return false;
                    }
                } else if (args[0].equalsIgnoreCase("autoban") && sender.hasPermission(new Permission("stopproxy.admin"))) {
                    if (args[1].equalsIgnoreCase("on")) {
                        // The word "autoban" maps to the key autoban-mode. Turning it off stops
                        // new bans but does not lift bans already placed by the login handler.
                        this.getConfig().set("autoban-mode", true);
                        this.saveConfig();
                        sender.sendMessage(ChatColor.GOLD + "[StopProxy] Autoban Mode: " + ChatColor.GREEN + "Enabled!");
                        getLogger().info("Autoban mode enabled");
                        return true;
                    } else if (args[1].equalsIgnoreCase("off")) {
                        this.getConfig().set("autoban-mode", false);
                        this.saveConfig();
                        sender.sendMessage(ChatColor.GOLD + "[StopProxy] Autoban Mode: " + ChatColor.RED + "Disabled!");
                        getLogger().info("Autoban mode disabled");
                        return true;
                    } else {
                        sender.sendMessage(ChatColor.GREEN + "/sproxy autoban [ON/OFF] - Enable or Disable autoban");
                        return false;
                    }
                } else if (args[0].equalsIgnoreCase("welcomemsg") && sender.hasPermission(new Permission("stopproxy.admin"))) {
                    if (args[1].equalsIgnoreCase("on")) {
                        this.getConfig().set("welcomemsg", true);
                        this.saveConfig();
                        sender.sendMessage(ChatColor.GOLD + "[StopProxy] Welcome message: " + ChatColor.GREEN + "Enabled :D");
                        getLogger().info("Welcome message enabled");
                        return true;
                    } else if (args[1].equalsIgnoreCase("off")) {
                        this.getConfig().set("welcomemsg", false);
                        this.saveConfig();
                        sender.sendMessage(ChatColor.GOLD + "[StopProxy] Welcome message: " + ChatColor.RED + "Disabled :(");
                        getLogger().info("Welcome message disabled");
                        return true;
                    } else {
                        sender.sendMessage(ChatColor.GREEN + "/sproxy welcomemsg [ON/OFF] - Enable or Disable welcome message.");
                        return false;
                    }
                } else if (args[0].equalsIgnoreCase("hidejoin") && sender.hasPermission(new Permission("stopproxy.admin"))) {
                    if (args[1].equalsIgnoreCase("on")) {
                        // Here "on" means the join and quit lines are hidden, as the log text
                        // says, even though the reply to the sender only shows "on".
                        this.getConfig().set("hidejoin", true);
                        this.saveConfig();
                        sender.sendMessage(ChatColor.GOLD + "[StopProxy] Join / left messages set to: " + ChatColor.GREEN + "on");
                        getLogger().info("Join / left messages set to hidden!");
                        return true;
                    } else if (args[1].equalsIgnoreCase("off")) {
                        this.getConfig().set("hidejoin", false);
                        this.saveConfig();
                        sender.sendMessage(ChatColor.GOLD + "[StopProxy] Join / left messages set to: " + ChatColor.RED + "off");
                        getLogger().info("Join / left messages set to visible!");
                        return true;
                    } else {
                        sender.sendMessage(ChatColor.GREEN + "/sproxy hidejoin [ON/OFF] - Enable or Disable join and left messages.");
                        return false;
                    }
                } else {
                    // Reached when the first word matches no known setting while two or more
                    // arguments were given.
                    if (sender.hasPermission(new Permission("stopproxy.admin"))) {
                        sender.sendMessage(ChatColor.GOLD + "[StopProxy] " + ChatColor.RED + "Invalid command!");
                        return false;
                    } else {
                        sender.sendMessage(ChatColor.GOLD + "----------------STOPPROXY------------------");
                        sender.sendMessage("");
                        sender.sendMessage(ChatColor.RED + "You are not allowed to use this command!");
                        sender.sendMessage(ChatColor.GOLD + "Plugin by ExampleAuthor");
                        sender.sendMessage("");
                        sender.sendMessage(ChatColor.GOLD + "-------------------------------------------");
                        return false;
                    }
                }
            } else {

                if (cmd.getName().equalsIgnoreCase("sproxy") && sender.hasPermission(new Permission("stopproxy.admin"))) {

                    // These single-word subcommands are matched with equals, so they are
                    // case-sensitive, unlike the toggles. "/sproxy Reload" therefore ends at
                    // "Invalid command!".
                    if (args[0].equals("getconfig") && sender.hasPermission(new Permission("stopproxy.admin"))) {

                        sender.sendMessage(ChatColor.GOLD + "------------STOPPROXY v2.0-----------------");
                        sender.sendMessage("");
                        // Each setting is printed green when true and red when false. Metrics
                        // shows the stored key, not whether metrics were started at enable.
                        if (this.getConfig().getBoolean("protection")) {
                            sender.sendMessage(ChatColor.GOLD + "Protection: " + ChatColor.GREEN + this.getConfig().getBoolean("protection"));
                        } else {
                            sender.sendMessage(ChatColor.GOLD + "Protection: " + ChatColor.RED + this.getConfig().getBoolean("protection"));
                        }
                        if (this.getConfig().getBoolean("maintenance")) {
                            sender.sendMessage(ChatColor.GOLD + "Maintenance: " + ChatColor.GREEN + this.getConfig().getBoolean("maintenance"));
                        } else {
                            sender.sendMessage(ChatColor.GOLD + "Maintenance: " + ChatColor.RED + this.getConfig().getBoolean("maintenance"));
                        }
                        if (this.getConfig().getBoolean("autoban-mode")) {
                            sender.sendMessage(ChatColor.GOLD + "Autoban-Mode: " + ChatColor.GREEN + this.getConfig().getBoolean("autoban-mode"));
                        } else {
                            sender.sendMessage(ChatColor.GOLD + "Autoban-Mode: " + ChatColor.RED + this.getConfig().getBoolean("autoban-mode"));
                        }
                        if (this.getConfig().getBoolean("notify-op")) {
                            sender.sendMessage(ChatColor.GOLD + "Notify-op: " + ChatColor.GREEN + this.getConfig().getBoolean("notify-op"));
                        } else {
                            sender.sendMessage(ChatColor.GOLD + "Notify-op: " + ChatColor.RED + this.getConfig().getBoolean("notify-op"));
                        }
                        if (this.getConfig().getBoolean("welcomemsg")) {
                            sender.sendMessage(ChatColor.GOLD + "WelcomeMSG: " + ChatColor.GREEN + this.getConfig().getBoolean("welcomemsg"));
                        } else {
                            sender.sendMessage(ChatColor.GOLD + "WelcomeMSG: " + ChatColor.RED + this.getConfig().getBoolean("welcomemsg"));
                        }
                        if (this.getConfig().getBoolean("metrics")) {
                            sender.sendMessage(ChatColor.GOLD + "Metrics: " + ChatColor.GREEN + this.getConfig().getBoolean("metrics"));
                        } else {
                            sender.sendMessage(ChatColor.GOLD + "Metrics: " + ChatColor.RED + this.getConfig().getBoolean("metrics"));
                        }
                        if (this.getConfig().getBoolean("hidejoin")) {
                            sender.sendMessage(ChatColor.GOLD + "Hidejoin: " + ChatColor.GREEN + this.getConfig().getBoolean("hidejoin"));
                        } else {
                            sender.sendMessage(ChatColor.GOLD + "Hidejoin: " + ChatColor.RED + this.getConfig().getBoolean("hidejoin"));
                        }

                        sender.sendMessage("");
                        sender.sendMessage(ChatColor.GOLD + "------------------------------------------");

                        return true;


                    } else if (args[0].equals("help") && sender.hasPermission(new Permission("stopproxy.admin"))) {

                        // Help lists only the toggles and reload, not getconfig.
                        sender.sendMessage(ChatColor.GOLD + "-----------STOPPROXY v2.0----------------");
                        sender.sendMessage(ChatColor.GOLD + "by ExampleAuthor");
                        sender.sendMessage("");
                        sender.sendMessage(ChatColor.GREEN + "/sproxy protection [ON/OFF] - Enable or Disable protection");
                        sender.sendMessage(ChatColor.GREEN + "/sproxy maintenance [ON/OFF] - Enable or Disable maintenance");
                        sender.sendMessage(ChatColor.GREEN + "/sproxy autoban [ON/OFF] - Enable or Disable autoban");
                        sender.sendMessage(ChatColor.GREEN + "/sproxy notify [ON/OFF] - Enable or Disable notifications");
                        sender.sendMessage(ChatColor.GREEN + "/sproxy welcomemsg [ON/OFF] - Enable or Disable welcome message.");
                        sender.sendMessage(ChatColor.GREEN + "/sproxy reload - Reload plugin");
                        sender.sendMessage(ChatColor.GREEN + "/sproxy hidejoin [ON/OFF] - Enable or Disable join and left messages.");
                        sender.sendMessage("");
                        sender.sendMessage(ChatColor.GOLD + "------------------------------------------");
                        return true;

                    } else if (args[0].equals("reload") && sender.hasPermission(new Permission("stopproxy.admin"))) {
                        // Rereads the file and drops unsaved in-memory values. Every toggle saves
                        // at once, so this mainly picks up edits made to the file by hand. The
                        // next login or join sees the new values, but the metrics flag is not
                        // re-evaluated.
                        reloadConfig();
                        sender.sendMessage(ChatColor.GOLD + "[StopProxy] " + ChatColor.GREEN + "Config reloaded!");
                        return true;
                    } else {

                        if (sender.hasPermission(new Permission("stopproxy.admin"))) {
                            sender.sendMessage(ChatColor.GOLD + "[StopProxy] " + ChatColor.RED + "Invalid command!");
                            return false;
                        } else {
                            // The no-permission text comes from the NoPermissionsMSG key, so it
                            // can be changed in the config.
                            sender.sendMessage(ChatColor.RED + this.getConfig().getString("NoPermissionsMSG"));
                            return false;
                        }


                    }


                } else {
                    return false;
                }
            }
        } else {
            // Reached by any sender lacking stopproxy.admin, and by any command other than sproxy
            // routed to this executor. Both get the configured no-permission text and false.
            sender.sendMessage(ChatColor.RED + this.getConfig().getString("NoPermissionsMSG"));
            return false;
        }

    }

}
