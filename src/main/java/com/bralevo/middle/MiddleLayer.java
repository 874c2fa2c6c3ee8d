package com.bralevo.middle;

import android.app.Activity;
import android.content.Context;

import com.bralevo.game.GameWrapperFactory;
import com.bralevo.middle.leaderboard.ILeaderboardHelper;
import com.bralevo.middle.leaderboard.LeaderboardHelper;
import com.bralevo.unified.commons.game.LaunchGameParams;
import com.bralevo.unified.commons.model.LobbyGameInfo;

import com.bralevo.middle.analytics.Analytics;
import com.bralevo.middle.analytics.statistics.Statistics;
import com.bralevo.middle.configmanager.ConfigJsonParser;
import com.bralevo.middle.cookie.Cookies;
import com.bralevo.middle.deviceprint.DevicePrint;
import com.bralevo.unified.commons.webkit.DeepLinkNavigator;
import com.bralevo.unified.commons.webkit.IntentDeepLinkNavigator;
import com.bralevo.middle.features.velvetec.VelveTecHelper;
import com.bralevo.middle.location.LocationHelper;
import com.bralevo.middle.fingerprint.FingerprintLogin;
import com.bralevo.middle.fingerprint.FingerprintLoginImpl;
import com.bralevo.middle.fingerprint.FingerprintManager;
import com.bralevo.middle.frontend.multidomain.MultiDomain;
import com.bralevo.middle.geturls.GetUrls;
import com.bralevo.middle.regulation.LobbyRegulationManager;
import com.bralevo.middle.update.UpdateManager;
import com.bralevo.middle.userservice.UserService;
import com.bralevo.middle.userservice.UserServiceImpl;
import com.bralevo.unified.commons.WaitingMessagesManager;
import com.bralevo.unified.commons.game.user.UserGameService;
import com.bralevo.unified.commons.game.user.UserGameServiceImpl;
import com.bralevo.middle.configmanager.FileLoader;
import com.bralevo.middle.data.Repository;
import com.bralevo.middle.data.SharedPreferencesDataSource;
import com.bralevo.middle.network.Network;
import com.bralevo.middle.network.NetworkImpl;
import com.bralevo.middle.settings.Settings;
import com.bralevo.middle.settings.SharedPreferencesSettings;
import com.bralevo.middle.ums.UmsService;
import com.bralevo.middle.data.content.ContentFilter;
import com.bralevo.middle.data.games.GamesRepository;
import com.bralevo.middle.jackpot.ExternalJackpotProvider;
import com.bralevo.middle.jackpot.JackpotManager;
import com.bralevo.middle.jackpot.JackpotManagerImpl;
import com.bralevo.middle.language.LanguageManager;
import com.bralevo.middle.promotions.Promotions;
import com.bralevo.middle.promotions.PromotionsImpl;
import com.bralevo.middle.reconnection.BaseReconnectionManager;
import com.bralevo.middle.reconnection.DefaultReconnectionManager;
import com.bralevo.middle.urltemplate.UrlTemplate;
import com.bralevo.middle.urltemplate.UrlTemplateImpl;
import com.bralevo.middle.userservice.LoginEvent;
import com.bralevo.middle.userservice.LoginState;
import com.bralevo.middle.waitingmessages.WaitingMessagesManagerImpl;
import com.bralevo.unified.commons.dialogs.CommonDialogs;

import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import com.bralevo.middle.ratemyapp.RateMyAppController;
import com.bralevo.middle.realitycheck.RealityCheck;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.bralevo.casino.gateway.game.messages.common.PlayerDialogNotification;
import com.google.gson.JsonParser;
import com.bralevo.middle.windowsession.WindowSessionManager;
import com.bralevo.middle.engagement.EngagementDialogs;
import okhttp3.OkHttpClient;

import io.reactivex.Completable;

/**
 * Creates and holds the app's services; the application creates the one instance on the main
 * thread.
 */
public class MiddleLayer implements IMiddleLayer {
    private final Repository repository;
    private final Settings settings;
    private final Network network;
    private final UmsService umsService;

