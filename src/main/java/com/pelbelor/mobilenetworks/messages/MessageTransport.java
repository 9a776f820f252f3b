/*
 * Computes how long a message packet waits before it is delivered and whether a new operation is
 * accepted, from the link state and the number of pending operations.
 */
package com.pelbelor.mobilenetworks.messages;

import com.pelbelor.mobilenetworks.gram.GramLink;

/** Delay and admission rules for message packets. */
public final class MessageTransport {
	private MessageTransport() {
	}

	public static long delayMillis(GramLink link, String action) {
		if (!link.online()) {
			// An offline link adds no delay.
			return 0L;
		}
		// Photos wait for the link latency; other actions wait the tier's message ticks times 50
		// ms, so 4 ticks give 200 ms.
		return action.equals("PHOTO")
				? link.latencyMillis()
				: link.tier().messageTicks() * 50L;
	}

	public static String admissionError(boolean connected, int pending) {
		if (!connected) {
			return "No hay conexion con el servidor.";
		}
		// An empty string means the operation is accepted; 32 or more pending operations are
		// refused.
		return pending >= 32
				? "Demasiadas operaciones pendientes. Espera un momento." : "";
	}
}
