/*
 * Handles button clicks on an app widget with home, away and standby mode buttons, and keeps its
 * views in step with a remote panel reached over HTTPS. A click puts a loader on the chosen
 * button. updateMode then either rebuilds the view and reads the mode back through CheckMode, or
 * queues AreasGet, which stores the exit delays, and ChangeMode, which sends the new mode with a
 * PUT. setActiveModeBtn marks the active button and, right after a click, can start a one-second
 * countdown through runTimer and UpdTimerTask for a mode with an exit delay. The static delays,
 * the allow_timer flag and the shared provider awp hold state across receiver instances,
 * background tasks and the timer thread; awp supplies the timer, token, device id and base URL.
 */
package com.selvotor.abode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * All fields are static, so the flag and delays set while handling one broadcast are seen by the
 * next receiver instance, the background tasks and the timer thread.
 */
public class AbodeWidgetIntentReceiver extends BroadcastReceiver {

    // Global variables
    private static int home_exit_delay = 0;
    /**
     * Exit delays in seconds, as last stored by AreasGet from area_1. refreshWidget sets both this
     * and home_exit_delay above to 0. setActiveModeBtn sets either one to 0 when it shows that
     * mode without a countdown.
     */
    private static int away_exit_delay = 0;
    /**
     * Set by a mode-button click. It is cleared by the next setActiveModeBtn call whose mode is
     * standby, away or home, and only that call may start a countdown.
     */
    private static boolean allow_timer = false;

