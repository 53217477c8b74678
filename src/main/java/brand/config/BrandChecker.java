/*
 * Compares the APK channel id against a few fixed names, ignoring case, and copies two boolean
 * flags straight into static fields on StoragePaths, where other code shares them.
 */
package brand.config;

import app.auth.ContextUtils;
import app.storage.StoragePaths;

public class BrandChecker {

    public static void checkBrand() {
        String id = ContextUtils.getApkTdChannelId();
        if (!"fangyitong".equalsIgnoreCase(id) && !"qiding".equalsIgnoreCase(id)
                && !"hengchangtong_wl".equalsIgnoreCase(id)) {
            "jiema".equalsIgnoreCase(id);
        }
    }

    public static void setFlags(boolean initialized, boolean ready) {
        StoragePaths.initialized = initialized;
        StoragePaths.ready = ready;
    }
}
