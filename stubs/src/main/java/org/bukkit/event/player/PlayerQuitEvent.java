// Stand-in for the Bukkit API's PlayerQuitEvent: a player leaving; its quit message is broadcast unless empty.
package org.bukkit.event.player;

public class PlayerQuitEvent {
    private String quitMessage;

    public PlayerQuitEvent(String quitMessage) {
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() {
        return quitMessage;
    }

    public void setQuitMessage(String quitMessage) {
        this.quitMessage = quitMessage;
    }
}
