package it.velreza.sproxy;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the usage-statistics client that the plug-in bundles. The real client needs a service id issued
 * on sign-up and a server that can't be reached, so this one only says that metrics is on and sends nothing.
 */
public class Metrics {

    public Metrics(JavaPlugin plugin) {
        plugin.getLogger().info("Metrics enabled (stand-in: nothing is sent)");
    }
}
