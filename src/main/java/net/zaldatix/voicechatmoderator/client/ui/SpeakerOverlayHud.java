/*
 * Draws the voice chat HUD box each frame. register adds extract as the last HUD element; extract
 * reads the config, takes OverlayView's player selection capped at overlayMaxEntries, and lays the
 * entries out in one column with transcripts when speech-to-text is active, or in two columns
 * otherwise. Each entry shows a name with an active marker and a loudness bar from
 * OverlayView.meterLevel, plus a recent transcript in one-column mode, and a status line with the
 * entry count closes the box.
 */
package net.zaldatix.voicechatmoderator.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.zaldatix.voicechatmoderator.client.audio.SpeakerSession;
import net.zaldatix.voicechatmoderator.client.audio.SpeakerSessionRegistry;
import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.zaldatix.voicechatmoderator.client.stt.SttManager;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class SpeakerOverlayHud {
    private static final Identifier ID = Identifier.fromNamespaceAndPath("voicechatmoderator", "overlay");

    private static final int CONTENT_WIDTH  = 360;
    private static final int ENTRY_HEIGHT   = 11;
    private static final int STATUS_HEIGHT  = 10;
    private static final int PADDING        = 4;
    private static final int BAR_WIDTH      = 28;
    private static final int BAR_HEIGHT     = 4;

    private SpeakerOverlayHud() {
    }

    public static void register() {
        HudElementRegistry.addLast(ID, SpeakerOverlayHud::extract);
    }

    private static void extract(GuiGraphicsExtractor graphics, DeltaTracker tickDelta) {
        VcmConfig config = VcmConfig.get();
        Minecraft client = Minecraft.getInstance();
        if (!config.overlayEnabled || client.player == null) return;

        // The selection is copied into a new list so that cutting it to maxEntries works on a
        // local list and never on the list OverlayView returned.
        List<SpeakerSession> players = new ArrayList<>(OverlayView.selectPlayers(config, SpeakerSessionRegistry.get()));
        int maxEntries = Math.max(1, config.overlayMaxEntries);
        if (players.size() > maxEntries) players = new ArrayList<>(players.subList(0, maxEntries));

        boolean transcriptEnabled = SttManager.get().isActive();
        // Without transcripts two entries share a row, rounded up: 5 players give (5 + 1) / 2 = 3
        // rows, while with transcripts 5 players take 5 rows.
        int rowCount = transcriptEnabled ? players.size() : (players.size() + 1) / 2;
        // The height covers the padding above and below, each row and the status line: 3 rows give
        // 10 + 8 + 33 = 51 units before scaling.
        int contentH = STATUS_HEIGHT + PADDING * 2 + rowCount * ENTRY_HEIGHT;

        // The anchor is the corner from which overlayX/overlayY count; the box is scaled from that
        // corner, so everything below draws at 0,0 in the scaled pose.
        float scale = config.overlayScale;
        boolean right = config.overlayAnchor == VcmConfig.OverlayAnchor.TOP_RIGHT || config.overlayAnchor == VcmConfig.OverlayAnchor.BOTTOM_RIGHT;
        boolean bottom = config.overlayAnchor == VcmConfig.OverlayAnchor.BOTTOM_LEFT || config.overlayAnchor == VcmConfig.OverlayAnchor.BOTTOM_RIGHT;
        graphics.pose().pushMatrix();
        // For right or bottom anchors the scaled box size is subtracted, so overlayX/overlayY
        // measure the gap from that screen edge: width 480, overlayX 10 and scale 0.5 put the box
        // at 480 - 10 - 180 = 290.
        graphics.pose().translate(right ? graphics.guiWidth() - config.overlayX - CONTENT_WIDTH * scale : config.overlayX,
                bottom ? graphics.guiHeight() - config.overlayY - contentH * scale : config.overlayY);
        graphics.pose().scale(scale, scale);
        int overlayX = 0;
        int overlayY = 0;

        graphics.fill(overlayX, overlayY, overlayX + CONTENT_WIDTH, overlayY + contentH, 0xAA000000);

        for (int i = 0; i < players.size(); i++) {
            SpeakerSession p = players.get(i);
            boolean active = OverlayView.isRecentlyActive(p);
            // In two-column mode even indexes go left and odd ones right, so index 3 lands in
            // column 1 of row 1.
            int column = transcriptEnabled ? 0 : (i % 2);
            int px = overlayX + PADDING + column * (CONTENT_WIDTH / 2);
            int py = overlayY + PADDING + (transcriptEnabled ? i : (i / 2)) * ENTRY_HEIGHT;

            int nameColor = active ? 0xFF55FF55 : 0xFFCCCCCC;
            String prefix = active ? "● " : "○ ";
            graphics.text(client.font, Component.literal(prefix + p.getPlayerName()), px, py, nameColor, false);

            int columnEnd = px + CONTENT_WIDTH / 2 - PADDING;
            // With transcripts the bar sits at the right edge of the whole box, leaving room for
            // text; otherwise it ends at the right of its own half column.
            int bx = transcriptEnabled ? (overlayX + CONTENT_WIDTH - PADDING - BAR_WIDTH) : (columnEnd - BAR_WIDTH);
            int by = py + 2;
            graphics.fill(bx, by, bx + BAR_WIDTH, by + BAR_HEIGHT, 0xFF333333);

            float barFill = OverlayView.meterLevel(p);
            // Levels of 0.02 or less leave the bar empty, and any fill above that is at least one
            // unit wide.
            if (barFill > 0.02f) {
                int barW = Math.max(1, (int) (BAR_WIDTH * barFill));
                graphics.fill(bx, by, bx + barW, by + BAR_HEIGHT, 0xFF55FF55);
            }

            String transcript = p.getLastTranscript();
            // A transcript shows only within 10 seconds of its time stamp; partial ones get a
            // leading ellipsis and amber colour, final ones grey.
            if (transcriptEnabled && transcript != null && !transcript.isBlank()
                    && (System.currentTimeMillis() - p.getLastTranscriptTimeMs() < 10_000L)) {
                int textX = overlayX + 120;
                // The text runs from a fixed x of 120 to just before the bar; if that gap is zero
                // or less, trimToWidth returns the text untrimmed.
                int availableWidth = bx - textX - PADDING;
                if (!p.isTranscriptFinal()) transcript = "… " + transcript;
                transcript = trimToWidth(client, transcript, availableWidth);
                graphics.text(client.font, Component.literal(transcript), textX, py,
                        p.isTranscriptFinal() ? 0xFFCCCCCC : 0xFFFFE082, false);
            }
        }

        // Status line sits below the last row of entries.
        graphics.text(client.font, Component.literal("VCM [" + players.size() + "]"),
                overlayX + PADDING, overlayY + PADDING + rowCount * ENTRY_HEIGHT + 2, 0xFFAAAAAA, false);
        // Pops the matrix pushed before the translate; the early return happens before the push,
        // so every push is matched.
        graphics.pose().popMatrix();
    }

    /**
     * Drops characters from the end until the rest plus "..." fits maxWidth, measuring with the
     * game font; returns an empty string when even "..." alone is too wide.
     */
    private static String trimToWidth(Minecraft client, String value, int maxWidth) {
        if (maxWidth <= 0 || client.font.width(value) <= maxWidth) return value;
        String suffix = "...";
        int end = value.length();
        while (end > 0 && client.font.width(value.substring(0, end) + suffix) > maxWidth) end--;
        return end == 0 ? "" : value.substring(0, end) + suffix;
    }
}
