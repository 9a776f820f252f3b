// Stand-in for Minecraft's SoundManager (host stub): plays nothing, but remembers every sound played, in order, and which are still playing.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    /** Every sound passed to play(), oldest first. */
    public List<SoundInstance> played() {
        return List.copyOf(played);
    }

    /** The sounds played and not stopped yet (the stand-in never ends a sound by itself). */
    public List<SoundInstance> playing() {
        return List.copyOf(playing);
    }
}
