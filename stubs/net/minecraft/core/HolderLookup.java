// Stand-in for the host (Minecraft): registry access handed to saved data.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
