// Stand-in for Simple Voice Chat's JoinGroupEvent (host stub): a player is joining a group; cancelling forbids it.
package de.maxhenkel.voicechat.api.events;

public final class JoinGroupEvent extends Event {
}
