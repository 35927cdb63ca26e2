/*
 * Taps the placed widget's buttons on Robolectric against a PanelApiStub and checks both what the
 * widget shows and the mode the stub is left in. Each test signs in through the storage that
 * HomeScreen writes, places the widget, taps a view, then polls with await, because the widget's
 * requests finish on background tasks. tearDown closes the stub and deletes the storage, so no
 * test sees another test's sign-in or proxy.
 */
package com.selvotor.abode;

import static com.selvotor.abode.HomeScreen.*;
import static org.junit.Assert.*;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import panelapi.PanelApiStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.class)
public class AbodeWidgetIntentReceiverTest {

    /**
     * A new stub is built for each test, holding token "secret", mode standby, a home exit delay
     * of 0 and an away exit delay of 2 seconds.
     */
    private PanelApiStub api;
    private View widget;

    @Before
    public void setUp() throws Exception {
        // No exit delay for home, two seconds for away.
        api = new PanelApiStub("secret", "standby", 0, 2);
    }

    @After
    public void tearDown() throws Exception {
        api.close();
        clearStorage();
    }

    /**
     * The stub's mode is set before placing so that the widget's first read shows it. Waiting for
     * that mode's button to turn active means each tap starts from a settled widget.
     */
    private void placeSignedIn(String mode) throws InterruptedException {
        api.mode = mode;
        signIn("secret");
        widget = place();
        assertTrue(await(() -> mode.equals(activeMode(widget))));
    }

    @Test
    public void awayCountsItsExitDelayDownThenShowsAwayActive() throws Exception {
        placeSignedIn("standby");
        widget.findViewById(R.id.btn_away).performClick();

        // With the away delay of 2 seconds, the countdown replaces the away button and reads 2 or
        // then 1.
        assertTrue(await(() -> shown(widget, R.id.txtTimerAway) && !shown(widget, R.id.btn_away)
                && text(widget, R.id.txtTimerAway).matches("[12]")));
        // Once the countdown runs out, the away button comes back with its active image.
        assertTrue(await(() -> "away".equals(activeMode(widget)) && shown(widget, R.id.btn_away)));
        assertFalse(shown(widget, R.id.txtTimerAway));
        assertEquals("away", api.mode);
    }

    @Test
    public void homeWithNoExitDelayIsActiveAtOnce() throws Exception {
        placeSignedIn("standby");
        widget.findViewById(R.id.btn_home).performClick();

        // A home delay of 0 means no countdown ever shows.
        assertTrue(await(() -> "home".equals(activeMode(widget))));
        assertFalse(shown(widget, R.id.txtTimerHome));
        assertEquals("home", api.mode);
    }

    @Test
    public void standbyTapSetsStandby() throws Exception {
        placeSignedIn("home");

        widget.findViewById(R.id.txtStandby).performClick();
        assertTrue(await(() -> "standby".equals(activeMode(widget))));
        assertEquals("standby", api.mode);
    }

    @Test
    public void refreshReadsTheModeAgain() throws Exception {
        placeSignedIn("standby");
        // The mode changes behind the widget, so only a fresh read after the tap can show away.
        api.mode = "away";
        widget.findViewById(R.id.btn_refresh).performClick();

        assertTrue(await(() -> "away".equals(activeMode(widget)) && shown(widget, R.id.btn_refresh)));
        assertFalse(shown(widget, R.id.progressBar));
        assertFalse(shown(widget, R.id.txtTimerAway));
    }

    @Test
    public void gatewayNotActivatedShowsOnlyRefresh() throws Exception {
        signIn("secret");
        // With the gateway marked as not activated, the refresh must make no request, and the stub
        // records no CONNECT.
        store("gateway-activated", "false");
        widget = place();
        widget.findViewById(R.id.btn_refresh).performClick();

        assertTrue(await(() -> shown(widget, R.id.btn_refresh) && !shown(widget, R.id.progressBar)));
        assertNull(activeMode(widget));
        assertTrue(api.hosts.isEmpty());
    }

    @Test
    public void refusedTokenPutsRefreshBackInPlaceOfTheSpinner() throws Exception {
        // A token the stub does not hold gets 401 from it.
        signIn("not-the-token");
        widget = place();
        widget.findViewById(R.id.btn_refresh).performClick();

        assertTrue(await(() -> shown(widget, R.id.btn_refresh) && !shown(widget, R.id.progressBar)));
        // Requests did reach the stub, yet they were refused, so no mode turns active.
        assertFalse(api.hosts.isEmpty());
        assertNull(activeMode(widget));
    }
}
