/*
 * Keeps the whole mobile network system's world state in one SavedData record: networks, antennas,
 * each player's chosen network, registered players with their phone numbers and quotas, and
 * password-protected servers that claim networks. Callers reach it through get(). Each mutating
 * method ends with setDirty so the game writes the record back out through save, and load reads it
 * back in, with the billing model stored as a JSON string. Signal queries walk every antenna in
 * the player's dimension and score it by distance, blocks in the way, depth below ground and a
 * slow time-based wobble near the edge. Message and call quotas go either to the billing code
 * (BillingModel/BillingNetwork) or to per-player legacy counters that reset once per in-game day.
 */
package com.pelbelor.mobilenetworks;

import com.google.gson.Gson;
import com.pelbelor.mobilenetworks.billing.BillingModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Every map here is mutated only through its methods. Read paths mostly return freshly built
 * public records rather than the private state classes, so callers cannot change the maps behind
 * the setDirty calls.
 */
public class MobileNetworkData extends SavedData {
    /**
     * Replaced in load only when the stored "billing" JSON parses to a non-null object; otherwise
     * the freshly constructed model stays.
     */
    private BillingModel billing = new BillingModel();

    public BillingModel billing() {
        return billing;
    }

    private static final String DATA_NAME = "mobilenetworks_networks";
    /**
     * computeIfAbsent uses the constructor when no saved record exists yet, and load when one
     * does.
     */
    private static final Factory<MobileNetworkData> FACTORY = new Factory<>(MobileNetworkData::new, MobileNetworkData::load);

    /**
     * Keyed by network id, which addNetwork creates as a random UUID string. Linked order makes
     * save write networks in insertion order, and load restores that same order.
     */
    private final Map<String, MobileNetwork> networks = new LinkedHashMap<>();
    private final Map<AntennaKey, Antenna> antennas = new LinkedHashMap<>();
    /**
     * The network each player last picked. deleteNetwork removes entries that point at a deleted
     * network, and save skips any that point at an unknown id.
     */
    private final Map<UUID, String> playerSelections = new HashMap<>();
    private final Map<UUID, RegisteredPlayerState> registeredPlayers = new LinkedHashMap<>();
    /**
     * Placed servers, keyed by dimension and block position like antennas.
     */
    private final Map<AntennaKey, ServerSettings> servers = new LinkedHashMap<>();
    /**
     * Server settings detached from any position by packServer, keyed by the random token it
     * returned, until restoreServer consumes that token.
     */
    private final Map<String, ServerSettings> portableServers = new LinkedHashMap<>();

