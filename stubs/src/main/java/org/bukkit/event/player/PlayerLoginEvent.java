// Stand-in for the Bukkit API's PlayerLoginEvent: a player logging in, which a handler may refuse.
package org.bukkit.event.player;

import java.net.InetAddress;

import org.bukkit.entity.Player;

public class PlayerLoginEvent {
    public enum Result {
        ALLOWED, KICK_BANNED, KICK_OTHER
    }

    private final Player player;
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    /**
     * Bukkit's constructor also takes the hostname the player connected with.
     */
    public PlayerLoginEvent(Player player, InetAddress address) {
        this.player = player;
        this.address = address;
    }

    public Player getPlayer() {
        return player;
    }

    public InetAddress getAddress() {
        return address;
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
