/*
 * Checks the refresh alarm's life. Placing a widget schedules a repeating RTC alarm. Firing it
 * makes the widget read the panel again and show a mode changed in the meantime. The disabled
 * broadcast, sent when the last widget goes, cancels the alarm.
 */
package com.selvotor.abode;

import static com.selvotor.abode.HomeScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import panelapi.PanelApiStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.class)
public class AppWidgetAlarmTest {

    @After
    public void tearDown() {
        clearStorage();
    }

    @Test
    public void placedWidgetRefreshesEveryThirtyMinutesUntilTheLastOneGoes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        try (PanelApiStub api = new PanelApiStub("secret", "standby", 0, 0)) {
            signIn("secret");
            View widget = place();
            assertTrue(await(() -> "standby".equals(activeMode(widget))));

            // The alarm that placing scheduled: RTC, repeating every 30 × 60 × 1000 = 1,800,000
            // ms.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(AlarmManager.RTC, alarm.getType());
            assertEquals(30 * 60 * 1000, alarm.getIntervalMs());

            api.mode = "home";
            // Because the stub's mode changed first, only a new read triggered by the alarm can
            // show home.
            alarms.fireAlarm(alarm);
            assertTrue(await(() -> "home".equals(activeMode(widget))));

            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, AbodeWidgetProvider.class));
            // The broadcast is delivered on the main looper, so it is idled before the alarm list
            // is checked.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(alarms.getScheduledAlarms().isEmpty());
        }
    }
}
