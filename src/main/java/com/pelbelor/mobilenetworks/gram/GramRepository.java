/*
 * Stores Gram accounts, posts, likes, comments, notification inboxes and photos as JSON and JPEG
 * files under one root folder, keeping in-memory indexes that the constructor fills from disk.
 * Mutating methods write the file first and update the maps afterwards, so a failed write leaves
 * memory as it was. Photos move from stagePhoto into the staged map; publish, createAccount and
 * avatar require them to be staged by the same player and then attach them into referencedMedia,
 * which is all that photo serves. Every account-level call first passes requireOwner, which ties
 * the account to the calling player's UUID.
 */
package com.pelbelor.mobilenetworks.gram;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

public final class GramRepository {
    /**
     * HTML escaping is off, so captions containing characters such as < or & are written to JSON
     * as typed.
     */
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * 15 minutes, 900000 ms, after which a staged photo can no longer be attached.
     */
    private static final long STAGED_TTL = 15 * 60 * 1000L;
    private static final int MAX_COMMENTS = 1_000;
    private static final int MAX_NOTICES = 200;

    private final Path root;
    private final LongSupplier clock;
    /**
     * Account id to state, kept in load order (sorted file names) followed by creation order.
     */
    private final Map<String, AccountState> accounts = new LinkedHashMap<>();
    /**
     * Player UUID to linked account ids, in the order they were linked; its size enforces
     * MAX_ACCOUNTS.
     */
    private final Map<UUID, List<String>> owners = new HashMap<>();
    /**
     * Lower-cased name to account id, so uniqueness ignores case: "Ana" blocks "ana".
     */
    private final Map<String, String> names = new HashMap<>();
    /**
     * Posts keyed by sequence number; the ordering lets feed walk newest first and resume before a
     * cursor.
     */
    private final TreeMap<Long, PostState> posts = new TreeMap<>();
    /**
     * Post id to sequence key, used by requirePost and to tell whether a notice's post still
     * exists.
     */
    private final Map<String, Long> postIds = new HashMap<>();
    /**
     * Inboxes loaded lazily by inbox() and replaced on every write.
     */
    private final Map<String, Inbox> inboxes = new HashMap<>();
    /**
     * Active account per player, filled on first session call and updated by select.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    /**
     * Held only in memory; after a restart these files are unreferenced and the constructor
     * deletes them.
     */
    private final Map<String, Staged> staged = new HashMap<>();
    /**
     * Media ids used by an avatar or a post photo.
     */
    private final Set<String> referencedMedia = new HashSet<>();
    /**
     * Highest post sequence key seen, so new keys never reuse an old one.
     */
    private long sequence;

    /**
     * Uses the wall clock; the package-private constructor takes any clock.
     */
    public GramRepository(Path root) throws IOException {
        this(root, System::currentTimeMillis);
    }

    GramRepository(Path root, LongSupplier clock) throws IOException {
        this.root = root;
        this.clock = clock;
        for (String folder : List.of("accounts", "posts", "inbox", "players", "media")) {
            Files.createDirectories(root.resolve(folder));
        }
        // Any unreadable or incomplete account file aborts the whole load with an IOException.
        for (Path file : files("accounts", ".json")) {
            AccountState account = read(file, AccountState.class);
            if (account == null || !validId(account.id) || account.owner == null || account.name == null
                    || account.avatar == null) {
                throw new IOException("Cuenta de Gram danada: " + file);
            }
            accounts.put(account.id, account);
            owners.computeIfAbsent(account.owner, ignored -> new ArrayList<>()).add(account.id);
            names.put(account.name.toLowerCase(Locale.ROOT), account.id);
            if (!account.avatar.isEmpty()) {
                referencedMedia.add(account.avatar);
            }
        }
        // Posts load after accounts because each must name a loaded author.
        for (Path file : files("posts", ".json")) {
            PostState post = read(file, PostState.class);
            if (post == null || !validId(post.id) || !accounts.containsKey(post.author) || post.photos == null
                    || post.likes == null || post.comments == null) {
                throw new IOException("Publicacion de Gram danada: " + file);
            }
            // The key comes from the JSON sequence field; the file name is not consulted.
            posts.put(post.sequence, post);
            postIds.put(post.id, post.sequence);
            referencedMedia.addAll(post.photos);
            sequence = Math.max(sequence, post.sequence);
        }
        // Drop media files that no account or post refers to.
        for (Path file : files("media", ".jpg")) {
            // "x.jpg" becomes "x"; names that are not UUID text are left on disk untouched.
            String id = file.getFileName().toString().replace(".jpg", "");
            if (validId(id) && !referencedMedia.contains(id)) {
                Files.deleteIfExists(file);
            }
        }
    }

