package com.bralevo.gameplatform;

import android.content.Context;
import android.content.res.AssetManager;

import com.bralevo.unified.commons.GamesLobbyInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import rx.Single;

/**
 * The native (NGM) game platform: where the games live on the device and what to fetch for them.
 * <p>
 * Each game has a directory under games/&lt;build&gt;/ of the app's files; a build's games are
 * removed when another build runs. In it, "versions.properties" maps each installed package to
 * its version (a game without it is not installed), "game.properties" names the game's core
 * class. A game's files are fetched from &lt;gamesUrl&gt;/&lt;gameId&gt;/: a package comes as
 * "&lt;package&gt;.zip", the server's package versions as "versions.properties", fetched for an
 * update check into "update.properties". Games shipped with the app sit under assets/games/.
 */
public class NCGamePlatform {
    public static final String VERSIONS_FILE = "versions.properties";
    public static final String UPDATE_FILE = "update.properties";
    public static final String GAME_FILE = "game.properties";
    private static final String ASSETS_GAMES = "games";

    private static NCGamePlatform instance;

    private final Context context;
    private final GamesLobbyInterface lobby;
    /**
     * Read each time a URL is built, not when init runs.
     */
    private final Supplier<String> gamesUrl;
    private final File gamesRoot;
    private final File buildDirectory;

    private NCGamePlatform(Context context, GamesLobbyInterface lobby, Supplier<String> gamesUrl, String buildId) {
        // The application context is kept, since the instance lives as long as the process.
        this.context = context.getApplicationContext();
        this.lobby = lobby;
        this.gamesUrl = gamesUrl;
        // games/ under the app's files, holding one directory per build.
        gamesRoot = new File(this.context.getFilesDir(), ASSETS_GAMES);
        buildDirectory = new File(gamesRoot, buildId);
    }

    public static synchronized void init(Context context, GamesLobbyInterface lobby, String gamesUrl, String buildId) {
        // The URL is fixed at this call; wrapping it lets both forms share one constructor.
        init(context, lobby, () -> gamesUrl, buildId);
    }

    /**
     * With the games' URL read when it is first needed, e.g. once the configs are loaded.
     */
    public static synchronized void init(Context context, GamesLobbyInterface lobby, Supplier<String> gamesUrl, String buildId) {
        // A later init replaces the instance; callers still holding the old one keep using it.
        instance = new NCGamePlatform(context, lobby, gamesUrl, buildId);
    }

    /**
     * Throws until init has run.
     */
    public static synchronized NCGamePlatform get() {
        if (instance == null) {
            throw new IllegalStateException("NCGamePlatform is not initialized");
        }
        return instance;
    }

    public GamesLobbyInterface getLobby() {
        return lobby;
    }

    /**
     * The ids of the installed games.
     */
    public Single<List<String>> getDownloadedGames() {
        return Single.fromCallable(() -> {
            List<String> games = new ArrayList<>();
            File[] dirs = buildDirectory.listFiles();
            if (dirs != null) {
                for (File dir : dirs) {
                    // Only a directory with versions.properties counts as a game; a partly copied
                    // or fetched one does not.
                    if (new File(dir, VERSIONS_FILE).isFile()) {
                        games.add(dir.getName());
                    }
                }
            }
            // Sorted so the result does not depend on the order the file system lists entries in.
            Collections.sort(games);
            return games;
        });
    }

