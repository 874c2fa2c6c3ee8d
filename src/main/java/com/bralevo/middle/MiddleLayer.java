package com.bralevo.middle;

import android.content.Context;

import com.bralevo.middle.configmanager.ConfigJsonParser;
import com.bralevo.middle.data.Repository;
import com.bralevo.middle.data.SharedPreferencesDataSource;
import com.bralevo.middle.settings.Settings;
import com.bralevo.middle.settings.SharedPreferencesSettings;

/**
 * Creates and holds the app's services; the application creates the one instance on the main
 * thread.
 */
public class MiddleLayer implements IMiddleLayer {
    private final Repository repository;
    private final Settings settings;

    public MiddleLayer(Context context) {
        Context appContext = context.getApplicationContext();
        repository = new Repository(new SharedPreferencesDataSource(appContext, new ConfigJsonParser()));
        settings = new SharedPreferencesSettings(appContext);
    }

    @Override
    public Repository getRepository() {
        return repository;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    /**
     * True until the brand configs are loaded into the repository.
     */
    @Override
    public boolean needValidation() {
        return !repository.isConfigInitialized();
    }
}
