/*
 * Checks that ClientActionUtil sends text beginning with a slash as a command and other text as
 * chat. It also checks that joining a server runs the configured anti-cheat command only when
 * enabled and only once per cooldown. Results are read from the "[command]" and "[chat]" lines the
 * test game prints.
 */
package net.zaldatix.voicechatmoderator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.zaldatix.voicechatmoderator.client.util.ClientActionUtil;

/** Jobs 17 and 21: commands against chat, and the automatic anti-cheat command on joining. */
class ActionsTest {

    /**
     * Switching the auto command off here keeps it from firing on later tests' joins.
     */
    @AfterEach
    void leave() {
        VcmConfig.get().autoAnticheatEnabled = false;
        TestGame.run("leave");
    }

    @Test
    void slashTextIsSentAsCommandOtherTextAsChat() {
        TestGame.run("join chat.test Alice");
        List<String> out = captured(() -> {
            // The surrounding spaces are trimmed and the slash dropped, as the expected "[command]
            // playerinfo Steve" shows.
            assertTrue(ClientActionUtil.sendChatOrCommand(" /playerinfo Steve "));
            assertTrue(ClientActionUtil.sendChatOrCommand("hello"));
            // Blank input sends nothing and returns false, which is why the expected list has no
            // third line.
            assertFalse(ClientActionUtil.sendChatOrCommand("   "));
        });
        assertEquals(List.of("[command] playerinfo Steve", "[chat] hello"), out);
    }

    @Test
    void autoCommandOncePerCooldownAndNotWhenOff() {
        VcmConfig cfg = VcmConfig.get();
        TestGame.host();
        cfg.autoAnticheatEnabled = false;
        // With the feature off, a join prints no "[command]" line at all.
        assertTrue(TestGame.run("join ac.test Alice").stream().noneMatch(line -> line.startsWith("[command]")));
        TestGame.run("leave");
        cfg.autoAnticheatEnabled = true;
        cfg.autoAnticheatCommand = "/grim alerts";
        cfg.autoAnticheatCooldownSeconds = 60;
        // The printed command lacks the configured leading slash, just as manual commands do.
        assertTrue(TestGame.run("join ac.test Alice").contains("[command] grim alerts"));
        TestGame.run("leave");
        // Within the 60 s cooldown a join to a different server sends nothing, so the cooldown is
        // not kept per server.
        assertTrue(TestGame.run("join ac-2.test Alice").stream().noneMatch(line -> line.startsWith("[command]")));
    }

    private static List<String> captured(Runnable action) {
        java.io.PrintStream original = System.out;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before it is split into lines.
        System.setOut(new java.io.PrintStream(out, true));
        try {
            action.run();
        } finally {
            // Restored in finally so a failing assertion inside the action does not leave
            // System.out redirected.
            System.setOut(original);
        }
        return out.toString().lines().toList();
    }
}
