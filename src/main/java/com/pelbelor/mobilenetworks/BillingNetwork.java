/*
 * Runs the server side of mobile billing. Clients send JSON requests, either from their phone or
 * from a Server block. These are rate-limited, validated, applied to the shared BillingModel
 * inside MobileNetworkData, and answered with a View built by send. A periodic tick delivers
 * queued refunds, grants included plans, warns before renewals and charges them. Call and message
 * hooks meter minutes and messages and charge roaming tariffs in materials taken from the player's
 * inventory. Static state is limited to a per-player request budget, which is cleared whenever
 * tick sees a different server instance.
 */
package com.pelbelor.mobilenetworks;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelbelor.mobilenetworks.billing.BillingModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class BillingNetwork {
	/**
	 * Marks a request sent from the phone. Any other value is a packed block position decoded with
	 * BlockPos.of.
	 */
	public static final long PHONE = Long.MIN_VALUE;
	public static final Gson JSON = new Gson();
	/**
	 * Maps each player to a two-slot array: the overworld game time when the current window began,
	 * and the number of requests made in that window.
	 */
	private static final Map<UUID, long[]> BUDGET = new HashMap<>();
	/**
	 * The last server passed to tick, kept only to notice a new server and drop stale budgets.
	 */
	private static MinecraftServer server;

	public record BillingRequestPayload(String json) implements ModNetwork.NetworkPayload {
		/**
		 * Request JSON is capped at 32,768 characters on both write and read. Replies get a larger
		 * cap because a View carries network and player lists.
		 */
		@Override public void write(FriendlyByteBuf b) { b.writeUtf(json, 32_768); }
		static BillingRequestPayload read(FriendlyByteBuf b) { return new BillingRequestPayload(b.readUtf(32_768)); }
	}

	public record BillingReplyPayload(String json) implements ModNetwork.NetworkPayload {
		@Override public void write(FriendlyByteBuf b) { b.writeUtf(json, 262_144); }
		static BillingReplyPayload read(FriendlyByteBuf b) { return new BillingReplyPayload(b.readUtf(262_144)); }
	}

	/**
	 * Two flags that refreshPlayer pushes to each client: whether the selected network is roaming
	 * for them, and whether they receive operator revenue.
	 */
	public record BillingStatusPayload(boolean roaming, boolean beneficiary) implements ModNetwork.NetworkPayload {
		@Override public void write(FriendlyByteBuf b) { b.writeBoolean(roaming); b.writeBoolean(beneficiary); }
		static BillingStatusPayload read(FriendlyByteBuf b) { return new BillingStatusPayload(b.readBoolean(), b.readBoolean()); }
	}

	/**
	 * Decoded by Gson. For edits, revision must equal the current line or operator revision, so a
	 * client editing stale settings is rejected.
	 */
	public record Request(int request, long pos, String action, String network, String player, long revision, JsonObject data) { }
	public record View(int request, String error, List<MobileNetworkData.ServerNetwork> networks,
			List<MobileNetworkData.ServerNetwork> available, List<MobileNetworkData.RegisteredPlayer> players, BillingModel.Line line,
			BillingModel.Operator operator, java.util.Map<BillingModel.Mineral, Long> balance, String appName, String number,
			String primary, boolean roaming, boolean beneficiary, long time, int cycleDays) { }

	/**
	 * Requests are handled on the server. Replies and status updates go to the client handlers
	 * registered under those names.
	 */
	static void register(PayloadRegistrar registrar) {
		ModNetwork.registerServer(registrar, BillingRequestPayload.class, BillingRequestPayload::read, BillingNetwork::request);
		ModNetwork.registerClient(registrar, BillingReplyPayload.class, BillingReplyPayload::read, "billingReply");
		ModNetwork.registerClient(registrar, BillingStatusPayload.class, BillingStatusPayload::read, "billingStatus");
	}

	/**
	 * True when the player's UUID string is listed as a beneficiary of any operator, or is any
	 * operator's administrator.
	 */
	public static boolean beneficiary(BillingModel model, UUID player) {
		String id = player.toString();
		return model.operators.values().stream().anyMatch(o -> o.beneficiaries.contains(id) || o.administrator.equals(id));
	}

	/**
	 * Malformed JSON or a missing required field drops the packet with no reply. After parsing,
	 * any runtime failure becomes an error reply through the catch at the end.
	 */
	private static void request(BillingRequestPayload payload, IPayloadContext context) {
		ServerPlayer p = ModNetwork.sender(context);
		if (p == null) return;
		Request r;
		try {
			r = JSON.fromJson(payload.json, Request.class);
			if (r == null || r.action == null || r.network == null || r.player == null || r.data == null) return;
		} catch (RuntimeException ignored) { return; }
		MobileNetworkData data = MobileNetworkData.get(p.serverLevel());
		BillingModel model = data.billing();
		try {
			long now = p.server.overworld().getGameTime();
			// Allows 20 requests per 100-tick window. For example, with a window starting at tick
			// 1,000, the 21st request before tick 1,100 throws, and the first request at tick
			// 1,100 or later starts a new window. Requests count even when they later fail
			// validation.
			long[] budget = BUDGET.computeIfAbsent(p.getUUID(), ignored -> new long[] { now, 0 });
			if (now - budget[0] >= 100) { budget[0] = now; budget[1] = 0; }
			if (++budget[1] > 20) throw new IllegalArgumentException("Please wait before continuing.");
			// Phone requests may only subscribe, withdraw or view. Afterwards, included plans are
			// granted even for VIEW, so opening the app can activate a complimentary plan.
			if (r.pos == PHONE) {
				if (!ModNetwork.hasPhone(p)) throw new IllegalArgumentException("You need to carry your phone.");
				if (r.action.equals("SUBSCRIBE")) subscribe(p, r, data);
				else if (r.action.equals("WITHDRAW")) withdraw(p, data);
				else if (!r.action.equals("VIEW")) throw new IllegalArgumentException("Server access required.");
				model.grantIncluded(p.getUUID(), p.server.overworld().getDayTime());
			} else {
				// All block requests require the sender to be able to manage the Server at that
				// position.
				BlockPos pos = BlockPos.of(r.pos);
				if (!ModNetwork.canManageServer(p, pos)) throw new IllegalArgumentException("Unlock the Server block and stay nearby.");
				// An empty player string targets the sender. A malformed UUID throws
				// IllegalArgumentException, which the outer catch turns into a reply.
				UUID target = r.player.isEmpty() ? p.getUUID() : UUID.fromString(r.player);
				if (!r.player.isEmpty() && data.registeredPlayers().stream().noneMatch(v -> v.id().equals(target))) throw new IllegalArgumentException("Unknown player.");
				if (!r.network.isEmpty() && !data.serverControlsNetwork(p.serverLevel(), pos, r.network)) throw new IllegalArgumentException("This server does not control that network.");
				// These actions act on one network, so an empty network id is refused for them.
				if (r.network.isEmpty() && Set.of("ACCESS","SAVE_OPERATOR","SAVE_PLAN","DELETE_PLAN").contains(r.action)) throw new IllegalArgumentException("Select a network.");
				// ACCESS, TARIFF and PLAYER edit the target's line, so they are checked against
				// the line revision. Every other editing action is checked against the operator
				// revision of the requested network.
				if (!r.action.equals("VIEW") && !r.action.equals("GENERAL")) {
					long revision = r.action.equals("ACCESS") || r.action.equals("TARIFF") || r.action.equals("PLAYER") ? model.line(target).revision : model.operator(r.network).revision;
					if (revision != r.revision) throw new IllegalArgumentException("Settings changed. Refresh before saving.");
				}
				switch (r.action) {
					case "VIEW" -> { }
					case "GENERAL" -> {
						// nextMidnight's result is unused. It runs before the assignment, so any
						// exception it raises leaves cycleDays unchanged.
						int days = r.data.get("days").getAsInt();
						BillingModel.nextMidnight(0, days);
						model.cycleDays = days;
					}
					case "ACCESS" -> {
						// An unknown access name makes valueOf throw, which is reported as
						// "Invalid settings.". Only BLOCKED removes the user from the network's
						// allowed list.
						BillingModel.Access access = BillingModel.Access.valueOf(r.data.get("access").getAsString());
						data.setUserAllowed(r.network, target, access != BillingModel.Access.BLOCKED);
						model.permission(target, r.network, access);
					}
					// With a network id, the decoded tariff replaces that network's roaming tariff
					// outright. With an empty id, it goes to every network the server controls
					// where the target is roaming. In that case, if a "fields" array is present,
					// only the listed fields are merged into each existing tariff, or into the
					// defaults.
					case "TARIFF" -> {
						BillingModel.Tariff tariff = JSON.fromJson(r.data, BillingModel.Tariff.class);
						BillingModel.Line line = model.line(target);
						java.util.Set<String> fields = new java.util.HashSet<>();
						if (r.data.has("fields")) for (JsonElement field : r.data.getAsJsonArray("fields")) fields.add(field.getAsString());
						List<String> copies = r.network.isEmpty() ? line.access.entrySet().stream()
								.filter(e -> e.getValue() == BillingModel.Access.ROAMING && data.serverControlsNetwork(p.serverLevel(), pos, e.getKey()))
								.map(Map.Entry::getKey).toList() : List.of(r.network);
						for (String id : copies) {
							// Each destination must still be a roaming network for the target.
							// Every stored tariff passes checkedTariff.
							if (model.access(target, id, false) != BillingModel.Access.ROAMING) throw new IllegalArgumentException("Select a roaming network.");
							line.roaming.put(id, checkedTariff(r.network.isEmpty() && r.data.has("fields") ? BillingModel.mergeTariff(line.roaming.getOrDefault(id, BillingModel.Tariff.defaults()), tariff, fields) : tariff));
						}
						line.revision++;
					}
					case "PLAYER" -> {
						// The administrator role holds on every antenna, so only server operators may change it.
						if (r.data.has("administrator") && r.data.get("administrator").getAsBoolean() != data.isAdministrator(target) && !p.hasPermissions(2)) throw new IllegalArgumentException("Only server operators can change administrators.");
						// The administrator permission check above runs before any change, so an
						// unauthorised request alters nothing. A rejected phone number also stops
						// before the administrator flag is written.
						if (r.data.has("number") && !data.setPhoneNumber(target, r.data.get("number").getAsString())) throw new IllegalArgumentException("Use a unique phone number of up to nine digits.");
						if (r.data.has("administrator")) data.setPlayerAdministrator(target, r.data.get("administrator").getAsBoolean());
						model.line(target).revision++;
					}
					case "SAVE_OPERATOR" -> saveOperator(p, r, data, pos);
					case "SAVE_PLAN" -> {
						// The 32-plan cap applies only to new ids. Replacing an existing plan is
						// allowed even when the operator already has 32. Every included player
						// must be registered.
						BillingModel.Operator op = model.operator(r.network);
						BillingModel.Plan plan = JSON.fromJson(r.data, BillingModel.Plan.class);
						if (!op.plans.containsKey(plan.id()) && op.plans.size() >= 32) throw new IllegalArgumentException("Maximum 32 plans per operator.");
						if (plan.included().size() > 128) throw new IllegalArgumentException("Maximum 128 included players per plan.");
						java.util.Set<String> known = new java.util.HashSet<>();
						data.registeredPlayers().forEach(v -> known.add(v.id().toString()));
						if (!known.containsAll(plan.included())) throw new IllegalArgumentException("Unknown included player.");
						op.plans.put(plan.id(), plan);
						op.revision++;
						// Recomputes the complimentary flag for each line whose primary network is
						// this one and whose subscription is on this plan. Players added to the
						// included list then get the plan through grantIncluded.
						for (Map.Entry<String, BillingModel.Line> entry : model.lines.entrySet()) {
							if (entry.getValue().primary.equals(r.network)
									&& entry.getValue().subscription != null
									&& entry.getValue().subscription.plan.equals(plan.id())) {
								entry.getValue().subscription.complimentary = plan.included().contains(entry.getKey());
							}
						}
						for (String id : plan.included()) model.grantIncluded(UUID.fromString(id), p.server.overworld().getDayTime());
					}
					case "DELETE_PLAN" -> {
						BillingModel.Operator op = model.operator(r.network);
						// Removing an unknown id still bumps the revision. Subscribers left on a
						// deleted plan are suspended by tick at their next pass.
						op.plans.remove(r.data.get("id").getAsString());
						op.revision++;
					}
					default -> throw new IllegalArgumentException("Invalid action.");
				}
			}
			// Any action other than VIEW refreshes every online player, because roaming,
			// beneficiary and service state may have changed for anyone.
			data.setDirty();
			if (!r.action.equals("VIEW")) refresh(p.server, data);
			// An empty error string tells the client the request succeeded.
			send(p, r, "");
		} catch (RuntimeException ex) {
			// Only messages from IllegalArgumentException reach the client. Other failures, such
			// as a missing JSON field, read as "Invalid settings.".
			send(p, r, ex instanceof IllegalArgumentException && ex.getMessage() != null ? ex.getMessage() : "Invalid settings.");
		}
	}

	/**
	 * Validates everything supplied before changing the operator: cycle days between 0 and 3,650,
	 * at most 128 beneficiaries and all of them registered, and an SMS text of at most 1,000
	 * characters. With two or more beneficiaries, an administrator must be named to receive the
	 * remainder.
	 */
	private static void saveOperator(ServerPlayer p, Request r, MobileNetworkData data, BlockPos pos) {
		BillingModel.Operator supplied = JSON.fromJson(r.data, BillingModel.Operator.class);
		BillingModel.Operator op = data.billing().operator(r.network);
		if (supplied.cycleDays < 0 || supplied.cycleDays > 3_650 || supplied.beneficiaries == null || supplied.beneficiaries.size() > 128
				|| supplied.smsText == null || supplied.smsText.length() > 1_000) throw new IllegalArgumentException("Invalid operator settings.");
		java.util.Set<String> known = new java.util.HashSet<>();
		data.registeredPlayers().forEach(v -> known.add(v.id().toString()));
		if (!known.containsAll(supplied.beneficiaries)) throw new IllegalArgumentException("Unknown beneficiary.");
		if (supplied.beneficiaries.size() > 1 && (supplied.administrator == null || supplied.administrator.isEmpty()
				|| !data.isAdministrator(UUID.fromString(supplied.administrator)))) throw new IllegalArgumentException("Choose an administrator to receive the remainder.");
		if (supplied.failureSms && (supplied.smsProfile == null || supplied.smsProfile.isBlank() || supplied.smsText.isBlank()))
			throw new IllegalArgumentException("Select an SMS profile and enter a message.");
		// The tier is read before anything changes, so an unknown tier leaves the operator as it was.
		SignalTier tier = r.data.has("tier") ? SignalTier.valueOf(r.data.get("tier").getAsString()) : null;
		op.cycleDays = supplied.cycleDays;
		// Removes duplicate beneficiaries while keeping their first-seen order.
		op.beneficiaries = new ArrayList<>(new LinkedHashSet<>(supplied.beneficiaries));
		op.administrator = supplied.administrator == null ? "" : supplied.administrator;
		op.failureSms = supplied.failureSms;
		op.smsProfile = supplied.smsProfile == null ? "" : supplied.smsProfile;
		op.smsText = supplied.smsText;
		// Records which Server block saved these settings. tick later sends failure SMS as that
		// identity.
		op.serverIdentity = data.serverIdentity(p.serverLevel(), pos);
		op.revision++;
		// Name, app name, enabled state and tier are each optional. They change the network itself
		// rather than the operator record.
		if (r.data.has("name")) data.renameNetwork(r.network, r.data.get("name").getAsString());
		if (r.data.has("appName")) data.setNetworkAppName(r.network, r.data.get("appName").getAsString());
		if (r.data.has("enabled")) data.setNetworkEnabled(r.network, r.data.get("enabled").getAsBoolean());
		if (tier != null) data.setNetworkTierEverywhere(r.network, tier);
	}

	/**
	 * Recomputes admin rights from the request position instead of trusting the request path. An
	 * error reply therefore cannot expose more than a successful one.
	 */
	private static void send(ServerPlayer p, Request r, String error) {
		MobileNetworkData data = MobileNetworkData.get(p.serverLevel());
		BillingModel model = data.billing();
		boolean admin = r.pos != PHONE && ModNetwork.canManageServer(p, BlockPos.of(r.pos));
		// A malformed player id falls back to the sender. Only admins may view another player, and
		// only a registered one.
		UUID requested = r.player.isEmpty() ? p.getUUID() : safeUuid(r.player, p.getUUID());
		UUID target = admin && data.registeredPlayers().stream().anyMatch(v -> v.id().equals(requested)) ? requested : p.getUUID();
		BillingModel.Line line = model.line(target);
		// Admins see the requested network only when this server controls it. Phone users always
		// see their own primary network.
		String network = admin ? (data.serverControlsNetwork(p.serverLevel(), BlockPos.of(r.pos), r.network) ? r.network : "") : line.primary;
		BillingModel.Operator op = network.isEmpty() ? null : model.operators.get(network);
		// Non-admins get a stripped copy of the operator with only the cycle, revision and plans.
		// Each plan's included set is reduced to the sender alone, or emptied, so beneficiaries,
		// the administrator and SMS settings are never sent.
		if (op != null && !admin) {
			BillingModel.Operator publicOp = new BillingModel.Operator();
			publicOp.cycleDays = op.cycleDays;
			publicOp.revision = op.revision;
			for (BillingModel.Plan plan : op.plans.values()) {
				publicOp.plans.put(plan.id(), new BillingModel.Plan(plan.id(), plan.title(), plan.description(), plan.price(),
						plan.messages(), plan.minutes(), plan.tier(), plan.included().contains(p.getUUID().toString()) ? java.util.Set.of(p.getUUID().toString()) : java.util.Set.of()));
			}
			op = publicOp;
		}
		// A JSON round trip gives a separate copy, so the filling and clearing below never touch
		// the stored line.
		BillingModel.Line exposed = JSON.fromJson(JSON.toJson(line), BillingModel.Line.class);
		// Fill in the target's permissions on every network this server controls.
		if (admin) for (MobileNetworkData.PlayerNetworkPermission permission :
				data.networkPermissionsForPlayer(target, data.controlledServerNetworks(p.serverLevel(), BlockPos.of(r.pos)).stream().map(MobileNetworkData.ServerNetwork::id).toList()))
			exposed.access.putIfAbsent(permission.networkId(), model.access(target, permission.networkId(), permission.allowed()));
		// Phone users receive no per-network access, roaming tariffs or usage.
		if (!admin) {
			exposed.access.clear();
			exposed.roaming.clear();
			exposed.usage.clear();
		}
		// Negative pages clamp to 0. Each page holds 100 players, so page 2 skips the first 200.
		int page = r.data.has("page") ? Math.max(0, r.data.get("page").getAsInt()) : 0;
		// Balance, roaming flag and beneficiary flag are always the sender's, even when an admin
		// views another target. The cycle length follows the chosen network.
		View view = new View(r.request, error, admin ? data.controlledServerNetworks(p.serverLevel(), BlockPos.of(r.pos)) : List.of(),
				admin ? data.availableServerNetworks(p.serverLevel(), BlockPos.of(r.pos)) : List.of(),
				admin ? data.registeredPlayers().stream().skip(page * 100L).limit(100) .toList() : List.of(),
				exposed, op, java.util.Map.copyOf(model.balances.getOrDefault(p.getUUID().toString(), java.util.Map.of())), data.selectedAppName(p),
				data.phoneNumber(target), line.primary, model.access(p.getUUID(), data.selectedNetworkId(p), true) == BillingModel.Access.ROAMING,
				beneficiary(model, p.getUUID()), p.server.overworld().getDayTime(), model.cycle(network));
		ModNetwork.sendToPlayer(p, new BillingReplyPayload(JSON.toJson(view)));
	}

	/**
	 * Batches must be positive because reserveMessage uses messageBatch as a modulus and
	 * consumeCall multiplies minuteBatch into the paid allowance.
	 */
	private static BillingModel.Tariff checkedTariff(BillingModel.Tariff tariff) {
		if (tariff == null || tariff.freeMinutes() < 0 || tariff.freeMessages() < 0 || tariff.minuteBatch() <= 0 || tariff.messageBatch() <= 0
				|| !validPrice(tariff.minutePrice()) || !validPrice(tariff.messagePrice())) throw new IllegalArgumentException("Invalid tariff.");
		return tariff;
	}

	/**
	 * An empty price list is valid and means free. Null entries, null materials and negative
	 * quantities are rejected.
	 */
	private static boolean validPrice(List<BillingModel.Cost> price) {
		return price != null && price.stream().allMatch(c -> c != null && c.material() != null && c.quantity() >= 0);
	}

	private static UUID safeUuid(String value, UUID fallback) {
		try { return UUID.fromString(value); } catch (IllegalArgumentException ignored) { return fallback; }
	}

	/**
	 * Plans come only from the operator of the line's primary network. The operator revision must
	 * match the one the player saw, so a price edit in between forces a review.
	 */
	private static void subscribe(ServerPlayer p, Request r, MobileNetworkData data) {
		BillingModel model = data.billing();
		BillingModel.Line line = model.line(p.getUUID());
		BillingModel.Operator op = model.operators.get(line.primary);
		if (op == null) throw new IllegalArgumentException("No plans are available.");
		BillingModel.Plan plan = op.plans.get(r.data.get("id").getAsString());
		if (plan == null) throw new IllegalArgumentException("Plan unavailable.");
		if (op.revision != r.revision) throw new IllegalArgumentException("The price changed. Review the plan again.");
		BillingModel.Subscription sub = line.subscription;
		// With no usable subscription (none, suspended, or on a deleted plan), the player pays the
		// effective price now and the plan starts immediately.
		if (sub == null || sub.suspended || !op.plans.containsKey(sub.plan)) {
			List<BillingModel.Cost> price = model.effectivePrice(p.getUUID(), plan);
			pay(p, model, op, price);
			model.activate(p.getUUID(), plan, p.server.overworld().getDayTime());
			return;
		}
		// Choosing the current plan cancels a queued switch. Choosing another queues it as
		// pending, and tick charges and activates it at the next renewal.
		if (sub.plan.equals(plan.id())) sub.pending = "";
		else {
			if (sub.complimentary && !r.data.has("confirm")) throw new IllegalArgumentException("Confirm leaving your complimentary plan.");
			sub.pending = plan.id();
			line.revision++;
		}
	}

	/**
	 * Any call from a different server clears the budgets, but the billing work only runs every 20
	 * ticks.
	 */
	public static void tick(MinecraftServer current) {
		if (server != current) { server = current; BUDGET.clear(); }
		if (current.getTickCount() % 20 != 0) return;
		MobileNetworkData data = MobileNetworkData.get(current.overworld());
		BillingModel model = data.billing();
		long time = current.overworld().getDayTime();
		for (ServerPlayer p : current.getPlayerList().getPlayers()) {
			BillingModel.Line line = model.line(p.getUUID());
			// Each run delivers at most 36 stacks of up to 64 per mineral, and anything that does
			// not fit is dropped at the player's feet. For example, 100 iron arrives as 64 plus 36
			// and the entry is then removed. More than 2,304 carries over to the next run.
			for (Map.Entry<BillingModel.Mineral, Long> refund : line.refunds.entrySet()) {
				long left = refund.getValue();
				for (int attempts = 0; left > 0 && attempts++ < 36;) {
					ItemStack stack = new ItemStack(item(refund.getKey()), (int) Math.min(64, left));
					left -= stack.getCount();
					giveMaterials(p, stack);
					if (!stack.isEmpty()) p.drop(stack, false);
				}
				refund.setValue(left);
				data.setDirty();
			}
			line.refunds.entrySet().removeIf(entry -> entry.getValue() == 0);
			// grantIncluded can create a subscription. When it does, the client is refreshed at
			// once.
			boolean hadPlan = line.subscription != null;
			model.grantIncluded(p.getUUID(), time);
			if (!hadPlan && line.subscription != null) { data.setDirty(); refreshPlayer(p, data); }
			BillingModel.Subscription sub = line.subscription;
			BillingModel.Operator op = model.operators.get(line.primary);
			if (sub == null || op == null || sub.suspended) continue;
				// A pending switch takes precedence, so renewal charges and activates the new
				// plan.
				BillingModel.Plan plan = op.plans.get(sub.pending.isEmpty() ? sub.plan : sub.pending);
				if (plan == null) { sub.suspended = true; data.setDirty(); continue; }
				List<BillingModel.Cost> price = model.effectivePrice(p.getUUID(), plan);
				// Warns once, during the 12,000 ticks (half a day) before renewal. Free plans get
				// no warning.
				if (!sub.warned && !price.isEmpty() && time >= sub.renewal - 12_000 && time < sub.renewal) {
					sub.warned = true;
					data.setDirty();
					notice(p, "In half a Minecraft day, plan %s will renew for %s. Make sure you have the materials in your inventory.",
							"En medio dia de Minecraft se renovara el plan %s por %s. Asegurate de tener los materiales en el inventario.",
							plan.title(), priceText(p, price));
				}
				if (time < sub.renewal) continue;
			// A shortfall or a missing beneficiary suspends the plan and drops any pending switch.
			// The operator's failure SMS is sent only when it is enabled with a profile and
			// non-blank text.
			try {
				pay(p, model, op, price);
				model.activate(p.getUUID(), plan, time);
				} catch (IllegalArgumentException ex) {
					sub.suspended = true;
					sub.pending = "";
					notice(p, "Selected network (%s) unavailable.", "Red seleccionada (%s) no disponible.", data.networkName(line.primary).orElse(""));
					if (op.failureSms && !op.smsProfile.isEmpty() && !op.smsText.isBlank())
						MessagesNetwork.operatorNotice(current, op.serverIdentity, op.smsProfile, p.getUUID(), op.smsText);
				}
				// Runs after both a successful renewal and a suspension, so the client always sees
				// the new state.
				data.setDirty();
				refreshPlayer(p, data);
		}
	}

	public static void refresh(MinecraftServer current, MobileNetworkData data) {
		for (ServerPlayer p : current.getPlayerList().getPlayers()) refreshPlayer(p, data);
	}

	/**
	 * Pushes the status flags, invalidates cached service for the player and, if they carry a
	 * phone, resends scan results.
	 */
	public static void refreshPlayer(ServerPlayer p, MobileNetworkData data) {
		data.billing().line(p.getUUID());
		ModNetwork.sendToPlayer(p, new BillingStatusPayload(data.billing().access(p.getUUID(), data.selectedNetworkId(p), true) == BillingModel.Access.ROAMING,
				beneficiary(data.billing(), p.getUUID())));
		ModNetwork.invalidateService(p.getUUID());
		if (ModNetwork.hasPhone(p)) ModNetwork.sendScanResults(p);
	}

	public static Item item(BillingModel.Mineral mineral) {
		return switch (mineral) {
			case IRON -> Items.IRON_INGOT;
			case COPPER -> Items.COPPER_INGOT;
			case DIAMOND -> Items.DIAMOND;
			case GOLD -> Items.GOLD_INGOT;
			case COAL -> Items.COAL;
		};
	}

	/**
	 * Counts matching items across the whole inventory container, separately for each cost. An
	 * empty price is always payable.
	 */
	public static boolean canPay(ServerPlayer p, List<BillingModel.Cost> price) {
		for (BillingModel.Cost cost : price) {
			int count = 0;
			for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
				ItemStack stack = p.getInventory().getItem(i);
				if (stack.is(item(cost.material()))) count += stack.getCount();
			}
			if (count < cost.quantity()) return false;
		}
		return true;
	}

	/**
	 * Both checks run before anything is taken, so a refusal leaves the inventory untouched.
	 * Materials are removed and then credited to the operator.
	 */
	private static void pay(ServerPlayer p, BillingModel model, BillingModel.Operator op, List<BillingModel.Cost> price) {
		if (!canPay(p, price)) throw new IllegalArgumentException("You do not have enough materials.");
		if (!price.isEmpty() && op.beneficiaries.isEmpty()) throw new IllegalArgumentException("Configure payment beneficiaries first.");
		take(p, price);
		model.credit(op, price);
		p.containerMenu.broadcastChanges();
	}

	/**
	 * Removes items from the lowest slots first. Callers check canPay beforehand, so every cost
	 * should be fully covered.
	 */
	private static void take(ServerPlayer p, List<BillingModel.Cost> price) {
		for (BillingModel.Cost cost : price) {
			int left = cost.quantity();
			for (int i = 0; i < p.getInventory().getContainerSize() && left > 0; i++) {
				ItemStack stack = p.getInventory().getItem(i);
				if (!stack.is(item(cost.material()))) continue;
				int amount = Math.min(left, stack.getCount());
				stack.shrink(amount);
				left -= amount;
			}
		}
		p.containerMenu.broadcastChanges();
	}

	/**
	 * Pays out balances into the main inventory. Unlike refunds, nothing is dropped: when a
	 * mineral stops fitting, the rest stays in the balance. For example, 200 gold with room for 70
	 * places 64 and then 6, leaving 130.
	 */
	private static void withdraw(ServerPlayer p, MobileNetworkData data) {
		BillingModel model = data.billing();
		if (!beneficiary(model, p.getUUID())) throw new IllegalArgumentException("You are not a beneficiary.");
		java.util.Map<BillingModel.Mineral, Long> balances = model.balances.get(p.getUUID().toString());
		if (balances == null) return;
		for (java.util.Map.Entry<BillingModel.Mineral, Long> entry : balances.entrySet()) {
			long left = entry.getValue();
			for (int attempts = 0; left > 0 && attempts++ < 36;) {
				ItemStack stack = new ItemStack(item(entry.getKey()), (int) Math.min(64, left));
				int before = stack.getCount();
				giveMaterials(p, stack);
				left -= before - stack.getCount();
				if (!stack.isEmpty()) break;
			}
			entry.setValue(left);
		}
		p.containerMenu.broadcastChanges();
		data.setDirty();
	}

	/**
	 * Fills partial matching stacks first, then empty slots, using only slots 0 to 35. Whatever
	 * does not fit is left in gift for the caller.
	 */
	private static void giveMaterials(ServerPlayer p, ItemStack gift) {
		net.minecraft.world.entity.player.Inventory inventory = p.getInventory();
		for (int i = 0; i < 36 && !gift.isEmpty(); i++) {
			ItemStack held = inventory.getItem(i);
			if (!ItemStack.isSameItemSameComponents(held, gift)) continue;
			int amount = Math.min(gift.getCount(), Math.max(0, held.getMaxStackSize() - held.getCount()));
			held.grow(amount);
			gift.shrink(amount);
		}
		for (int i = 0; i < 36 && !gift.isEmpty(); i++) {
			if (!inventory.getItem(i).isEmpty()) continue;
			int amount = Math.min(gift.getCount(), gift.getMaxStackSize());
			inventory.setItem(i, gift.copyWithCount(amount));
			gift.shrink(amount);
		}
		inventory.setChanged();
	}

	/**
	 * Returns null when the player has neither a plan nor roaming. Remaining time is in
	 * milliseconds: 0 when service is unavailable, -1 for unlimited (no plan, or negative
	 * minutes), otherwise the plan minutes times 60,000 minus what has been used.
	 */
	public static MobileNetworkData.CallPlan callPlan(ServerLevel level, UUID id) {
		MobileNetworkData data = MobileNetworkData.get(level);
		BillingModel model = data.billing();
		BillingModel.Plan plan = model.current(id);
		ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
		boolean roaming = p != null && model.access(id, data.selectedNetworkId(p), true) == BillingModel.Access.ROAMING;
		if (plan == null && !roaming) return null;
		BillingModel.Subscription sub = model.line(id).subscription;
		long remaining = !model.available(id) ? 0 : plan == null || plan.minutes() < 0 ? -1 : Math.max(0, plan.minutes() * 60_000L - sub.callMillis);
		if (p != null && model.access(id, data.selectedNetworkId(p), true) == BillingModel.Access.ROAMING) {
			BillingModel.Line line = model.line(id);
			resetRoamingUsage(data, line, level);
			BillingModel.Tariff tariff = line.roaming.getOrDefault(data.selectedNetworkId(p), BillingModel.Tariff.defaults());
			BillingModel.Usage usage = line.usage.getOrDefault(data.selectedNetworkId(p), new BillingModel.Usage());
			// Roaming prepaid time is the larger of the free minutes and the paid limit, minus the
			// time used. For example, 5 free minutes with 250,000 ms used leaves 50,000, so the
			// call may proceed even if the player cannot pay.
			long prepaid = Math.max(tariff.freeMinutes() * 60_000L, usage.paidCallThrough) - usage.callMillis;
			boolean payable = canPay(p, tariff.minutePrice()) && (tariff.minutePrice().isEmpty() || !model.operator(line.primary.isEmpty() ? data.selectedNetworkId(p) : line.primary).beneficiaries.isEmpty());
			if ((usage.denied && !payable) || (prepaid <= 0 && !payable)) remaining = 0;
		}
		// Reports the plan limit in seconds. The final flag is true only for unlimited calls that
		// are still allowed.
		return new MobileNetworkData.CallPlan(remaining, plan == null || plan.minutes() < 0 ? -1 : plan.minutes() * 60, (plan == null || plan.minutes() < 0) && remaining != 0);
	}

	/**
	 * Roaming time is cumulative for the period. Crossing the prepaid limit buys one batch,
	 * extending it by minuteBatch minutes. For example, 5 free minutes and a batch of 10 with
	 * 290,000 ms used plus 20,000 more pays once and sets the limit to 900,000. A failed payment
	 * records no time and returns false.
	 */
	public static boolean consumeCall(ServerLevel level, UUID id, long millis) {
		MobileNetworkData data = MobileNetworkData.get(level);
		BillingModel model = data.billing();
		BillingModel.Line line = model.line(id);
		BillingModel.Plan plan = model.current(id);
		BillingModel.Subscription sub = line.subscription;
		resetRoamingUsage(data, line, level);
		ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
		if (p != null && model.access(id, data.selectedNetworkId(p), true) == BillingModel.Access.ROAMING) {
			BillingModel.Tariff tariff = line.roaming.getOrDefault(data.selectedNetworkId(p), BillingModel.Tariff.defaults());
			BillingModel.Usage usage = line.usage.computeIfAbsent(data.selectedNetworkId(p), ignored -> new BillingModel.Usage());
			long desired = usage.callMillis + Math.max(0, millis);
			long through = Math.max(tariff.freeMinutes() * 60_000L, usage.paidCallThrough);
			if (desired > through && !tariff.minutePrice().isEmpty()) try {
				pay(p, model, model.operator(line.primary.isEmpty() ? data.selectedNetworkId(p) : line.primary), tariff.minutePrice());
				usage.paidCallThrough = through + tariff.minuteBatch() * 60_000L;
				usage.denied = false;
			} catch (IllegalArgumentException denied) { usage.denied = true; data.setDirty(); return false; }
			usage.callMillis = desired;
		}
		if (plan == null) { data.setDirty(); return false; }
		sub.callMillis += Math.max(0, millis);
		long remaining = plan.minutes() < 0 ? -1 : Math.max(0, plan.minutes() * 60_000L - sub.callMillis);
		// Returns true only once per subscription, when remaining plan time first falls within the
		// last five minutes.
		boolean warn = remaining > 0 && remaining <= 300_000 && !sub.callWarning;
		if (warn) sub.callWarning = true;
		data.setDirty();
		return warn;
	}

	/**
	 * Returns null when messaging is blocked: legacy quota empty, service unavailable, or the
	 * plan's message cap reached. Roaming may throw if the player cannot pay.
	 */
	public static MobileNetworkData.MessageReservation reserveMessage(ServerPlayer p) {
		MobileNetworkData data = MobileNetworkData.get(p.serverLevel());
		BillingModel model = data.billing();
		BillingModel.Line line = model.line(p.getUUID());
		BillingModel.Plan plan = model.current(p.getUUID());
		resetRoamingUsage(data, line, p.serverLevel());
		MobileNetworkData.MessageQuota legacy = plan == null ? data.messageQuota(p) : null;
		if (legacy != null && !legacy.unlimited() && legacy.remaining() <= 0) return null;
		if (!model.available(p.getUUID()) || (plan != null && plan.messages() >= 0 && line.subscription.messages >= plan.messages()))
			return null;
		String network = data.selectedNetworkId(p);
		List<BillingModel.Cost> price = List.of();
		if (model.access(p.getUUID(), network, true) == BillingModel.Access.ROAMING) {
			BillingModel.Tariff tariff = line.roaming.getOrDefault(network, BillingModel.Tariff.defaults());
			BillingModel.Usage usage = line.usage.computeIfAbsent(network, ignored -> new BillingModel.Usage());
			// Charges the roaming message price on the first message past the free count and again
			// every messageBatch messages. For example, with 3 free and a batch of 5, messages 4,
			// 9 and 14 are charged.
			if (usage.messages >= tariff.freeMessages() && (usage.messages - tariff.freeMessages()) % tariff.messageBatch() == 0)
				price = tariff.messagePrice();
			BillingModel.Operator op = model.operator(line.primary.isEmpty() ? network : line.primary);
			if (!canPay(p, price)) throw new IllegalArgumentException("You do not have enough materials.");
			if (!price.isEmpty() && op.beneficiaries.isEmpty()) throw new IllegalArgumentException("Configure payment beneficiaries first.");
			// Materials leave the inventory here but are not credited. commitMessage credits them,
			// or refundMessage queues them for return.
			take(p, price);
			usage.messages++;
		}
		if (plan != null) line.subscription.messages++; else data.consumeLegacyMessage(p);
		data.setDirty();
		// The period lets refundMessage tell whether a renewal happened since the reservation.
		// Revenue goes to the primary network, or the selected one when there is no primary.
		return new MobileNetworkData.MessageReservation(p.getUUID(), line.subscription == null ? data.legacyPeriod(p.serverLevel()) : line.subscription.renewal, plan != null || !legacy.unlimited(), true, network, line.primary.isEmpty() ? network : line.primary, price);
	}

	/**
	 * The quota is read after reserving, so it already reflects this message. A successful
	 * reservation is committed straight away.
	 */
	public static MobileNetworkData.MessageQuota consumeMessage(ServerPlayer p) {
		MobileNetworkData.MessageReservation reservation = reserveMessage(p);
		MobileNetworkData.PlayerPlan plan = MobileNetworkData.get(p.serverLevel()).playerPlan(p.serverLevel(), p.getUUID());
		if (reservation != null) commitMessage(MobileNetworkData.get(p.serverLevel()), reservation);
		return new MobileNetworkData.MessageQuota(plan.remaining(), plan.limit(), plan.unlimited(), reservation != null);
	}

	/**
	 * Counters are restored only if no renewal has happened since the reservation. Paid materials
	 * always return through line refunds, which tick delivers.
	 */
	public static void refundMessage(MobileNetworkData data, MobileNetworkData.MessageReservation r) {
		BillingModel model = data.billing();
		BillingModel.Line line = model.line(r.player());
		boolean samePeriod = line.subscription == null || line.subscription.renewal == r.period();
		if (samePeriod) {
			if (line.subscription != null && line.subscription.messages > 0) line.subscription.messages--;
			BillingModel.Usage usage = line.usage.get(r.network());
			if (usage != null && usage.messages > 0) usage.messages--;
		}
		for (BillingModel.Cost c : r.payment()) line.refunds.merge(c.material(), (long) c.quantity(), Long::sum);
		if (line.subscription == null && r.limited()) data.refundMessage(new MobileNetworkData.MessageReservation(r.player(), r.period(), true));
		data.setDirty();
	}

	/**
	 * Free or non-commercial messages need nothing. Without an operator that has beneficiaries,
	 * the payment is queued as a refund to the sender instead of being lost.
	 */
	public static void commitMessage(MobileNetworkData data, MobileNetworkData.MessageReservation reservation) {
		if (!reservation.commercial() || reservation.payment().isEmpty()) return;
		BillingModel.Operator op = data.billing().operators.get(reservation.revenueNetwork());
		if (op != null && !op.beneficiaries.isEmpty()) data.billing().credit(op, reservation.payment());
		else for (BillingModel.Cost cost : reservation.payment())
			data.billing().line(reservation.player()).refunds.merge(cost.material(), (long) cost.quantity(), Long::sum);
		data.setDirty();
	}

	/**
	 * Only lines without a subscription reset roaming usage here. The period index is
	 * floor((dayTime + 6,000) / (cycleDays × 24,000)). With a one-day cycle, dayTime 18,000 gives
	 * index 1, so usage clears at midnight.
	 */
	private static void resetRoamingUsage(MobileNetworkData data, BillingModel.Line line, ServerLevel level) {
		if (line.subscription != null) return;
		long period = Math.floorDiv(level.getServer().overworld().getDayTime() + 6_000L, data.billing().cycle(line.primary) * 24_000L);
		if (line.usagePeriod == period) return;
		line.usagePeriod = period;
		line.usage.clear();
		data.setDirty();
	}

	/**
	 * Joins amounts in English or Spanish, for example "3 iron and 2 gold".
	 */
	private static String priceText(ServerPlayer p, List<BillingModel.Cost> price) {
		boolean es = Translations.language(p.clientInformation().language()).equals("es_es");
		return String.join(es ? " y " : " and ", price.stream().map(c -> c.quantity() + " " + switch (c.material()) {
			case IRON -> es ? "hierro" : "iron";
			case COPPER -> es ? "cobre" : "copper";
			case DIAMOND -> es ? "diamante" : "diamond";
			case GOLD -> es ? "oro" : "gold";
			case COAL -> es ? "carbon" : "coal";
		}).toList());
	}

	/**
	 * Picks the Spanish format string when the client's language resolves to es_es, and the
	 * English one otherwise.
	 */
	private static void notice(ServerPlayer p, String english, String spanish, Object... args) {
		p.sendSystemMessage(net.minecraft.network.chat.Component.literal(String.format(
				Translations.language(p.clientInformation().language()).equals("es_es") ? spanish : english, args)));
	}
}
