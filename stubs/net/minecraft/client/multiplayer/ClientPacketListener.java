// Stand-in for Minecraft's ClientPacketListener (host stub): the client's connection to the server; it exists only while logged in.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
