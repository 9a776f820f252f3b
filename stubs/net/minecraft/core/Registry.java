// Stand-in for the host (Minecraft): a registry, only named by keys here.
package net.minecraft.core;

public interface Registry<T> {
}
