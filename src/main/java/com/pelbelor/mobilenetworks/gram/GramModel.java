/*
 * Holds the limits and record shapes shared by the Gram repository and whatever sends its replies.
 * The constants bound accounts per player, photos per post, photo bytes and side length, page size
 * and text lengths. The records are immutable views built from GramRepository's private state.
 * Reply gathers every field any action can return, so one type carries all answers and unused
 * fields stay empty.
 */
package com.pelbelor.mobilenetworks.gram;

import java.util.List;

public final class GramModel {
    public static final int MAX_ACCOUNTS = 5;
    public static final int MAX_PHOTOS = 2;
    /**
     * 128 * 1024 = 131072 bytes; both decode and encode enforce it, and photo refuses larger files
     * on disk.
     */
    public static final int MAX_IMAGE_BYTES = 128 * 1024;
    public static final int IMAGE_SIZE = 512;
    /**
     * Used by the post feed only; the repository pages comments and notices 20 at a time.
     */
    public static final int PAGE_SIZE = 8;
    public static final int CHUNK_BYTES = 12 * 1024;
    public static final int MAX_CAPTION = 500;
    public static final int MAX_COMMENT = 240;
    public static final int MAX_LOCATION = 64;

    private GramModel() {
    }

    public record Account(String id, String name, String avatar) {
    }

    /**
     * likes and comments are counts; liked and owned are worked out for the account viewing the
     * post, not for the author.
     */
    public record Post(String id, String account, String name, String avatar, long created, String caption,
                       String location, List<String> photos, int likes, boolean liked, int comments, boolean owned) {
    }

    public record Comment(String id, String name, String avatar, String text, long created) {
    }

    /**
     * post holds the id of the liked post.
     */
    public record Notice(String id, String name, String avatar, String post, long created) {
    }

    public record Reply(int request, String action, String account, List<Account> accounts, List<Post> posts,
                        List<Comment> comments, List<Notice> notices, long cursor, boolean more, int unread,
                        String media, String error) {
        /**
         * Builds an error reply with empty lists, cursor 0, more false, unread 0 and empty account
         * and media fields.
         */
        public static Reply error(int request, String action, String message) {
            return new Reply(request, action, "", List.of(), List.of(), List.of(), List.of(), 0, false, 0, "", message);
        }

        /**
         * Reports a staged photo id in media under action UPLOAD, with all other fields empty.
         */
        public static Reply media(int request, String id) {
            return new Reply(request, "UPLOAD", "", List.of(), List.of(), List.of(), List.of(), 0, false, 0, id, "");
        }
    }

    public record Session(List<Account> accounts, String active) {
    }

    /**
     * What cursor means depends on the caller: a post sequence key for the feed, a start index for
     * comments and notices.
     */
    public record Page<T>(List<T> items, long cursor, boolean more) {
    }
}
