// Stand-in for Minecraft's SimpleSoundInstance (host stub): a one-shot sound, e.g. an interface sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(SoundEvent sound, float pitch, float volume) implements SoundInstance {
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance(sound, pitch, 0.25F);
    }

    @Override
    public ResourceLocation getLocation() {
        return sound.getLocation();
    }
}
