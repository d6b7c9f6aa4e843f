// Stand-in for the Bukkit API's JavaPlugin: a plug-in's main class, with its logger and its
// configuration in <plugins folder>/<name>/config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private String name;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server that loads the plug-in, before onLoad. */
    public void init(String name, File dataFolder) {
        this.name = name;
        this.config = new FileConfiguration(new File(dataFolder, "config.yml"));
        config.load();
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    /** Calls onEnable or onDisable when the state changes; the new state holds while they run. */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public void saveConfig() {
        config.save();
    }

    public void reloadConfig() {
        config.load();
    }
}
