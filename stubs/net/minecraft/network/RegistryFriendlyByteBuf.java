// Stand-in for the host (Minecraft): the packet buffer handed to play payload codecs.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Carries no registry access, unlike the game's buffer.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
