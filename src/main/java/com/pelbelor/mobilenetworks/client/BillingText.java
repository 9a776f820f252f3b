/*
 * Turns billing enum values and server error messages into display text in English or Spanish,
 * based on the client locale. Each lookup goes through tr, which picks one of two literals, except
 * the roaming label and unknown error messages, which are returned as they are.
 */
package com.pelbelor.mobilenetworks.client;

import com.pelbelor.mobilenetworks.billing.BillingModel;

final class BillingText {
	private BillingText() {
	}

	/**
	 * Picks Spanish only when UiText.locale() is exactly "es_es". Any other locale, including
	 * other Spanish variants, gets the English text.
	 */
	static String tr(String english, String spanish) {
		return UiText.locale().equals("es_es") ? spanish : english;
	}

	/**
	 * The switch expression has no default, so adding a Mineral constant without a case here stops
	 * compilation rather than showing a blank label.
	 */
	static String mineral(BillingModel.Mineral type) {
		return switch (type) {
			case IRON -> tr("Iron", "Hierro");
			case COPPER -> tr("Copper", "Cobre");
			case DIAMOND -> tr("Diamond", "Diamante");
			case GOLD -> tr("Gold", "Oro");
			case COAL -> tr("Coal", "Carbon");
		};
	}

	static String access(BillingModel.Access value) {
		return switch (value) {
			case BLOCKED -> tr("Blocked", "Prohibida");
			case PRIMARY -> tr("Primary", "Primaria");
			// OWN is labelled Secondary, so the text shown does not follow the constant name.
			case OWN -> tr("Secondary", "Secundaria");
			// Roaming skips tr, so both languages show the same word.
			case ROAMING -> "Roaming";
		};
	}

	/**
	 * The exact English message is the lookup key, so a server text that differs by even one
	 * character or punctuation mark misses every case. In English, tr returns the code itself, so
	 * the output equals the input. A null code throws NullPointerException, as any String switch
	 * does.
	 */
	static String error(String code) {
		return switch (code) {
					case "Invalid settings." -> tr(code, "Ajustes no validos.");
					case "Invalid mineral price." -> tr(code, "Precio de minerales no valido.");
					case "Use at most two minerals." -> tr(code, "Utiliza como maximo dos minerales.");
					case "Billing period must be 1-3650 Minecraft days." ->
							tr(code, "El periodo debe tener de 1 a 3650 dias de Minecraft.");
					case "Choose an administrator to receive the remainder." ->
							tr(code, "Elige un administrador para recibir el resto.");
					case "Select an SMS profile and enter a message." ->
							tr(code, "Selecciona un perfil SMS e introduce un mensaje.");
					case "Settings changed. Refresh before saving." ->
							tr(code, "Los ajustes han cambiado. Actualiza antes de guardar.");
					case "You do not have enough materials." -> tr(code, "No tienes suficientes materiales.");
					case "Plan unavailable." -> tr(code, "Plan no disponible.");
					case "The price changed. Review the plan again." -> tr(code, "El precio ha cambiado. Consulta el plan de nuevo.");
					case "Configure payment beneficiaries first." -> tr(code, "Configura primero los beneficiarios.");
					case "Unknown beneficiary." -> tr(code, "Beneficiario no registrado.");
					case "Select a network." -> tr(code, "Selecciona una red.");
					case "Maximum 32 plans per operator." -> tr(code, "Maximo 32 planes por operadora.");
					case "Maximum 128 included players per plan." -> tr(code, "Maximo 128 jugadores incluidos por plan.");
					case "Server access required." -> tr(code, "Necesitas acceso a un bloque Servidor.");
					case "Invalid plan settings." -> tr(code, "Ajustes del plan no validos.");
					case "Invalid roaming tariff." -> tr(code, "Tarifa roaming no valida.");
					case "Select a roaming network." -> tr(code, "Selecciona una red roaming.");
					case "Confirm leaving your complimentary plan." ->
							tr(code, "Confirma el cambio de tu plan gratuito.");
					case "Invalid operator settings." -> tr(code, "Ajustes de operadora no validos.");
					case "This server does not control that network." ->
							tr(code, "Este servidor no controla esa red.");
					case "Unknown player." -> tr(code, "Jugador no registrado.");
					case "Only server operators can change administrators." ->
							tr(code, "Solo los operadores del servidor pueden cambiar administradores.");
					case "Invalid action." -> tr(code, "Accion no valida.");
					case "Unknown included player." -> tr(code, "Jugador incluido no registrado.");
					case "Invalid price." -> tr(code, "Precio no valido.");
					case "You need to carry your phone." -> tr(code, "Necesitas llevar el movil encima.");
					case "No plans are available." -> tr(code, "No hay planes disponibles.");
					case "Unlock the Server block and stay nearby." ->
							tr(code, "Accede al bloque Servidor y permanece cerca.");
					case "Server did not respond. Try again." ->
							tr(code, "El servidor no ha respondido. Reintentalo.");
					case "You are not a beneficiary." -> tr(code, "No eres beneficiario.");
					case "Please wait before continuing." -> tr(code, "Espera antes de continuar.");
					case "Use a unique phone number of up to nine digits." ->
							tr(code, "Usa un numero unico de hasta nueve cifras.");
					// Unmatched messages are shown untranslated in both locales.
					default -> code;
				};
	}
}
