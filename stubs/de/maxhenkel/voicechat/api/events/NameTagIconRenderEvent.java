// Stand-in for Simple Voice Chat's NameTagIconRenderEvent (host stub): the client is about to draw a voice icon on a name tag.
package de.maxhenkel.voicechat.api.events;

public final class NameTagIconRenderEvent extends Event {
}
