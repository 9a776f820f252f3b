/*
 * Keeps profiles, chats, per-actor inboxes and segmented message logs as JSON files under one root
 * directory, with small least-recently-used caches in front. Every send goes through append, which
 * builds the new chat state and its segment and writes them to pending.json; commit then applies
 * that journal to the segment, the chat file and both inboxes before deleting it. The constructor
 * replays a leftover journal so an interrupted send completes at the next start. Actors are player
 * UUIDs or "s:"-prefixed server ids, while operator profiles send as "p:" plus the profile id.
 * Photos are held per owner in staging until a profile claims them.
 */
package com.pelbelor.mobilenetworks.messages;

import com.google.gson.Gson;
import com.pelbelor.mobilenetworks.gram.GramImages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** File-backed messaging store. */
public final class MessageRepository {
	private static final Gson JSON = new Gson();

	private final Path root;
	/**
	 * The access-order flag makes get and put move an entry to the end, so trim, which removes
	 * from the front, evicts the least recently used entries.
	 */
	private final LinkedHashMap<String, MessageModel.Chat> chats = new LinkedHashMap<>(128, 0.75f, true);
	private final LinkedHashMap<String, Inbox> inboxes = new LinkedHashMap<>(128, 0.75f, true);
	private final LinkedHashMap<String, MessageModel.Profile> profiles = new LinkedHashMap<>(128, 0.75f, true);
	/**
	 * Maps a staged photo id to its owner string; it lives only in memory, which is why the
	 * constructor clears leftover staging files.
	 */
	private final Map<String, String> staged = new HashMap<>();

	/**
	 * In read, each chat id maps to how many of its messages the actor has seen; threads keeps the
	 * latest copy of each chat for listing.
	 */
	private static final class Inbox {
		Map<String, Integer> read = new LinkedHashMap<>();
		Map<String, MessageModel.Chat> threads = new LinkedHashMap<>();
	}

	public MessageRepository(Path root) throws IOException {
		this.root = root;
		Files.createDirectories(root);
		// A journal left behind means the last send may be half applied; re-running commit
		// rewrites the same files and finishes it.
		Commit pending = read(root.resolve("pending.json"), Commit.class, null);
		if (pending != null) {
			commit(pending);
		}
		Path staging = root.resolve("staging");
		if (Files.isDirectory(staging)) {
			try (var stream = Files.list(staging)) {
				for (Path file : stream.toList()) {
					// Only files named like the UUID.jpg names that stage produces are removed.
					if (file.getFileName().toString().matches("[0-9a-f-]{36}\\.jpg")) {
						Files.deleteIfExists(file);
					}
				}
			}
		}
	}

	/**
	 * Returns the canonical lowercase form. Any parse failure, null included, becomes an
	 * IllegalArgumentException, so ids built into file paths are always UUID-shaped.
	 */
	public static String uuid(String value) {
		try {
			return UUID.fromString(value).toString();
		} catch (Exception ex) {
			throw new IllegalArgumentException("Identificacion no valida.");
		}
	}

	/**
	 * Rejects null, blank, text longer than max in UTF-16 units, and every control character
	 * except newline (tabs and carriage returns too). The length is checked before trimming.
	 */
	private static String text(String value, int max) {
		if (value == null || value.isBlank() || value.length() > max
				|| value.codePoints().anyMatch(c -> Character.isISOControl(c) && c != '\n')) {
			throw new IllegalArgumentException("Texto vacio o demasiado largo.");
		}
		return value.trim();
	}

	private Path path(String folder, String id) {
		return root.resolve(folder).resolve(uuid(id) + ".json");
	}

	private <T> T read(Path path, Class<T> type, T fallback) throws IOException {
		return Files.exists(path) ? JSON.fromJson(Files.readString(path), type) : fallback;
	}

	private void write(Path file, Object data) throws IOException {
		writeBytes(file, JSON.toJson(data).getBytes(StandardCharsets.UTF_8));
	}

