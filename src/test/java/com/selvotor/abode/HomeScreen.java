package com.selvotor.abode;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen for tests and the example: Robolectric's AppWidgetManager, given the
 * updateAppWidget(ComponentName, RemoteViews) that pushWidgetUpdate uses, and the web part's
 * storage database, written as the web part would.
 */
@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {

    static final File STORAGE = new File("/data/data/com.selvotor.abode/databases/lf");

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    /** Writes keyvaluepairs, each key followed by its value. */
    static void store(String... keysAndValues) {
        STORAGE.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(STORAGE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS keyvaluepairs (id INTEGER PRIMARY KEY, key TEXT UNIQUE, value TEXT)");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            db.execSQL("INSERT OR REPLACE INTO keyvaluepairs (key, value) VALUES (?, ?)",
                    new Object[] {keysAndValues[i], keysAndValues[i + 1]});
        }
        db.close();
    }

    /** Signed in as the web part leaves it. */
    static void signIn(String token) {
        store("token", "{\"token\":\"" + token + "\"}", "uuid", "\"device-1\"");
    }

    static void clearStorage() {
        SQLiteDatabase.deleteDatabase(STORAGE);
    }

    /** Places the widget and returns its view once the requests that placing starts are done. */
    static View place() throws InterruptedException {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        View widget = manager.getViewFor(manager.createWidget(AbodeWidgetProvider.class, R.layout.abode_widget));
        // The widget's AsyncTasks run one at a time: this one runs after them.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        return widget;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static boolean shown(View widget, int id) {
        return widget.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The mode whose button shows its _active image, or null. */
    static String activeMode(View widget) {
        if (image(widget, R.id.btn_standby) == R.drawable.standby_mode_active) return "standby";
        if (image(widget, R.id.btn_home) == R.drawable.home_mode_active) return "home";
        if (image(widget, R.id.btn_away) == R.drawable.away_mode_active) return "away";
        return null;
    }

    static int image(View widget, int id) {
        Drawable drawable = ((ImageView) widget.findViewById(id)).getDrawable();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }
}