    public MiddleLayer(Context context) {
        // Only the application context is kept, so these long-lived services never hold on to the
        // Activity or other context that was passed in.
        Context appContext = context.getApplicationContext();
        // Each service below takes services built above it, so the repository, settings and
        // network come first.
        repository = new Repository(new SharedPreferencesDataSource(appContext, new ConfigJsonParser()));
        settings = new SharedPreferencesSettings(appContext);
        network = new NetworkImpl(repository);
        umsService = new UmsService(network, repository, settings);
        fileLoader = new FileLoader(appContext);
        analytics = new Analytics();
        cookies = new Cookies(appContext);
        multiDomain = new MultiDomain(repository);
        getUrls = new GetUrls(repository, multiDomain);
        devicePrint = new DevicePrint(appContext);
        deepLinkNavigator = new IntentDeepLinkNavigator(appContext);
        userGameService = new UserGameServiceImpl(repository, multiDomain);
        fingerprintLogin = new FingerprintLoginImpl(settings, repository, cookies, new FingerprintManager(appContext, settings));
        // The waiting-messages manager needs the user service, so it comes later; the user
        // service reaches it through this forwarding callback.
        userService = new UserServiceImpl(appContext, network, umsService, cookies, multiDomain, repository, settings,
                analytics, new Statistics(analytics), getUrls, new UpdateManager(appContext, multiDomain),
                new LobbyRegulationManager(), userGameService, () -> {
                    // This callback can run before the manager is assigned further down; a logout
                    // in that window reaches no manager.
                    if (waitingMessagesManager != null) {
                        waitingMessagesManager.onBeforeLogout();
                    }
                }, fingerprintLogin, this);
        // A player dialog's answer (the bonus dialog's, the reality check's, an engagement dialog's) goes
        // back to the gateway.
        Function2<String, String, Unit> answerDialog = (dialogId, userInput) -> {
            // Returns Unit.INSTANCE because the Kotlin function type needs a value when written
            // from Java.
            umsService.sendBonusMessageResponse(dialogId, userInput);
            return Unit.INSTANCE;
        };
        // The bonus dialogs, the reality check and the engagement dialogs all share one answer
        // path, sendBonusMessageResponse.
        lobby = new Lobby(new CommonDialogs(answerDialog));
        gamesRepository = new GamesRepository(repository);
        languageManager = new LanguageManager(repository);
        // The jackpots are polled from the first login or logout on, when the configs are loaded.
        jackpotManager = new JackpotManagerImpl(userService.getLoginEventObservable().map(LoginEvent::getLoginState)
                .filter(state -> state == LoginState.LoggedIn || state == LoginState.LoggedOut),
                Collections.singletonList(new ExternalJackpotProvider(repository, gamesRepository, multiDomain, appContext, new OkHttpClient())));
        promotions = new PromotionsImpl(new ContentFilter(repository), repository, gamesRepository, settings, getUrls, appContext);
        // This object is handed out before the constructor ends, here and to the user service, the
        // reconnection manager and the lobby. Getters for fields assigned later still return null
        // until construction finishes.
        urlTemplate = new UrlTemplateImpl(appContext, this);
        waitingMessagesManager = new WaitingMessagesManagerImpl(network, umsService, userService, lobby);
        reconnectionManager = new DefaultReconnectionManager(appContext, lobby, network, userService, repository, this);
        // The lobby's alerts answered by BaseActivity: window-session notices and reality checks go
        // back to the gateway, which pushes both as player dialogs.
        windowSessionManager = new WindowSessionManager(request -> {
            // The request is written straight to the gateway connection.
            network.getNetworkManager().getConnector().write(request);
            return Unit.INSTANCE;
        });
        realityCheck = new RealityCheck(repository, answerDialog);
        engagementDialogs = new EngagementDialogs(answerDialog);
        // Dialogs without data or dialog JSON are dropped. Each remaining dialog is parsed once as
        // a JSON object and handed to all three handlers, in this order, on the main thread.
        network.getNetworkManager().registerEventHandler(PlayerDialogNotification.class)
                .filter(notification -> notification.getData() != null && notification.getData().dialogInfoJson != null)
                .map(notification -> JsonParser.parseString(notification.getData().dialogInfoJson).getAsJsonObject())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> {
                    realityCheck.onPlayerDialog(info);
                    windowSessionManager.onPlayerDialog(info);
                    engagementDialogs.onPlayerDialog(info);
                });
        rateMyAppController = new RateMyAppController(appContext);
        // The games: their lobby, the multi-game screen, the native games (their files
        // under the services' /games) and the game screens' analytics.
        lobby.attach(appContext, this);
        com.bralevo.unified.multiple.MultipleGamesPlatform.INSTANCE.init(lobby);
        // The games URL is passed as a supplier, so it is worked out each time it is asked for,
        // not once here. A version label of 5.2 gives "build-5.2".
        com.bralevo.gameplatform.NCGamePlatform.init(appContext, lobby, () -> multiDomain.processUrl("/games"),
                "build-" + lobby.getVersionLabel(appContext));
        com.bralevo.nativeclient.analytics.GameAnalytics.init(analytics);
        // This cast holds because the network is always built as a NetworkImpl above; changing
        // that class breaks it.
        velveTecHelper = new VelveTecHelper(userService, repository, lobby.getCommonDialogs(), new LocationHelper(appContext),
                (NetworkImpl) network);
        lobbyRepository = new com.bralevo.middle.data.lobby.LobbyRepository(appContext, repository);
    }

    @Override
    public Repository getRepository() {
        return repository;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    public Network getNetwork() {
        return network;
    }

    public UmsService getUmsService() {
        return umsService;
    }

    /**
     * True until the brand configs are loaded into the repository.
     */
    @Override
    public boolean needValidation() {
        return !repository.isConfigInitialized();
    }

    private final FileLoader fileLoader;

    /**
     * Reads the bundled configs and their list.
     */
    public FileLoader getFileLoader() {
        return fileLoader;
    }

    private final Analytics analytics;
    private final Cookies cookies;
    private final MultiDomain multiDomain;
    private final GetUrls getUrls;
    private final DevicePrint devicePrint;
    private final UserGameService userGameService;
    private final FingerprintLogin fingerprintLogin;
    private final UserService userService;
    /**
     * Set once the waiting-messages manager is made; until then nothing is told before a logout.
     */
    private WaitingMessagesManager waitingMessagesManager;

    @Override
    public Analytics getAnalytics() {
        return analytics;
    }

    public Cookies getCookies() {
        return cookies;
    }

    public MultiDomain getMultiDomain() {
        return multiDomain;
    }

    public GetUrls getGetUrls() {
        return getUrls;
    }

    @Override
    public DevicePrint getDevicePrint() {
        return devicePrint;
    }

    public UserGameService getUserGameService() {
        return userGameService;
    }

    public FingerprintLogin getFingerprintLogin() {
        return fingerprintLogin;
    }

    public UserService getUserService() {
        return userService;
    }

    public WaitingMessagesManager getWaitingMessagesManager() {
        return waitingMessagesManager;
    }

    @Override
    public Completable reloadExternalJsonCompletable() {
        // Fetches the external JSON again after onLogout has dropped it.
        return getUrls.loadExternalJson();
    }

    @Override
    public void onLogout() {
        // The external JSON is dropped on logout; reloadExternalJsonCompletable loads it again.
        getUrls.clearExternalJson();
    }

    private final Lobby lobby;
    private final GamesRepository gamesRepository;
    private final LanguageManager languageManager;
    private final JackpotManager jackpotManager;
    private final Promotions promotions;
    private final UrlTemplate urlTemplate;
    private final BaseReconnectionManager reconnectionManager;

    public Lobby getLobby() {
        return lobby;
    }

    public GamesRepository getGamesRepository() {
        return gamesRepository;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public JackpotManager getJackpotManager() {
        return jackpotManager;
    }

    public Promotions getPromotions() {
        return promotions;
    }

    public UrlTemplate getUrlTemplate() {
        return urlTemplate;
    }

    public BaseReconnectionManager getReconnectionManager() {
        return reconnectionManager;
    }

    private final WindowSessionManager windowSessionManager;
    private final RealityCheck realityCheck;
    private final RateMyAppController rateMyAppController;

    public WindowSessionManager getWindowSessionManager() {
        return windowSessionManager;
    }

    public RealityCheck getRealityCheck() {
        return realityCheck;
    }

    private final EngagementDialogs engagementDialogs;

    public EngagementDialogs getEngagementDialogs() {
        return engagementDialogs;
    }

    public RateMyAppController getRateMyAppController() {
        return rateMyAppController;
    }

    private final DeepLinkNavigator deepLinkNavigator;

    /**
     * Opens the app's deep links that pages hand on.
     */
    public DeepLinkNavigator getDeepLinkNavigator() {
        return deepLinkNavigator;
    }

    private final VelveTecHelper velveTecHelper;

    /**
     * Checks a logged-in player's location; the lobby's activities hand it their resume and pause.
     */
    public VelveTecHelper getVelveTecHelper() {
        return velveTecHelper;
    }

    private final com.bralevo.middle.data.lobby.LobbyRepository lobbyRepository;

    /**
     * The lobby's styles and games.
     */
    public com.bralevo.middle.data.lobby.LobbyRepository getLobbyRepository() {
        return lobbyRepository;
    }

    private ILeaderboardHelper leaderboardHelper;

    public ILeaderboardHelper getLeaderboardHelper() {
        // Built on the first call; later calls return the same helper.
        if (leaderboardHelper == null) {
            leaderboardHelper = new LeaderboardHelper(repository);
        }
        return leaderboardHelper;
    }

    /**
     * Starts a game on its engine's wrapper; a launch without the game's info takes it from the
     * lobby's games, and a game the lobby doesn't have is not started.
     */
    public void runGame(Activity activity, LaunchGameParams params) {
        // Game info in the params wins; without it, the game is looked up in the lobby by its id.
        LobbyGameInfo info = params.getGameInfo() != null ? params.getGameInfo() : lobbyRepository.getLobbyGame(params.getGameId());
        if (info == null) {
            return;
        }
        // The info is written back into the params, so the wrapper gets it even when it was looked
        // up here.
        params.setGameInfo(info);
        // The game's info picks the engine wrapper.
        GameWrapperFactory.getGameWrapper(info).startGame(activity, params);
    }

    /**
     * Made when the fields are set up, before the constructor body runs.
     */
    private final com.bralevo.game.GameLayer gameLayer = new com.bralevo.game.GameLayer();

    /**
     * The games' states, downloads and updates.
     */
    public com.bralevo.game.GameLayer getGameLayer() {
        return gameLayer;
    }
}
