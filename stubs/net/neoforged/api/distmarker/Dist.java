// Stand-in for the host (NeoForge): which side the code runs on.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
