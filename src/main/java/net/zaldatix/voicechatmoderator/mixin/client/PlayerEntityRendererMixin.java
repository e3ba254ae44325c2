/*
 * After the renderer's method_4213 returns, the injected handler checks the config, resolves the
 * rendered entity to a class_1657, and looks up that player's SpeakerSession in the shared
 * registry. computeVisibleMeterLevel turns the session volume into a level from 0 to 1 that fades
 * after speech stops. buildMeterLabel turns that level into a bracketed bar of pipe characters,
 * coloured by meterColor. The bar is then handed to the render command queue as a label at the
 * player's label position.
 */
package net.zaldatix.voicechatmoderator.mixin.client;

import net.zaldatix.voicechatmoderator.client.audio.SpeakerSession;
import net.zaldatix.voicechatmoderator.client.audio.SpeakerSessionRegistry;
import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_11788;
import net.minecraft.class_12075;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a small "loudness meter" floating over the head of players that are currently speaking.
 *
 * <p>The bar fills up to 8 "pips" depending on speaker volume and fades out shortly after they
 * stop speaking.
 */
@Environment(EnvType.CLIENT)
@Mixin(net.minecraft.class_1007.class)
public abstract class PlayerEntityRendererMixin {

    @Unique
    private static final int LABEL_ORDER = 0;
    @Unique
    private static final int HEAD_METER_Y = -22;
    @Unique
    private static final int METER_SEGMENTS = 8;
    /**
     * A session that is not speaking shows its last boosted level, shrinking linearly to zero over
     * this many milliseconds after getLastSpeakTimeMs.
     */
    @Unique
    private static final int METER_LINGER_MS = 1400;
    /**
     * Raw volume is multiplied by this before clamping, so any volume of 0.25 or more fills the
     * whole bar.
     */
    @Unique
    private static final float METER_GAIN = 4.0F;

    /**
     * With require = 0, a missing target method does not fail loading; the meter is then simply
     * never drawn.
     */
    @Inject(
            method = "method_4213",
            at = @At("RETURN"),
            require = 0
    )
    private void vcm$renderHeadVolumeMeter(
            class_10055 playerEntityRenderState,
            class_4587 matrixStack,
            class_11659 orderedRenderCommandQueue,
            class_12075 cameraRenderState,
            CallbackInfo ci
    ) {
        VcmConfig cfg = VcmConfig.get();
        if (!cfg.headMeterEnabled) return;

        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;

        // The entity is found by the id stored in the render state, so anything that is not a
        // class_1657 is skipped.
        class_1297 entity = client.field_1687.method_8469(playerEntityRenderState.field_53528);
        if (!(entity instanceof class_1657 player)) return;

        // Skip the local player while in first-person view
        if (client.field_1724 != null
                && player.method_5667().equals(client.field_1724.method_5667())
                && client.field_1690.method_31044().method_31034()) {
            return;
        }

        SpeakerSession session = SpeakerSessionRegistry.get().get(player.method_5667());
        if (session == null) return;

        float meterLevel = computeVisibleMeterLevel(session);
        // buildMeterLabel always draws at least one pip, so without this cutoff the tail of a fade
        // would leave a one-pip bar showing until the level reached exactly zero.
        if (meterLevel <= 0.02F) return;

        // When field_53338 is null, the label is placed at the origin's x and z, half a unit above
        // field_53330.
        class_243 labelPos = playerEntityRenderState.field_53338 != null
                ? playerEntityRenderState.field_53338
                : new class_243(0.0, playerEntityRenderState.field_53330 + 0.5, 0.0);

        // Nothing is drawn unless the queue returns a class_11788 for LABEL_ORDER.
        Object submit = orderedRenderCommandQueue.method_73529(LABEL_ORDER);
        if (submit instanceof class_11788 labelCommandCollector) {
            labelCommandCollector.method_74770().method_74829(
                    matrixStack,
                    labelPos,
                    HEAD_METER_Y,
                    buildMeterLabel(meterLevel),
                    !playerEntityRenderState.field_53334,
                    playerEntityRenderState.field_61820,
                    playerEntityRenderState.field_53332,
                    cameraRenderState
            );
        }
    }

    @Unique
    private static float computeVisibleMeterLevel(SpeakerSession session) {
        // Clamped to 0..1. For example, volume 0.1 gives 0.4, and volume 0.3 gives 1.2, clamped to
        // 1.
        float boosted = Math.max(0.0F, Math.min(1.0F, session.getVolume() * METER_GAIN));
        if (session.isSpeaking()) return boosted;

        long age = System.currentTimeMillis() - session.getLastSpeakTimeMs();
        if (age >= METER_LINGER_MS) return 0.0F;

        // Example: 700 ms after speech with a boosted level of 0.4 gives fade 0.5 and a visible
        // level of 0.2.
        float fade = 1.0F - (age / (float) METER_LINGER_MS);
        return boosted * Math.max(0.0F, fade);
    }

    @Unique
    private static net.minecraft.class_2561 buildMeterLabel(float level) {
        // Level 0.2 gives ceil(1.6) = 2 filled and 6 empty. Level 0.03 gives ceil(0.24) = 1, and
        // the lower clamp keeps at least one pip.
        int filled = Math.max(1, Math.min(METER_SEGMENTS, (int) Math.ceil(level * METER_SEGMENTS)));
        int empty = Math.max(0, METER_SEGMENTS - filled);
        class_124 color = meterColor(level);
        return net.minecraft.class_2561.method_43473()
                .method_10852(net.minecraft.class_2561.method_43470("[").method_27692(class_124.field_1063))
                .method_10852(net.minecraft.class_2561.method_43470("|".repeat(filled)).method_27692(color))
                .method_10852(net.minecraft.class_2561.method_43470("|".repeat(empty)).method_27692(class_124.field_1063))
                .method_10852(net.minecraft.class_2561.method_43470("]").method_27692(class_124.field_1063));
    }

    /**
     * Thresholds are tested from highest to lowest and the first match wins, so 0.7 maps to
     * field_1065 and 0.3 falls through to field_1060.
     */
    @Unique
    private static class_124 meterColor(float level) {
        if (level >= 0.85F) return class_124.field_1061;
        if (level >= 0.65F) return class_124.field_1065;
        if (level >= 0.35F) return class_124.field_1054;
        return class_124.field_1060;
    }
}
