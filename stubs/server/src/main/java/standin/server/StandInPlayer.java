// Stand-in server (no Paper server can be had here): a simulated player, online or not.
package standin.server;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.BanList;
import org.bukkit.entity.Player;

class StandInPlayer implements Player {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    private boolean op;
    private boolean whitelisted;
    boolean online;
    InetSocketAddress address;
    long firstPlayed;
    long lastPlayed;

    StandInPlayer(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public boolean isBanned() {
        return name != null && server.getBanList(BanList.Type.NAME).isBanned(name);
    }

    @Override
    public boolean isWhitelisted() {
        return whitelisted;
    }

    @Override
    public void setWhitelisted(boolean value) {
        whitelisted = value;
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public long getLastPlayed() {
        return lastPlayed;
    }

    @Override
    public boolean hasPlayedBefore() {
        return firstPlayed > 0;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public InetSocketAddress getAddress() {
        return online ? address : null;
    }

    /** No client is connected, so there is no round trip to measure. */
    @Override
    public int getPing() {
        return 0;
    }

    @Override
    public void kick(Component reason) {
        // Only a TextComponent's own content is passed on, so its children and styling are
        // dropped, and any other component goes as its toString. Paper kicks with the whole
        // component.
        server.quit(this, reason instanceof TextComponent text ? text.content() : String.valueOf(reason));
    }
}
