// Stand-in for Simple Voice Chat's ClientConfig (host stub): the client settings, kept in memory; save() stores every value as written.
package de.maxhenkel.voicechat.config;

import de.maxhenkel.voicechat.voice.client.MicrophoneActivationType;

import java.util.ArrayList;
import java.util.List;

public final class ClientConfig {
    private final List<Entry<?>> entries = new ArrayList<>();
    public final Entry<Boolean> hideIcons = new Entry<>(false);
    public final Entry<Boolean> showHudIcons = new Entry<>(true);
    public final Entry<Boolean> showGroupHud = new Entry<>(true);
    public final Entry<Boolean> showNametagIcons = new Entry<>(true);
    public final Entry<MicrophoneActivationType> microphoneActivationType = new Entry<>(MicrophoneActivationType.PTT);
    public final Entry<Boolean> muted = new Entry<>(false);
    public final Entry<Boolean> disabled = new Entry<>(false);
    public final Entry<Boolean> onboardingFinished = new Entry<>(false);

    public final class Entry<T> {
        private T value, saved;

        private Entry(T value) {
            this.value = saved = value;
            entries.add(this);
        }

        public T get() {
            return value;
        }

        public void set(T next) {
            value = next;
        }

        /** Writes the whole config, as the file holds it. */
        public void save() {
            for (Entry<?> entry : entries) entry.store();
        }

        /** The value last written by save(). */
        public T saved() {
            return saved;
        }

        private void store() {
            saved = value;
        }
    }
}
