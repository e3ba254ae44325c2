// Stand-in for the game client (Minecraft), written from the mod's own calls: one object whose fields the host sets.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    /**
     * The game sizes its GUI from the window and GUI scale; in this stub the size is fixed.
     */
    public static final int GUI_WIDTH = 1360;
    public static final int GUI_HEIGHT = 820;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private ClientPacketListener connection;
    private ServerData currentServer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /** Host side: the joined world, or all null after leaving. */
    public void setWorld(ClientPacketListener connection, ServerData server, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        this.currentServer = server;
        this.level = level;
        this.player = player;
    }

    /**
     * The old screen is not notified, unlike the game's setScreen.
     */
    public void setScreenAndShow(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(GUI_WIDTH, GUI_HEIGHT);
        }
    }
}
