/*
 * Drives a home-screen widget that shows a mode and offers standby, home, away and refresh buttons
 * plus a tap area that opens the app. On each update, the static readers load the token, uuid,
 * gateway-activation flag and stage from the key-value table of an on-device SQLite file into
 * public static fields, and the stage also picks the base server URL. With a token, fetching the
 * mode is handed to AbodeWidgetIntentReceiver. Without one, a sign-in prompt replaces the buttons.
 * Button taps come back as broadcasts whose action is the button's event name, and onReceive
 * passes these, along with the periodic update action, to that same receiver.
 */
package com.selvotor.abode;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Timer;

import org.json.JSONObject;

public class AbodeWidgetProvider extends AppWidgetProvider {

    /**
     * Same string as the system widget-update action, so the repeating alarm's broadcast and
     * framework updates both pass onReceive's action match.
     */
    public static final String ACTION_AUTO_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";

    /**
     * Event names double as intent actions: buildButtonPendingIntent sets them on broadcasts and
     * onReceive matches them back, so each pair must stay identical.
     */
    protected static final String _home = "HOME";
    protected static final String _away = "AWAY";
    protected static final String _standby = "STANDBY";
    protected static final String _refresh = "REFRESH";
    protected static final String _openApp = "OPEN_APP";

    public static String _token;
    public static String _uuid;
    public static String _stage;  //false or true
    public static String _gatewayActivated;  // true or false

    protected static final String TAG = "AbodeWidgetProvider"; // Tag
    public static String _baseServerURL;
    /**
     * Checked by checkDataBase before every read below.
     */
    private static String _dbPath = "/data/data/com.selvotor.abode/databases/lf"; // db path
	
	public static boolean widgetExistOnHomescreen = false;

    public Timer timer = new Timer();
    public boolean timer_running = false;

    BroadcastReceiver receiver = new AbodeWidgetIntentReceiver();

