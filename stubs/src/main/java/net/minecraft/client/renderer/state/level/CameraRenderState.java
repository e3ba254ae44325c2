// Stand-in for the camera state handed to renderers.
package net.minecraft.client.renderer.state.level;

import org.joml.Quaternionf;

public class CameraRenderState {
    /** The camera's rotation; name tags are turned by it to face the viewer. */
    public final Quaternionf orientation = new Quaternionf();
}
