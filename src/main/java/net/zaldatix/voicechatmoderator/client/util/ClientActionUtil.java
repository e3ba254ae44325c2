/*
 * Helpers for client UI actions: copyToClipboard puts a non-null string on the clipboard and
 * sendChatOrCommand sends trimmed text to the server, and each returns whether it acted.
 */
package net.zaldatix.voicechatmoderator.client.util;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientActionUtil {

    private static final Logger LOG = LoggerFactory.getLogger("VCM/ClientAction");

    private ClientActionUtil() {
    }

    public static boolean copyToClipboard(String value) {
        if (value == null) {
            return false;
        }
        Minecraft.getInstance().keyboardHandler.setClipboard(value);
        return true;
    }

    public static boolean sendChatOrCommand(String rawInput) {
        // A null input counts as empty, and trimming turns "  /spawn " into "/spawn".
        String message = rawInput == null ? "" : rawInput.trim();
        if (message.isEmpty() || Minecraft.getInstance().getConnection() == null) {
            LOG.debug("Could not send empty client action");
            return false;
        }
        // Commands go without their leading slash through sendCommand; other text is chat.
        if (message.startsWith("/")) {
            // "/spawn" is sent as the command "spawn".
            Minecraft.getInstance().getConnection().sendCommand(message.substring(1));
        } else {
            Minecraft.getInstance().getConnection().sendChat(message);
        }
        return true;
    }
}
