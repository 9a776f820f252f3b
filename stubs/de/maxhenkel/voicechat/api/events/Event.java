// Stand-in for Simple Voice Chat's Event (host stub): a voice chat event a listener may cancel.
package de.maxhenkel.voicechat.api.events;

public abstract class Event {
    private boolean cancelled;

    public void cancel() {
        // Any event can be cancelled here, unlike the API, where some cannot.
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