    /**
     * Builds the widget's views for one id. The four readers run first for their effect on the
     * static fields, and only the token's return value is used here. getEnvironment runs before
     * getMode is called, so _baseServerURL already reflects the stored stage. Click intents are
     * attached in both branches, so the buttons stay wired even while hidden.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        Log.d("AppWidgetProvider", "onUpdate called");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.abode_widget);

        String token = getToken();
        getUUID();
        getGatewayActivationStatus();
        getEnvironment();

        if(token != null) {
            views.setViewVisibility(R.id.layoutBtn, View.VISIBLE);
            AbodeWidgetIntentReceiver abodeWI = new AbodeWidgetIntentReceiver();
            // The receiver does the mode retrieval; this branch never sets txt_mode itself.
            abodeWI.getMode(context);

        } else {
            views.setTextViewText(R.id.txt_mode, "Please sign into your Homebase App to see status.");
            // INVISIBLE keeps the button row's space in the layout, unlike GONE.
            views.setViewVisibility(R.id.layoutBtn, View.INVISIBLE);
        }

        views.setOnClickPendingIntent(R.id.btn_standby,
                buildButtonPendingIntent(context, appWidgetId, _standby));
        views.setOnClickPendingIntent(R.id.txtStandby,
                buildButtonPendingIntent(context, appWidgetId, _standby));

        views.setOnClickPendingIntent(R.id.btn_home,
                buildButtonPendingIntent(context, appWidgetId, _home));
        views.setOnClickPendingIntent(R.id.txtHome,
                buildButtonPendingIntent(context, appWidgetId, _home));

        views.setOnClickPendingIntent(R.id.btn_away,
                buildButtonPendingIntent(context, appWidgetId, _away));
        views.setOnClickPendingIntent(R.id.txtAway,
                buildButtonPendingIntent(context, appWidgetId, _away));

        views.setOnClickPendingIntent(R.id.btn_refresh,
                buildButtonPendingIntent(context, appWidgetId, _refresh));

        // _openApp is not one of the four broadcast events, so this goes through
        // buildButtonPendingIntent's activity branch.
        views.setOnClickPendingIntent(R.id.txt_mode,
                buildButtonPendingIntent(context, appWidgetId, _openApp));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets the framework dispatch its own widget actions, such as updates carrying widget ids,
        // to onUpdate before the custom matching below.
        super.onReceive(context, intent);

        Log.d("EVENT RECEIVED:", intent.getAction());
        AbodeWidgetIntentReceiver abodeWI = new AbodeWidgetIntentReceiver();

        // An action matching none of these six names, such as enable or disable, is handled only
        // by super.onReceive.
        if(_standby.equals(intent.getAction()) || _home.equals(intent.getAction()) ||
           _away.equals(intent.getAction()) || _refresh.equals(intent.getAction()) ||
                _openApp.equals(intent.getAction()) || ACTION_AUTO_UPDATE.equals(intent.getAction()))
            abodeWI.handleClickEvent(context, intent, intent.getAction());


    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is added; onDisabled cancels the alarm when the last one is
        // removed. The application context is used because the alarm outlives this receiver call.
        new AppWidgetAlarm(context.getApplicationContext()).startAlarm();
    }

    @Override
    public void onDisabled(Context context) {
        new AppWidgetAlarm(context.getApplicationContext()).stopAlarm();
    }

    // Helper method to create intents to broadcast button events to the AbodeWidgetProvider.
    // Any other event opens the main activity.
    static PendingIntent buildButtonPendingIntent(
            Context context, int appWidgetId, String event) {
        PendingIntent intent;


        // All four broadcasts share request code 0, yet they stay distinct PendingIntents because
        // intent matching includes the action.
        if(event.equals(_standby) ||
           event.equals(_home ) ||
           event.equals(_away) ||
           event.equals(_refresh) ) {

            Intent buttonIntent = new Intent(context, AbodeWidgetProvider.class);
            buttonIntent.setAction(event);
            intent = PendingIntent.getBroadcast(context, 0, buttonIntent, 0);

        } else {

            // Both the _openApp area and any unrecognised event land here.
            Intent activityIntent = new Intent(context, MainActivity.class);
            intent = PendingIntent.getActivity(context, 0, activityIntent, 0);
        }

        return intent;
    }

    /**
     * Replaces the views of every instance of this provider at once, unlike updateAppWidget, which
     * targets a single id.
     */
    public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
      ComponentName myWidget = new ComponentName(context, AbodeWidgetProvider.class);
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      manager.updateAppWidget(myWidget, remoteViews);
    }

    /**
     * Reads the row keyed 'token'. Its third column holds JSON text, and the token member of that
     * JSON is returned and stored in _token. No row, a parse failure or any database error yields
     * null.
     */
    static String getToken() {
        if(checkDataBase(_dbPath)) {
            SQLiteDatabase database = null;
            try {
                database = SQLiteDatabase.openOrCreateDatabase(_dbPath, null);
                Cursor cursor = database.rawQuery("SELECT * from keyvaluepairs where key='token'", null);
                // Zero rows: the database is closed here because the finally below covers only the
                // non-empty branch.
                if (cursor.getCount() == 0) {
                    _token = null;
                    cursor.close();
                    database.close();
                } else {
                    try {
                        cursor.moveToFirst();
                        String tokenMap = cursor.getString(2);
                        _token = new JSONObject(tokenMap).getString("token");
                        Log.i("Token: ", "loaded");
                    } catch (Exception ex) {
                        _token = null;
                        Log.i("Exception in token: ", ex.getMessage());
                    } finally {
                        cursor.close();
                        database.close();
                    }
                }
            } catch (Exception ex) {
                if (database != null) database.close();
                _token = null;
                Log.i("DB Exception", ex.getMessage());
            }
        } else {
            Log.e("Database doesn't exist.", "");
            _token = null;
        }
        return _token;
    }

    /**
     * Defaults to 'false' when the file, the row or the read fails. Only the exact text 'true'
     * selects the staging URL; any other stored value, such as a quoted "true", selects
     * production, since quotes are not stripped here.
     */
    static String getEnvironment() {
        if(checkDataBase(_dbPath)) {
            SQLiteDatabase database = null;
            try {
                database = SQLiteDatabase.openOrCreateDatabase(_dbPath, null);
                // initially, stage is not initialized, and hence assign production
                Cursor cursor = database.rawQuery("SELECT * from keyvaluepairs where key='stage'", null);
                if (cursor.getCount() == 0) {
                    _stage = "false";
                    cursor.close();
                    database.close();
                } else {
                    try {
                        cursor.moveToFirst();
                        _stage = cursor.getString(2);
                        Log.i("Stage: ", _stage);
                    } catch (Exception ex) {
                        _stage = "false";
                        Log.i("Stage Exception : ", _stage);
                    } finally {
                        cursor.close();
                        database.close();
                    }
                }
            } catch (Exception ex) {
                if (database != null) database.close();
                _stage = "false";
                Log.i("DB Exception", ex.getMessage());
            }
        } else {
            Log.e("Database doesn't exist.", "");
            _stage = "false";
        }

        // assign the base url based on the stage selected.
        if(_stage.equals("true"))
            _baseServerURL = "https://staging.service.example/api/";
        else
            _baseServerURL = "https://api.service.example/api/";

        return _stage;
    }

    /**
     * Same flow as getToken, but the column is used raw with every double-quote removed; for
     * example, stored text "ab12" becomes ab12.
     */
    static String getUUID() {
        if(checkDataBase(_dbPath)) {
            SQLiteDatabase database = null;
            try {
                database = SQLiteDatabase.openOrCreateDatabase(_dbPath, null);
                Cursor cursor = database.rawQuery("SELECT * from keyvaluepairs where key='uuid'", null);
                if (cursor.getCount() == 0) {
                    _uuid = null;
                    cursor.close();
                    database.close();
                } else {
                    try {
                        cursor.moveToFirst();
                        _uuid = cursor.getString(2).replace("\"", "");
                        Log.i("uuid: ", _uuid);
                    } catch (Exception ex) {
                        _uuid = null;
                        Log.i("Exception in uuid: ", ex.getMessage());
                    } finally {
                        cursor.close();
                        database.close();
                    }
                }
            } catch (Exception ex) {
                if (database != null) database.close();
                _uuid = null;
                Log.i("DB Exception", ex.getMessage());
            }
        } else {
            Log.e("Database doesn't exist.", "");
            _uuid = null;
        }
        return _uuid;
    }



    /**
     * Unlike the other readers, a missing row and every failure path set 'true' rather than null
     * or 'false'.
     */
    static String getGatewayActivationStatus() {
        if(checkDataBase(_dbPath)) {
            SQLiteDatabase database = null;
            try {
                database = SQLiteDatabase.openOrCreateDatabase(_dbPath, null);
                Cursor cursor = database.rawQuery("SELECT * from keyvaluepairs where key='gateway-activated'", null);
                if (cursor.getCount() == 0) {
                    _gatewayActivated = "true";
                    cursor.close();
                    database.close();
                } else {
                    try {
                        cursor.moveToFirst();
                        _gatewayActivated = cursor.getString(2);
                        Log.i("Gateway Activated: ", _gatewayActivated);
                    } catch (Exception ex) {
                        _gatewayActivated = "true";
                        Log.i("Gateway Activated.Ex : ", _gatewayActivated);
                    } finally {
                        cursor.close();
                        database.close();
                    }
                }
            } catch (Exception ex) {
                if (database != null) database.close();
                _gatewayActivated = "true";
                Log.i("DB Exception", ex.getMessage());
            }
        } else {
            Log.e("Database doesn't exist.", "");
            _gatewayActivated = "true";
        }
        return _gatewayActivated;
    }

    /**
     * Checks that the file exists by opening it read-only and closing it at once. If opening
     * throws SQLiteException, checkDB stays null, so the result is true only when the open
     * succeeded.
     */
    static boolean checkDataBase(String dbPath){
         SQLiteDatabase checkDB = null ;
         try{
            checkDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            checkDB.close();
         }catch(SQLiteException e){
             Log.e("SQLite Exception: ", e.getMessage());
         }
         return checkDB != null;
    }
}
