// Stand-in for the Bukkit API's CommandSender: the console or a player.
package org.bukkit.command;

import org.bukkit.permissions.Permission;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(Permission permission);
}
