// Stand-in for the camera state handed to renderers.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