    /**
     * Always resolves through the overworld's data storage, so every dimension shares one instance
     * and one saved record.
     */
    public static MobileNetworkData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Networks are read first because the antenna, selection and server sections keep a network id
     * only if that network has already loaded. Entries with a blank id or name are skipped without
     * error.
     */
    public static MobileNetworkData load(CompoundTag tag, HolderLookup.Provider provider) {
        MobileNetworkData data = new MobileNetworkData();
        if (tag.contains("billing")) {
            BillingModel restored = new Gson().fromJson(tag.getString("billing"), BillingModel.class);
            if (restored != null) data.billing = restored;
        }
        ListTag networksTag = tag.getList("networks", Tag.TAG_COMPOUND);
        for (int i = 0; i < networksTag.size(); i++) {
            CompoundTag entry = networksTag.getCompound(i);
            String id = entry.getString("id");
            String name = entry.getString("name");
            if (id.isBlank() || name.isBlank()) {
                continue;
            }
            MobileNetwork network = new MobileNetwork(id, name);
            // Records without an appName fall back to the network name, passed through the same
            // sanitizer used by setNetworkAppName.
            network.appName = sanitizeAppName(entry.contains("appName") ? entry.getString("appName") : name);
            // A missing "enabled" key counts as enabled.
            network.enabled = !entry.contains("enabled") || entry.getBoolean("enabled");
            ListTag allowedTag = entry.getList("allowedUsers", Tag.TAG_STRING);
            for (int j = 0; j < allowedTag.size(); j++) {
                // A malformed UUID string skips just that user, not the rest of the list.
                try {
                    network.allowedUsers.add(UUID.fromString(allowedTag.getString(j)));
                } catch (IllegalArgumentException ignored) {
                }
            }
            data.networks.put(id, network);
        }

        ListTag antennasTag = tag.getList("antennas", Tag.TAG_COMPOUND);
        for (int i = 0; i < antennasTag.size(); i++) {
            CompoundTag entry = antennasTag.getCompound(i);
            String dimension = entry.getString("dimension");
            BlockPos pos = BlockPos.of(entry.getLong("pos"));
            AntennaKind kind = AntennaKind.byName(entry.getString("kind"));
            SignalTier maxTier = SignalTier.byName(entry.getString("maxTier"));
            Antenna antenna = new Antenna(dimension, pos, kind, maxTier);
            // A missing "powered" key counts as powered.
            antenna.powered = !entry.contains("powered") || entry.getBoolean("powered");
            ListTag ids = entry.getList("networkIds", Tag.TAG_STRING);
            for (int j = 0; j < ids.size(); j++) {
                String id = ids.getString(j);
                if (data.networks.containsKey(id)) {
                    antenna.networkIds.add(id);
                }
            }
            // Per-network tier overrides are restored only for networks that loaded, matching how
            // networkIds is filtered above.
            ListTag networkTiers = entry.getList("networkTiers", Tag.TAG_COMPOUND);
            for (int j = 0; j < networkTiers.size(); j++) {
                CompoundTag tierEntry = networkTiers.getCompound(j);
                String id = tierEntry.getString("network");
                if (data.networks.containsKey(id)) {
                    antenna.networkTiers.put(id, SignalTier.byName(tierEntry.getString("tier")));
                }
            }
            data.antennas.put(new AntennaKey(dimension, pos), antenna);
        }

        ListTag selectionsTag = tag.getList("playerSelections", Tag.TAG_COMPOUND);
        for (int i = 0; i < selectionsTag.size(); i++) {
            CompoundTag entry = selectionsTag.getCompound(i);
            // A malformed player UUID drops only that selection; selections of unknown networks
            // are dropped as well.
            try {
                UUID player = UUID.fromString(entry.getString("player"));
                String network = entry.getString("network");
                if (data.networks.containsKey(network)) {
                    data.playerSelections.put(player, network);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        ListTag playersTag = tag.getList("registeredPlayers", Tag.TAG_COMPOUND);
        for (int i = 0; i < playersTag.size(); i++) {
            CompoundTag entry = playersTag.getCompound(i);
            try {
                UUID id = UUID.fromString(entry.getString("id"));
                String name = entry.getString("name");
                if (!name.isBlank()) {
                    RegisteredPlayerState player = new RegisteredPlayerState(id, name);
                    // A missing messageLimit means unlimited (-1). Clamping callLimitSeconds to at
                    // least -1 and callMillisUsed to at least 0 keeps stored negatives from
                    // producing a larger remaining call time in callPlan.
                    player.messageLimit = entry.contains("messageLimit") ? entry.getInt("messageLimit") : -1;
                    player.messagesUsed = entry.getInt("messagesUsed");
                    player.lastResetPeriod = entry.getLong("lastResetPeriod");
                    player.administrator = entry.getBoolean("administrator");
                    player.phoneNumber = entry.getString("phoneNumber");
                    player.callLimitSeconds = entry.contains("callLimitSeconds") ? Math.max(-1, entry.getInt("callLimitSeconds")) : -1;
                    player.callMillisUsed = Math.max(0, entry.getLong("callMillisUsed"));
                    player.callWarningSent = entry.getBoolean("callWarningSent");
                    ListTag missed = entry.getList("missedCalls", Tag.TAG_STRING);
                    for (int j = 0; j < missed.size(); j++) player.missedCalls.add(missed.getString(j));
                    data.registeredPlayers.put(id, player);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        ListTag serversTag = tag.getList("servers", Tag.TAG_COMPOUND);
        for (int i = 0; i < serversTag.size(); i++) {
            CompoundTag entry = serversTag.getCompound(i);
            String dimension = entry.getString("dimension");
            BlockPos pos = BlockPos.of(entry.getLong("pos"));
            String password = entry.getString("password");
            if (dimension.isBlank() || password.isBlank()) continue;
            ServerSettings settings = new ServerSettings(password);
            // A server saved without an identity keeps the random id its ServerSettings
            // constructor drew. setDirty makes sure that id is written on the next save, so it
            // stays stable after that.
            if (entry.hasUUID("identity")) settings.id = entry.getUUID("identity").toString();
            else data.setDirty();
            ListTag controlledNetworks = entry.getList("controlledNetworks", Tag.TAG_STRING);
            for (int j = 0; j < controlledNetworks.size(); j++) {
                String networkId = controlledNetworks.getString(j);
                if (data.networks.containsKey(networkId)) settings.controlledNetworkIds.add(networkId);
            }
            data.servers.put(new AntennaKey(dimension, pos), settings);
        }
        ListTag portable = tag.getList("portableServers", Tag.TAG_COMPOUND);
        for (int i = 0; i < portable.size(); i++) {
            CompoundTag entry = portable.getCompound(i);
            // A portable entry needs a token, an identity and a non-blank password; anything less
            // is dropped.
            if (!entry.hasUUID("token") || !entry.hasUUID("identity") || entry.getString("password").isBlank()) continue;
            ServerSettings settings = new ServerSettings(entry.getString("password"));
            settings.id = entry.getUUID("identity").toString();
            ListTag ids = entry.getList("controlledNetworks", Tag.TAG_STRING);
            for (int j = 0; j < ids.size(); j++) if (data.networks.containsKey(ids.getString(j))) settings.controlledNetworkIds.add(ids.getString(j));
            data.portableServers.put(entry.getUUID("token").toString(), settings);
        }
        // Runs after all players have loaded. A number must be 1 to 9 digits and unique, and in
        // map order the first holder keeps it. For example, two players both stored with "123":
        // the first keeps "123" and the second gets a new nine-digit number. generatePhoneNumber
        // checks every loaded player, so the replacement cannot clash with a number seen later in
        // the loop.
        Set<String> usedNumbers = new LinkedHashSet<>();
        for (RegisteredPlayerState player : data.registeredPlayers.values()) {
            if (!player.phoneNumber.matches("[0-9]{1,9}") || !usedNumbers.add(player.phoneNumber)) {
                player.phoneNumber = data.generatePhoneNumber();
                usedNumbers.add(player.phoneNumber);
                data.setDirty();
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putString("billing", new Gson().toJson(billing));
        ListTag networksTag = new ListTag();
        for (MobileNetwork network : networks.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", network.id);
            entry.putString("name", network.name);
            entry.putString("appName", network.appName);
            entry.putBoolean("enabled", network.enabled);
            ListTag allowedTag = new ListTag();
            for (UUID player : network.allowedUsers) {
                allowedTag.add(StringTag.valueOf(player.toString()));
            }
            entry.put("allowedUsers", allowedTag);
            networksTag.add(entry);
        }
        tag.put("networks", networksTag);

        ListTag antennasTag = new ListTag();
        for (Antenna antenna : antennas.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("dimension", antenna.dimension);
            entry.putLong("pos", antenna.pos.asLong());
            entry.putString("kind", antenna.kind.name());
            entry.putString("maxTier", antenna.maxTier.name());
            entry.putBoolean("powered", antenna.powered);
            ListTag ids = new ListTag();
            for (String id : antenna.networkIds) {
                ids.add(StringTag.valueOf(id));
            }
            entry.put("networkIds", ids);
            ListTag networkTiers = new ListTag();
            for (Map.Entry<String, SignalTier> tier : antenna.networkTiers.entrySet()) {
                // Tier overrides are written only for networks still on this antenna's list.
                if (!antenna.networkIds.contains(tier.getKey())) continue;
                CompoundTag tierEntry = new CompoundTag();
                tierEntry.putString("network", tier.getKey());
                tierEntry.putString("tier", tier.getValue().name());
                networkTiers.add(tierEntry);
            }
            entry.put("networkTiers", networkTiers);
            antennasTag.add(entry);
        }
        tag.put("antennas", antennasTag);

        ListTag selectionsTag = new ListTag();
        for (Map.Entry<UUID, String> selection : playerSelections.entrySet()) {
            // Selections pointing at networks that no longer exist are not persisted.
            if (!networks.containsKey(selection.getValue())) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("player", selection.getKey().toString());
            entry.putString("network", selection.getValue());
            selectionsTag.add(entry);
        }
        tag.put("playerSelections", selectionsTag);
        ListTag playersTag = new ListTag();
        for (RegisteredPlayerState player : registeredPlayers.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", player.id.toString());
            entry.putString("name", player.name);
            entry.putInt("messageLimit", player.messageLimit);
            entry.putInt("messagesUsed", player.messagesUsed);
            entry.putLong("lastResetPeriod", player.lastResetPeriod);
            entry.putBoolean("administrator", player.administrator);
            entry.putString("phoneNumber", player.phoneNumber);
            entry.putInt("callLimitSeconds", player.callLimitSeconds);
            entry.putLong("callMillisUsed", player.callMillisUsed);
            entry.putBoolean("callWarningSent", player.callWarningSent);
            ListTag missed = new ListTag();
            player.missedCalls.forEach(text -> missed.add(StringTag.valueOf(text)));
            entry.put("missedCalls", missed);
            playersTag.add(entry);
        }
        tag.put("registeredPlayers", playersTag);
        ListTag serversTag = new ListTag();
        for (Map.Entry<AntennaKey, ServerSettings> server : servers.entrySet()) {
            // Servers with a blank password are not written; load would reject them anyway.
            if (server.getValue().password.isBlank()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("dimension", server.getKey().dimension());
            entry.putLong("pos", server.getKey().pos().asLong());
            entry.putString("password", server.getValue().password);
            // The id must be UUID text or UUID.fromString throws IllegalArgumentException. Ids
            // come from UUID.randomUUID in ServerSettings or from a stored UUID in load.
            entry.putUUID("identity", UUID.fromString(server.getValue().id));
            ListTag controlledNetworks = new ListTag();
            for (String networkId : server.getValue().controlledNetworkIds) {
                if (networks.containsKey(networkId)) controlledNetworks.add(StringTag.valueOf(networkId));
            }
            entry.put("controlledNetworks", controlledNetworks);
            serversTag.add(entry);
        }
        tag.put("servers", serversTag);
        ListTag portable = new ListTag();
        for (Map.Entry<String, ServerSettings> stored : portableServers.entrySet()) {
            CompoundTag entry = new CompoundTag();
            // Tokens come from UUID.randomUUID in packServer, so they parse back into UUIDs here.
            entry.putUUID("token", UUID.fromString(stored.getKey()));
            entry.putUUID("identity", UUID.fromString(stored.getValue().id));
            entry.putString("password", stored.getValue().password);
            ListTag ids = new ListTag();
            stored.getValue().controlledNetworkIds.stream().filter(networks::containsKey)
                    .forEach(networkId -> ids.add(StringTag.valueOf(networkId)));
            entry.put("controlledNetworks", ids);
            portable.add(entry);
        }
        tag.put("portableServers", portable);
        return tag;
    }

    /**
     * Most antenna methods call this first so their later antennas.get(key) cannot return null. A
     * new antenna starts at SignalTier.DEFAULT and powered; an existing one only has its kind
     * updated.
     */
    public void ensureAntenna(ServerLevel level, BlockPos pos, AntennaKind kind) {
        AntennaKey key = key(level, pos);
        Antenna antenna = antennas.get(key);
        if (antenna == null) {
            antennas.put(key, new Antenna(key.dimension(), pos, kind, SignalTier.DEFAULT));
            setDirty();
        } else if (antenna.kind != kind) {
            antenna.kind = kind;
            setDirty();
        }
    }

    /**
     * Removes only the antenna record. Networks it carried stay in the networks map and remain on
     * other antennas.
     */
    public void removeAntenna(ServerLevel level, BlockPos pos) {
        if (antennas.remove(key(level, pos)) != null) {
            setDirty();
        }
    }

    /**
     * A first-time player gets a unique phone number and the current message period, so
     * resetPlanIfNeeded does not count a fresh reset for them right away. A known player only has
     * a changed profile name updated.
     */
    public void rememberPlayer(ServerPlayer player) {
        UUID id = player.getUUID();
        String name = player.getGameProfile().getName();
        RegisteredPlayerState stored = registeredPlayers.get(id);
        if (stored == null) {
            RegisteredPlayerState created = new RegisteredPlayerState(id, name);
            created.phoneNumber = generatePhoneNumber();
            created.lastResetPeriod = messagePeriod(player.serverLevel());
            registeredPlayers.put(id, created);
            setDirty();
        } else if (!stored.name.equals(name)) {
            stored.name = name;
            setDirty();
        }
    }

    /**
     * A snapshot sorted case-insensitively by name; changing it does not touch the stored state.
     */
    public List<RegisteredPlayer> registeredPlayers() {
        return registeredPlayers.values().stream()
                .map(player -> new RegisteredPlayer(player.id, player.name, player.administrator, player.phoneNumber))
                .sorted(Comparator.comparing(RegisteredPlayer::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public boolean isAdministrator(UUID playerId) {
        RegisteredPlayerState player = registeredPlayers.get(playerId);
        return player != null && player.administrator;
    }

    /**
     * nextInt's upper bound is exclusive, so numbers run from 100000000 to 999999999: always nine
     * digits with no leading zero. Draws repeat until no registered player holds the number.
     */
    private String generatePhoneNumber() {
        String number;
        do number = Integer.toString(ThreadLocalRandom.current().nextInt(100_000_000, 1_000_000_000));
        while (numberInUse(number, null));
        return number;
    }

    /**
     * except lets a player's own number be ignored. With null, every player counts, because
     * p.id.equals(null) is false.
     */
    private boolean numberInUse(String number, UUID except) {
        return registeredPlayers.values().stream().anyMatch(p -> !p.id.equals(except)
                && p.phoneNumber.equals(number));
    }

    public String phoneNumber(UUID id) {
        RegisteredPlayerState player = registeredPlayers.get(id);
        return player == null ? "" : player.phoneNumber;
    }

    /**
     * Rejects unknown players, anything other than 1 to 9 digits, and numbers held by someone
     * else. Setting a player's own current number again succeeds.
     */
    public boolean setPhoneNumber(UUID id, String number) {
        RegisteredPlayerState player = registeredPlayers.get(id);
        if (player == null || !number.matches("[0-9]{1,9}") || numberInUse(number, id)) return false;
        player.phoneNumber = number;
        setDirty();
        return true;
    }

    /**
     * Removes the network everywhere it is referenced: billing, antenna lists and tier overrides,
     * fixed and packed servers, and player selections. Returns false only for an unknown id.
     */
    public boolean deleteNetwork(String id) {
        if (networks.remove(id) == null) return false;
        billing.deleteNetwork(id);
        for (Antenna antenna : antennas.values()) {
            antenna.networkIds.remove(id);
            antenna.networkTiers.remove(id);
        }
        servers.values().forEach(server -> server.controlledNetworkIds.remove(id));
        portableServers.values().forEach(server -> server.controlledNetworkIds.remove(id));
        playerSelections.values().removeIf(id::equals);
        setDirty();
        return true;
    }

    /**
     * A non-null commercial plan from BillingNetwork wins; otherwise legacy counters apply, and an
     * unknown player is unlimited. Example: a 600 s limit with 250000 ms used gives 600000 -
     * 250000 = 350000 ms remaining, and a limit of -1 gives remaining -1 and unlimited true.
     */
    public CallPlan callPlan(ServerLevel level, UUID id) {
        CallPlan commercial = BillingNetwork.callPlan(level, id);
        if (commercial != null) return commercial;
        RegisteredPlayerState player = registeredPlayers.get(id);
        if (player == null) return new CallPlan(-1, -1, true);
        resetPlanIfNeeded(level, player);
        long remaining = player.callLimitSeconds < 0 ? -1
                : Math.max(0, player.callLimitSeconds * 1000L - player.callMillisUsed);
        return new CallPlan(remaining, player.callLimitSeconds, player.callLimitSeconds < 0);
    }

    /**
     * Accepts -1 (unlimited) up to 60,000,000 seconds and silently ignores anything else. The
     * period reset runs first so a pending daily reset happens before the new limit applies, and
     * the low-time warning can fire again.
     */
    public void setCallLimit(ServerLevel level, UUID id, int seconds) {
        RegisteredPlayerState player = registeredPlayers.get(id);
        if (player == null || seconds < -1 || seconds > 60_000_000) return;
        resetPlanIfNeeded(level, player);
        player.callLimitSeconds = seconds;
        player.callWarningSent = false;
        setDirty();
    }

    /**
     * Returns true exactly once per period, when remaining time first falls into (0, 300000] ms,
     * i.e. five minutes or less. Example: limit 600 s, used 250000, add 60000 gives 310000 used
     * and 290000 left, so it warns. Unlimited or unknown players record nothing and return false.
     */
    public boolean consumeCallMillis(ServerLevel level, UUID id, long millis) {
        ServerPlayer caller = level.getServer().getPlayerList().getPlayer(id);
        // Commercial lines, and players whose selected network billing reports as ROAMING, are
        // charged through BillingNetwork instead of the legacy counter.
        if (billing.current(id) != null || (caller != null && billing.access(id, selectedNetworkId(caller), true) == BillingModel.Access.ROAMING)) {
            return BillingNetwork.consumeCall(level, id, millis);
        }
        RegisteredPlayerState player = registeredPlayers.get(id);
        if (player == null) return false;
        resetPlanIfNeeded(level, player);
        if (player.callLimitSeconds < 0) return false;
        // Usage is capped at the limit and negative millis count as zero, so callMillisUsed stays
        // within 0 to limit*1000.
        player.callMillisUsed = Math.min(player.callLimitSeconds * 1000L, player.callMillisUsed + Math.max(0, millis));
        long remaining = player.callLimitSeconds * 1000L - player.callMillisUsed;
        boolean warn = remaining > 0 && remaining <= 300_000 && !player.callWarningSent;
        if (warn) player.callWarningSent = true;
        setDirty();
        return warn;
    }

    /**
     * Unknown players are ignored. The list keeps only the newest 60 entries, dropping the oldest
     * first.
     */
    public void addMissedCall(UUID id, String text) {
        RegisteredPlayerState player = registeredPlayers.get(id);
        if (player == null) return;
        player.missedCalls.add(text);
        while (player.missedCalls.size() > 60) player.missedCalls.removeFirst();
        setDirty();
    }

    /**
     * Read-once: returns a copy of the list and clears the stored one, so each missed call is
     * handed out a single time.
     */
    public List<String> takeMissedCalls(UUID id) {
        RegisteredPlayerState player = registeredPlayers.get(id);
        if (player == null || player.missedCalls.isEmpty()) return List.of();
        List<String> result = List.copyOf(player.missedCalls);
        player.missedCalls.clear();
        setDirty();
        return result;
    }

    public void setPlayerAdministrator(UUID playerId, boolean administrator) {
        RegisteredPlayerState player = registeredPlayers.get(playerId);
        if (player != null && player.administrator != administrator) {
            player.administrator = administrator;
            setDirty();
        }
    }

    public boolean serverHasPassword(ServerLevel level, BlockPos pos) {
        ServerSettings settings = servers.get(key(level, pos));
        return settings != null && !settings.password.isBlank();
    }

    /**
     * ServerSettings.password is final, so a new settings object replaces the old one. It copies
     * the previous id and controlled networks, so a password change keeps the server's identity
     * and links. A password that is blank after trimming is rejected.
     */
    public boolean setServerPassword(ServerLevel level, BlockPos pos, String rawPassword) {
        String password = sanitizePassword(rawPassword);
        if (password.isBlank()) return false;
        AntennaKey key = key(level, pos);
        ServerSettings previous = servers.get(key);
        ServerSettings settings = new ServerSettings(password);
        if (previous != null) { settings.id = previous.id; settings.controlledNetworkIds.addAll(previous.controlledNetworkIds); }
        servers.put(key, settings); setDirty(); return true;
    }

    /**
     * The input is trimmed and cut to 32 characters like stored passwords before the exact
     * comparison; a missing server never matches.
     */
    public boolean checkServerPassword(ServerLevel level, BlockPos pos, String rawPassword) {
        ServerSettings settings = servers.get(key(level, pos));
        return settings != null && settings.password.equals(sanitizePassword(rawPassword));
    }

    public void removeServer(ServerLevel level, BlockPos pos) {
        if (servers.remove(key(level, pos)) != null) setDirty();
    }

    public String serverIdentity(ServerLevel level, BlockPos pos) {
        ServerSettings settings = servers.get(key(level, pos));
        return settings == null ? "" : settings.id;
    }

    /**
     * Moves the settings, including identity and controlled networks, out of the fixed map under a
     * fresh random token. Throws IllegalArgumentException when no server is registered at that
     * position.
     */
    public String packServer(ServerLevel level, BlockPos pos) {
        ServerSettings settings = servers.remove(key(level, pos));
        if (settings == null) throw new IllegalArgumentException("Servidor no configurado.");
        String token = UUID.randomUUID().toString();
        portableServers.put(token, settings); setDirty(); return token;
    }

    /**
     * Refuses an occupied position and an unknown token. A successful restore removes the token,
     * so it works only once.
     */
    public boolean restoreServer(ServerLevel level, BlockPos pos, String token) {
        if (servers.containsKey(key(level, pos))) return false;
        ServerSettings settings = portableServers.remove(token);
        if (settings == null) return false;
        servers.put(key(level, pos), settings); setDirty(); return true;
    }

    public List<ServerNetwork> controlledServerNetworks(ServerLevel level, BlockPos pos) {
        ServerSettings settings = servers.get(key(level, pos));
        return settings == null ? List.of() : serverNetworks(settings.controlledNetworkIds);
    }

    /**
     * Lists every network not claimed by any fixed or packed server, sorted by name; the level and
     * position are not consulted.
     */
    public List<ServerNetwork> availableServerNetworks(ServerLevel level, BlockPos pos) {
        return networks.keySet().stream().filter(networkId -> !isNetworkControlled(networkId))
                .map(this::serverNetwork).flatMap(Optional::stream)
                .sorted(Comparator.comparing(ServerNetwork::name, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    public boolean serverControlsNetwork(ServerLevel level, BlockPos pos, String networkId) {
        ServerSettings settings = servers.get(key(level, pos));
        return settings != null && settings.controlledNetworkIds.contains(networkId) && networks.containsKey(networkId);
    }

    /**
     * Packed servers count too, so a network stays claimed while its server is packed.
     */
    public boolean isNetworkControlled(String networkId) {
        for (ServerSettings settings : servers.values()) if (settings.controlledNetworkIds.contains(networkId)) return true;
        for (ServerSettings settings : portableServers.values()) if (settings.controlledNetworkIds.contains(networkId)) return true;
        return false;
    }

    /**
     * Refuses unknown networks and networks already claimed anywhere. That keeps each link made
     * here to a single server, and returns false if this server already holds it.
     */
    public boolean linkNetworkToServer(ServerLevel level, BlockPos pos, String networkId) {
        ServerSettings settings = servers.get(key(level, pos));
        if (settings == null || !networks.containsKey(networkId) || isNetworkControlled(networkId)) return false;
        if (!settings.controlledNetworkIds.add(networkId)) return false;
        setDirty(); return true;
    }

    public boolean unlinkNetworkFromServer(ServerLevel level, BlockPos pos, String networkId) {
        ServerSettings settings = servers.get(key(level, pos));
        if (settings == null || !settings.controlledNetworkIds.remove(networkId)) return false;
        setDirty(); return true;
    }

    /**
     * Own networks are listed with their effective tier and a fixed 4 bars. Detected networks are
     * those reaching this spot from other antennas and not already on this one, and are computed
     * only while this antenna is powered.
     */
    public AntennaConfig configFor(ServerLevel level, BlockPos pos, AntennaKind kind) {
        ensureAntenna(level, pos, kind);
        Antenna antenna = antennas.get(key(level, pos));
        List<ConfigNetwork> own = antenna.networkIds.stream()
                .map(networks::get)
                .filter(Objects::nonNull)
                .map(network -> new ConfigNetwork(network.id, network.name, effectiveTier(antenna, network.id).label(), 4, false))
                .sorted(Comparator.comparing(ConfigNetwork::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
        List<ConfigNetwork> detected = antenna.powered ? detectedForAntenna(level, pos, antenna).stream()
                .filter(choice -> !antenna.networkIds.contains(choice.id()))
                .toList() : List.of();
        return new AntennaConfig(pos, antenna.kind, antenna.maxTier, antenna.powered, own, detected);
    }

    public Optional<SignalTier> networkTierFor(ServerLevel level, BlockPos pos, String networkId) {
        Antenna antenna = antennas.get(key(level, pos));
        return antenna != null && antenna.networkIds.contains(networkId) ? Optional.of(effectiveTier(antenna, networkId)) : Optional.empty();
    }

    /**
     * A name that is blank after sanitizing creates nothing. Otherwise the network gets a random
     * UUID id, the creating player is put on its allowed list, and it is attached to this antenna.
     */
    public Optional<String> addNetwork(ServerLevel level, BlockPos pos, AntennaKind kind, String rawName, ServerPlayer owner) {
        String name = sanitizeNetworkName(rawName);
        if (name.isBlank()) {
            return Optional.empty();
        }
        ensureAntenna(level, pos, kind);
        String id = UUID.randomUUID().toString();
        MobileNetwork network = new MobileNetwork(id, name);
        network.allowedUsers.add(owner.getUUID());
        networks.put(id, network);
        antennas.get(key(level, pos)).networkIds.add(id);
        setDirty();
        return Optional.of(id);
    }

    /**
     * The network must already exist, this antenna must be powered, and another powered antenna in
     * the same dimension must deliver the network to this position above EMERGENCY_ONLY
     * (detectedForAntenna).
     */
    public boolean linkNetwork(ServerLevel level, BlockPos pos, AntennaKind kind, String networkId) {
        ensureAntenna(level, pos, kind);
        Antenna antenna = antennas.get(key(level, pos));
        if (!antenna.powered || !networks.containsKey(networkId) || antenna.networkIds.contains(networkId)) return false;
        boolean detectable = detectedForAntenna(level, pos, antenna).stream().anyMatch(choice -> choice.id().equals(networkId));
        if (!detectable) return false;
        antenna.networkIds.add(networkId);
        setDirty();
        return true;
    }

    public void setAntennaTier(ServerLevel level, BlockPos pos, AntennaKind kind, SignalTier tier) {
        ensureAntenna(level, pos, kind);
        // EMERGENCY_ONLY is never stored as a configured tier; such a request becomes EDGE_PLUS.
        if (tier == SignalTier.EMERGENCY_ONLY) tier = SignalTier.EDGE_PLUS;
        Antenna antenna = antennas.get(key(level, pos));
        if (antenna.maxTier != tier) {
            antenna.maxTier = tier;
            setDirty();
        }
    }

    /**
     * Ignored for networks not on this antenna. A requested tier with a lower ordinal than the
     * antenna's maxTier also replaces maxTier, so both inputs that effectiveTier combines hold the
     * requested value for this network.
     */
    public void setNetworkTier(ServerLevel level, BlockPos pos, AntennaKind kind, String networkId, SignalTier tier) {
        ensureAntenna(level, pos, kind);
        if (tier == SignalTier.EMERGENCY_ONLY) tier = SignalTier.EDGE_PLUS;
        Antenna antenna = antennas.get(key(level, pos));
        if (!antenna.networkIds.contains(networkId)) return;
        boolean changed = false;
        if (tier.ordinal() < antenna.maxTier.ordinal()) { antenna.maxTier = tier; changed = true; }
        if (antenna.networkTiers.get(networkId) != tier) { antenna.networkTiers.put(networkId, tier); changed = true; }
        if (changed) setDirty();
    }

    /**
     * Also drops the network's tier override, so linking it again later starts from the antenna's
     * maxTier.
     */
    public boolean unlinkNetwork(ServerLevel level, BlockPos pos, String networkId) {
        Antenna antenna = antennas.get(key(level, pos));
        if (antenna == null || !antenna.networkIds.remove(networkId)) {
            return false;
        }
        antenna.networkTiers.remove(networkId);
        setDirty();
        return true;
    }

    /**
     * Returns false for an unknown network, a name that is blank after sanitizing, or an unchanged
     * name.
     */
    public boolean renameNetwork(String networkId, String rawName) {
        MobileNetwork network = networks.get(networkId);
        String name = sanitizeNetworkName(rawName);
        if (network == null || name.isBlank() || network.name.equals(name)) return false;
        network.name = name;
        setDirty();
        return true;
    }

    public boolean setNetworkAppName(String networkId, String rawName) {
        MobileNetwork network = networks.get(networkId);
        String appName = sanitizeAppName(rawName);
        if (network == null || appName.isBlank() || network.appName.equals(appName)) return false;
        network.appName = appName;
        setDirty();
        return true;
    }

    public void setNetworkEnabled(String networkId, boolean enabled) {
        MobileNetwork network = networks.get(networkId);
        if (network == null || network.enabled == enabled) return;
        network.enabled = enabled;
        setDirty();
    }

    /**
     * Applies setNetworkTier's rule to every antenna carrying the network, in any dimension, with
     * one setDirty at the end if anything changed.
     */
    public void setNetworkTierEverywhere(String networkId, SignalTier tier) {
        if (tier == SignalTier.EMERGENCY_ONLY) tier = SignalTier.EDGE_PLUS;
        boolean changed = false;
        for (Antenna antenna : antennas.values()) {
            if (!antenna.networkIds.contains(networkId)) continue;
            if (tier.ordinal() < antenna.maxTier.ordinal()) { antenna.maxTier = tier; changed = true; }
            if (antenna.networkTiers.get(networkId) != tier) { antenna.networkTiers.put(networkId, tier); changed = true; }
        }
        if (changed) setDirty();
    }

    public void setAntennaPowered(ServerLevel level, BlockPos pos, AntennaKind kind, boolean powered) {
        ensureAntenna(level, pos, kind);
        Antenna antenna = antennas.get(key(level, pos));
        if (antenna.powered == powered) return;
        antenna.powered = powered;
        setDirty();
    }

    public boolean networkIsOnAntenna(ServerLevel level, BlockPos pos, String networkId) {
        Antenna antenna = antennas.get(key(level, pos));
        return antenna != null && antenna.networkIds.contains(networkId) && networks.containsKey(networkId);
    }

    /**
     * True when any network on this antenna is claimed by a fixed or packed server.
     */
    public boolean antennaHasControlledNetwork(ServerLevel level, BlockPos pos) {
        Antenna antenna = antennas.get(key(level, pos));
        if (antenna == null) return false;
        return antenna.networkIds.stream().anyMatch(this::isNetworkControlled);
    }

    /**
     * True if at least one powered antenna in any dimension carries the network.
     */
    public boolean networkIsEmitted(String networkId) {
        if (!networks.containsKey(networkId)) return false;
        for (Antenna antenna : antennas.values()) {
            if (antenna.powered && antenna.networkIds.contains(networkId)) return true;
        }
        return false;
    }

    /**
     * Networks carried by at least one powered antenna, deduplicated through a set, built as
     * ServerNetwork records and sorted by name.
     */
    public List<ServerNetwork> emittedServerNetworks() {
        Set<String> emitted = new LinkedHashSet<>();
        for (Antenna antenna : antennas.values()) {
            if (antenna.powered) emitted.addAll(antenna.networkIds);
        }
        return emitted.stream().map(id -> serverNetwork(id).orElse(null)).filter(Objects::nonNull)
                .sorted(Comparator.comparing(ServerNetwork::name, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    public Optional<ServerNetwork> serverNetwork(String networkId) {
        MobileNetwork network = networks.get(networkId);
        if (network == null) {
            return Optional.empty();
        }
        // The reported tier comes from globalTier across every antenna carrying the network.
        return Optional.of(new ServerNetwork(network.id, network.name, network.appName, globalTier(networkId), network.enabled));
    }

    public List<PlayerNetworkPermission> networkPermissionsForPlayer(UUID player) {
        return emittedServerNetworks().stream().map(network -> new PlayerNetworkPermission(
                network.id(),
                network.name(),
                networks.get(network.id()).explicitlyAllows(player)
        )).toList();
    }

    /**
     * Duplicate and unknown ids are dropped, and the result is sorted by network name.
     */
    public List<PlayerNetworkPermission> networkPermissionsForPlayer(UUID player, Collection<String> networkIds) {
        return networkIds.stream().distinct().map(networks::get).filter(Objects::nonNull).map(network -> new PlayerNetworkPermission(
                network.id,
                network.name,
                network.explicitlyAllows(player)
        )).sorted(Comparator.comparing(PlayerNetworkPermission::networkName, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * For a commercial plan, remaining is the plan's messages minus those used on the
     * subscription, floored at 0; a negative plan value means unlimited. Example: 100 in the plan
     * and 30 used gives 70. Otherwise legacy counters apply after any due daily reset, and an
     * unknown player is unlimited.
     */
    public PlayerPlan playerPlan(ServerLevel level, UUID player) {
        BillingModel.Plan commercial = billing.current(player);
        if (commercial != null) {
            BillingModel.Subscription sub = billing.line(player).subscription;
            return new PlayerPlan(commercial.messages() < 0 ? -1 : Math.max(0, commercial.messages() - sub.messages),
                    commercial.messages(), commercial.messages() < 0);
        }
        RegisteredPlayerState state = registeredPlayers.get(player);
        if (state == null) {
            return new PlayerPlan(-1, -1, true);
        }
        resetPlanIfNeeded(level, state);
        return planFrom(state);
    }

    public void setPlayerMessageLimit(ServerLevel level, UUID player, int limit) {
        RegisteredPlayerState state = registeredPlayers.get(player);
        if (state == null) return;
        resetPlanIfNeeded(level, state);
        // A negative limit means unlimited and clears the usage. Otherwise usage is capped at the
        // new limit, e.g. limit 5 with 8 used leaves 5 used and 0 remaining.
        state.messageLimit = limit < 0 ? -1 : Math.max(0, limit);
        if (state.messageLimit >= 0) {
            state.messagesUsed = Math.min(state.messagesUsed, state.messageLimit);
        } else {
            state.messagesUsed = 0;
        }
        setDirty();
    }

    /**
     * Bulk form of resetPlanIfNeeded for every registered player. Commercial subscribers are
     * skipped and keep their counters.
     */
    public void resetMessagePlans(ServerLevel level) {
        long period = messagePeriod(level);
        boolean changed = false;
        for (RegisteredPlayerState player : registeredPlayers.values()) {
            if (billing.current(player.id) != null) continue;
            if (player.lastResetPeriod == period) continue;
            player.lastResetPeriod = period;
            player.messagesUsed = 0;
            player.callMillisUsed = 0;
            player.callWarningSent = false;
            changed = true;
        }
        if (changed) {
            setDirty();
        }
    }

    public MessageQuota messageQuota(ServerPlayer player) {
        BillingModel.Plan commercial = billing.current(player.getUUID());
        if (commercial != null) {
            PlayerPlan plan = playerPlan(player.serverLevel(), player.getUUID());
            // A commercial quota is allowed only when billing reports the line available and
            // messages remain or the plan is unlimited.
            return new MessageQuota(plan.remaining(), plan.limit(), plan.unlimited(), billing.available(player.getUUID()) && (plan.unlimited() || plan.remaining() > 0));
        }
        // Registering the player first guarantees that state below is non-null.
        rememberPlayer(player);
        RegisteredPlayerState state = registeredPlayers.get(player.getUUID());
        resetPlanIfNeeded(player.serverLevel(), state);
        PlayerPlan plan = planFrom(state);
        return new MessageQuota(plan.remaining(), plan.limit(), plan.unlimited(), true);
    }

    public MessageQuota consumeMessage(ServerPlayer player) {
        if (billing.current(player.getUUID()) != null || billing.access(player.getUUID(), selectedNetworkId(player), true) == BillingModel.Access.ROAMING) {
            return BillingNetwork.consumeMessage(player);
        }
        return consumeLegacyMessage(player);
    }

    /**
     * The period is recorded so refundMessage only gives back a legacy message used in the same
     * daily period.
     */
    public record MessageReservation(UUID player, long period, boolean limited, boolean commercial,
                                     String network, String revenueNetwork, List<BillingModel.Cost> payment) {
        public MessageReservation(UUID player, long period, boolean limited) {
            this(player, period, limited, false, "", "", List.of());
        }
    }

    /**
     * The legacy path charges the message now through consumeMessage and returns null when it is
     * denied. limited is false for unlimited players, so refundMessage has nothing to return for
     * them.
     */
    public MessageReservation reserveMessage(ServerPlayer player) {
        if (billing.current(player.getUUID()) != null || billing.access(player.getUUID(), selectedNetworkId(player), true) == BillingModel.Access.ROAMING) {
            return BillingNetwork.reserveMessage(player);
        }
        MessageQuota quota = consumeMessage(player);
        return quota.allowed() ? new MessageReservation(player.getUUID(), messagePeriod(player.serverLevel()), !quota.unlimited()) : null;
    }

    /**
     * Unlimited players pass without a count. Example: limit 10 with 9 used becomes 10 used,
     * remaining 0, allowed; the next call finds 0 remaining and is denied without changing
     * anything.
     */
    public MessageQuota consumeLegacyMessage(ServerPlayer player) {
        rememberPlayer(player);
        RegisteredPlayerState state = registeredPlayers.get(player.getUUID());
        resetPlanIfNeeded(player.serverLevel(), state);
        if (state.messageLimit < 0) return new MessageQuota(-1, -1, true, true);
        int remaining = Math.max(0, state.messageLimit - state.messagesUsed);
        if (remaining <= 0) return new MessageQuota(0, state.messageLimit, false, false);
        state.messagesUsed++;
        setDirty();
        return new MessageQuota(Math.max(0, state.messageLimit - state.messagesUsed), state.messageLimit, false, true);
    }

    public long legacyPeriod(ServerLevel level) {
        return messagePeriod(level);
    }

    /**
     * Commercial reservations are refunded by BillingNetwork. A legacy refund applies only if the
     * message was limited, the player still exists, the daily period has not rolled over, and
     * usage is above zero.
     */
    public void refundMessage(MessageReservation reservation) {
        if (reservation.commercial()) {
            BillingNetwork.refundMessage(this, reservation);
            return;
        }
        RegisteredPlayerState state = registeredPlayers.get(reservation.player());
        if (reservation.limited() && state != null && state.lastResetPeriod == reservation.period() && state.messagesUsed > 0) {
            state.messagesUsed--;
            setDirty();
        }
    }

    public boolean isAllowed(ServerPlayer player, String networkId) {
        MobileNetwork network = networks.get(networkId);
        // The network's own allowed-list answer is passed into billing.access, and only a BLOCKED
        // result denies access; an unknown network is never allowed.
        return network != null && billing.access(player.getUUID(), networkId, network.allows(player.getUUID())) != BillingModel.Access.BLOCKED;
    }

    public void setUserAllowed(String networkId, UUID player, boolean allowed) {
        MobileNetwork network = networks.get(networkId);
        if (network == null) return;
        // Billing receives OWN or BLOCKED only when the allowed set actually changed, keeping the
        // two permission records in step.
        boolean changed = allowed ? network.allowedUsers.add(player) : network.allowedUsers.remove(player);
        if (changed) { billing.permission(player, networkId, allowed ? BillingModel.Access.OWN : BillingModel.Access.BLOCKED); setDirty(); }
    }

    public void clearSelection(UUID player, String networkId) {
        // Clears the selection only if the player currently has this network selected.
        if (networkId.equals(playerSelections.get(player))) { playerSelections.remove(player); setDirty(); }
    }

    public List<UserPermission> userPermissions(ServerPlayer viewer, String networkId) {
        MobileNetwork network = networks.get(networkId);
        if (network == null) {
            return List.of();
        }
        // Lists only players who are online now, each with whether the network's allowed list
        // includes them.
        return viewer.serverLevel().getServer().getPlayerList().getPlayers().stream()
                .map(player -> new UserPermission(
                        player.getUUID(),
                        player.getGameProfile().getName(),
                        network.explicitlyAllows(player.getUUID())
                ))
                .sorted(Comparator.comparing(UserPermission::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Keeps the best signal per enabled network among antennas in the player's dimension, using
     * Signal.isBetterThan. Networks heard only at EMERGENCY_ONLY are left out. The shown tier is
     * also capped by billing.cap for this player.
     */
    public List<ScanResult> scan(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        String dimension = dimensionId(level);
        BlockPos target = player.blockPosition();
        Map<String, BestSignal> bestByNetwork = new LinkedHashMap<>();

        for (Antenna antenna : antennas.values()) {
            if (!antenna.dimension.equals(dimension) || antenna.networkIds.isEmpty()) {
                continue;
            }
            for (String networkId : antenna.networkIds) {
                MobileNetwork network = networks.get(networkId);
                if (network == null || !network.enabled) continue;
                Signal signal = signalAt(level, antenna, target, networkId);
                if (signal == null) {
                    continue;
                }
                BestSignal current = bestByNetwork.get(networkId);
                if (current == null || signal.isBetterThan(current.signal)) {
                    bestByNetwork.put(networkId, new BestSignal(network, signal));
                }
            }
        }

        // Near the edge of coverage some networks show up unnamed; the salt changes every 40 ticks.
        long scanSalt = level.getGameTime() / 40L;
        return bestByNetwork.values().stream()
                .filter(best -> best.signal.tier != SignalTier.EMERGENCY_ONLY)
                .map(best -> {
                    // Applies only beyond 82% of the edge range. The hash sum picks 30 of 100
                    // buckets, so a given player, network and 40-tick window either always or
                    // never shows "Red desconocida" for that window.
                    boolean unknown = best.signal.edgeRatio > 0.82D
                            && Math.floorMod(player.getUUID().hashCode() + best.network.id.hashCode() + Long.hashCode(scanSalt), 100) < 30;
                    String displayName = unknown ? "Red desconocida" : best.network.name;
                    return new ScanResult(best.network.id, displayName, best.network.name, SignalTier.lowerOf(best.signal.tier, billing.cap(player.getUUID(), best.network.id)), best.signal.bars, unknown, isAllowed(player, best.network.id));
                })
                .sorted(Comparator.comparingInt(ScanResult::bars).reversed()
                        .thenComparingInt(result -> result.tier().ordinal())
                        .thenComparing(ScanResult::displayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * A null or blank id clears the selection and always succeeds.
     */
    public boolean selectNetwork(ServerPlayer player, String networkId) {
        if (networkId == null || networkId.isBlank()) {
            playerSelections.remove(player.getUUID());
            setDirty();
            return true;
        }

        // The network must appear in a fresh scan, so it needs a non-emergency signal at the
        // player's position; a result shown as unknown still matches by id.
        boolean visible = scan(player).stream().anyMatch(result -> result.id().equals(networkId));
        if (!visible || !isAllowed(player, networkId)) {
            setDirty();
            return false;
        }
        playerSelections.put(player.getUUID(), networkId);
        setDirty();
        return true;
    }

    /**
     * Unlike scan, EMERGENCY_ONLY is kept here, and then the tier's label replaces the network
     * name. The tier is capped by billing.cap the same way scan caps it.
     */
    public Optional<ScanResult> selectedSignal(ServerPlayer player) {
        String selected = selectedNetworkId(player);
        MobileNetwork network = networks.get(selected);
        if (selected.isBlank() || network == null || !network.enabled || !isAllowed(player, selected)) {
            return Optional.empty();
        }
        ServerLevel level = player.serverLevel();
        String dimension = dimensionId(level);
        BlockPos target = player.blockPosition();
        Signal bestSignal = null;
        for (Antenna antenna : antennas.values()) {
            if (antenna.dimension.equals(dimension) && antenna.networkIds.contains(selected)) {
                Signal signal = signalAt(level, antenna, target, selected);
                if (signal != null && (bestSignal == null || signal.isBetterThan(bestSignal))) bestSignal = signal;
            }
        }
        if (bestSignal == null) return Optional.empty();
        Signal displaySignal = new Signal(SignalTier.lowerOf(bestSignal.tier, billing.cap(player.getUUID(), selected)), bestSignal.bars, bestSignal.edgeRatio);
        String displayName = displaySignal.tier == SignalTier.EMERGENCY_ONLY ? SignalTier.EMERGENCY_ONLY.label() : network.name;
        return Optional.of(new ScanResult(network.id, displayName, network.name, displaySignal.tier, displaySignal.bars, false, true));
    }

    public boolean hasAllowedSelectedNetwork(ServerPlayer player) {
        String selected = selectedNetworkId(player);
        MobileNetwork network = networks.get(selected);
        // Checks selection, existence, enabled flag, permission and billing availability, but not
        // signal at the player's position.
        return !selected.isBlank() && network != null && network.enabled && isAllowed(player, selected) && billing.available(player.getUUID());
    }
    /**
     * Beyond hasAllowedSelectedNetwork, needs a powered antenna in the same dimension whose full
     * signal calculation gives the selected network more than EMERGENCY_ONLY at the player's
     * position.
     */
    public boolean hasCallService(ServerPlayer player) {
        if (!hasAllowedSelectedNetwork(player)) return false;
        String selected = selectedNetworkId(player); ServerLevel level = player.serverLevel(); String dimension = dimensionId(level); BlockPos target = player.blockPosition();
        for (Antenna antenna : antennas.values()) {
            if (antenna.powered && antenna.dimension.equals(dimension) && antenna.networkIds.contains(selected)) {
                Signal signal = signalAt(level, antenna, target, selected);
                if (signal != null && signal.tier != SignalTier.EMERGENCY_ONLY) return true;
            }
        }
        return false;
    }

    /**
     * Uses straight-line distance against the EDGE_PLUS range only; obstructions, depth and edge
     * jitter from signalAt do not count here.
     */
    public boolean hasBasicService(ServerPlayer player) {
        if (!billing.available(player.getUUID())) return false;
        String selected = selectedNetworkId(player); MobileNetwork network = networks.get(selected);
        if (selected.isBlank() || network == null || !network.enabled || !isAllowed(player, selected)) return false;
        ServerLevel level = player.serverLevel(); String dimension = dimensionId(level); BlockPos target = player.blockPosition();
        for (Antenna antenna : antennas.values()) if (antenna.powered && antenna.dimension.equals(dimension) && antenna.networkIds.contains(selected) && euclidean(antenna.pos, target) <= SignalTier.EDGE_PLUS.range(antenna.kind)) return true;
        return false;
    }

    /**
     * True when a powered antenna in range at the EMERGENCY_ONLY distance carries an enabled
     * network that either does not list the player as allowed or reaches them only beyond
     * EDGE_PLUS range. Selection and billing are not consulted.
     */
    public boolean hasEmergencyService(ServerPlayer player) {
        ServerLevel level = player.serverLevel(); String dimension = dimensionId(level); BlockPos target = player.blockPosition();
        for (Antenna antenna : antennas.values()) {
            if (!antenna.powered || !antenna.dimension.equals(dimension) || antenna.networkIds.isEmpty()) continue;
            double distance = euclidean(antenna.pos, target); if (distance > SignalTier.EMERGENCY_ONLY.range(antenna.kind)) continue;
            for (String networkId : antenna.networkIds) {
                MobileNetwork network = networks.get(networkId); if (network == null || !network.enabled) continue;
                if (!network.allows(player.getUUID()) || distance > SignalTier.EDGE_PLUS.range(antenna.kind)) return true;
            }
        }
        return false;
    }

    /**
     * The empty string stands for "no selection"; other methods test it with isBlank.
     */
    public String selectedNetworkId(ServerPlayer player) {
        return playerSelections.getOrDefault(player.getUUID(), "");
    }

    public String selectedNetworkName(ServerPlayer player) {
        MobileNetwork network = networks.get(selectedNetworkId(player));
        return network == null ? "" : network.name;
    }

    public String selectedAppName(ServerPlayer player) {
        String primary = billing.line(player.getUUID()).primary;
        // A non-empty primary network on the player's billing line takes precedence over the local
        // selection; a disabled or unknown network yields an empty name.
        String id = primary.isEmpty() ? selectedNetworkId(player) : primary;
        MobileNetwork network = networks.get(id); return network != null && network.enabled ? network.appName : "";
    }

    /**
     * Recipients share the sender's selected network, are allowed on it and have a signal from
     * selectedSignal. The sender qualifies under the same test as anyone else.
     */
    public Collection<ServerPlayer> playersReachableOn(ServerPlayer sender) {
        String selected = selectedNetworkId(sender);
        if (selected.isBlank()) {
            return List.of();
        }
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : sender.serverLevel().getServer().getPlayerList().getPlayers()) {
            if (selected.equals(selectedNetworkId(player))
                    && isAllowed(player, selected)
                    && selectedSignal(player).isPresent()) {
                players.add(player);
            }
        }
        return players;
    }

    public Optional<String> networkName(String id) {
        MobileNetwork network = networks.get(id);
        return network == null ? Optional.empty() : Optional.of(network.name);
    }

    /**
     * Looks at the other powered antennas in this antenna's dimension and measures their enabled
     * networks at this antenna's position. It keeps the best non-emergency signal per network,
     * which configFor and linkNetwork use as the set of networks this antenna can pick up.
     */
    private List<ConfigNetwork> detectedForAntenna(ServerLevel level, BlockPos pos, Antenna antenna) {
        Map<String, BestSignal> bestByNetwork = new LinkedHashMap<>();
        for (Antenna other : antennas.values()) {
            if (other == antenna || !other.powered || !other.dimension.equals(antenna.dimension)) continue;
            for (String id : other.networkIds) {
                MobileNetwork network = networks.get(id);
                if (network == null || !network.enabled) continue;
                Signal signal = signalAt(level, other, pos, id);
                if (signal == null || signal.tier == SignalTier.EMERGENCY_ONLY) continue;
                BestSignal current = bestByNetwork.get(id);
                if (current == null || signal.isBetterThan(current.signal)) bestByNetwork.put(id, new BestSignal(network, signal));
            }
        }
        return bestByNetwork.values().stream()
                .map(best -> new ConfigNetwork(best.network.id, best.network.name, best.signal.tier.label(), best.signal.bars, false))
                .sorted(Comparator.comparing(ConfigNetwork::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private Signal signalAt(ServerLevel level, Antenna antenna, BlockPos target) {
        return signalAt(level, antenna, target, antenna.maxTier);
    }

    /**
     * The per-network cap is effectiveTier: the antenna's maxTier combined with any tier override
     * for that network.
     */
    private Signal signalAt(ServerLevel level, Antenna antenna, BlockPos target, String networkId) {
        return signalAt(level, antenna, target, effectiveTier(antenna, networkId));
    }

    /**
     * Returns null when the antenna is unpowered or the target is out of reach. Otherwise the
     * straight-line distance is lengthened by obstructions and depth, then mapped to a tier within
     * configuredMax, capped by depth, and turned into 1 to 4 bars.
     */
    private Signal signalAt(ServerLevel level, Antenna antenna, BlockPos target, SignalTier configuredMax) {
        if (!antenna.powered) return null;
        double distance = euclidean(antenna.pos, target);
        // The EMERGENCY_ONLY range for this antenna kind is the outer limit for every signal and
        // the denominator of both ratios.
        double edgeRange = SignalTier.EMERGENCY_ONLY.range(antenna.kind);
        if (distance > edgeRange) {
            return null;
        }

        int obstruction = obstructionSamples(level, antenna.pos, target);
        LevelChunk targetChunk = level.getChunkSource().getChunkNow(target.getX() >> 4, target.getZ() >> 4);
        // The target counts as under open sky when it is at or above the motion-blocking heightmap
        // of its column. >>4 gives the chunk coordinate and &15 the position inside it; an
        // unloaded chunk counts as no sky.
        boolean sky = targetChunk != null && target.getY() >= targetChunk.getHeight(Heightmap.Types.MOTION_BLOCKING, target.getX() & 15, target.getZ() & 15);
        int seaDepth = sky ? 0 : Math.max(0, level.getSeaLevel() - target.getY());
        int antennaDepth = Math.max(0, antenna.pos.getY() - target.getY());
        // Each blocking sample adds 8 blocks. Without sky, each block below sea level adds 0.9 and
        // each block below the antenna adds 0.45. Example: distance 100, 2 obstructions, sea level
        // 63, target y 40, antenna y 70 gives 100 + 16 + 23*0.9 + 30*0.45 = 150.2.
        double adjusted = distance + (obstruction * 8.0D) + (sky ? 0.0D : (seaDepth * 0.90D + antennaDepth * 0.45D));
        double distanceRatio = Math.min(1.0D, distance / Math.max(1.0D, edgeRange));
        // Beyond 55% of the edge range, two sine waves with periods of 240 and 420 ticks, phased
        // by position, shift the result by up to edgeRange*(0.004 + ratio*0.012), so signal near
        // the edge drifts over time.
        if (distanceRatio > 0.55D) {
            long time = level.getGameTime();
            double phaseA = time / 240.0D + antenna.pos.getX() * 0.08D + target.getZ() * 0.05D;
            double phaseB = time / 420.0D + antenna.pos.getZ() * 0.06D + target.getX() * 0.04D;
            double jitter = (Math.sin(phaseA) * 0.60D + Math.sin(phaseB) * 0.40D) * edgeRange * (0.004D + distanceRatio * 0.012D);
            // The jitter can subtract, but adjusted never drops below 92% of the raw distance.
            adjusted = Math.max(distance * 0.92D, adjusted + jitter);
        }
        if (adjusted > edgeRange) return null;
        SignalTier tier = null;
        // Takes the first tier in declaration order that is within configuredMax by isAtMost and
        // whose range for this antenna kind covers adjusted.
        for (SignalTier candidate : SignalTier.values()) {
            if (candidate.isAtMost(configuredMax) && adjusted <= candidate.range(antenna.kind)) { tier = candidate; break; }
        }

        if (tier == null) return null;
        // Depth counts both below sea level and below the antenna, e.g. 23 + 30 = 53 caps the tier
        // at TWO_G.
        tier = SignalTier.lowerOf(tier, undergroundCap(sky, seaDepth + antennaDepth));
        double edgeRatio = Math.min(1.0D, adjusted / edgeRange);
        // Example: adjusted 150.2 against an edge range of 200 gives a ratio of 0.751, which is
        // below 0.78, so 2 bars; 0.32, 0.58 and 0.78 are the cut points.
        int bars = edgeRatio < 0.32D ? 4 : edgeRatio < 0.58D ? 3 : edgeRatio < 0.78D ? 2 : 1;
        return new Signal(tier, bars, edgeRatio);
    }

    /**
     * Open sky or at most 8 blocks deep is capped at FIVE_G_PLUS. Each deeper band lowers the cap,
     * down to EDGE_PLUS beyond 64 blocks; e.g. depth 20 falls in the 17 to 28 band and gets
     * FOUR_G.
     */
    private SignalTier undergroundCap(boolean sky, int depth) {
        if (sky || depth <= 8) return SignalTier.FIVE_G_PLUS;
        if (depth <= 16) return SignalTier.LTE;
        if (depth <= 28) return SignalTier.FOUR_G;
        if (depth <= 44) return SignalTier.THREE_G;
        if (depth <= 64) return SignalTier.TWO_G;
        return SignalTier.EDGE_PLUS;
    }

    /**
     * Casts a line from 1.5 blocks above the antenna block's center to the target's center, with
     * one step per 8 blocks of length and at least one. For example, a 40-block line has 5 steps,
     * and each sample sits at fraction i/steps along it.
     */
    private int obstructionSamples(ServerLevel level, BlockPos from, BlockPos to) {
        double dx = (to.getX() + 0.5D) - (from.getX() + 0.5D);
        double dy = (to.getY() + 0.5D) - (from.getY() + 1.5D);
        double dz = (to.getZ() + 0.5D) - (from.getZ() + 0.5D);
        int steps = Math.max(1, (int) (Math.sqrt(dx * dx + dy * dy + dz * dz) / 8.0D));
        return SignalSampling.obstructions(steps, i -> {
            double t = (double) i / steps;
            BlockPos sample = BlockPos.containing(
                    from.getX() + 0.5D + dx * t,
                    from.getY() + 1.5D + dy * t,
                    from.getZ() + 0.5D + dz * t
            );
            // Samples inside the antenna or target block, or in unloaded chunks, never count as
            // obstructions.
            if (sample.equals(from) || sample.equals(to)) return false;
            LevelChunk chunk = level.getChunkSource().getChunkNow(sample.getX() >> 4, sample.getZ() >> 4);
            if (chunk == null) return false;
            return chunk.getBlockState(sample).blocksMotion();
        });
    }

    /**
     * Folds effectiveTier over every antenna carrying the network with SignalTier.lowerOf; a
     * network on no antenna reports SignalTier.DEFAULT.
     */
    private SignalTier globalTier(String networkId) {
        SignalTier tier = null;
        for (Antenna antenna : antennas.values()) {
            if (!antenna.networkIds.contains(networkId)) continue;
            SignalTier antennaTier = effectiveTier(antenna, networkId);
            tier = tier == null ? antennaTier : SignalTier.lowerOf(tier, antennaTier);
        }
        return tier == null ? SignalTier.DEFAULT : tier;
    }

    private List<ServerNetwork> serverNetworks(Collection<String> networkIds) {
        return networkIds.stream().map(this::serverNetwork).flatMap(Optional::stream)
                .sorted(Comparator.comparing(ServerNetwork::name, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * Commercial subscribers are left untouched. For others, a new daily period clears message and
     * call usage and the call warning, and records the period so the reset happens only once per
     * period.
     */
    private void resetPlanIfNeeded(ServerLevel level, RegisteredPlayerState player) {
        if (billing.current(player.id) != null) return;
        long period = messagePeriod(level);
        if (player.lastResetPeriod == period) {
            return;
        }
        player.lastResetPeriod = period;
        player.messagesUsed = 0;
        player.callMillisUsed = 0;
        player.callWarningSent = false;
        setDirty();
    }

    /**
     * A negative limit is unlimited (-1/-1). Otherwise remaining is limit minus used, floored at
     * 0.
     */
    private PlayerPlan planFrom(RegisteredPlayerState player) {
        if (player.messageLimit < 0) {
            return new PlayerPlan(-1, -1, true);
        }
        return new PlayerPlan(Math.max(0, player.messageLimit - player.messagesUsed), player.messageLimit, false);
    }

    /**
     * Trims, collapses runs of spaces to one and cuts to 24 characters, e.g. "  Red   Norte "
     * becomes "Red Norte". A null input becomes blank, which callers reject.
     */
    private String sanitizeNetworkName(String rawName) {
        String name = rawName == null ? "" : rawName.trim();
        while (name.contains("  ")) {
            name = name.replace("  ", " ");
        }
        if (name.length() > 24) {
            name = name.substring(0, 24);
        }
        return name;
    }

    private static String sanitizeAppName(String rawName) {
        String name = rawName == null ? "" : rawName.trim();
        while (name.contains("  ")) {
            name = name.replace("  ", " ");
        }
        if (name.length() > 24) {
            name = name.substring(0, 24);
        }
        return name;
    }

    /**
     * Trims and cuts to 32 characters; unlike names, inner spaces are kept as typed.
     */
    private static String sanitizePassword(String rawPassword) {
        String password = rawPassword == null ? "" : rawPassword.trim();
        if (password.length() > 32) password = password.substring(0, 32);
        return password;
    }


    /**
     * Day time is offset by 6000 before dividing by 24000, so the period number rises when
     * overworld day time reaches 18000 plus a multiple of 24000: 17999 gives period 0 and 18000
     * gives period 1. floorDiv keeps the steps even for negative times.
     */
    private static long messagePeriod(ServerLevel level) {
        return Math.floorDiv(level.getServer().overworld().getDayTime() + 6000L, 24000L);
    }

    private static double euclidean(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Antennas and servers share this key, so one block position in one dimension holds at most
     * one of each.
     */
    private static AntennaKey key(ServerLevel level, BlockPos pos) {
        return new AntennaKey(dimensionId(level), pos);
    }

    private static String dimensionId(ServerLevel level) {
        // Lower-cased so stored dimension strings compare consistently with those loaded from
        // saves.
        return level.dimension().location().toString().toLowerCase(Locale.ROOT);
    }

    private SignalTier effectiveTier(Antenna antenna, String networkId) {
        // With no override, maxTier is combined with itself, so the antenna-wide setting applies.
        return SignalTier.lowerOf(antenna.maxTier, antenna.networkTiers.getOrDefault(networkId, antenna.maxTier));
    }

    /**
     * Internal network record; display and permission data leave this class only through the
     * public records below.
     */
    private static final class MobileNetwork {
        private final String id;
        private String name;
        private String appName;
        private boolean enabled = true;
        /**
         * Players with explicit access; isAllowed combines this list with the billing model's
         * answer.
         */
        private final Set<UUID> allowedUsers = new LinkedHashSet<>();

        private MobileNetwork(String id, String name) {
            this.id = id;
            this.name = name;
            this.appName = name;
        }

        private boolean allows(UUID player) {
            return allowedUsers.contains(player);
        }

        private boolean explicitlyAllows(UUID player) {
            return allowedUsers.contains(player);
        }
    }

    /**
     * Identity is dimension plus position; kind, tier cap and power can change in place.
     */
    private static final class Antenna {
        private final String dimension;
        private final BlockPos pos;
        private AntennaKind kind;
        private SignalTier maxTier;

        private Antenna(String dimension, BlockPos pos, AntennaKind kind, SignalTier maxTier) {
            this.dimension = dimension;
            this.pos = pos;
            this.kind = kind;
            this.maxTier = maxTier;
        }
        private boolean powered = true;

        private final Set<String> networkIds = new LinkedHashSet<>();
        /**
         * Optional per-network tier overrides, read through effectiveTier and written only for
         * networks on this antenna's list.
         */
        private final java.util.Map<String, SignalTier> networkTiers = new java.util.HashMap<>();
    }

    /**
     * Legacy per-player quota state. It is also the registry of phone numbers and administrator
     * flags.
     */
    private static final class RegisteredPlayerState {
        private final UUID id;
        private String name;
        /**
         * -1 means unlimited messages; callLimitSeconds below uses the same convention.
         */
        private int messageLimit = -1;
        private int messagesUsed;
        /**
         * The messagePeriod value at the last reset; comparing it with the current period triggers
         * the daily reset.
         */
        private long lastResetPeriod;
        private boolean administrator;
        private String phoneNumber = "";
        private int callLimitSeconds = -1;
        private long callMillisUsed;
        private boolean callWarningSent;
        private final java.util.List<String> missedCalls = new java.util.ArrayList<>();

        private RegisteredPlayerState(UUID id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final class ServerSettings {
        /**
         * Every new settings object draws a fresh random identity. load and setServerPassword
         * overwrite it to keep an existing one.
         */
        private String id = UUID.randomUUID().toString();
        private final String password;
        private final Set<String> controlledNetworkIds = new LinkedHashSet<>();
        private ServerSettings(String password) { this.password = password; }
    }

    private record AntennaKey(String dimension, BlockPos pos) {
    }

    private record BestSignal(MobileNetwork network, Signal signal) {
    }

    private record Signal(SignalTier tier, int bars, double edgeRatio) {
        /**
         * More bars wins; on equal bars, the lower tier ordinal wins; after that, the lower edge
         * ratio, i.e. closer to the antenna, wins.
         */
        private boolean isBetterThan(Signal other) {
            if (bars != other.bars) {
                return bars > other.bars;
            }
            if (tier.ordinal() != other.tier.ordinal()) {
                return tier.ordinal() < other.tier.ordinal();
            }
            return edgeRatio < other.edgeRatio;
        }
    }

    public record ConfigNetwork(String id, String name, String tier, int bars, boolean unknown) {
    }

    public record ServerNetwork(String id, String name, String appName, SignalTier tier, boolean enabled) {
    }

    public record RegisteredPlayer(UUID id, String name, boolean administrator, String phoneNumber) {
    }

    /**
     * remainingMillis and limitSeconds are -1 when unlimited.
     */
    public record CallPlan(long remainingMillis, int limitSeconds, boolean unlimited) {
    }

    public record PlayerNetworkPermission(String networkId, String networkName, boolean allowed) {
    }

    public record PlayerPlan(int remaining, int limit, boolean unlimited) {
    }

    /**
     * allowed tells the caller whether the message may go through; remaining and limit are -1 when
     * unlimited.
     */
    public record MessageQuota(int remaining, int limit, boolean unlimited, boolean allowed) {
    }

    /**
     * displayName can differ from realName when the network is shown as unknown or at
     * EMERGENCY_ONLY; id always identifies the real network.
     */
    public record ScanResult(String id, String displayName, String realName, SignalTier tier, int bars, boolean unknown, boolean allowed) {
    }

    public record UserPermission(UUID id, String name, boolean allowed) {
    }

    public record OnlinePlayer(UUID id, String name) {
    }

    public record AntennaConfig(BlockPos pos, AntennaKind kind, SignalTier maxTier, boolean powered, java.util.List<ConfigNetwork> ownNetworks, java.util.List<ConfigNetwork> detectedNetworks) {
    }
}
