// Stand-in for the game's player renderer: submits the name tag above the avatar.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * Ignores the camera argument; the game's renderer turns the tag by its orientation.
 */
public class AvatarRenderer {
    public void submitNameDisplay(AvatarRenderState renderState, PoseStack poseStack,
                                  SubmitNodeCollector submitNodeCollector, CameraRenderState cameraRenderState) {
        if (renderState.nameTag == null) return;
        poseStack.pushPose();
        poseStack.translate(0.0, renderState.boundingBoxHeight + 0.5, 0.0);
        submitNodeCollector.submitText(poseStack, 0f, 0f, renderState.nameTag.getVisualOrderText(), false,
                Font.DisplayMode.NORMAL, renderState.lightCoords, 0xFFFFFFFF, 0x40000000, 0);
        poseStack.popPose();
    }
}
