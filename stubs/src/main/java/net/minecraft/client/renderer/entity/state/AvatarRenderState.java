// Stand-in for the render state of a player avatar.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

public class AvatarRenderState {
    public int id;
    public float boundingBoxHeight = 1.8f;
    public int lightCoords = 0xF000F0;
    public Component nameTag;
}
