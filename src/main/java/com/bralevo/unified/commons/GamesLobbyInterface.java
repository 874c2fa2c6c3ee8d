package com.bralevo.unified.commons;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.bralevo.gameplatform.GameLaunchMode;
import com.bralevo.gameplatform.overlay.view.game.IClockWidget;
import com.bralevo.gameplatform.overlay.view.game.IGameRegulationsPanel;
import com.bralevo.gameplatform.overlay.view.game.IRegulationButton;
import com.bralevo.unified.commons.analytics.SimpleTracker;
import com.bralevo.unified.commons.dialogs.CommonDialogs;
import com.bralevo.unified.commons.game.LaunchGameParams;
import com.bralevo.unified.commons.game.user.UserGameService;
import com.bralevo.unified.commons.model.LicenseeSettings;
import com.bralevo.unified.commons.model.LobbyGameInfo;
import com.bralevo.unified.commons.model.RegulationType;
import com.bralevo.unified.commons.model.UserInfo;

import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Single;

/**
 * The lobby as the games see it.
 */
public interface GamesLobbyInterface {
    boolean isSoundEnabled();

    boolean isWhiteLabelBuild();

    /**
     * The play mode of the games, real money or fun.
     */
    boolean isRealMode();

    void setRealMode(boolean realMode);

    /**
     * True when a logged-in player may play for fun (the game page's "real=2").
     */
    boolean isDemoModeLoggedInEnabled();

    UserInfo getUserInfo();

    String getUserName();

    UserGameService getUserGameService();

    /**
     * Logs the player out, e.g. on a game page's command.
     */
    void logout();

    SimpleTracker getAnalytics();

    CommonDialogs getCommonDialogs();

    LicenseeSettings getLicenseeSettings();

    RegulationType getRegulationType();

    GameLaunchMode getGameLaunchMode();

    /**
     * The URL of the given type (a {@link UrlType} id, or a URL template) for a game, its
     * placeholders filled; the given placeholders replace the default ones.
     */
    Single<String> getUrl(String urlType, String gameId, String tableId, String networkId,
                          String physicalTableId, Map<String, String> overriddenPlaceholders);

    /**
     * The same lookup given only a URL type and a game id, with no table, network or placeholder
     * overrides.
     */
    Single<String> getUrl(String urlType, String gameId);

    /**
     * The games that can run beside others on the multi-game screen.
     */
    List<LobbyGameInfo> getMultipleGames();

    /**
     * onlyAvailable narrows the check to games that are available.
     */
    boolean isGameExists(String gameId, boolean onlyAvailable);

    /**
     * Takes the launch params as well as the id, so the answer may depend on how the game is
     * launched.
     */
    boolean isGameInstalled(String gameId, LaunchGameParams launchGameParams);

    /**
     * Takes a game whose code can't be loaded out of the lobby.
     */
    void removeGame(String gameId);

    String getLanguage(boolean forUrl);

    // Clock and timers

    boolean isClockEnable();

    boolean isInGameClockEnabled();

    boolean isLoginTimerEnabled();

    String getUserSessionTimerFormat();

    String getGameSessionTimerFormat();

    IClockWidget getClockWidget(Context context);

    boolean isServerTimeEnabled();

    boolean hasServerTimeSetting();

    long getSessionStartTime();

    /**
     * The difference of the device clock from the server's, in ms.
     */
    Observable<Long> getServerTimeOffset();

    // Native game bars

    IRegulationButton getRegulationButton(FrameLayout container);

    IGameRegulationsPanel getGameRegulationsPanel(Context context);

    /**
     * Places the panel as a fragment in the given container, using the caller's fragment manager.
     */
    void showNetLossCoolDownPanel(int containerId, FragmentManager fragmentManager);

    /**
     * The player's game balance, in cents.
     */
    long getBalance();

    String formatMoney(long amount);

    String getCurrencySign();

    String getVersionLabel(Context context);

    boolean isCheatsEnabled(Context context);
}
