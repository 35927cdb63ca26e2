package com.selvotor.abode;

import static com.selvotor.abode.HomeScreen.*;

import android.view.View;

import java.util.Map;

import com.talnelio.CarrierTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import panelapi.PanelApiStub;

/**
 * The example: the widget on Robolectric's home screen, signed in against the panel API's
 * stand-in (home exit delay 0, away 3). Taps the buttons named by -Dtaps and prints what the widget
 * shows after each; then asks the Carrier plugin for getCarrierInfo with the SIM given by -Dsim
 * (operator name, ISO country, operator code). Run:
 * mvn test -Dtest=WidgetExample -Dtaps=AWAY,HOME,STANDBY,REFRESH -Dsim=T-Mobile,us,310260
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.class)
public class WidgetExample {

    private static final Map<String, Integer> BUTTONS = Map.of("STANDBY", R.id.btn_standby,
            "HOME", R.id.btn_home, "AWAY", R.id.btn_away, "REFRESH", R.id.btn_refresh);

    @Test
    public void run() throws Exception {
        try (PanelApiStub api = new PanelApiStub("example-token", "standby", 0, 3)) {
            signIn("example-token");
            View widget = place();
            show(widget, "placed", null);
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.isEmpty()) continue;
                widget.findViewById(BUTTONS.get(tap)).performClick();
                show(widget, "tapped " + tap, tap.equals("REFRESH") ? null : tap.toLowerCase());
            }
            String[] sim = System.getProperty("sim", "T-Mobile,us,310260").split(",");
            CarrierTest.sim(sim[0], sim[1], sim[2]);
            System.out.println("Carrier getCarrierInfo: " + CarrierTest.ask("getCarrierInfo"));
        } finally {
            clearStorage();
        }
    }

    /** Prints each state that the widget shows until it settles, on the given mode if one is given. */
    private static void show(View widget, String step, String mode) throws InterruptedException {
        String[] last = {""};
        await(() -> {
            String now = describe(widget);
            if (!now.equals(last[0])) System.out.println(step + ": " + now);
            last[0] = now;
            return !now.contains("countdown") && !now.contains("spinner") && !now.contains("loader")
                    && (mode == null ? activeMode(widget) != null : mode.equals(activeMode(widget)));
        });
    }

    private static String describe(View widget) {
        StringBuilder s = new StringBuilder("status \"" + text(widget, R.id.txt_mode) + "\"");
        if (shown(widget, R.id.layoutBtn)) s.append(", active ").append(activeMode(widget));
        if (shown(widget, R.id.txtTimerHome)) s.append(", home countdown ").append(text(widget, R.id.txtTimerHome));
        if (shown(widget, R.id.txtTimerAway)) s.append(", away countdown ").append(text(widget, R.id.txtTimerAway));
        for (int id : new int[] {R.id.btn_standby, R.id.btn_home, R.id.btn_away}) {
            if (image(widget, id) == R.drawable.loader_mode_change) s.append(", loader");
        }
        s.append(shown(widget, R.id.progressBar) ? ", spinner" : "").append(shown(widget, R.id.btn_refresh) ? ", refresh button" : "");
        return s.toString();
    }
}
