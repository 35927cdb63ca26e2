package com.selvotor.abode;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * This class is used to create and cancel alarms which will be used to update the
 * appwidget.
 *      Alarm is created every 30 minutes.
 *
 */

public class AppWidgetAlarm {

    private Context mContext;
    private final int ALARM_ID = 0;
    private final int INTERVAL_MILLIS = 1800000; // Set the alarm to fire every 30 minutes.


    /**
     * Get Context.
     * @param context
     */
    public AppWidgetAlarm(Context context){
        this.mContext = context;
    }

    /**
     * Starts the alarm.
     */
    public void startAlarm() {
        System.out.println("Alarm is active....");
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MILLISECOND, INTERVAL_MILLIS);

        Intent alarmIntent = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALARM_ID, alarmIntent,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                                        INTERVAL_MILLIS, pendingIntent);
    }

    /**
     * Cancels the alarm.
     */
    public void stopAlarm(){
        System.out.println("Alarm is disabled...");
        Intent alarmIntent = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALARM_ID, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

}
