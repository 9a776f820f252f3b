// Stand-in for the host (Minecraft): the settings a client reports, here its language.
package net.minecraft.server.level;

public record ClientInformation(String language) {
}
