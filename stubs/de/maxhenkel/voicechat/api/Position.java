// Stand-in for Simple Voice Chat's Position (host stub): a point in the world.
package de.maxhenkel.voicechat.api;

/**
 * A record here; the public API's Position is an interface.
 */
public record Position(double x, double y, double z) {
}
