// Stand-in for the Bukkit API's Server: the members the plug-in calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    void banIP(String address);

    Collection<? extends Player> getOnlinePlayers();
}
