package com.bralevo.middle;

import android.content.Context;

import com.bralevo.middle.configmanager.ConfigJsonParser;
import com.bralevo.middle.data.Repository;
import com.bralevo.middle.data.SharedPreferencesDataSource;
import com.bralevo.middle.network.Network;
import com.bralevo.middle.network.NetworkImpl;
import com.bralevo.middle.settings.Settings;
import com.bralevo.middle.settings.SharedPreferencesSettings;
import com.bralevo.middle.ums.UmsService;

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
        Context appContext = context.getApplicationContext();
        repository = new Repository(new SharedPreferencesDataSource(appContext, new ConfigJsonParser()));
        settings = new SharedPreferencesSettings(appContext);
        network = new NetworkImpl(repository);
        umsService = new UmsService(network, repository, settings);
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
}
