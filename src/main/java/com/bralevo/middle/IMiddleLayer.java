package com.bralevo.middle;

import com.bralevo.middle.data.Repository;
import com.bralevo.middle.settings.Settings;

/**
 * The app's services, as the services themselves see them.
 */
public interface IMiddleLayer {
    Repository getRepository();

    Settings getSettings();

    boolean needValidation();
}