    /**
     * The packages of an installed game, as its "versions.properties" lists them.
     */
    public List<String> getInstalledPackages(String gameId) {
        try {
            // The keys of versions.properties are the packages; a missing or unreadable file gives
            // an empty list.
            return new ArrayList<>(load(new File(getGameDestinationDirectory(gameId), VERSIONS_FILE)).stringPropertyNames());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    public File getGameDestinationDirectory(String gameId) {
        return new File(buildDirectory, gameId);
    }

    /**
     * The core class named in the game's "game.properties", or "" when there is none.
     */
    public String getCoreClass(String gameId) {
        try {
            return load(new File(getGameDestinationDirectory(gameId), GAME_FILE)).getProperty("coreClass", "");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Whether "game.properties" marks the game as a table game ("tableGame=true").
     */
    public boolean isTableGame(String gameId) {
        try {
            // A missing key, or any value other than "true" in any case, reads as false.
            return Boolean.parseBoolean(load(new File(getGameDestinationDirectory(gameId), GAME_FILE)).getProperty("tableGame"));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A full download: the whole game as one package.
     */
    public Map<String, List<String>> createDownloadFilesMap(String gameId) {
        // For example, game g1 maps g1 to <gamesUrl>/g1/g1.zip.
        return Collections.singletonMap(gameId, Collections.singletonList(packageUrl(gameId, gameId)));
    }

    public Map<String, List<String>> createCheckingUpdateFilesMap(String gameId) {
        // Keyed by update.properties, so the server's versions.properties is saved under that name
        // and does not overwrite the installed one.
        return Collections.singletonMap(UPDATE_FILE, Collections.singletonList(gamesUrl.get() + "/" + gameId + "/" + VERSIONS_FILE));
    }

    public Map<String, List<String>> createUpdateFilesMap(String gameId, List<String> installedPackages) throws IOException {
        Map<String, List<String>> files = new HashMap<>();
        // Only outdated installed packages are fetched; a package that exists only on the server
        // is not added.
        for (String packageName : prepareForUpdate(gameId, installedPackages)) {
            files.put(packageName, Collections.singletonList(packageUrl(gameId, packageName)));
        }
        return files;
    }

    /**
     * The installed packages whose version on the server differs from the installed one. Needs
     * the update check's file.
     */
    public Collection<String> prepareForUpdate(String gameId, List<String> installedPackages) throws IOException {
        File dir = getGameDestinationDirectory(gameId);
        // Throws IOException if the update check's file is missing.
        Properties server = load(new File(dir, UPDATE_FILE));
        // Without versions.properties, every installed package the server lists counts as
        // outdated.
        Properties installed = new File(dir, VERSIONS_FILE).isFile() ? load(new File(dir, VERSIONS_FILE)) : new Properties();
        List<String> outdated = new ArrayList<>();
        for (String packageName : installedPackages) {
            String version = server.getProperty(packageName);
            // A package the server does not list is left alone. Any difference counts, not only a
            // newer version; for example, 1.0 and 1.0.0 differ.
            if (version != null && !version.equals(installed.getProperty(packageName))) {
                outdated.add(packageName);
            }
        }
        return outdated;
    }

    /**
     * The server's versions become the installed ones.
     */
    public void onUpdateFilesDownloaded(String gameId) {
        File dir = getGameDestinationDirectory(gameId);
        File update = new File(dir, UPDATE_FILE);
        if (update.isFile()) {
            File versions = new File(dir, VERSIONS_FILE);
            // versions.properties is removed before update.properties is renamed into its place;
            // until the rename, the game counts as not installed.
            versions.delete();
            update.renameTo(versions);
        }
    }

    public boolean hasNotCopiedGames() {
        for (String gameId : assetGames()) {
            // A shipped game counts as copied once its versions.properties exists.
            if (!new File(getGameDestinationDirectory(gameId), VERSIONS_FILE).isFile()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies each shipped game that is not installed yet; the result maps a game id to its copied
     * files.
     */
    public Map<String, List<File>> copyGamesFromAssets() {
        Map<String, List<File>> copied = new HashMap<>();
        for (String gameId : assetGames()) {
            File dir = getGameDestinationDirectory(gameId);
            // Already installed, whether it was copied earlier or downloaded.
            if (new File(dir, VERSIONS_FILE).isFile()) {
                continue;
            }
            List<File> files = new ArrayList<>();
            try {
                copyAssets(ASSETS_GAMES + "/" + gameId, dir, files);
                copied.put(gameId, files);
            } catch (IOException e) {
                // The files copied so far are deleted, and the game is left out of the result.
                for (File file : files) {
                    file.delete();
                }
            }
        }
        return copied;
    }

    public boolean hasGamesFromPreviousBuilds() {
        return !previousBuilds().isEmpty();
    }

    /**
     * Deletes the games of other builds; returns their ids.
     */
    public List<String> removeGamesFromPreviousBuilds() {
        List<String> removed = new ArrayList<>();
        for (File build : previousBuilds()) {
            File[] games = build.listFiles();
            if (games != null) {
                for (File game : games) {
                    // Every entry of an old build is reported, whether or not it was installed.
                    removed.add(game.getName());
                }
            }
            // Removes the whole build directory, including entries that are not games.
            delete(build);
        }
        return removed;
    }

    /**
     * For example, package base of game g1 is fetched from <gamesUrl>/g1/base.zip.
     */
    private String packageUrl(String gameId, String packageName) {
        return gamesUrl.get() + "/" + gameId + "/" + packageName + ".zip";
    }

    private List<File> previousBuilds() {
        List<File> builds = new ArrayList<>();
        File[] dirs = gamesRoot.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                // Every directory under games/ other than this build's counts as a previous build.
                if (!dir.getName().equals(buildDirectory.getName())) {
                    builds.add(dir);
                }
            }
        }
        return builds;
    }

    private String[] assetGames() {
        try {
            String[] games = context.getAssets().list(ASSETS_GAMES);
            // A missing folder gives an empty array instead of null.
            return games == null ? new String[0] : games;
        } catch (IOException e) {
            return new String[0];
        }
    }

    private void copyAssets(String path, File target, List<File> copied) throws IOException {
        AssetManager assets = context.getAssets();
        String[] children = assets.list(path);
        // An asset path with no children is copied as a file; a path with children is a folder,
        // and each child is copied into the target.
        if (children == null || children.length == 0) {
            target.getParentFile().mkdirs();
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            copied.add(target);
            return;
        }
        for (String child : children) {
            copyAssets(path + "/" + child, new File(target, child), copied);
        }
    }

    /**
     * Properties.load(InputStream) reads the file as ISO 8859-1.
     */
    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    private static void delete(File file) {
        // Children go first, since File.delete removes only empty directories.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
