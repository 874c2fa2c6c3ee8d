package com.bralevo.middle.data.lobby;

import android.content.Context;

import com.bralevo.middle.data.Repository;
import com.bralevo.middle.model.config.lobby.GamesSection;
import com.bralevo.middle.model.config.lobby.LobbyCommonStyles;
import com.bralevo.middle.model.config.lobby.LobbyStyles;
import com.bralevo.middle.model.config.lobby.Section;
import com.bralevo.unified.commons.model.GameEngine;
import com.bralevo.unified.commons.model.GameInfo;
import com.bralevo.unified.commons.model.LobbyGameInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The lobby's styles and games. The games are those the content's games sections list, in their
 * order; a game's engine is the number that the bundled game data ("game_engines.json" in the
 * assets) gives it; without one, a game shipped with the app (its "games/&lt;id&gt;/game.properties"
 * in the assets) is a native game, the others are HTML games.
 */
public class LobbyRepository {
    private final Context context;
    private final Repository repository;
    private final List<String> recentlyPlayed = new ArrayList<>();
    private JSONObject gameEngines;

    private static final String GAME_ENGINES = "game_engines.json";

    public LobbyRepository(Context context, Repository repository) {
        // Holding the application context keeps an activity from being held by this repository.
        this.context = context.getApplicationContext();
        this.repository = repository;
    }

    public LobbyCommonStyles getCommonStyles() {
        return repository.getCommonStyles();
    }

    public LobbyStyles getStyles() {
        return repository.getStyles();
    }

    public List<LobbyGameInfo> getLobbyGames() {
        List<LobbyGameInfo> games = new ArrayList<>();
        for (String id : listedGameIds()) {
            games.add(createGame(id));
        }
        return games;
    }

    public LobbyGameInfo getLobbyGame(String gameId) {
        return listedGameIds().contains(gameId) ? createGame(gameId) : null;
    }

    /** The ids the content's games sections list, in their order. */
    private Set<String> listedGameIds() {
        // A LinkedHashSet keeps first-seen order and drops an id that several sections list, so
        // each game appears once.
        Set<String> ids = new LinkedHashSet<>();
        // The sections come in the map's iteration order.
        Map<String, Section> sections = repository.getContent().getSections() == null ? null
                : repository.getContent().getSections().getSections();
        if (sections != null) {
            for (Section section : sections.values()) {
                if (section instanceof GamesSection && ((GamesSection) section).getGames() != null) {
                    ids.addAll(((GamesSection) section).getGames());
                }
            }
        }
        return ids;
    }

    private LobbyGameInfo createGame(String id) {
        // An entry in game_engines.json wins. Otherwise an asset file is opened to decide, once on
        // every call.
        int engine = gameEngines().optInt(id, isBundledNativeGame(id) ? GameEngine.NGM : GameEngine.HTML5);
        LobbyGameInfo game = new LobbyGameInfo(id, id, engine);
        // Only NGM counts as native; any other engine number, including one from the JSON, is
        // HTML.
        game.setGameTechnology(engine == GameEngine.NGM ? GameInfo.GameTechnology.NATIVE : GameInfo.GameTechnology.HTML);
        return game;
    }

    /**
     * Remembers a game the user launched from the lobby, for as long as the app runs.
     */
    public synchronized void addRecentlyPlayedGame(String gameId) {
        // Removing the id first keeps each id once, so playing a game again moves it to the front.
        recentlyPlayed.remove(gameId);
        recentlyPlayed.add(0, gameId);
    }

    /**
     * The lobby's games launched since the app started, the latest first.
     */
    public synchronized List<LobbyGameInfo> getRecentlyPlayedGames() {
        // Games the content no longer lists are skipped but stay remembered, so they show again if
        // they are listed again.
        Set<String> listed = listedGameIds();
        List<LobbyGameInfo> games = new ArrayList<>();
        for (String id : recentlyPlayed) {
            if (listed.contains(id)) {
                games.add(createGame(id));
            }
        }
        return games;
    }

    private synchronized JSONObject gameEngines() {
        // Read once and kept. A missing or malformed asset becomes an empty object and is not read
        // again, so every game falls back to the asset check.
        if (gameEngines == null) {
            // The "\A" delimiter makes next() return the whole stream. An empty file has no token,
            // hence "{}".
            try (Scanner scanner = new Scanner(context.getAssets().open(GAME_ENGINES)).useDelimiter("\\A")) {
                gameEngines = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            } catch (IOException | JSONException e) {
                gameEngines = new JSONObject();
            }
        }
        return gameEngines;
    }

    private boolean isBundledNativeGame(String gameId) {
        // Only whether the file opens matters; the stream is closed at once.
        try (InputStream ignored = context.getAssets().open("games/" + gameId + "/game.properties")) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
