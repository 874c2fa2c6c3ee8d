// Stand-in for the NGM roulette framework (part of the native table-game engine): plays a round as the game server
// would: the answer comes later on the main thread, the ball lands on the next debug cheat or a
// random number, and the win is paid into the balance.
package com.bralevo.ngm.games.common4.table.roulette.model;

import android.os.Handler;
import android.os.Looper;

import com.bralevo.ngm.games.common4.core.context.GameContext;
import com.bralevo.ngm.games.common4.core.model.user.User;
import com.bralevo.ngm.games.common4.table.roulette.ui.common.model.IDealResult;
import com.bralevo.utils.concurrent.Callback;

import java.util.Random;

public class RoundProcessor implements IRoundProcessor {

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Random random = new Random();
	private final RouletteEngine engine;

	public RoundProcessor(RouletteEngine engine) {
		this.engine = engine;
	}

	@Override
	public void playRound(final Callback<IDealResult> callback) {
		main.post(() -> {
			String cheat = GameContext.nextCheat();
			int number;
			try {
				number = cheat != null ? Integer.parseInt(cheat.trim()) : random.nextInt(37);
			} catch (NumberFormatException e) {
				callback.onFailure(e);
				return;
			}
			long win = engine.winOn(number);
			User user = GameContext.user();
			user.setBalance(user.getBalance() + win);
			callback.onSuccess(new RouletteDealResult(number, win));
		});
	}
}