	private static void writeBytes(Path file, byte[] data) throws IOException {
		Files.createDirectories(file.getParent());
		// Writing to a sibling temp file and renaming it means readers never see a half-written
		// file; it falls back to a plain replace where atomic rename is unsupported.
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.write(tmp, data);
		try {
			Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException ex) {
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Keeps each cache at no more than 128 entries.
	 */
	private static <T> void trim(LinkedHashMap<String, T> cache) {
		while (cache.size() > 128) {
			cache.remove(cache.keySet().iterator().next());
		}
	}

	private Inbox inbox(String actor) throws IOException {
		// Server actors "s:<uuid>" map to files named "s_<uuid>"; any other actor must itself be a
		// UUID.
		String key = actor.startsWith("s:") ? "s_" + uuid(actor.substring(2)) : uuid(actor);
		Inbox value = inboxes.get(key);
		if (value == null) {
			// A missing file gives a fresh empty inbox, which is cached but stays on disk only
			// after saveInbox.
			value = read(root.resolve("inboxes").resolve(key + ".json"), Inbox.class, new Inbox());
			inboxes.put(key, value);
			trim(inboxes);
		}
		return value;
	}

	private void saveInbox(String actor, Inbox value) throws IOException {
		String key = actor.startsWith("s:") ? "s_" + uuid(actor.substring(2)) : uuid(actor);
		write(root.resolve("inboxes").resolve(key + ".json"), value);
	}

	private MessageModel.Chat chat(String id) throws IOException {
		id = uuid(id);
		MessageModel.Chat value = chats.get(id);
		if (value == null) {
			// A missing chat yields null and is not cached, so callers can create it.
			value = read(path("chats", id), MessageModel.Chat.class, null);
			if (value != null) {
				chats.put(id, value);
				trim(chats);
			}
		}
		return value;
	}

	private void save(MessageModel.Chat chat) throws IOException {
		write(path("chats", chat.id()), chat);
		chats.put(chat.id(), chat);
		trim(chats);
	}

	private MessageModel.Profile profile(String id) throws IOException {
		id = uuid(id);
		MessageModel.Profile value = profiles.get(id);
		if (value == null) {
			value = read(path("profiles", id), MessageModel.Profile.class, null);
			if (value != null) {
				profiles.put(id, value);
				trim(profiles);
			}
		}
		// Unlike chat, a missing profile is an error.
		if (value == null) {
			throw new IllegalArgumentException("Perfil no disponible.");
		}
		return value;
	}

	public List<MessageModel.Profile> profiles(String server) throws IOException {
		// The server's file lists its profile ids in creation order; with no file, the result is
		// empty.
		String[] ids = read(path("servers", server), String[].class, new String[0]);
		List<MessageModel.Profile> result = new ArrayList<>();
		for (String id : ids) {
			result.add(profile(id));
		}
		return List.copyOf(result);
	}

	public MessageModel.Profile createProfile(String server, String owner, String name, String photo,
			boolean verified) throws IOException {
		server = uuid(server);
		List<MessageModel.Profile> all = profiles(server);
		if (all.size() >= MessageModel.MAX_PROFILES) {
			throw new IllegalArgumentException("Limite de 64 perfiles por servidor.");
		}
		// The name must be 1 to 32 characters, a single line, and unique within the server
		// ignoring case.
		String clean = text(name, 32);
		if (clean.contains("\n")) {
			throw new IllegalArgumentException("El nombre debe ocupar una sola linea.");
		}
		if (all.stream().anyMatch(p -> p.name().equalsIgnoreCase(clean))) {
			throw new IllegalArgumentException("Ya existe ese perfil en este servidor.");
		}
		// An empty photo means none; otherwise the id must have been staged by this same owner.
		if (photo == null || (!photo.isEmpty() && !owner.equals(staged.get(photo)))) {
			throw new IllegalArgumentException("Foto no autorizada.");
		}
		MessageModel.Profile profile = new MessageModel.Profile(
				UUID.randomUUID().toString(), server, clean, photo, verified, System.currentTimeMillis());
		if (!photo.isEmpty()) {
			Files.createDirectories(root.resolve("media"));
			// The photo moves into media before the profile is written, so a stored profile only
			// names a photo that is already in place.
			Files.move(root.resolve("staging").resolve(photo + ".jpg"), root.resolve("media").resolve(photo + ".jpg"),
					StandardCopyOption.REPLACE_EXISTING);
		}
		write(path("profiles", profile.id()), profile);
		List<String> ids = new ArrayList<>(all.stream().map(MessageModel.Profile::id).toList());
		ids.add(profile.id());
		write(path("servers", server), ids);
		profiles.put(profile.id(), profile);
		trim(profiles);
		// The staging claim is released only after every write has succeeded.
		if (!photo.isEmpty()) {
			staged.remove(photo);
		}
		return profile;
	}

	public String stage(String owner, byte[] bytes) throws IOException {
		// Each owner may hold at most four staged photos.
		if (staged.values().stream().filter(owner::equals).count() >= 4) {
			throw new IllegalArgumentException("Demasiadas fotos pendientes.");
		}
		String id = UUID.randomUUID().toString();
		// The stored bytes are whatever GramImages.validate returns.
		writeBytes(root.resolve("staging").resolve(id + ".jpg"), GramImages.validate(bytes));
		staged.put(id, owner);
		return id;
	}

	public void discard(String owner) throws IOException {
		// Matching ids are collected into a list first, because removing from staged while
		// streaming over it would throw ConcurrentModificationException.
		for (String id : staged.entrySet().stream().filter(e -> e.getValue().equals(owner))
				.map(Map.Entry::getKey).toList()) {
			Files.deleteIfExists(root.resolve("staging").resolve(id + ".jpg"));
			staged.remove(id);
		}
	}

	public void discardPlayer(String player) throws IOException {
		// Owners of the form player + "/" + suffix all belong to this player; distinct stops an
		// owner with several photos being discarded twice.
		for (String owner : staged.values().stream().filter(v -> v.startsWith(player + "/")).distinct().toList()) {
			discard(owner);
		}
	}

	private MessageModel.Chat authorized(String actor, String id) throws IOException {
		MessageModel.Chat c = chat(id);
		if (c == null) {
			throw new IllegalArgumentException("Conversacion no disponible.");
		}
		// In a private chat, either participant may access it. In an operator chat, only the
		// player (first) or the profile's server actor may.
		boolean allowed = c.profile().isEmpty()
				? actor.equals(c.first()) || actor.equals(c.second())
				: actor.equals(c.first()) || actor.equals("s:" + profile(c.profile()).server());
		if (!allowed) {
			throw new IllegalArgumentException("No tienes acceso a esta conversacion.");
		}
		return c;
	}

	private MessageModel.Summary summary(String actor, MessageModel.Chat c, Map<String, String> names,
			Set<String> online, int seen) throws IOException {
		boolean operator = !c.profile().isEmpty();
		boolean administrative = actor.startsWith("s:");
		MessageModel.Profile p = operator ? profile(c.profile()) : null;
		// In an operator chat the peer is always the player. The player sees the profile's name,
		// while the server sees the player's name from names, falling back to "Jugador".
		String peer = operator ? c.first() : actor.equals(c.first()) ? c.second() : c.first();
		String name = operator && !administrative ? p.name() : names.getOrDefault(peer, "Jugador");
		// Unread is count minus seen, clamped at zero.
		return new MessageModel.Summary(c.id(), c.profile(), peer, name, p == null ? "" : p.photo(),
				p != null && p.verified(), operator, c.respondible(), online.contains(peer),
				Math.max(0, c.count() - seen), c.preview(), c.updated());
	}

	public List<MessageModel.Summary> list(String actor, Map<String, String> names, Set<String> online, int offset)
			throws IOException {
		Inbox box = inbox(actor);
		List<MessageModel.Chat> all = new ArrayList<>(box.threads.values());
		// Newest first by last update; the offset then pages through in steps of PAGE, with a
		// negative offset treated as 0.
		all.sort(Comparator.comparingLong(MessageModel.Chat::updated).reversed());
		List<MessageModel.Summary> result = new ArrayList<>();
		for (MessageModel.Chat c : all.stream().skip(Math.max(0, offset)).limit(MessageModel.PAGE).toList()) {
			// Each entry is reloaded through authorized, so the summary uses the current stored
			// chat and fails if access has been lost.
			result.add(summary(actor, authorized(actor, c.id()), names, online,
					box.read.getOrDefault(c.id(), 0)));
		}
		return List.copyOf(result);
	}

	public int unread(String actor) throws IOException {
		Inbox box = inbox(actor);
		int count = 0;
		for (MessageModel.Chat c : box.threads.values()) {
			count += Math.max(0, c.count() - box.read.getOrDefault(c.id(), 0));
		}
		return count;
	}

	public MessageModel.ThreadPage page(String actor, String id, int before, boolean markRead,
			Map<String, String> names, Set<String> online) throws IOException {
		MessageModel.Chat c = authorized(actor, id);
		// If before is 0 or less, the page is the newest one. For example, count 100 gives end 100
		// and start 60, returning sequences 61 to 100 from segments 0 and 1.
		int end = before <= 0 ? c.count() : Math.min(before, c.count());
		int start = Math.max(0, end - MessageModel.PAGE);
		List<MessageModel.Message> result = new ArrayList<>();
		// The upper bound uses max(start, end-1) so an empty chat (end 0) still scans segment 0
		// instead of a negative one.
		for (int segment = start / MessageModel.SEGMENT; segment <= Math.max(start, end - 1)
				/ MessageModel.SEGMENT; segment++) {
			for (MessageModel.Message m : segment(c.id(), segment)) {
				if (m.sequence() > start && m.sequence() <= end) {
					result.add(m);
				}
			}
		}
		Inbox box = inbox(actor);
		// Only a view of the newest page can mark the chat read, and the inbox is rewritten only
		// when its read count actually changes.
		if (markRead && before <= 0 && box.read.getOrDefault(c.id(), 0) != c.count()) {
			box.read.put(c.id(), c.count());
			saveInbox(actor, box);
		}
		return new MessageModel.ThreadPage(summary(actor, c, names, online, box.read.getOrDefault(c.id(), 0)),
				List.copyOf(result), start);
	}

	/**
	 * A missing segment file gives an empty mutable list, which append can extend.
	 */
	private List<MessageModel.Message> segment(String id, int number) throws IOException {
		return new ArrayList<>(Arrays.asList(read(root.resolve("messages").resolve(uuid(id))
				.resolve(number + ".json"), MessageModel.Message[].class, new MessageModel.Message[0])));
	}

	private static String pair(String a, String b) {
		// Sorting the two ids before hashing gives the same name-based UUID whichever side starts,
		// so one chat exists per pair.
		return UUID.nameUUIDFromBytes(((a.compareTo(b) < 0 ? a + "/" + b : b + "/" + a)
				.getBytes(StandardCharsets.UTF_8))).toString();
	}

	private MessageModel.Chat append(MessageModel.Chat c, String actor, String content) throws IOException {
		String clean = text(content, MessageModel.MAX_TEXT);
		if (c.count() >= 100_000) {
			throw new IllegalArgumentException("Limite de 100000 mensajes en esta conversacion.");
		}
		// The other side is the second player, or the profile's server actor for an operator chat.
		String other = c.profile().isEmpty() ? c.second() : "s:" + profile(c.profile()).server();
		for (String who : List.of(c.first(), other)) {
			Inbox box = inbox(who);
			// Both inboxes are checked before anything is written: a new conversation is refused
			// if either already tracks MAX_CONTACTS chats.
			if (!box.read.containsKey(c.id()) && box.read.size() >= MessageModel.MAX_CONTACTS) {
				throw new IllegalArgumentException("Limite de conversaciones alcanzado.");
			}
		}
		// The new message gets sequence count+1 and goes in segment count/64; for example, count
		// 64 puts sequence 65 into segment 1.
		int index = c.count() / MessageModel.SEGMENT;
		List<MessageModel.Message> page = segment(c.id(), index);
		// Drops entries beyond the current count, such as ones left by an earlier failed write, so
		// sequences stay contiguous.
		page.removeIf(m -> m.sequence() > c.count());
		long now = System.currentTimeMillis();
		page.add(new MessageModel.Message(c.count() + 1, actor, clean, now));
		MessageModel.Chat next = new MessageModel.Chat(c.id(), c.first(), c.second(), c.profile(),
				c.respondible(), now, c.count() + 1, clean.substring(0, Math.min(120, clean.length())));
		// The sender's own inbox is marked fully read; when an operator profile sends, the server
		// actor is marked instead.
		String reader = actor.startsWith("p:") ? other : actor;
		Commit pending = new Commit(next, other, reader, index, page);
		// The journal is written before any other file, so a crash during commit leaves enough on
		// disk for the constructor to finish it.
		write(root.resolve("pending.json"), pending);
		commit(pending);
		return next;
	}

	private record Commit(MessageModel.Chat chat, String other, String reader, int segment,
			List<MessageModel.Message> messages) {
	}

	private void commit(Commit pending) throws IOException {
		MessageModel.Chat c = pending.chat();
		write(root.resolve("messages").resolve(uuid(c.id())).resolve(pending.segment() + ".json"), pending.messages());
		save(c);
		for (String who : List.of(c.first(), pending.other())) {
			Inbox box = inbox(who);
			box.threads.put(c.id(), c);
			// Registering the chat with zero read makes it count toward unread totals and the
			// MAX_CONTACTS cap.
			box.read.putIfAbsent(c.id(), 0);
			if (who.equals(pending.reader())) {
				box.read.put(c.id(), c.count());
			}
			saveInbox(who, box);
		}
		// Deleting the journal last marks the send as complete.
		Files.deleteIfExists(root.resolve("pending.json"));
	}

	public MessageModel.Chat sendPrivate(String sender, String recipient, String text) throws IOException {
		sender = uuid(sender);
		recipient = uuid(recipient);
		if (sender.equals(recipient)) {
			throw new IllegalArgumentException("Selecciona otro jugador.");
		}
		String id = pair(sender, recipient);
		MessageModel.Chat c = chat(id);
		if (c == null) {
			// A first message creates the chat with the sender as first, always open to replies.
			c = new MessageModel.Chat(id, sender, recipient, "", true, 0, 0, "");
		}
		return append(c, sender, text);
	}

	public MessageModel.Chat sendOperator(String server, String profileId, String recipient, String text,
			boolean respondible) throws IOException {
		MessageModel.Profile p = profile(profileId);
		if (!p.server().equals(uuid(server))) {
			throw new IllegalArgumentException("Este perfil pertenece a otro servidor.");
		}
		recipient = uuid(recipient);
		String id = pair("p:" + p.id(), recipient);
		MessageModel.Chat old = chat(id);
		// An operator chat keeps the player as first and an empty second, and each send overwrites
		// respondible with the latest value.
		MessageModel.Chat c = old == null ? new MessageModel.Chat(id, recipient, "", p.id(), respondible, 0, 0, "")
				: new MessageModel.Chat(id, old.first(), "", p.id(), respondible, old.updated(), old.count(),
						old.preview());
		return append(c, "p:" + p.id(), text);
	}

	public MessageModel.Chat reply(String player, String id, String text) throws IOException {
		// A player in a private chat also passes, because private chats are created respondible.
		MessageModel.Chat c = authorized(uuid(player), id);
		if (!c.respondible()) {
			throw new IllegalArgumentException("Esta operadora no permite respuestas.");
		}
		return append(c, uuid(player), text);
	}

	public byte[] photo(String actor, String profileId) throws IOException {
		MessageModel.Profile p = profile(profileId);
		// The profile's own server reads the photo directly; anyone else must have an operator
		// chat with this profile, whose id comes from pair.
		if (!actor.equals("s:" + p.server())) {
			String id = pair("p:" + p.id(), uuid(actor));
			authorized(actor, id);
		}
		if (p.photo().isEmpty()) {
			throw new IllegalArgumentException("Sin foto de perfil.");
		}
		// The stored photo id is checked as a UUID again before it becomes part of a path.
		return Files.readAllBytes(root.resolve("media").resolve(uuid(p.photo()) + ".jpg"));
	}
}
