package com.talnelio;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Carrier extends CordovaPlugin {

	/**
     * Executes the request and returns PluginResult.
     *
     * @param action
     *            The action to execute.
     * @param args
     *            JSONArry of arguments for the plugin.
     * @param callbackContext
     *            The callback context used when calling back into JavaScript.
     * @return True if the action was valid, false if not.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("getCarrierInfo")) {

            // Get the telephone manager for this device to get carrier details.
            TelephonyManager manager = (TelephonyManager) cordova.getActivity().getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // Get the carrier name, if no carrier, get the network operator name.
        	String carrierName = manager.getSimOperatorName();
            if ("".equals(carrierName)) {
            	carrierName = manager.getNetworkOperatorName();
            }

            // Get the mobile country code.
            String simOperator = manager.getSimOperator();
            String mcc = simOperator.substring(0, Math.min(simOperator.length(), 3));
            
            // Get ISO country code
            String countryCode = manager.getSimCountryIso();

            // Get Mobile Network Code: two or three digits, all that follows the MCC.
            String mnc = simOperator.substring(Math.min(simOperator.length(), 3));
            
            // Send carrier details back to JavaScript passing the carrier name, iso country code, mcc and mnc.
            JSONObject r = new JSONObject();
            r.put("carrierName", carrierName);
            r.put("countryCode", countryCode);
            r.put("mcc", mcc);
            r.put("mnc", mnc);
            callbackContext.success(r);
            return true;
        }

        // If not getCarrierInfo then return false for the unknown method.
        return false;
    }
}
