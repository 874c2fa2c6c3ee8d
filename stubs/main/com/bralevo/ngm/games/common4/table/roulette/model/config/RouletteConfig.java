// Stand-in for the NGM roulette framework (part of the native table-game engine): the roulette's configuration.
package com.bralevo.ngm.games.common4.table.roulette.model.config;

import com.bralevo.ngm.games.common4.table.model.config.TableGameConfiguration;

import java.util.List;
import java.util.Set;

public class RouletteConfig extends TableGameConfiguration {

	private final List<Long> offlineCoinSizes;
	private final List<Long> supportedCoinSizes;
	private final Set<String> features;

	public RouletteConfig(boolean settingsEnabled, long awaitingServerDelay, List<Long> offlineCoinSizes,
			List<Long> supportedCoinSizes, Set<String> features) {
		super(settingsEnabled, awaitingServerDelay);
		this.offlineCoinSizes = offlineCoinSizes;
		this.supportedCoinSizes = supportedCoinSizes;
		this.features = features;
	}

	public List<Long> getOfflineCoinSizes() {
		return offlineCoinSizes;
	}

	public List<Long> getSupportedCoinSizes() {
		return supportedCoinSizes;
	}

	public boolean isFeatureSupported(String feature) {
		return features.contains(feature);
	}
}
