// Stand-in for Minecraft's SoundInstance (host stub): a sound to play, named by its sound event id.
package net.minecraft.client.resources.sounds;

import java.util.Random;
import java.util.random.RandomGenerator;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    static RandomGenerator createUnseededRandom() {
        return new Random();
    }

    enum Attenuation {
        NONE, LINEAR
    }
}