    // Global variables
    private static AbodeWidgetProvider awp = new AbodeWidgetProvider();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs the action; no widget work is done here.
        Log.d("Intent Receiver:", intent.getAction());
    }

    /**
     * Turns a button action into a mode. AWAY, STANDBY and HOME put a loader on their button and
     * allow a countdown. REFRESH, SCREEN_ON and any other action keep "refresh". action must not
     * be null, since equals is called on it.
     */
    public void handleClickEvent(Context context, Intent intent, String action) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.abode_widget );
        String mode = "refresh";

        // These provider calls come before the _token check below and before the requests started
        // by updateMode, which read awp's token, device id and base URL.
        awp.getToken();
        awp.getUUID();
        awp.getEnvironment();

        if(action.equals("AWAY")){
            setLoader(views, "away");
            mode = "away";
            allow_timer = true;
        }
        else if(action.equals("STANDBY")){
            mode = "standby";
            setLoader(views, "standby");
            allow_timer = true;
        }
        else if(action.equals("HOME")){
            mode = "home";
            setLoader(views, "home");
            allow_timer = true;
        }
        else
        {
            if(action.equals("REFRESH")){
                mode = "refresh";
            }
            else if(action.equals("SCREEN_ON")){
                mode = "refresh";
            }
        }

        // With no token the chosen mode is dropped and refreshWidget shows the sign-in prompt
        // instead. allow_timer keeps whatever value was set above.
        if(awp._token == null)
        {
            mode = "refresh";
        }
        // The loader is pushed before updateMode so it shows while the request runs. For refresh,
        // refreshWidget pushes its own views straight after.
        awp.pushWidgetUpdate(context.getApplicationContext(), views);
        updateMode(context, mode);
    }

    /**
     * Rebuilds the widget from a fresh views object. With a token it shows the mode buttons and a
     * spinner until CheckMode pushes the mode. Without one it shows a sign-in message and the
     * refresh button.
     */
    public void refreshWidget(Context context){

        // Reset timers
        home_exit_delay = 0;
        // With both delays at 0, a later setActiveModeBtn cannot start a countdown until AreasGet
        // stores nonzero values again.
        away_exit_delay = 0;

        // Lets build the view
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.abode_widget );
        // With no delay, runTimer stops a running countdown, so that it does not push its old
        // views over the refreshed ones, and puts both buttons back in place of their timers.
        runTimer("refresh", views, context);
        views.setViewVisibility(R.id.btn_refresh, View.GONE);
        views.setViewVisibility(R.id.progressBar, View.VISIBLE);
        if(awp._token != null){
            views.setViewVisibility(R.id.layoutBtn, View.VISIBLE);
            views.setTextViewText(R.id.txt_mode, "");
        }
        else{

            views.setTextViewText(R.id.txt_mode, "Please sign into your abode App to see status.");
            views.setViewVisibility(R.id.layoutBtn, View.INVISIBLE);
            views.setViewVisibility(R.id.btn_refresh, View.VISIBLE);
            views.setViewVisibility(R.id.progressBar, View.GONE);
        }
        awp.pushWidgetUpdate(context.getApplicationContext(), views);
        // CheckMode starts once the spinner is shown, so that its result is not pushed under it.
        if(awp._token != null)
            getMode(context);
    }

    /**
     * mode must not be null. Any mode other than refresh, in any case, queues two tasks. execute
     * runs AsyncTasks one at a time on a shared background thread by default, so AreasGet stores
     * the delays before ChangeMode's setActiveModeBtn reads them. If AreasGet fails, the last
     * stored delays are used.
     */
    private void updateMode(Context context, String mode){
        if(mode.toLowerCase().equals("refresh"))
        {
            refreshWidget(context);
        }
        else{
            // Get the exit delays of the area
            AreasGet ag = new AreasGet(context);
            ag.execute();
            // Excecute a change in mode
            ChangeMode cm = new ChangeMode (context,mode);
            cm.execute();

        }
    }

    /**
     * Resets all three buttons to their inactive icon and a white label, then marks the button for
     * mode active with a green label. mode comes from a click or from the server and is compared
     * in lower case. Any other value leaves no button active.
     */
    private void setActiveModeBtn(RemoteViews views, String mode, Context context){
        views.setImageViewResource(R.id.btn_away, R.drawable.away_mode);
        views.setImageViewResource(R.id.btn_home, R.drawable.home_mode);
        views.setImageViewResource(R.id.btn_standby, R.drawable.standby_mode);
        views.setViewVisibility(R.id.txtStandby, View.VISIBLE);
        views.setViewVisibility(R.id.txtHome, View.VISIBLE);
        views.setViewVisibility(R.id.txtAway, View.VISIBLE);
        views.setTextColor(R.id.txtStandby, Color.parseColor("#FFFFFF"));
        views.setTextColor(R.id.txtHome, Color.parseColor("#FFFFFF"));
        views.setTextColor(R.id.txtAway, Color.parseColor("#FFFFFF"));

        if(mode.toLowerCase().equals("standby")){

            if(allow_timer)
            {
                // Standby has no delay, so runTimer here only stops a running countdown and turns
                // both timer labels back into buttons.
                runTimer("standby",views, context);
                allow_timer = false;
            }

            views.setImageViewResource(R.id.btn_standby, R.drawable.standby_mode_active);
            views.setTextColor(R.id.txtStandby, Color.parseColor("#1BDE66"));
        }
        else if(mode.toLowerCase().equals("away")){

            if(allow_timer)
            {
                runTimer("away",views, context);
                allow_timer = false;
            }
            else
            {
                // With no countdown from a click, the stored delay is cleared so the check below
                // marks away active at once.
                away_exit_delay = 0;
            }

            // When a countdown started, the button stays hidden behind its number and UpdTimerTask
            // marks it active at zero. Example: away_exit_delay 30 with allow_timer set shows 30
            // now and the active icon about 30 seconds later.
            if(away_exit_delay == 0)
            {
                views.setImageViewResource(R.id.btn_away, R.drawable.away_mode_active);
                views.setTextColor(R.id.txtAway, Color.parseColor("#1BDE66"));
            }

        }
        else if(mode.toLowerCase().equals("home"))
        {
            if(allow_timer)
            {
                runTimer("home",views, context);
                allow_timer = false;
            }
            else
            {
                // As for away: with no countdown from a click, the delay is zeroed so home is
                // marked active below. Otherwise UpdTimerTask marks it when the count ends.
                home_exit_delay = 0;
            }

            if(home_exit_delay == 0)
            {
                views.setImageViewResource(R.id.btn_home, R.drawable.home_mode_active);
                views.setTextColor(R.id.txtHome, Color.parseColor("#1BDE66"));
            }
        }
    }

    /**
     * Stops any running countdown, then either shows a countdown for home or away and schedules
     * UpdTimerTask, or shows both buttons again for a zero delay or any other mode. mode is
     * matched with ==, so only the literals "home" and "away" passed in this class select a delay.
     * The caller pushes views afterwards.
     */
    private void runTimer(String mode, final RemoteViews views, final Context context){
        int delay = 0;
        if(mode == "home")
            delay = home_exit_delay;
        else if(mode == "away")
            delay = away_exit_delay;

        // Only one countdown runs at a time. A new one, or a refresh, cancels the timer held in
        // awp so its task stops ticking.
        if(awp.timer_running == true)
        {
            awp.timer.cancel();
            awp.timer_running = false;
            awp.timer.purge();
        }

        if(delay > 0)
        {
            // Only one timer label shows. The other mode's label is hidden and its button
            // restored, in case its countdown was cut short by this one.
            if(mode == "away"){
                views.setViewVisibility(R.id.btn_away, View.GONE);
                views.setViewVisibility(R.id.txtTimerAway, View.VISIBLE);
                views.setTextViewText(R.id.txtTimerAway, Integer.toString(delay));
                views.setTextColor(R.id.txtAway, Color.YELLOW);
                views.setViewVisibility(R.id.btn_home, View.VISIBLE);
                views.setViewVisibility(R.id.txtTimerHome, View.GONE);
                views.setTextViewText(R.id.txtTimerHome, " ");
                views.setTextColor(R.id.txtHome, Color.parseColor("#FFFFFF"));
            }
            else if(mode == "home"){
                views.setViewVisibility(R.id.btn_home, View.GONE);
                views.setViewVisibility(R.id.txtTimerHome, View.VISIBLE);
                views.setTextViewText(R.id.txtTimerHome, Integer.toString(delay));
                views.setTextColor(R.id.txtHome, Color.YELLOW);
                views.setViewVisibility(R.id.btn_away, View.VISIBLE);
                views.setViewVisibility(R.id.txtTimerAway, View.GONE);
                views.setTextViewText(R.id.txtTimerAway, " ");
                views.setTextColor(R.id.txtAway, Color.parseColor("#FFFFFF"));
            }

            // The timer is kept in awp so that a later runTimer call, or the task itself at zero,
            // can cancel it.
            awp.timer = new Timer();
            UpdTimerTask ctt = new UpdTimerTask(views, delay - 1, context, mode);
            awp.timer_running = true;
            // The delay is already shown, so the first tick, one below it, comes after 1000 ms,
            // once the caller has pushed these views; then one tick every 1000 ms, the counter
            // dropping by one per tick.
            awp.timer.schedule(ctt, 1000,1000);
        }
        else
        {
            views.setViewVisibility(R.id.btn_home, View.VISIBLE);
            views.setViewVisibility(R.id.txtTimerHome, View.GONE);
            views.setTextColor(R.id.txtHome, Color.parseColor("#FFFFFF"));
            views.setViewVisibility(R.id.btn_away, View.VISIBLE);
            views.setViewVisibility(R.id.txtTimerAway, View.GONE);
            views.setTextColor(R.id.txtAway, Color.parseColor("#FFFFFF"));
            views.setTextViewText(R.id.txtTimerHome, " ");
            views.setTextViewText(R.id.txtTimerAway, " ");
        }
    }

    /**
     * Runs on the Timer's thread once a second. It writes the count into the same RemoteViews the
     * caller built and pushes that object each tick. Example with delay 3: the caller shows 3,
     * counter starts at 2, ticks at 1 and 2 seconds show 2 and 1, and the tick at 3 seconds finds
     * 0 and marks the button active.
     */
    private class UpdTimerTask extends TimerTask
    {
        private int counter;
        private RemoteViews remoteViews;
        private Context context;
        private String mode;

        private UpdTimerTask(RemoteViews rv, int delay, Context ctx, String md){
            remoteViews = rv;
            counter = delay;
            context = ctx;
            mode = md;
        }

        @Override
        public void run() {
            if(counter > 0)
            {
                if(mode == "away")
                    remoteViews.setTextViewText(R.id.txtTimerAway, Integer.toString(counter));
                else if(mode == "home")
                    remoteViews.setTextViewText(R.id.txtTimerHome, Integer.toString(counter));
                counter--;
            }
            else
            {
                // At zero the mode's button returns with its active icon and both timer labels are
                // cleared. The task cancels awp.timer itself, so this branch runs once.
                if(mode == "away"){
                    remoteViews.setViewVisibility(R.id.btn_away, View.VISIBLE);
                    remoteViews.setImageViewResource(R.id.btn_away, R.drawable.away_mode_active);
                    remoteViews.setTextColor(R.id.txtAway, Color.parseColor("#1BDE66"));
                }
                else if(mode == "home"){
                    remoteViews.setViewVisibility(R.id.btn_home, View.VISIBLE);
                    remoteViews.setImageViewResource(R.id.btn_home, R.drawable.home_mode_active);
                    remoteViews.setTextColor(R.id.txtHome, Color.parseColor("#1BDE66"));
                }
                remoteViews.setViewVisibility(R.id.txtTimerAway, View.GONE);
                remoteViews.setViewVisibility(R.id.txtTimerHome, View.GONE);
                remoteViews.setTextViewText(R.id.txtTimerHome, " ");
                remoteViews.setTextViewText(R.id.txtTimerAway, " ");
                awp.timer.cancel();
                awp.timer_running = false;
            }
            // Each push sends the whole views object. A RemoteViews carries every action recorded
            // on it so far, including the button states set by runTimer and setActiveModeBtn.
            awp.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
        }
    }

    /**
     * Resets all three buttons to inactive, then replaces the chosen mode's icon with a loader and
     * hides its label. Any other lastmode only resets.
     */
    private void setLoader(RemoteViews views, String lastmode){
        views.setImageViewResource(R.id.btn_away, R.drawable.away_mode);
        views.setImageViewResource(R.id.btn_home, R.drawable.home_mode);
        views.setImageViewResource(R.id.btn_standby, R.drawable.standby_mode);
        views.setViewVisibility(R.id.txtStandby, View.VISIBLE);
        views.setViewVisibility(R.id.txtHome, View.VISIBLE);
        views.setViewVisibility(R.id.txtAway, View.VISIBLE);
        views.setTextColor(R.id.txtStandby, Color.parseColor("#FFFFFF"));
        views.setTextColor(R.id.txtHome, Color.parseColor("#FFFFFF"));
        views.setTextColor(R.id.txtAway, Color.parseColor("#FFFFFF"));

        if(lastmode.toLowerCase().equals("standby")){
            views.setImageViewResource(R.id.btn_standby, R.drawable.loader_mode_change);
            views.setViewVisibility(R.id.txtStandby, View.GONE);
        }
        else if(lastmode.toLowerCase().equals("away")){
            views.setImageViewResource(R.id.btn_away, R.drawable.loader_mode_change);
            views.setViewVisibility(R.id.txtAway, View.GONE);
        }
        else if(lastmode.toLowerCase().equals("home")){
            views.setImageViewResource(R.id.btn_home, R.drawable.loader_mode_change);
            views.setViewVisibility(R.id.txtHome, View.GONE);
        }
    }

    /**
     * Starts CheckMode; the mode reaches the widget only through that task's own push.
     */
    public void getMode(Context context){

        CheckMode cm = new CheckMode(context);
        cm.execute();
    }

    /**
     * Reads the panel mode on a background thread and pushes it as the active button. When the
     * gateway is not activated, or the read fails, it puts the refresh button back in place of the
     * spinner.
     */
    private class CheckMode extends AsyncTask<String, String, String> {

        private Context context;

        public CheckMode(Context ctx){
            context = ctx;
        }

        @Override
        protected String doInBackground(String... params) {
            // _gatewayActivated is compared with the string "true" and must not be null after this
            // call.
            awp.getGatewayActivationStatus();
            if(awp._gatewayActivated.equals("true"))
                getCurrentMode(awp._baseServerURL + "v1/panel");
            else{
                // Gateway is not activated
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.abode_widget );
                views.setViewVisibility(R.id.btn_refresh, View.VISIBLE);
                views.setViewVisibility(R.id.progressBar, View.GONE);
                awp.pushWidgetUpdate(context.getApplicationContext(), views);
            }
            return null;
        }

        /**
         * GETs uri with the same headers as the other requests and returns the response's "step"
         * field. It returns "0" when there is no token, the request fails or the field is missing.
         */
        public String getUser(String uri){
            String step = "0";
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.abode_widget );

            HttpsURLConnection con = null;
            try{
                if(awp._token != null){
                    String apiKey = awp._token;
                    String devid = awp._uuid;
                    // Make url
                    URL url = new URL(uri);

                    // Make get request
                    con = (HttpsURLConnection)url.openConnection();
                    con.setRequestMethod("GET");

                    // Default headers;
                    con.setRequestProperty("Content-Type","application/json");
                    con.setRequestProperty("ABODE-API-KEY",apiKey);
                    con.setRequestProperty("X-Device-ID",devid);

                    int responseCode = con.getResponseCode();

                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    String response = new String();
                    while ((inputLine = in.readLine()) != null) {
                        response=response+inputLine;
                    }
                    in.close();

                    // Extract step
                    try{
                        JSONObject obj = new JSONObject(response);
                        step = obj.getString("step");
                    }
                    catch(Exception ex){
                        Log.i("Get User: ",ex.getMessage());
                    }

                }
            } catch (Exception ex){
                // A failed request or read leaves no connection open.
                if(con != null) con.disconnect();
                Log.i("Error Get Mode: ",ex.getMessage());
            }
            return step;
        }

        /**
         * GETs the panel state and shows mode.area_1 as the active button. It then restores the
         * refresh button in place of the spinner, whether or not parsing succeeds. With no token
         * nothing is requested or pushed.
         */
        public void getCurrentMode(String uri){
            // Get the mode now
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.abode_widget );

            HttpsURLConnection con = null;
            try{
                if(awp._token != null){
                    String apiKey = awp._token;
                    String devid = awp._uuid;
                    // Make url
                    URL url = new URL(uri);

                    // Make get request
                    con = (HttpsURLConnection)url.openConnection();
                    con.setRequestMethod("GET");

                    // Default headers;
                    con.setRequestProperty("Content-Type","application/json");
                    con.setRequestProperty("ABODE-API-KEY",apiKey);
                    con.setRequestProperty("X-Device-ID",devid);

                    // The status is not checked here. getInputStream throws an IOException for a
                    // status of 400 or more, so such replies reach the outer catch.
                    int responseCode = con.getResponseCode();

                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    String response = new String();
                    while ((inputLine = in.readLine()) != null) {
                        response=response+inputLine;
                    }
                    in.close();

                    try{
                        JSONObject obj = new JSONObject(response);
                        // Extract new mode
                        String current_mode = obj.getJSONObject("mode").getString("area_1");
                        // This may start a countdown if allow_timer is still set from a click
                        // whose ChangeMode ended in a read-back.
                        setActiveModeBtn(views, current_mode, context);
                        views.setViewVisibility(R.id.btn_refresh, View.VISIBLE);
                        views.setViewVisibility(R.id.progressBar, View.GONE);
                    }
                    catch(Exception ex){
                        views.setViewVisibility(R.id.btn_refresh, View.VISIBLE);
                        views.setViewVisibility(R.id.progressBar, View.GONE);
                        Log.i("Setting Mode: ",ex.getMessage());
                    }

                    awp.pushWidgetUpdate(context.getApplicationContext(), views);
                }
            } catch (Exception ex){
                // Puts the refresh button back in place of the spinner, so a failed request does
                // not leave the widget loading, and drops the connection.
                if(con != null) con.disconnect();
                views.setViewVisibility(R.id.btn_refresh, View.VISIBLE);
                views.setViewVisibility(R.id.progressBar, View.GONE);
                awp.pushWidgetUpdate(context.getApplicationContext(), views);
                Log.i("Error Get Mode: ",ex.getMessage());
            }
        }
    }

    /**
     * Fetches area_1's exit delays ahead of ChangeMode and stores them in the static fields that
     * runTimer reads.
     */
    private class AreasGet extends AsyncTask<String, String, String> {

        private Context context;

        public AreasGet(Context ctx){
            context = ctx;
        }

        @Override
        protected String doInBackground(String... strings) {
            getAreas(awp._baseServerURL + "v1/areas");
            return null;
        }

        public void getAreas(String uri){
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.abode_widget );

            HttpsURLConnection con = null;
            try{
                if(awp._token != null){
                    String apiKey = awp._token;
                    String devid = awp._uuid;
                    // Make url
                    URL url = new URL(uri);

                    // Make get request
                    con = (HttpsURLConnection)url.openConnection();
                    con.setRequestMethod("GET");

                    // Default headers;
                    con.setRequestProperty("Content-Type","application/json");
                    con.setRequestProperty("ABODE-API-KEY",apiKey);
                    con.setRequestProperty("X-Device-ID",devid);

                    int responseCode = con.getResponseCode();

                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine;
                    String response = new String();
                    while ((inputLine = in.readLine()) != null) {
                        response=response+inputLine;
                    }
                    in.close();

                    try{
                        JSONObject obj = new JSONObject(response);
                        // Extract home_exit_delay and away_exit_delay
                        int home_delay = obj.getJSONObject("area_1").getInt("home_exit_delay");
                        // Both values must be present as ints. If either is missing, the catch
                        // below leaves both stored delays unchanged, since neither is assigned
                        // until both are read.
                        int away_delay = obj.getJSONObject("area_1").getInt("away_exit_delay");

                        // Assign to Global
                        home_exit_delay = home_delay;
                        away_exit_delay = away_delay;

                        // This views object was built fresh and never changed, so the push carries
                        // no actions of its own.
                        awp.pushWidgetUpdate(context.getApplicationContext(), views);
                    }
                    catch(Exception ex){
                        Log.i("Setting Mode: ",ex.getMessage());
                    }
                }
            } catch (Exception ex){
                // A failed request or read leaves no connection open.
                if(con != null) con.disconnect();
                Log.i("Error Get Mode: ",ex.getMessage());
            }

        }
    }

    /**
     * Sends the chosen mode to the panel with a PUT. On success it marks the mode active, which
     * may start a countdown with the delays AreasGet just stored.
     */
    private class ChangeMode extends AsyncTask<String, String, String> {

        private String mode;
        private Context context;
        /**
         * Counts resends after a 615 reply. It belongs to this task object, so each click starts
         * at 0.
         */
        private int retries = 0;

        public ChangeMode(Context ctx, String md){
            context = ctx;
            mode = md;
        }

        @Override
        protected String doInBackground(String... strings) {
            // The mode is appended in lower case: mode "away" sends the PUT to the base URL plus
            // v1/panel/mode/1/away.
            setMode(awp._baseServerURL + "v1/panel/mode/1/");
            return null;
        }

        public void setMode(String uri){
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.abode_widget );
            awp.pushWidgetUpdate(context.getApplicationContext(), views);
            try{
                if(awp._token != null){
                    String apiKey = awp._token;
                    String devid = awp._uuid;
                    // Make url
                    URL url = new URL(uri + mode.toLowerCase());

                    // Make put request
                    HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
                    con.setRequestMethod("PUT");

                    // Default headers;
                    con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    con.setRequestProperty("ABODE-API-KEY",apiKey);
                    con.setRequestProperty("X-Device-ID",devid);
                    // Send an empty body
                    con.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    wr.flush();
                    wr.close();

                    // Unlike getInputStream, getResponseCode returns an error status instead of
                    // throwing, so 615 and other codes are seen here.
                    int responseCode = con.getResponseCode();

                    // A 615 response resends the same PUT, at most three times. A 200 response
                    // marks the mode active locally. Any other status reads the mode back from the
                    // server through getMode.
                    if(responseCode == 615 && retries++ < 3){
                        // retries is compared before it grows, so the values 0, 1 and 2 pass. Four
                        // 615 replies in a row therefore give three resends and then a read-back
                        // through getMode.
                        setMode(uri);
                    }
                    else if(responseCode == 200){
                        // The same views object was pushed empty above. Now it carries the active
                        // button and any countdown started by setActiveModeBtn.
                        setActiveModeBtn(views, mode, context);
                        awp .pushWidgetUpdate(context.getApplicationContext(), views);
                    }
                    else{
                        getMode(context);
                    }
                }
            }catch (Exception ex){
                Log.e("Error: ", ex.toString());
                // The mode is read back, so the widget does not stay on the loader.
                getMode(context);
            }
        }
    }
}
