// Stand-in for Simple Voice Chat's VoicechatServerStoppedEvent (host stub): the voice server has stopped.
package de.maxhenkel.voicechat.api.events;

public final class VoicechatServerStoppedEvent extends Event {
}
