package brabenix.ff;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context so helpers and fragments can reach it without a view.
 */
public class BaseApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
