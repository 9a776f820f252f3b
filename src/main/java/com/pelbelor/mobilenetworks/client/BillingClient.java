/*
 * Client side of the billing request and reply exchange. query() tags each request with a serial
 * id, stores its callback with a 15-second deadline and sends the JSON request to the server, and
 * receive() decodes the reply and runs the callback with the matching id. Every client tick fails
 * expired requests with an error view. Logging out drops pending callbacks without calling them
 * and clears the roaming and beneficiary flags.
 */
package com.pelbelor.mobilenetworks.client;

import com.google.gson.JsonObject;
import com.pelbelor.mobilenetworks.BillingNetwork;
import com.pelbelor.mobilenetworks.ModNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "mobilenetworks", value = Dist.CLIENT)
public final class BillingClient {
	private record Pending(long expires, Consumer<BillingNetwork.View> callback) {
	}

	private static final Map<Integer, Pending> pending = new HashMap<>();
	private static int serial;
	static boolean roaming;
	static boolean beneficiary;

	static void query(long pos, String action, String network, String player, long revision,
			JsonObject data, Consumer<BillingNetwork.View> callback) {
		// At most 16 requests can wait at once; the 17th gets an error view with request id 0
		// right away and is never sent.
		if (pending.size() >= 16) {
			callback.accept(error(0, "Please wait before continuing."));
			return;
		}
		int id = ++serial;
		pending.put(id, new Pending(System.currentTimeMillis() + 15_000, callback));
		ModNetwork.sendToServer(new BillingNetwork.BillingRequestPayload(BillingNetwork.JSON.toJson(
				new BillingNetwork.Request(id, pos, action, network, player, revision, data))));
	}

	static void view(long pos, String network, String player, Consumer<BillingNetwork.View> callback) {
		query(pos, "VIEW", network, player, 0, new JsonObject(), callback);
	}

	static void receive(BillingNetwork.BillingReplyPayload packet) {
		BillingNetwork.View view = BillingNetwork.JSON.fromJson(packet.json(), BillingNetwork.View.class);
		if (view == null) return;
		// The entry is removed before its callback runs, so each callback runs at most once and a
		// reply arriving after the timeout is ignored.
		Pending p = pending.remove(view.request());
		if (p != null) p.callback.accept(view);
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		long now = System.currentTimeMillis();
		// The loop walks a copy because expired entries are removed while iterating.
		for (Map.Entry<Integer, Pending> e : new ArrayList<>(pending.entrySet())) {
			if (now >= e.getValue().expires) {
				pending.remove(e.getKey());
				e.getValue().callback.accept(error(e.getKey(), "Server did not respond. Try again."));
			}
		}
	}

	private static BillingNetwork.View error(int request, String message) {
		// The error view carries only the request id and message, with empty lists, maps and
		// strings in the other fields.
		return new BillingNetwork.View(request, message, List.of(), List.of(), List.of(), null,
				null, Map.of(), "", "", "", false, false, 0, 1);
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Pending callbacks are dropped without being called, so screens waiting on them get no
		// reply.
		pending.clear();
		roaming = false;
		beneficiary = false;
	}
}
