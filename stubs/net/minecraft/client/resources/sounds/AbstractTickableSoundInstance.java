// Stand-in for Minecraft's AbstractTickableSoundInstance (host stub): a sound with its play settings and a per-tick hook.
package net.minecraft.client.resources.sounds;

import java.util.random.RandomGenerator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractTickableSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected final RandomGenerator random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected boolean relative;
    protected boolean looping;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomGenerator random) {
        this.sound = sound;
        this.source = source;
        this.random = random;
    }

    @Override
    public ResourceLocation getLocation() {
        return sound.getLocation();
    }

    public abstract void tick();
}
