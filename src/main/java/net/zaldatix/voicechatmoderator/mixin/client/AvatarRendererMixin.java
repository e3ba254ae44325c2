package net.zaldatix.voicechatmoderator.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.zaldatix.voicechatmoderator.client.audio.SpeakerSession;
import net.zaldatix.voicechatmoderator.client.audio.SpeakerSessionRegistry;
import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.zaldatix.voicechatmoderator.client.ui.NametagTranscriptRenderer;
import net.zaldatix.voicechatmoderator.client.ui.OverlayView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a loudness meter above the head of players who are speaking or have
 * spoken recently; the local player is skipped in first person.
 */
@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin {

    /**
     * Runs after the vanilla name display for every rendered avatar. Each early return leaves
     * vanilla rendering as it was.
     */
    @Inject(method = "submitNameDisplay", at = @At("TAIL"))
    private void voicechatmoderator$submitMeter(AvatarRenderState renderState, PoseStack poseStack,
                                                SubmitNodeCollector submitNodeCollector,
                                                CameraRenderState cameraRenderState,
                                                CallbackInfo callbackInfo) {
        VcmConfig config = VcmConfig.get();
        if (!config.headMeterEnabled) {
            return;
        }
        SpeakerSession session = voicechatmoderator$session(renderState);
        if (session == null) {
            return;
        }
        float level = OverlayView.meterLevel(session); // fades out after they stop talking
        // This uses the same 0.02 cutoff as the HUD bar, so both disappear at the same level.
        if (level <= 0.02f) {
            return;
        }

        // The push and pop pair keeps this translation from affecting anything submitted after the
        // meter.
        poseStack.pushPose();
        // The meter is raised half a block above the bounding-box height, turned to the camera and
        // scaled down to name-tag size, as the game does for name tags.
        poseStack.translate(0.0, renderState.boundingBoxHeight + 0.5, 0.0);
        poseStack.mulPose(cameraRenderState.orientation);
        poseStack.scale(0.025f, -0.025f, 0.025f);
        submitNodeCollector.submitText(
                poseStack,
                0.0f,
                0.0f,
                voicechatmoderator$meterLabel(level).getVisualOrderText(),
                true,
                Font.DisplayMode.SEE_THROUGH,
                renderState.lightCoords,
                0xFFFFFFFF,
                0,
                0
        );
        poseStack.popPose();
    }

    /**
     * Runs after the vanilla name display too and submits the speaker's latest transcript above
     * the meter while nametag transcripts are on.
     */
    @Inject(method = "submitNameDisplay", at = @At("TAIL"))
    private void voicechatmoderator$submitTranscript(AvatarRenderState renderState, PoseStack poseStack,
                                                     SubmitNodeCollector submitNodeCollector,
                                                     CameraRenderState cameraRenderState,
                                                     CallbackInfo callbackInfo) {
        SpeakerSession session = voicechatmoderator$session(renderState);
        String transcript = session == null ? null : NametagTranscriptRenderer.nametagText(session);
        if (transcript == null) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(0.0, renderState.boundingBoxHeight + 0.75, 0.0);
        poseStack.mulPose(cameraRenderState.orientation);
        poseStack.scale(0.025f, -0.025f, 0.025f);
        submitNodeCollector.submitText(poseStack, 0.0f, 0.0f, Component.literal(transcript).getVisualOrderText(), true,
                Font.DisplayMode.SEE_THROUGH, renderState.lightCoords, 0xFFFFFFFF, 0x40000000, 0);
        poseStack.popPose();
    }

    /**
     * The speaker session of the rendered avatar, or null for non-players, ids missing from the
     * level, players without a session, and the local player in first person.
     */
    @Unique
    private static SpeakerSession voicechatmoderator$session(AvatarRenderState renderState) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) {
            return null;
        }

        // The render state carries only an entity id, so the live entity is looked up. Non-players
        // and ids missing from the level are skipped.
        Entity entity = client.level.getEntity(renderState.id);
        if (!(entity instanceof Player player)) {
            return null;
        }
        boolean localPlayer = player.getUUID().equals(client.player.getUUID());
        // The local player's own meter is drawn only outside first person.
        if (localPlayer && client.options.getCameraType().isFirstPerson()) {
            return null;
        }

        return SpeakerSessionRegistry.get().get(player.getUUID());
    }

    @Unique
    private static Component voicechatmoderator$meterLabel(float level) {
        int segments = 8;
        // The count rounds up and is clamped to 1..8. A level of 0.3 gives ceil(2.4) = 3, and any
        // level that reaches here gives at least 1.
        int filledSegments = Math.max(1, Math.min(segments, (int) Math.ceil(level * segments)));
        String filled = "|".repeat(filledSegments);
        // Empty pips are dark grey (§8), so the filled count shows the level.
        String empty = "§8" + "|".repeat(segments - filledSegments);
        return Component.literal("[" + filled + empty + "]");
    }
}
