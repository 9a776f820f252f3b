// Stand-in for Minecraft's ServerData (host stub): the address of a multiplayer server; the stand-in only plays single player, so none exists.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;
}
