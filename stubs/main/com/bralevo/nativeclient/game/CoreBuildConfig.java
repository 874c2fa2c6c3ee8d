// Stand-in for the native game core's build constants: this build has no native core modules, so
// it lists no module versions.
package com.bralevo.nativeclient.game;

import java.util.Collections;
import java.util.Map;

public final class CoreBuildConfig {
    public static final Map<String, String> VERSIONS = Collections.emptyMap();

    private CoreBuildConfig() {
    }
}
