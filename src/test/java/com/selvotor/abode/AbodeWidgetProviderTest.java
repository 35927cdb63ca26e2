/*
 * Checks how placing the widget depends on the stored sign-in. Signed out, it shows a prompt,
 * hides the mode buttons, and its status text opens MainActivity on the launch page. Signed in, it
 * shows the panel's mode and sends its requests to the production host. When "stage" is stored as
 * true, they go to the staging host instead.
 */
package com.selvotor.abode;

import static com.selvotor.abode.HomeScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Set;

import panelapi.PanelApiStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.class)
public class AbodeWidgetProviderTest {

    @After
    public void tearDown() {
        clearStorage();
    }

    @Test
    public void signedOutWidgetAsksToSignInAndItsStatusOpensTheApp() throws Exception {
        View widget = place();

        assertEquals("Please sign into your abode App to see status.", text(widget, R.id.txt_mode));
        // Without a token the mode buttons stay hidden but keep their space.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.layoutBtn).getVisibility());

        widget.findViewById(R.id.txt_mode).performClick();
        // Robolectric records the activity that the tap on the status text started.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Building that activity from the recorded intent shows the tap leads to the app's usual
        // launch page.
        MainActivity app = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // The activity's web view is looked up by id 100.
        WebView web = app.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void signedInWidgetShowsThePanelsModeActive() throws Exception {
        try (PanelApiStub api = new PanelApiStub("secret", "home", 0, 0)) {
            signIn("secret");
            View widget = place();

            assertTrue(await(() -> "home".equals(activeMode(widget))));
            // The active mode's label is also coloured.
            assertEquals(Color.parseColor("#1BDE66"), ((TextView) widget.findViewById(R.id.txtHome)).getCurrentTextColor());
            assertEquals(View.VISIBLE, widget.findViewById(R.id.layoutBtn).getVisibility());
            // Every CONNECT named the production host.
            assertEquals(Set.of("api.service.example"), Set.copyOf(api.hosts));
        }
    }

    @Test
    public void stageSendsTheRequestsToTheStagingHost() throws Exception {
        try (PanelApiStub api = new PanelApiStub("secret", "away", 0, 0)) {
            signIn("secret");
            // The "stage" flag alone switches every request to the staging host.
            store("stage", "true");
            View widget = place();

            assertTrue(await(() -> "away".equals(activeMode(widget))));
            assertEquals(Set.of("staging.service.example"), Set.copyOf(api.hosts));
        }
    }
}
