/*
 * Holds billing state keyed by network name and by player UUID string: operators and their plans,
 * per-player lines, and per-player mineral balances. A line records access per network, the single
 * primary network, roaming tariffs, usage and the current subscription. Changing or dropping the
 * primary clears the subscription and usage. cap() combines availability, the plan tier and any
 * roaming tariff tier to give a signal ceiling. The records validate on construction and normalise
 * prices through costs(), and credit() splits payments among an operator's distinct beneficiaries.
 */
package com.pelbelor.mobilenetworks.billing;

import com.pelbelor.mobilenetworks.SignalTier;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Telecom billing rules: operators, plans, subscriber lines and mineral balances. */
public final class BillingModel {
    public enum Access { BLOCKED, PRIMARY, OWN, ROAMING }
    public enum Mineral { IRON, COPPER, DIAMOND, GOLD, COAL }
    /**
     * Rejects a null mineral or a quantity outside 0..100000.
     */
    public record Cost(Mineral material, int quantity) {
        public Cost { if (material == null || quantity < 0 || quantity > 100_000) throw new IllegalArgumentException("Invalid mineral price."); }
    }
    public record Plan(String id, String title, String description, List<Cost> price, int messages, int minutes, SignalTier tier, Set<String> included) {
        /**
         * The id and every included entry must parse as UUIDs, since UUID.fromString throws
         * otherwise. Messages and minutes accept -1 up to 1000000. The 48-character title limit is
         * checked before trimming.
         */
        public Plan { if (id == null || title == null || title.isBlank() || title.length() > 48 || description == null || description.length() > 500 || messages < -1 || messages > 1_000_000 || minutes < -1 || minutes > 1_000_000 || tier == null || tier == SignalTier.EMERGENCY_ONLY || included == null || included.size() > 1000) throw new IllegalArgumentException("Invalid plan settings."); UUID.fromString(id); included.forEach(UUID::fromString); title = title.trim(); price = costs(price); included = Set.copyOf(included); }
        /**
         * Free when the player is listed as included or when the normalised price is empty.
         */
        public boolean free(String player) { return included.contains(player) || price.isEmpty(); }
    }
    /**
     * A cycleDays of 0 defers to the model-wide cycleDays, as cycle() shows.
     */
    public static final class Operator {
        public final Map<String, Plan> plans = new LinkedHashMap<>();
        public int cycleDays; public List<String> beneficiaries = new ArrayList<>(); public String administrator = ""; public String smsProfile = ""; public String smsText = ""; public String serverIdentity = ""; public boolean failureSms; public long revision;
    }
    public record Tariff(SignalTier tier, int freeMessages, int freeMinutes, int messageBatch, int minuteBatch, List<Cost> messagePrice, List<Cost> minutePrice) {
        /**
         * Both batch sizes must be at least 1. defaults() gives DEFAULT tier, nothing free and no
         * price.
         */
        public Tariff { if (tier == null || tier == SignalTier.EMERGENCY_ONLY || freeMessages < 0 || freeMessages > 1_000_000 || freeMinutes < 0 || freeMinutes > 1_000_000 || messageBatch < 1 || messageBatch > 1_000_000 || minuteBatch < 1 || minuteBatch > 1_000_000) throw new IllegalArgumentException("Invalid roaming tariff."); messagePrice = costs(messagePrice); minutePrice = costs(minutePrice); } public static Tariff defaults() { return new Tariff(SignalTier.DEFAULT, 0, 0, 1, 1, List.of(), List.of()); }
    }
    public static final class Usage { public int messages; public long callMillis; public long paidCallThrough; public boolean denied; }
    public static final class Subscription { public String plan = ""; public String pending = ""; public boolean suspended, complimentary, warned, callWarning; public long renewal, callMillis; public int messages; }
    /**
     * usagePeriod starts at Long.MIN_VALUE, below any real period value.
     */
    public static final class Line { public String primary = ""; public final Map<String, Access> access = new LinkedHashMap<>(); public final Map<String, Tariff> roaming = new LinkedHashMap<>(); public final Map<String, Usage> usage = new LinkedHashMap<>(); public final Map<Mineral, Long> refunds = new EnumMap<>(Mineral.class); public Subscription subscription; public long revision; public long usagePeriod = Long.MIN_VALUE; }

