/*
 * Tests the app's Carrier plugin by way of a started MainActivity. sim sets the SIM fields on
 * Robolectric's TelephonyManager, and ask then calls the plugin's execute directly and captures
 * the message it sends back. The tests check that the operator code is split into MCC and MNC,
 * that an empty SIM operator name falls back to the network operator's name, and that an unknown
 * action is refused.
 */
package com.talnelio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.selvotor.abode.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CarrierTest {

    /** Sets the SIM: its operator name, ISO country and operator (MCC and MNC). */
    public static ShadowTelephonyManager sim(String name, String country, String operator) {
        // The shadow of the application's telephony service, so later asks read these values.
        ShadowTelephonyManager sim = shadowOf((TelephonyManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimOperatorName(name);
        sim.setSimCountryIso(country);
        sim.setSimOperator(operator);
        return sim;
    }

    /**
     * Asks the Carrier plugin of a started MainActivity, as the app's web part does; returns its
     * answer, or null where the plugin does not know the action.
     */
    public static String ask(String action) throws Exception {
        // Starting the activity sets up Cordova and the plugins it loads.
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The view with id 100 is the engine view holding the CordovaWebView whose plugin manager
        // serves the plugins.
        CordovaWebView web = ((CordovaWebViewEngine.EngineView) app.findViewById(100)).getCordovaWebView();
        String[] answer = {null};
        // The callback only records the message of the result the plugin sends.
        CallbackContext callback = new CallbackContext("Carrier1", web) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer[0] = result.getMessage();
            }
        };
        // execute returns false for an action it does not handle, which ask turns into null.
        return web.getPluginManager().getPlugin("Carrier").execute(action, new JSONArray(), callback) ? answer[0] : null;
    }

    @Test
    public void getCarrierInfoGivesTheSimsCarrier() throws Exception {
        sim("T-Mobile", "us", "310260");
        JSONObject info = new JSONObject(ask("getCarrierInfo"));
        assertEquals("T-Mobile", info.getString("carrierName"));
        assertEquals("us", info.getString("countryCode"));
        // The operator code 310260 splits into its first three digits as MCC, 310, and the rest as
        // MNC, 260.
        assertEquals("310", info.getString("mcc"));
        assertEquals("260", info.getString("mnc"));

        sim("O2 - UK", "gb", "23410");
        info = new JSONObject(ask("getCarrierInfo"));
        // For 23410 the same split gives 234 and a two-digit MNC, 10.
        assertEquals("234", info.getString("mcc"));
        assertEquals("10", info.getString("mnc"));
    }

    @Test
    public void withNoSimOperatorNameItGivesTheNetworkOperators() throws Exception {
        // With an empty SIM operator name, the carrier name comes from the network operator name
        // set here.
        sim("", "fr", "20801").setNetworkOperatorName("Orange F");
        assertEquals("Orange F", new JSONObject(ask("getCarrierInfo")).getString("carrierName"));
    }

    @Test
    public void unknownActionReturnsFalse() throws Exception {
        assertNull(ask("getBatteryInfo"));
    }
}
