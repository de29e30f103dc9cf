/*
 * Gathers device identifiers from the default TelephonyManager, from the "phone1" and "phone2"
 * services, and from four reflective dual-SIM lookups. It keeps each value that passes checkimei
 * and skips any value already found, so the first-found order is kept. The survivors are joined
 * with "|". Each reflective helper returns null on any exception, so a lookup that is missing on a
 * device adds nothing. An empty result becomes "no_imei_1", and an exception in the outer block
 * shows a toast and gives "no_imei_2".
 */
package com.pelterel.wificalling.ui;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ImeiObject {

    /**
     * Used for every getSystemService call and for the error toast.
     */
    Context context;

    public ImeiObject(Context context){
        this.context = context;
    }

    public String getImei() {

        String imeicode = "";

        try {

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // This lookup and its trim sit outside the inner try blocks, so any exception here
            // goes to the outer catch and the result becomes "no_imei_2".
            String imei = tm.getDeviceId().trim();
            // Each later add checks contains first, so an id returned by several lookups appears
            // only once.
            List<String> imeilist = new ArrayList<String>();

            //check format
            if (checkimei(imei)) {
                imeilist.add(imei);
            }

            // Each extra service has its own try, so one that fails is logged and skipped without
            // losing the ids already collected.
            try {
                String imeiPhone = ((TelephonyManager) context.getSystemService("phone1")).getDeviceId();
                if (imeiPhone != null && checkimei(imeiPhone)) {
                    if(!imeilist.contains(imeiPhone)) imeilist.add(imeiPhone);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                String imeiPhone = ((TelephonyManager) context.getSystemService("phone2")).getDeviceId();
                if (imeiPhone != null && checkimei(imeiPhone)) {
                    if(!imeilist.contains(imeiPhone)) imeilist.add(imeiPhone);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // A null list means the reflective call failed; an empty list means no id passed
            // checkimei. Both add nothing.
            List<String> imeilistq = IMEI_initQualcommDoubleSim();
            if (imeilistq != null && imeilistq.size()>0){
                for(String i : imeilistq){
                    if(!imeilist.contains(i)) imeilist.add(i);
                }
            }

            List<String> imeilistd = IMEI_initMtkSecondDoubleSim();
            if (imeilistd != null && imeilistd.size()>0){
                for(String i : imeilistd){
                    if(!imeilist.contains(i)) imeilist.add(i);
                }
            }

            List<String> imeilist_IMEI_initMtkDoubleSim = IMEI_initMtkDoubleSim();
            if (imeilist_IMEI_initMtkDoubleSim != null && imeilist_IMEI_initMtkDoubleSim.size()>0){
                for(String i : imeilist_IMEI_initMtkDoubleSim){
                    if(!imeilist.contains(i)) imeilist.add(i);
                }
            }

            List<String> imeilist_IMEI_initSpreadDoubleSim = IMEI_initSpreadDoubleSim();
            if (imeilist_IMEI_initSpreadDoubleSim != null && imeilist_IMEI_initSpreadDoubleSim.size()>0){
                for(String i : imeilist_IMEI_initSpreadDoubleSim){
                    if(!imeilist.contains(i)) imeilist.add(i);
                }
            }



            // num puts "|" before every entry after the first: ["a","b","c"] becomes "a|b|c".
            Integer num = 1;
            StringBuffer buffer = new StringBuffer();
            for (String i : imeilist) {
                if (num > 1) buffer.append("|");
                buffer.append(i);
                num++;
            }
            imeicode = buffer.toString().trim();
            if ("".equals(imeicode)) imeicode = "no_imei_1";

        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            imeicode = "no_imei_2";
        }

        return imeicode;
    }

    /**
     * Returns true when every character equals the first. An empty string also gives true because
     * the loop never runs; "000000000000000" gives true and "350000000000001" gives false.
     */
    private Boolean checkimeisame(String imei) {
        char c = '0';
        if (imei.length() > 0) {
            c = imei.charAt(0);
        }
        Boolean flag = true;
        for (int i = 0; i < imei.length(); i++) {
            if (c != imei.charAt(i)) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Accepts lengths 11 to 19 inclusive whose characters are not all the same. A 10-character
     * value is rejected, and so is "111111111111111".
     */
    private Boolean checkimei(String IMEI) {
        Integer l = IMEI.length();
        if (l > 10 && l < 20) {
            if (!checkimeisame(IMEI.trim())) return true;
        }
        return false;
    }

    /**
     * Reads the ids of two SIM slots through the hidden getDeviceIdGemini(int) on the default
     * TelephonyManager.
     */
    private List<String> IMEI_initMtkDoubleSim() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> c = Class.forName("com.android.internal.telephony.Phone");
            Integer simId_1;
            Integer simId_2;
            // The slot numbers come from Phone's GEMINI_SIM_1 and GEMINI_SIM_2 constants; if they
            // cannot be read, the catch falls back to 0 and 1.
            try {
                Field fields1 = c.getField("GEMINI_SIM_1");
                fields1.setAccessible(true);
                simId_1 = (Integer) fields1.get(null);
                Field fields2 = c.getField("GEMINI_SIM_2");
                fields2.setAccessible(true);
                simId_2 = (Integer) fields2.get(null);
            } catch (Exception e) {
                simId_1 = 0;
                simId_2 = 1;
            }

            Method method_1 = TelephonyManager.class.getDeclaredMethod(
                    "getDeviceIdGemini", int.class);
            // A null result makes trim throw; the catch then logs it and the whole helper returns
            // null.
            String imei1 = ((String) method_1.invoke(tm, simId_1)).trim();
            String imei2 = ((String) method_1.invoke(tm, simId_2)).trim();
            List<String> list = new ArrayList<String>();
            if (checkimei(imei1)) list.add(imei1);
            if (checkimei(imei2)) list.add(imei2);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same slot numbers, but gets a TelephonyManager for each slot from getDefault(int)
     * and calls the public getDeviceId on each.
     */
    private List<String> IMEI_initMtkSecondDoubleSim() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> c = Class.forName("com.android.internal.telephony.Phone");
            Integer simId_1;
            Integer simId_2;
            try {
                Field fields1 = c.getField("GEMINI_SIM_1");
                fields1.setAccessible(true);
                simId_1 = (Integer) fields1.get(null);
                Field fields2 = c.getField("GEMINI_SIM_2");
                fields2.setAccessible(true);
                simId_2 = (Integer) fields2.get(null);
            } catch (Exception e) {
                simId_1 = 0;
                simId_2 = 1;
            }
            Method getDefault = TelephonyManager.class.getMethod("getDefault", int.class);
            TelephonyManager telephony = (TelephonyManager) getDefault.invoke(tm, simId_1);
            TelephonyManager telephony2 = (TelephonyManager) getDefault.invoke(tm, simId_2);
            String imei1 = telephony.getDeviceId().trim();
            String imei2 = telephony2.getDeviceId().trim();
            List<String> list = new ArrayList<String>();
            if (checkimei(imei1)) list.add(imei1);
            if (checkimei(imei2)) list.add(imei2);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks PhoneFactory.getServiceName("phone", 1) for the second slot's service name, then reads
     * the ids of the "phone" service and of that named service.
     */
    private List<String> IMEI_initSpreadDoubleSim() {
        try {
            Class<?> PhoneFactory = Class.forName("com.android.internal.telephony.PhoneFactory");
            String serviceName = (String)PhoneFactory.getMethod(
                    "getServiceName",
                    new Class[]{String.class, Integer.TYPE}).invoke(PhoneFactory,
                    new Object[]{"phone",Integer.valueOf(1)});

            String imei1 = ((TelephonyManager) context.getSystemService("phone")).getDeviceId().trim();
            String imei2 = ((TelephonyManager) context.getSystemService(serviceName)).getDeviceId().trim();

            List<String> list = new ArrayList<String>();
            if (checkimei(imei1)) list.add(imei1);
            if (checkimei(imei2)) list.add(imei2);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up the "phone_msim" service and calls MSimTelephonyManager.getDeviceId(int) on it for
     * slots 0 and 1; any failure falls through to the null return.
     */
    public List<String> IMEI_initQualcommDoubleSim() {
        List<String> list = null;
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> c = Class.forName("android.telephony.MSimTelephonyManager");
            Object msimTelephonyService = context.getSystemService("phone_msim"); //得到MSimTelephonyService
            Integer i1 = Integer.valueOf(0);
            Integer i2 = Integer.valueOf(1);
            Method m1 = c.getMethod("getDeviceId", new Class[]{Integer.TYPE});
            String imei1 = ((String) m1.invoke(msimTelephonyService, i1)).trim();
            String imei2 = ((String) m1.invoke(msimTelephonyService, i2)).trim();
            list = new ArrayList<String>();
            if (checkimei(imei1)) list.add(imei1);
            if (checkimei(imei2)) list.add(imei2);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