    public int cycleDays = 1;
    public final Map<String, Operator> operators = new LinkedHashMap<>();
    public final Map<String, Line> lines = new LinkedHashMap<>();
    public final Map<String, Map<Mineral, Long>> balances = new LinkedHashMap<>();

    /**
     * Both accessors create an empty entry on first use, so calling them mutates the maps.
     */
    public Operator operator(String network) { return operators.computeIfAbsent(network, key -> new Operator()); }
    public Line line(UUID player) { return lines.computeIfAbsent(player.toString(), key -> new Line()); }
    /**
     * A missing line or missing entry counts as OWN when configured is true and as BLOCKED
     * otherwise.
     */
    public Access access(UUID player, String network, boolean configured) { Line line = lines.get(player.toString()); return line == null ? (configured ? Access.OWN : Access.BLOCKED) : line.access.getOrDefault(network, configured ? Access.OWN : Access.BLOCKED); }
    /**
     * Granting PRIMARY on a different network demotes the old primary to OWN and resets
     * subscription and usage. Removing PRIMARY from the current primary empties it. Re-granting
     * PRIMARY to the existing primary keeps the subscription. Every call bumps revision.
     */
    public void permission(UUID player, String network, Access access) { Line line = line(player); if (access == Access.PRIMARY && !network.equals(line.primary)) { if (!line.primary.isEmpty()) line.access.put(line.primary, Access.OWN); line.primary = network; line.subscription = null; line.usage.clear(); } else if (network.equals(line.primary) && access != Access.PRIMARY) { line.primary = ""; line.subscription = null; line.usage.clear(); } line.access.put(network, access); line.revision++; }
    /**
     * Null when the primary has no operator, there is no subscription, or the subscribed plan id
     * no longer exists.
     */
    public Plan current(UUID player) { Line line = line(player); Operator operator = operators.get(line.primary); return operator != null && line.subscription != null ? operator.plans.get(line.subscription.plan) : null; }
    /**
     * Does nothing if a subscription exists. Otherwise it activates the first plan, in insertion
     * order, that lists the player.
     */
    public void grantIncluded(UUID player, long dayTime) { Line line = line(player); Operator operator = operators.get(line.primary); if (operator == null || line.subscription != null) return; for (Plan plan : operator.plans.values()) if (plan.included.contains(player.toString())) { activate(player, plan, dayTime); return; } }
    /**
     * No line or no primary means available. A subscription to a vanished plan or operator is
     * never available. Otherwise an operator with plans requires an unsuspended subscription, e.g.
     * an operator with plans and no subscription gives false.
     */
    public boolean available(UUID player) { Line line = lines.get(player.toString()); if (line == null || line.primary.isEmpty()) return true; Operator operator = operators.get(line.primary); if (line.subscription != null && (operator == null || !operator.plans.containsKey(line.subscription.plan))) return false; return operator == null || operator.plans.isEmpty() || line.subscription != null && !line.subscription.suspended && operator.plans.containsKey(line.subscription.plan); }
    public int cycle(String network) { Operator operator = operators.get(network); return operator == null || operator.cycleDays == 0 ? cycleDays : operator.cycleDays; }
    /**
     * Boundaries fall at multiples of the period minus 6000 ticks. With days=1 and dayTime=10000,
     * floorDiv(16000, 24000)=0, giving 18000. With dayTime=18000, floorDiv gives 1, giving 42000.
     */
    public static long nextMidnight(long dayTime, int days) { if (days < 1 || days > 3_650) throw new IllegalArgumentException("Billing period must be 1-3650 Minecraft days."); long period = days * 24_000L, day = Math.floorDiv(dayTime + 6_000L, period); return (day + 1) * period - 6_000L; }
    /**
     * Replaces any existing subscription and clears usage. The renewal uses the primary operator's
     * cycle length.
     */
    public void activate(UUID player, Plan plan, long dayTime) { Line line = line(player); Subscription subscription = new Subscription(); subscription.plan = plan.id; subscription.complimentary = plan.included.contains(player.toString()); subscription.renewal = nextMidnight(dayTime, cycle(line.primary)); line.subscription = subscription; line.usage.clear(); line.revision++; }
    /**
     * Passing true to access() means networks without an entry count as OWN, not roaming. While
     * roaming, the weaker tier wins, e.g. an LTE plan under a THREE_G tariff gives THREE_G; with
     * no tariff the default tariff's DEFAULT tier applies.
     */
    public SignalTier cap(UUID player, String network) { Line line = lines.get(player.toString()); if (line == null) return SignalTier.DEFAULT; if (!available(player)) return SignalTier.EMERGENCY_ONLY; Plan plan = current(player); SignalTier cap = plan == null ? SignalTier.DEFAULT : plan.tier; if (access(player, network, true) == Access.ROAMING) cap = SignalTier.lowerOf(cap, line.roaming.getOrDefault(network, Tariff.defaults()).tier); return cap; }
    public List<Cost> effectivePrice(UUID player, Plan plan) { return plan.free(player.toString()) ? List.of() : plan.price; }