    /**
     * The active account comes from the cache, then the players file, then the first linked
     * account, or "" when none are linked. A stored id no longer owned by the player is replaced.
     * The result is cached even when empty.
     */
    public GramModel.Session session(UUID owner) throws IOException {
        List<GramModel.Account> linked = owners.getOrDefault(owner, List.of()).stream().map(accounts::get)
                .map(GramRepository::view).toList();
        String active = selected.get(owner);
        if (active == null) {
            Path file = path("players", owner.toString());
            active = Files.exists(file) ? read(file, String.class) : "";
            if (active == null || !owners.getOrDefault(owner, List.of()).contains(active)) {
                active = linked.isEmpty() ? "" : linked.getFirst().id();
            }
            selected.put(owner, active);
        }
        return new GramModel.Session(linked, active);
    }

    /**
     * Checks run in order: name format, case-insensitive uniqueness, the five-account limit, then
     * the staged avatar. "  ana_1 " is trimmed to "ana_1" and passes. The file is written before
     * the maps change, the avatar is attached, and the new account becomes the player's active
     * one.
     */
    public GramModel.Account createAccount(UUID owner, String name, String avatar) throws IOException {
        name = name.trim();
        if (!name.matches("[A-Za-z0-9_.]{3,20}")) {
            throw new IllegalArgumentException("Usa entre 3 y 20 letras, numeros, puntos o guiones bajos.");
        }
        if (names.containsKey(name.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Ese nombre de usuario ya existe.");
        }
        if (owners.getOrDefault(owner, List.of()).size() >= GramModel.MAX_ACCOUNTS) {
            throw new IllegalArgumentException("Puedes vincular hasta 5 cuentas.");
        }
        if (!avatar.isEmpty()) {
            requireStaged(owner, avatar);
        }
        AccountState account = new AccountState(UUID.randomUUID().toString(), owner, name, avatar);
        write(path("accounts", account.id), account);
        accounts.put(account.id, account);
        owners.computeIfAbsent(owner, ignored -> new ArrayList<>()).add(account.id);
        names.put(name.toLowerCase(Locale.ROOT), account.id);
        attach(avatar);
        select(owner, account.id);
        return view(account);
    }

    /**
     * Persists the choice in the players folder so session finds it after a restart.
     */
    public void select(UUID owner, String account) throws IOException {
        requireOwner(owner, account);
        write(path("players", owner.toString()), account);
        selected.put(owner, account);
    }

    /**
     * An empty avatar clears it. A non-empty one must be staged by this player; it is attached
     * before the old avatar's file is deleted.
     */
    public void avatar(UUID owner, String account, String avatar) throws IOException {
        AccountState old = requireOwner(owner, account);
        if (!avatar.isEmpty()) {
            requireStaged(owner, avatar);
        }
        AccountState next = new AccountState(old.id, old.owner, old.name, avatar);
        write(path("accounts", account), next);
        accounts.put(account, next);
        attach(avatar);
        removeMedia(old.avatar);
    }

    /**
     * Expired uploads are purged first so they don't count toward the limit of 8 pending photos
     * per player. The bytes are re-encoded before saving, and the returned id stays usable for
     * STAGED_TTL.
     */
    public String stagePhoto(UUID owner, byte[] source) throws IOException {
        expireStaged();
        if (staged.values().stream().filter(image -> image.owner.equals(owner)).count() >= 8L) {
            throw new IllegalArgumentException("Hay demasiadas fotos pendientes. Publica o espera unos minutos.");
        }
        byte[] safe = GramImages.validate(source);
        String id = UUID.randomUUID().toString();
        Files.write(mediaPath(id), safe);
        staged.put(id, new Staged(owner, clock.getAsLong()));
        return id;
    }

    /**
     * Only attached media is served; a staged photo that is not yet posted or used as an avatar is
     * refused.
     */
    public byte[] photo(String id) throws IOException {
        if (!validId(id) || !referencedMedia.contains(id)) {
            throw new IllegalArgumentException("Foto no disponible.");
        }
        Path file = mediaPath(id);
        // Size is checked before reading so an oversized file is never loaded into memory.
        if (Files.size(file) > GramModel.MAX_IMAGE_BYTES) {
            throw new IOException("Foto demasiado grande");
        }
        return Files.readAllBytes(file);
    }

    /**
     * Captions and locations may be empty. Photos must be one or two distinct ids, each staged by
     * this player and not expired; they are attached only after the post file is written.
     */
    public GramModel.Post publish(UUID owner, String account, String caption, String location,
                                  List<String> photos) throws IOException {
        requireOwner(owner, account);
        caption = text(caption, GramModel.MAX_CAPTION, false);
        location = text(location, GramModel.MAX_LOCATION, false);
        if (photos.isEmpty() || photos.size() > GramModel.MAX_PHOTOS
                || new HashSet<>(photos).size() != photos.size()) {
            throw new IllegalArgumentException("Selecciona una o dos fotos distintas.");
        }
        for (String id : photos) {
            requireStaged(owner, id);
        }
        // Sequence keys stay strictly increasing even if the clock goes backwards.
        long key = Math.max(sequence + 1, clock.getAsLong());
        // created reads the clock again, so it can differ from the sequence key.
        PostState post = new PostState(key, UUID.randomUUID().toString(), account, clock.getAsLong(), caption, location,
                List.copyOf(photos), Set.of(), List.of());
        write(path("posts", Long.toString(key)), post);
        posts.put(key, post);
        postIds.put(post.id, key);
        sequence = key;
        photos.forEach(this::attach);
        return view(post, account);
    }

    /**
     * With cursor 0 paging starts at the newest post; otherwise only keys strictly below cursor
     * are read. Reading one more matching post than PAGE_SIZE sets more. The returned cursor is
     * the last listed key: with 10 posts the first page holds 8 and more is true. An empty page
     * returns cursor 0.
     */
    public GramModel.Page<GramModel.Post> feed(UUID owner, String account, long cursor, boolean own) {
        requireOwner(owner, account);
        NavigableMap<Long, PostState> source = cursor > 0
                ? posts.headMap(cursor, false).descendingMap()
                : posts.descendingMap();
        List<GramModel.Post> page = new ArrayList<>();
        long next = 0;
        boolean more = false;
        for (PostState post : source.values()) {
            if (own && !post.author.equals(account)) {
                continue;
            }
            if (page.size() == GramModel.PAGE_SIZE) {
                more = true;
                break;
            }
            page.add(view(post, account));
            next = post.sequence;
        }
        return new GramModel.Page<>(page, next, more);
    }

    public GramModel.Post post(UUID owner, String account, String id) {
        requireOwner(owner, account);
        return view(requirePost(id), account);
    }

    /**
     * Liking twice or unliking a post that isn't liked writes nothing. Once the post file is
     * saved, a failed notification is only logged, so the like stands. Likes on one's own posts
     * send no notice.
     */
    public GramModel.Post like(UUID owner, String account, String id, boolean like) throws IOException {
        requireOwner(owner, account);
        PostState old = requirePost(id);
        Set<String> likes = new LinkedHashSet<>(old.likes);
        boolean changed = like ? likes.add(account) : likes.remove(account);
        if (!changed) {
            return view(old, account);
        }
        PostState post = new PostState(old.sequence, old.id, old.author, old.created, old.caption, old.location,
                old.photos, likes, old.comments);
        write(path("posts", Long.toString(old.sequence)), post);
        posts.put(old.sequence, post);
        if (!account.equals(old.author)) {
            try {
                notifyLike(old, account, like);
            } catch (IOException error) {
                LogUtils.getLogger().warn("Gram: could not save like notification", error);
            }
        }
        return view(post, account);
    }

    /**
     * The text must be non-empty after cleaning and at most MAX_COMMENT characters; once a post
     * has 1000 comments, new ones are refused.
     */
    public void comment(UUID owner, String account, String id, String message) throws IOException {
        requireOwner(owner, account);
        message = text(message, GramModel.MAX_COMMENT, true);
        PostState old = requirePost(id);
        if (old.comments.size() >= MAX_COMMENTS) {
            throw new IllegalArgumentException("Esta publicacion ha alcanzado el limite de comentarios.");
        }
        List<CommentState> comments = new ArrayList<>(old.comments);
        comments.add(new CommentState(UUID.randomUUID().toString(), account, message, clock.getAsLong()));
        PostState post = new PostState(old.sequence, old.id, old.author, old.created, old.caption, old.location,
                old.photos, old.likes, comments);
        write(path("posts", Long.toString(old.sequence)), post);
        posts.put(old.sequence, post);
    }

    /**
     * cursor is an exclusive end index into the comment list, and results run newest first, 20 at
     * a time. With 45 comments: cursor 0 gives indices 44..25 and cursor 25; then 24..5 and cursor
     * 5; then 4..0 with more false.
     */
    public GramModel.Page<GramModel.Comment> comments(UUID owner, String account, String id, long cursor) {
        requireOwner(owner, account);
        PostState post = requirePost(id);
        int end = cursor > 0 ? (int) Math.min(cursor, post.comments.size()) : post.comments.size();
        int start = Math.max(0, end - 20);
        List<GramModel.Comment> result = new ArrayList<>();
        for (int index = end - 1; index >= start; index--) {
            CommentState comment = post.comments.get(index);
            AccountState author = accounts.get(comment.account);
            result.add(new GramModel.Comment(comment.id, author.name, author.avatar, comment.text, comment.created));
        }
        return new GramModel.Page<>(result, start, start > 0);
    }

    /**
     * Only the author may delete. Files.delete throws if the post file is missing, leaving memory
     * untouched. Photo files are removed too; notices about the post stay in inboxes but are
     * hidden because its id leaves postIds.
     */
    public void delete(UUID owner, String account, String id) throws IOException {
        requireOwner(owner, account);
        PostState post = requirePost(id);
        if (!post.author.equals(account)) {
            throw new IllegalArgumentException("Solo el propietario puede borrar esta publicacion.");
        }
        Files.delete(path("posts", Long.toString(post.sequence)));
        posts.remove(post.sequence);
        postIds.remove(id);
        for (String photo : post.photos) {
            removeMedia(photo);
        }
    }

    /**
     * Counts notices newer than readAt whose post still exists.
     */
    public int unread(UUID owner, String account) throws IOException {
        requireOwner(owner, account);
        Inbox inbox = inbox(account);
        return (int) inbox.notices.stream()
                .filter(notice -> notice.created > inbox.readAt && postIds.containsKey(notice.post)).count();
    }

    /**
     * Pages over notices whose post still exists, using the same end-index cursor and 20-item
     * pages as comments, newest first.
     */
    public GramModel.Page<GramModel.Notice> notifications(UUID owner, String account, long cursor)
            throws IOException {
        requireOwner(owner, account);
        Inbox old = inbox(account);
        List<NoticeState> visible = old.notices.stream()
                .filter(notice -> postIds.containsKey(notice.post))
                .toList();
        int end = cursor > 0 ? (int) Math.min(cursor, visible.size()) : visible.size();
        int start = Math.max(0, end - 20);
        List<GramModel.Notice> result = new ArrayList<>();
        for (int index = end - 1; index >= start; index--) {
            NoticeState notice = visible.get(index);
            AccountState actor = accounts.get(notice.actor);
            result.add(new GramModel.Notice(notice.id, actor.name, actor.avatar, notice.post, notice.created));
        }
        // Opening the first page marks everything as read.
        if (cursor == 0) {
            // Notices for deleted posts are kept; only readAt moves to now.
            Inbox next = new Inbox(clock.getAsLong(), old.notices);
            write(path("inbox", account), next);
            inboxes.put(account, next);
        }
        return new GramModel.Page<>(result, start, start > 0);
    }

    /**
     * An id that is unknown or staged by another player is ignored without error.
     */
    public void discard(UUID owner, String id) throws IOException {
        Staged image = staged.get(id);
        if (image != null && image.owner.equals(owner)) {
            Files.deleteIfExists(mediaPath(id));
            staged.remove(id);
        }
    }

    /**
     * The ids are collected into a list first, so discard can remove map entries without changing
     * the map during the stream.
     */
    public void forgetUploads(UUID owner) throws IOException {
        for (String id : staged.entrySet().stream().filter(entry -> entry.getValue().owner.equals(owner))
                .map(Map.Entry::getKey).toList()) {
            discard(owner, id);
        }
    }

    /**
     * The notice id is post id plus ":" plus actor, so liking again replaces the earlier notice
     * and unliking removes it. Past 200 notices the oldest are dropped. readAt is kept.
     */
    private void notifyLike(PostState post, String actor, boolean add) throws IOException {
        Inbox old = inbox(post.author);
        String id = post.id + ":" + actor;
        List<NoticeState> notices = new ArrayList<>(old.notices);
        notices.removeIf(notice -> notice.id.equals(id));
        if (add) {
            notices.add(new NoticeState(id, actor, post.id, clock.getAsLong()));
        }
        while (notices.size() > MAX_NOTICES) {
            notices.removeFirst();
        }
        Inbox next = new Inbox(old.readAt, notices);
        write(path("inbox", post.author), next);
        inboxes.put(post.author, next);
    }

    /**
     * A missing file yields an empty inbox with readAt 0; it is cached but not written until
     * something changes.
     */
    private Inbox inbox(String account) throws IOException {
        Inbox cached = inboxes.get(account);
        if (cached != null) {
            return cached;
        }
        Path file = path("inbox", account);
        Inbox box = Files.exists(file) ? read(file, Inbox.class) : new Inbox(0, List.of());
        if (box == null || box.notices == null) {
            throw new IOException("Notificaciones de Gram danadas");
        }
        inboxes.put(account, box);
        return box;
    }

    private AccountState requireOwner(UUID owner, String account) {
        AccountState state = accounts.get(account);
        if (state == null || !state.owner.equals(owner)) {
            throw new IllegalArgumentException("Esta cuenta no esta vinculada a tu jugador.");
        }
        return state;
    }

    /**
     * Throws for unknown or deleted post ids.
     */
    private PostState requirePost(String id) {
        Long sequence = postIds.get(id);
        if (sequence == null) {
            throw new IllegalArgumentException("Esta publicacion ya no esta disponible.");
        }
        return posts.get(sequence);
    }

    /**
     * Age is checked here as well, so a photo past STAGED_TTL is refused even if expireStaged has
     * not yet run.
     */
    private void requireStaged(UUID owner, String id) {
        Staged image = staged.get(id);
        if (image == null || !image.owner.equals(owner)
                || clock.getAsLong() - image.created > STAGED_TTL) {
            throw new IllegalArgumentException("La foto ha caducado o no te pertenece. Vuelve a tomarla.");
        }
    }

    /**
     * Attaching moves an id from staged to referenced; "" (no avatar) is skipped.
     */
    private void attach(String id) {
        if (id.isEmpty()) {
            return;
        }
        staged.remove(id);
        referencedMedia.add(id);
    }

    private void removeMedia(String id) throws IOException {
        if (id.isEmpty()) {
            return;
        }
        referencedMedia.remove(id);
        Files.deleteIfExists(mediaPath(id));
    }

    /**
     * Ids are gathered before removal for the same reason as in forgetUploads.
     */
    private void expireStaged() throws IOException {
        for (String id : staged.entrySet().stream()
                .filter(image -> clock.getAsLong() - image.getValue().created > STAGED_TTL)
                .map(Map.Entry::getKey).toList()) {
            Files.deleteIfExists(mediaPath(id));
            staged.remove(id);
        }
    }

    /**
     * liked and owned are worked out for the viewing account.
     */
    private GramModel.Post view(PostState post, String account) {
        AccountState author = accounts.get(post.author);
        return new GramModel.Post(post.id, author.id, author.name, author.avatar, post.created, post.caption,
                post.location, post.photos, post.likes.size(), post.likes.contains(account),
                post.comments.size(), author.id.equals(account));
    }

    private static GramModel.Account view(AccountState account) {
        return new GramModel.Account(account.id, account.name, account.avatar);
    }

    /**
     * Accepts lower-case UUID text only, the form UUID.toString produces; upper-case UUID text
     * fails.
     */
    public static boolean validId(String id) {
        return id != null && id.matches(
                "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }

    /**
     * The id is not checked here; callers pass account UUID text, player UUIDs or sequence
     * numbers.
     */
    private Path path(String folder, String id) {
        return root.resolve(folder).resolve(id + ".json");
    }

    /**
     * Only UUID-shaped ids become media file names.
     */
    private Path mediaPath(String id) {
        if (!validId(id)) {
            throw new IllegalArgumentException("Identificador de foto no valido.");
        }
        return root.resolve("media").resolve(id + ".jpg");
    }

    private List<Path> files(String folder, String suffix) throws IOException {
        try (Stream<Path> files = Files.list(root.resolve(folder))) {
            return files.filter(path -> path.getFileName().toString().endsWith(suffix))
                    .sorted()
                    .toList();
        }
    }

    /**
     * Callers check the result for null before use.
     */
    private static <T> T read(Path file, Class<T> type) throws IOException {
        try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JSON.fromJson(reader, type);
        }
    }

    // Writes to a temporary sibling first, then replaces the target (atomically when supported).
    private static void write(Path target, Object value) throws IOException {
        // The temporary name ends in ".tmp", not ".json", so a leftover is skipped by files() on
        // the next load.
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        try (var writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
            JSON.toJson(value, writer);
        }
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException error) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Control characters other than newline are removed before trimming and the length check:
     * "a\tb" becomes "ab". The empty-text message names comments because only comment passes
     * required as true.
     */
    private static String text(String value, int maximum, boolean required) {
        String result = value.replaceAll("[\\p{Cntrl}&&[^\\n]]", "").trim();
        if (result.length() > maximum) {
            throw new IllegalArgumentException("Texto demasiado largo.");
        }
        if (required && result.isEmpty()) {
            throw new IllegalArgumentException("Escribe un comentario.");
        }
        return result;
    }

    private record AccountState(String id, UUID owner, String name, String avatar) {
    }

    /**
     * likes holds account ids; comments keep insertion order, which the comment paging relies on.
     */
    private record PostState(long sequence, String id, String author, long created, String caption, String location,
                             List<String> photos, Set<String> likes, List<CommentState> comments) {
    }

    private record CommentState(String id, String account, String text, long created) {
    }

    private record NoticeState(String id, String actor, String post, long created) {
    }

    /**
     * readAt is the time the first notification page was last opened.
     */
    private record Inbox(long readAt, List<NoticeState> notices) {
    }

    /**
     * created is the staging time that STAGED_TTL is measured from.
     */
    private record Staged(UUID owner, long created) {
    }
}
