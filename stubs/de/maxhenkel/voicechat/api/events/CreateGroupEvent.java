// Stand-in for Simple Voice Chat's CreateGroupEvent (host stub): a player is creating a group; cancelling forbids it.
package de.maxhenkel.voicechat.api.events;

public final class CreateGroupEvent extends Event {
}
