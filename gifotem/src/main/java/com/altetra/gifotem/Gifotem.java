package com.altetra.gifotem;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom Totem is client-only; this main mod stub only logs a startup line.
 */
public class Gifotem implements ModInitializer {
	public static final String MOD_ID = "gifotem";
	/**
	 * Shared logger under the mod id; the client classes log through it too.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("Custom Totem loaded - client-only totem texture customizer");
	}
}
