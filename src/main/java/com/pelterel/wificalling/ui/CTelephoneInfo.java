package com.pelterel.wificalling.ui;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * The SIM cards in the phone's two slots: their state and their operator (MCC+MNC). checkSMCSim
 * tells whether one of them is a SIM of the home operator.
 */
public class CTelephoneInfo {
    private static final String TAG = "CTelephoneInfo";
    /**
     * Mobile country code of Hong Kong, where the service runs (its address codes are HK, KL and
     * NT). A ready SIM whose operator code starts with it counts as the operator's SIM.
     */
    public static final String HOME_MCC = "454";

    private static CTelephoneInfo instance;
    private Context context;
    private int simState1 = TelephonyManager.SIM_STATE_ABSENT;
    private int simState2 = TelephonyManager.SIM_STATE_ABSENT;
    private String simOperator1 = "";
    private String simOperator2 = "";

    private CTelephoneInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CTelephoneInfo getInstance(Context context) {
        if (instance == null) {
            instance = new CTelephoneInfo(context);
        }
        return instance;
    }

    /**
     * Reads both slots again: slot 1 from the default TelephonyManager, slot 2 from the
     * subscription in the second slot (none when there is no such subscription or no permission
     * to list them).
     */
    public void setCTelephoneInfo() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        simState1 = tm.getSimState();
        simOperator1 = tm.getSimOperator();
        simState2 = TelephonyManager.SIM_STATE_ABSENT;
        simOperator2 = "";
        try {
            SubscriptionInfo info = SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(1);
            if (info != null) {
                TelephonyManager tm2 = tm.createForSubscriptionId(info.getSubscriptionId());
                simState2 = tm2.getSimState();
                simOperator2 = tm2.getSimOperator();
            }
        } catch (SecurityException e) {
            Log.w(TAG, "second slot not readable: " + e.getMessage());
        }
        Log.i(TAG, "slot1 " + simState1 + " " + simOperator1 + ", slot2 " + simState2 + " " + simOperator2);
    }

    public boolean checkSMCSim() {
        return isOperatorSim(simState1, simOperator1) || isOperatorSim(simState2, simOperator2);
    }

    private static boolean isOperatorSim(int state, String operator) {
        return state == TelephonyManager.SIM_STATE_READY && operator != null && operator.startsWith(HOME_MCC);
    }
}
