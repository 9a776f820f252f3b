/*
 * Holds the size limits and the immutable records that pass between the message store and its
 * clients. A Request carries one action and its arguments. A Reply returns lists of profiles,
 * contacts, chat summaries or messages, or a single chat or profile. The repository reads and
 * writes these records as JSON.
 */
package com.pelbelor.mobilenetworks.messages;

import java.util.List;

/** JSON records shared by the message plane. */
public final class MessageModel {
	/**
	 * Number of summaries returned by one list call, and of messages returned by one thread page.
	 */
	public static final int PAGE = 40;
	/**
	 * Messages stored per segment file: the message with sequence s lives in segment (s-1)/64, so
	 * sequences 1 to 64 are in segment 0 and 65 starts segment 1.
	 */
	public static final int SEGMENT = 64;
	public static final int MAX_TEXT = 1000;
	/**
	 * Cap on distinct conversations tracked in one inbox's read map, checked before a message
	 * opens a new conversation.
	 */
	public static final int MAX_CONTACTS = 1_000;
	public static final int MAX_PROFILES = 64;

	private MessageModel() {
	}

	public record Profile(String id, String server, String name, String photo, boolean verified, long created) {
	}

	/**
	 * For an operator chat, second is empty and profile holds the sending profile id. Count is the
	 * number of messages and preview is the start of the last one.
	 */
	public record Chat(String id, String first, String second, String profile, boolean respondible,
			long updated, int count, String preview) {
	}

	public record Message(int sequence, String sender, String text, long created) {
	}

	public record Contact(String id, String name, boolean online) {
	}

	public record Summary(String id, String profile, String peer, String name, String photo,
			boolean verified, boolean operator, boolean respondible, boolean online, int unread, String preview,
			long updated) {
	}

	public record Request(int request, String action, long pos, String target, String recipient, String text,
			String name, String photo, boolean verified, boolean respondible, int cursor) {
	}

	public record Reply(int request, String action, String error, List<Profile> profiles, List<Contact> contacts,
			List<Summary> chats, List<Message> messages, Summary chat, Profile profile, String media, int cursor) {
		/**
		 * Builds a failure reply with empty lists, no chat or profile, empty media and cursor 0.
		 */
		public static Reply error(int id, String action, String error) {
			return new Reply(id, action, error, List.of(), List.of(), List.of(), List.of(), null, null, "", 0);
		}
	}

	/**
	 * Cursor is the exclusive lower sequence of the returned messages; passing it back as before
	 * fetches the next older page.
	 */
	public record ThreadPage(Summary chat, List<Message> messages, int cursor) {
	}
}