    /**
     * Allows at most two entries, drops zero quantities and merges repeats, e.g. [IRON 3, IRON 4]
     * becomes [IRON 7]. A merged total above 100000 fails in the Cost constructor, and int
     * overflow throws ArithmeticException. The result is unmodifiable.
     */
    public static List<Cost> costs(List<Cost> price) { if (price == null || price.size() > 2) throw new IllegalArgumentException("Use at most two minerals."); Map<Mineral, Integer> total = new LinkedHashMap<>(); for (Cost cost : price) { if (cost == null) throw new IllegalArgumentException("Invalid price."); if (cost.quantity > 0) total.merge(cost.material, cost.quantity, Math::addExact); } return total.entrySet().stream().map(entry -> new Cost(entry.getKey(), entry.getValue())).toList(); }
    /**
     * Takes from update only the fields named in fields. The new Tariff re-runs all validation.
     */
    public static Tariff mergeTariff(Tariff old, Tariff update, Set<String> fields) { return new Tariff(fields.contains("tier") ? update.tier : old.tier, fields.contains("freeMessages") ? update.freeMessages : old.freeMessages, fields.contains("freeMinutes") ? update.freeMinutes : old.freeMinutes, fields.contains("messageBatch") ? update.messageBatch : old.messageBatch, fields.contains("minuteBatch") ? update.minuteBatch : old.minuteBatch, fields.contains("messagePrice") ? update.messagePrice : old.messagePrice, fields.contains("minutePrice") ? update.minutePrice : old.minutePrice); }

    public void credit(Operator operator, List<Cost> price) {
        // distinct() stops a beneficiary listed twice from receiving two shares.
        List<String> beneficiaries = operator.beneficiaries.stream().distinct().toList();
        // An empty price needs no beneficiaries; the loop then does nothing.
        if (beneficiaries.isEmpty() && !price.isEmpty()) throw new IllegalArgumentException("Configure payment beneficiaries first.");
        for (Cost cost : price) {
            // For example, 10 copper among 3 beneficiaries gives 3 each, and the remainder of 1
            // goes to the administrator, or to the first beneficiary when none is set.
            long share = cost.quantity / beneficiaries.size(), remainder = cost.quantity % beneficiaries.size();
            for (String beneficiary : beneficiaries) addBalance(beneficiary, cost.material, share);
            if (remainder > 0) addBalance(operator.administrator.isEmpty() ? beneficiaries.getFirst() : operator.administrator, cost.material, remainder);
        }
    }
    /**
     * Zero or negative amounts are ignored, so a quantity smaller than the beneficiary count
     * yields only the remainder credit.
     */
    private void addBalance(String player, Mineral mineral, long amount) { if (amount <= 0) return; balances.computeIfAbsent(player, key -> new EnumMap<>(Mineral.class)).merge(mineral, amount, Math::addExact); }
    /**
     * Every line's revision is bumped, even on lines that never touched the network. Usage for
     * other networks is kept.
     */
    public void deleteNetwork(String network) { operators.remove(network); for (Line line : lines.values()) { line.access.remove(network); line.roaming.remove(network); line.usage.remove(network); if (line.primary.equals(network)) { line.primary = ""; line.subscription = null; } line.revision++; } }
}
