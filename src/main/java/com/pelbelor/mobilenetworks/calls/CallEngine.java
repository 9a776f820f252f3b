/*
 * Runs a two-party phone call state machine driven by timestamps passed into each method. The
 * player actions dial, answer, reject, hangup, mute, speakerphone and disconnect change a session
 * directly. tick advances deadlines, charges call time and ends calls when a party goes offline or
 * loses phone, service or time. Each session is kept in sessions by id and in occupied under each
 * player it holds. Views go out through Port.emit, and publish rebuilds per-player audio routes
 * and the mute set from active sessions.
 */
package com.pelbelor.mobilenetworks.calls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CallEngine {

    public static final long START_MS = 700;
    public static final long END_MS = 650;
    public static final long ANSWERING_MS = 7132;
    public static final long NO_SIGNAL_MS = 2400;
    public static final long OUTGOING_MS = 26503;
    /**
     * Ring deadline when the callee has a phone; OUTGOING_MS applies when the call is not
     * delivered, and either way expiry leads to voicemail.
     */
    public static final long RING_TIMEOUT_MS = 30000;
    public static final long ROUTE_REFRESH_MS = 500;
    /**
     * Unchanged routes are rebuilt every ROUTE_REFRESH_MS at most, so a 1500 ms lease spans
     * several refreshes before expiresAt passes.
     */
    public static final long ROUTE_LEASE_MS = 1500;

    public enum State { OUTGOING, INCOMING, ACTIVE, NO_SIGNAL, NO_SERVICE, NO_QUOTA, VOICEMAIL, VOICEMAIL_END, ENDED, CLOSED }
    /**
     * remainingMillis 0 means no time left; a negative value is treated as unlimited by
     * minimumRemaining, tick and publish.
     */
    public record Person(String name, String number, boolean online, boolean phone, boolean service,
                         long remainingMillis) { public boolean hasTime() { return remainingMillis != 0; } }

    /**
     * peer is the other party, elapsedMillis is the charged talk time, and muted and speakerphone
     * are the receiving player's own flags.
     */
    public record View(UUID callId, UUID peer, String name, String number, State state, long elapsedMillis,
                       boolean muted, boolean speakerphone) {
        public View(UUID callId, UUID peer, String name, String number, State state, long elapsedMillis, boolean muted) {
            this(callId, peer, name, number, state, elapsedMillis, muted, false);
        }
    }
    /**
     * Keyed by the speaking player; speakerphone carries the receiver's own speaker flag.
     */
    public record Route(UUID receiver, UUID callId, long expiresAt, boolean speakerphone) {
        public Route(UUID receiver, UUID callId, long expiresAt) { this(receiver, callId, expiresAt, false); }
    }

    /**
     * person is read again on each dial and answer and on every tick for live sessions, so status
     * changes take effect on the next tick.
     */
    public interface Port {
        Person person(UUID player);
        void emit(UUID player, View view);
        void missed(UUID callee, String callerName);
        void charge(UUID player, long millis);
        void routes(Map<UUID, Route> routes);
        /** Called before {@link #routes} with every player muted in an active call. */
        default void muted(Set<UUID> players) {}
    }

    private final Port port;
    /**
     * Insertion order makes tick visit sessions in creation order.
     */
    private final Map<UUID, Session> sessions = new LinkedHashMap<>();
    /**
     * Maps each participant to their session; the callee is added only when the call rings
     * through, and removals pass the session so a newer call is not dropped.
     */
    private final Map<UUID, Session> occupied = new HashMap<>();
    /**
     * The -10_000 default lets a caller's first dial pass the one-second limit.
     */
    private final Map<UUID, Long> lastAttempts = new HashMap<>();
    private long lastRoutePublish = Long.MIN_VALUE;
    /**
     * The first publish passes because this flag starts true, whatever lastRoutePublish holds.
     */
    private boolean routesDirty = true;

    public CallEngine(Port port) { this.port = port; }

    /**
     * Rejected dials (self-call, busy caller, offline or phoneless caller, a retry within one
     * second) create nothing and leave lastAttempts as it was. Otherwise the checks run in order:
     * no time gives NO_QUOTA, no caller service gives NO_SERVICE, an unreachable or busy callee
     * gives VOICEMAIL, and anything else rings.
     */
    public void dial(UUID caller, UUID callee, long now) {
        if (caller.equals(callee) || occupied.containsKey(caller)) return;
        Person from = port.person(caller), to = port.person(callee);
        if (!from.online || !from.phone) return;
        if (now - lastAttempts.getOrDefault(caller, -10_000L) < 1_000L) return;
        lastAttempts.put(caller, now);
        Session s = new Session(caller, callee, from, to, now); sessions.put(s.id, s); occupied.put(caller, s);
        if (!from.hasTime()) { transition(s, State.NO_QUOTA, now, 3700L); publish(now); return; }
        if (!from.service) { transition(s, State.NO_SERVICE, now, 9900L); publish(now); return; }
        // A callee in any call, even as a caller, counts as busy.
        if (!to.online || !to.service || !to.hasTime() || occupied.containsKey(callee)) { transition(s, State.VOICEMAIL, now, ANSWERING_MS); publish(now); return; }
        // A callee without a phone is still reserved, but gets no INCOMING view.
        s.delivered = to.phone; occupied.put(callee, s);
        transition(s, State.OUTGOING, now, to.phone ? RING_TIMEOUT_MS : OUTGOING_MS);
        if (s.delivered) emit(s, callee, State.INCOMING);
        publish(now);
    }

    public void answer(UUID player, UUID callId, long now) {
        // Only the callee of a delivered session that is still OUTGOING, with a matching id, may
        // answer.
        Session s = occupied.get(player); if (s == null || !s.id.equals(callId) || !s.callee.equals(player) || s.state != State.OUTGOING || !s.delivered) return;
        Person caller = port.person(s.caller), callee = port.person(s.callee);
        // An offline party ends the call; a missing phone, service or time rejects it to
        // voicemail.
        if (!caller.online || !callee.online) { end(s, now); return; }
        if (!caller.phone || !callee.phone || !caller.service || !callee.service || !caller.hasTime() || !callee.hasTime()) { reject(player, callId, now); return; }
        // Resetting lastTick starts charging at answer time; remaining takes the smaller budget of
        // the two players.
        s.state = State.ACTIVE; routesDirty = true; s.lastTick = now; s.lastSync = now; s.elapsed = 0; s.remaining = minimumRemaining(caller, callee); emitBoth(s, State.ACTIVE); publish(now);
    }

    public void reject(UUID player, UUID callId, long now) {
        Session s = occupied.get(player); if (s == null || !s.id.equals(callId) || !s.callee.equals(player) || s.state != State.OUTGOING) return;
        // The callee's view closes and they are freed before the caller's side moves to voicemail.
        releaseRecipient(s, true); transition(s, State.VOICEMAIL, now, ANSWERING_MS); publish(now);
    }

    public void hangup(UUID player, UUID callId, long now) {
        Session s = occupied.get(player); if (s == null || !s.id.equals(callId)) return;
        // A callee hanging up while it rings counts as a reject; a caller hanging up before an
        // answer records a missed call and frees the callee first.
        if (s.state == State.OUTGOING && s.callee.equals(player)) { reject(player, callId, now); return; }
        if (s.state == State.OUTGOING) { noteMissed(s); releaseRecipient(s, true); }
        end(s, now);
    }

    public void mute(UUID player, UUID callId, boolean muted, long now) {
        Session s = occupied.get(player); if (s == null || !s.id.equals(callId) || s.state != State.ACTIVE) return;
        // occupied only yields sessions the player belongs to, so anyone other than the caller is
        // the callee.
        if (s.caller.equals(player)) s.callerMuted = muted; else s.calleeMuted = muted;
        routesDirty = true;
        emit(s, player, State.ACTIVE); publish(now);
    }

    public void disconnect(UUID player, long now) {
        lastAttempts.remove(player);
        // A call still ringing is logged as missed; clearing lastAttempts lifts the rate limit on
        // reconnect.
        Session s = occupied.get(player); if (s != null) { if (s.state == State.OUTGOING) noteMissed(s); end(s, now); }
        publish(now);
    }

    public void speakerphone(UUID player, UUID callId, boolean enabled, long now) {
        Session s = occupied.get(player);
        if (s == null || !s.id.equals(callId) || s.state != State.ACTIVE) return;
        if (s.caller.equals(player)) s.callerSpeaker = enabled; else s.calleeSpeaker = enabled;
        routesDirty = true;
        emit(s, player, State.ACTIVE);
        publish(now);
    }

    public void tick(long now) {
        if (sessions.isEmpty()) return;
        // Iterates a copy because end and close change sessions during the loop.
        for (Session s : new ArrayList<>(sessions.values())) {
            boolean live = s.state == State.ACTIVE || s.state == State.OUTGOING;
            // Finished sessions reuse dial-time snapshots, in which the caller was online, so the
            // offline test cannot end them.
            Person caller = live ? port.person(s.caller) : s.callerInfo,
                    callee = live ? port.person(s.callee) : s.calleeInfo;
            // The loop continues after end; the ENDED session matches neither branch and waits out
            // its END_MS deadline.
            if (!caller.online || ((s.state == State.ACTIVE || s.state == State.OUTGOING) && !callee.online)) end(s, now);
            if (s.state == State.ACTIVE) {
                if (!caller.phone || !callee.phone || !caller.service || !callee.service) { transition(s, State.NO_SIGNAL, now, 9200L); continue; }
                if (!caller.hasTime() || !callee.hasTime()) { end(s, now); continue; }
                // Charges only the time since the last tick, clamped to each non-negative budget:
                // lastTick 1000, now 1300, caller 200 left and callee unlimited gives delta 200.
                long delta = Math.max(0, now - s.lastTick); if (caller.remainingMillis >= 0) delta = Math.min(delta, caller.remainingMillis); if (callee.remainingMillis >= 0) delta = Math.min(delta, callee.remainingMillis);
                // remaining comes from the pre-charge budgets minus delta, so 0 means a budget ran
                // out this tick; negative stays unlimited.
                port.charge(s.caller, delta); port.charge(s.callee, delta); s.elapsed += delta; s.lastTick = now; s.remaining = minimumRemaining(caller, callee); if (s.remaining >= 0) s.remaining = Math.max(0, s.remaining - delta);
                if (s.remaining == 0) { end(s, now); continue; }
                // Views are resent about once a second so elapsed time advances on clients.
                if (now - s.lastSync >= 1000) { emitBoth(s, State.ACTIVE); s.lastSync = now; }
            } else if (s.state == State.OUTGOING) {
                // releaseRecipient clears delivered first, so NO_SIGNAL reaches only the caller.
                if (!caller.service || !caller.phone) { releaseRecipient(s, true); transition(s, State.NO_SIGNAL, now, 9200L); continue; }
                if (!caller.hasTime()) { releaseRecipient(s, true); end(s, now); continue; }
                // A callee losing service or time, or a phone after delivery, sends the caller to
                // voicemail without logging a miss.
                if (!callee.service || !callee.hasTime() || (s.delivered && !callee.phone)) { releaseRecipient(s, true); transition(s, State.VOICEMAIL, now, ANSWERING_MS); continue; }
            }
            if (s.state == State.ACTIVE || now < s.deadline) continue;
            // Unanswered OUTGOING logs a miss and turns to VOICEMAIL, VOICEMAIL turns to
            // VOICEMAIL_END after 2650 ms, the NO_ states end, and ENDED or VOICEMAIL_END close.
            switch (s.state) {
                case OUTGOING -> { noteMissed(s); releaseRecipient(s, true); transition(s, State.VOICEMAIL, now, ANSWERING_MS); }
                case NO_SIGNAL, NO_SERVICE, NO_QUOTA -> end(s, now);
                case VOICEMAIL -> transition(s, State.VOICEMAIL_END, now, 2650L);
                case VOICEMAIL_END, ENDED -> close(s);
                default -> {}
            }
        }
        publish(now);
    }

    private void transition(Session s, State state, long now, long duration) {
        // Only leaving ACTIVE marks routes dirty; state and deadline are always set.
        if (s.state == State.ACTIVE) routesDirty = true; s.state = state; s.deadline = now + duration;
        // NO_SIGNAL on a delivered call goes to both players; every other transition reaches only
        // the caller.
        if (state == State.NO_SIGNAL && s.delivered) emitBoth(s, state); else emit(s, s.caller, state);
    }

    /**
     * Returns early for ENDED, CLOSED and VOICEMAIL_END, so a second end emits nothing and
     * voicemail endings finish through tick.
     */
    private void end(Session s, long now) { if (s.state == State.ENDED || s.state == State.CLOSED || s.state == State.VOICEMAIL_END) return; s.state = State.ENDED; routesDirty = true; s.deadline = now + END_MS; emitBoth(s, State.ENDED); publish(now); }
    /**
     * CLOSED goes out before removal while delivered still decides whether the callee gets it.
     */
    private void close(Session s) { emitBoth(s, State.CLOSED); occupied.remove(s.caller, s); occupied.remove(s.callee, s); sessions.remove(s.id); s.state = State.CLOSED; }
    /**
     * Clearing delivered stops later emitBoth calls from reaching the freed callee.
     */
    private void releaseRecipient(Session s, boolean close) { if (s.delivered && close) emit(s, s.callee, State.CLOSED); occupied.remove(s.callee, s); s.delivered = false; }
    /**
     * The missed flag caps each session at one missed-call report, formatted as name (number) from
     * dial-time data.
     */
    private void noteMissed(Session s) { if (!s.missed) { port.missed(s.callee, s.callerInfo.name + " (" + s.callerInfo.number + ")"); s.missed = true; } }
    private void emitBoth(Session s, State state) { emit(s, s.caller, state); if (s.delivered) emit(s, s.callee, state); }
    private void emit(Session s, UUID player, State state) {
        boolean caller = player.equals(s.caller);
        // Peer name and number come from dial-time snapshots, not current port data.
        Person peer = caller ? s.calleeInfo : s.callerInfo;
        port.emit(player, new View(s.id, caller ? s.callee : s.caller, peer.name, peer.number, state, s.elapsed,
                caller ? s.callerMuted : s.calleeMuted,
                caller ? s.callerSpeaker : s.calleeSpeaker));
    }
    private void publish(long now) {
        if (!routesDirty && now - lastRoutePublish < ROUTE_REFRESH_MS) return;
        routesDirty = false;
        lastRoutePublish = now;
        Map<UUID, Route> routes = new HashMap<>();
        Set<UUID> muted = new HashSet<>();
        for (Session s : sessions.values()) if (s.state == State.ACTIVE) {
            // The budget is aged by the time since lastTick, and the lease never outlasts it:
            // remaining 800, lastTick 1000, now 1300 gives 500, so routes expire at 1800.
            long remaining = s.remaining < 0 ? -1 : Math.max(0, s.remaining - Math.max(0, now - s.lastTick));
            long lease = remaining < 0 ? ROUTE_LEASE_MS : Math.min(ROUTE_LEASE_MS, remaining);
            // A muted player gets no outgoing route; the route toward them is unaffected.
            if (s.callerMuted) muted.add(s.caller); else routes.put(s.caller, new Route(s.callee, s.id, now + lease, s.calleeSpeaker));
            if (s.calleeMuted) muted.add(s.callee); else routes.put(s.callee, new Route(s.caller, s.id, now + lease, s.callerSpeaker));
        }
        port.muted(Set.copyOf(muted));
        port.routes(Map.copyOf(routes));
    }

    /** Drops every session and publishes empty mutes and routes. */
    public void clear() { sessions.clear(); occupied.clear(); lastAttempts.clear(); routesDirty = true; port.muted(Set.of()); port.routes(Map.of()); }

    /**
     * Negative means unlimited: one unlimited side yields the other's budget, and if both are
     * unlimited the result is negative.
     */
    private static long minimumRemaining(Person caller, Person callee) {
        if (caller.remainingMillis < 0) return callee.remainingMillis;
        if (callee.remainingMillis < 0) return caller.remainingMillis;
        return Math.min(caller.remainingMillis, callee.remainingMillis);
    }

    private static final class Session {
        final UUID id = UUID.randomUUID(), caller, callee; final Person callerInfo, calleeInfo;
        /**
         * remaining stays -1 until answer sets it, and lastTick starts at dial time.
         */
        State state; boolean delivered, callerMuted, calleeMuted, callerSpeaker, calleeSpeaker, missed; long deadline, elapsed, lastTick, lastSync, remaining = -1;
        Session(UUID caller, UUID callee, Person callerInfo, Person calleeInfo, long now) { this.caller = caller; this.callee = callee; this.callerInfo = callerInfo; this.calleeInfo = calleeInfo; lastTick = now; }
    }
}
