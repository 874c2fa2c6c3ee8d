// Stand-in for the NGM table-game framework (part of the native table-game engine): the game's context, the static
// access point to its configuration, settings, state, limits, user, regulations and platform.
package com.bralevo.ngm.games.common4.core.context;

import com.bralevo.ngm.games.common4.core.model.GameData;
import com.bralevo.ngm.games.common4.core.model.user.User;
import com.bralevo.ngm.games.common4.core.platform.IPlatformMessenger;
import com.bralevo.ngm.games.common4.core.regulations.Regulations;

import java.util.ArrayList;
import java.util.List;

public class GameContext {

	private static Object config;
	private static Object settings;
	private static Object state;
	private static Object limits;
	private static User user;
	private static Regulations regulations;
	private static IPlatformMessenger cp;
	private static final GameData gameData = new GameData();
	private static final List<String> cheats = new ArrayList<>();
	private static boolean uiBlocked;

	/**
	 * Called by the game's core before its scenes are made.
	 */
	public static void init(Object config, Object settings, Object state, Object limits, User user,
			Regulations regulations, IPlatformMessenger cp) {
		GameContext.config = config;
		GameContext.settings = settings;
		GameContext.state = state;
		GameContext.limits = limits;
		GameContext.user = user;
		GameContext.regulations = regulations;
		GameContext.cp = cp;
		cheats.clear();
		uiBlocked = false;
	}

	public static Object config() {
		return config;
	}

	public static Object settings() {
		return settings;
	}

	public static Object state() {
		return state;
	}

	public static Object limits() {
		return limits;
	}

	public static User user() {
		return user;
	}

	public static Regulations regulations() {
		return regulations;
	}

	public static GameData gameData() {
		return gameData;
	}

	public static IPlatformMessenger cp() {
		return cp;
	}

	/**
	 * Blocks the player's input until releaseUI; the delay is when a waiting sign would show, and
	 * no sign is drawn here.
	 */
	public static void blockUI(long delay) {
		uiBlocked = true;
	}

	public static void releaseUI() {
		uiBlocked = false;
	}

	public static boolean isUIBlocked() {
		return uiBlocked;
	}

	/**
	 * Cheats from the debug panel, sent with the next bets: each round takes the first one left.
	 */
	public static void setCheats(List<String> values) {
		cheats.clear();
		cheats.addAll(values);
	}

	public static String nextCheat() {
		return cheats.isEmpty() ? null : cheats.remove(0);
	}
}
