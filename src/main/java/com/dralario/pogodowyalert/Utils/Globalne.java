/*
 * Globalne holds app-wide constants, mutable static state shared between activities and services,
 * and a few helpers. The constants are preference keys, tab title resource ids and alert ids. The
 * preference helpers all read and write one private SharedPreferences file named by
 * APPLICATION_ID, so a key saved through one overload is visible to the matching loader. The tab
 * helpers change the pager adapter and then recreate the activity. parseAlert turns Polish alert
 * text into an icon type and level pair that IconType understands. md5 builds a hex digest string.
 */
package com.dralario.pogodowyalert.Utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dralario.pogodowyalert.GPSService;
import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.maps.Burze;
import com.dralario.pogodowyalert.maps.OSMActivity;
import com.dralario.pogodowyalert.maps.Route;
import com.dralario.pogodowyalert.pageEnum;
import com.dralario.pogodowyalert.ui.main.MainActivity;
import com.dralario.pogodowyalert.ui.main.SectionsPagerAdapter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.osmdroid.views.MapView;

public class Globalne {
    private static final String TAG = "Globalne";
    public static final int SQLVer = 3;
    /**
     * Besides naming the package, this string is the SharedPreferences file name used by every
     * save and load helper below; changing it makes previously stored values unreachable.
     */
    public static final String APPLICATION_ID =  "com.dralario.pogodowyalert";

    public static final String PREF_HTML_WEATHER = "PREF_HTML_WEATHER";
    public static final String PREF_POGODA =  "POGODA_ALERT";
    public static final String PREF_LAWINY =  "LAWINY_ALERT";
    public static final String PREF_BURZE =  "BURZE_ALERT";
    public static final String PREF_WIND =    "PREF_WIND";
    public static final String PREF_NR_WYCIECZEK = "PREF_NR_WYCIECZEK";
    public static final String PREF_SETTINGS =  "PREF_SETTINGS";


    public static final String PREF_WIND_TATRY =  "PREF_WIND_TATRY";
    public static final String PREF_WIND_NOWY_TARG =  "PREF_WIND_NOWY_TARG";


    public static final String PREF_JSON_LAWINY_TOPR =  "PREF_JSON_LAWINY_TOPR";
    public static final String PREF_JSON_LAWINY_SK =  "LAWINY_SK_JSON_DATA";
    public static final String PREF_JSON_PROGNOZA_TOPR =  "PREF_JSON_PROGNOZA_TOPR";





    public static final String SELECT_ALL =  "SelectAll";
    public static final String SAT_VIEW =  "SAT_VIEW";
    public static final String DISPLAY_RADARS =  "DISPLAY_RADARS";
    public static final String SELECTED_LANGUAGE =  "SELECTED_LANGUAGE";

    /**
     * The key text itself, spaces and Polish letters included, is what gets stored, so editing the
     * string orphans values saved under the old text.
     */
    public static final String DIST_RADAR =  "PREF DYSTANS NA RADARZE";
    public static final String TIME_FREQ =  "CZĘSTTLIWOŚĆ SPRAWDZANIA DANYCH NA SERWERZE";

    public static final String ALARM_BURZOWY =  "ALARM BURZOWY";
    public static final String sCheckBox = "\u2611 ";
    public static final String ARG_PAGE_NUMBER = "ARG_PAGE_NUMBER";
    public static final String PAGE_NUMBER = "page_number";
    public static final String APPLICATION_UPDATE = "APPLICATION_UPDATE";
    public static final String CLOSE_TAG = "CLOSING";
    public static final String BURZA_OBJ = "BURZA_OBJ";
    public static final String PHONE_PERMIT = "PHONE_PERMIT";
    public static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 9991;

    public static final String SNAME_ID = "SNAME_ID";

    /**
     * Holds ten string resource ids for the tab titles; the annotation applies to the array
     * reference, not its contents.
     */
    @NonNull
    public static final int[] TAB_TITLES =
                {   R.string.pogoda,
                    R.string.lawiny,
                    R.string.Burze,
                    R.string.wind,
                    R.string.Cameras,
                    R.string.SAT,
                    R.string.w_tatrach,
                    R.string.history,
                    R.string.about,
                    R.string.settings};


    public static final int RADIUS = 5;
    /**
     * The static fields below start as null, false or 0 and are shared process-wide; any reader
     * must cope with them not having been assigned yet.
     */
    public static Route currentRouteToDisplay = null;
    @Nullable public static  Intent mapIntent = null;
    public static boolean bHistoria;


    public static boolean onResume;
    public static boolean bDestroy;

    public static Thread th;

    /**
     * Shared list of storms that any component can read or replace through this static reference.
     */
    public static List<Burze> burze = new LinkedList<>();

    public static AlarmManager AvalancheAlarmManager = null;
    public static AlarmManager StormAlarmManager = null;
    public static AlarmManager WindAlarmManager = null;
    public static AlarmManager WeatherAlarmManager = null;


    public static int alertAvalancheInt = 234324243;
    public static int alertStormInt = 234329044;
    public static int alertWindInt = 234129044;
    public static int alertWeatherInt = 234138135;


    public static int id = 0;
    @Nullable
    public static Context ctx = null;

    @Nullable
    public static MapView map = null;
    public static GPSService gpsService = null;
    public static Route route = null;
    public static MainActivity activityMain = null;
    public static OSMActivity mapActivity = null;
    public static int currentPage = 0;


    public static boolean isSwitchedLang = false;


    /**
     * Expects the activity's layout to contain view_pager with a SectionsPagerAdapter, otherwise
     * the cast or the call fails. The page is removed from the adapter first and then recreate()
     * rebuilds the activity so the new tab set is shown. Always returns true.
     */
    public static boolean removeTab(final Activity act, pageEnum item) {
        ViewPager v = act.findViewById(R.id.view_pager);
        ((SectionsPagerAdapter) v.getAdapter()).removeTabPage(item);

        act.recreate();
        return true;
    }

    /**
     * Hands the activity to the adapter's addTabPage and then recreates the activity so the added
     * tab appears.
     */
    public static void addTab(final FragmentActivity act, pageEnum item) {
        ViewPager v = act.findViewById(R.id.view_pager);
        ((SectionsPagerAdapter) v.getAdapter()).addTabPage(act);
        act.recreate();
    }



    /**
     * apply() commits the edit to memory at once and writes to disk asynchronously, so a following
     * load in the same process already sees the value.
     */
    public static void savePreferences(Context ctx, String key, boolean value) {

        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Globalne.APPLICATION_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        sharedPrefEditor.putBoolean(key, value);
        Log.i(TAG, "saved ID = " + value);
        sharedPrefEditor.apply();
    }

    public static void savePreferences(Context ctx, String key, int value) {

        SharedPreferences sharedPref = ctx.getSharedPreferences(
                Globalne.APPLICATION_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        sharedPrefEditor.putInt(key, value);
        Log.i(TAG, "saved " + key + "  = " + value);
        sharedPrefEditor.apply();
    }

    /**
     * Returns 0 both when the key is absent and when a 0 was stored, so callers cannot tell the
     * two apart.
     */
    public static int loadPreferencesInt(@NonNull Context ctx, String key) {
        SharedPreferences pref;
        pref = ctx.getSharedPreferences(Globalne.APPLICATION_ID,
                Context.MODE_PRIVATE);
        if (pref == null) return 0;

        Log.i(TAG, "loaded ID = " + pref.getInt(key, 0));
        return pref.getInt(key, 0);
    }

    /**
     * An absent key reads as false, which matches a stored false.
     */
    public static boolean loadPreferencesBoolean(@NonNull Context ctx, String key) {
        SharedPreferences pref;
        pref = ctx.getSharedPreferences(Globalne.APPLICATION_ID,
                Context.MODE_PRIVATE);
        if (pref == null) return false;
        Log.i(TAG, "loaded ID = " + pref.getBoolean(key, false));
        return pref.getBoolean(key, false);
    }



    /**
     * Created lazily on the first parseAlert call; it maps the Roman numerals I, II and III to 1,
     * 2 and 3.
     */
    public static HashMap<String, Integer> stopienMap = null;
    @NonNull
    public static int[] parseAlert(@NonNull String alert) {
        String regExp;
        if (stopienMap == null) {
            stopienMap = new HashMap<>();
            stopienMap.put("I", 1);
            stopienMap.put("II", 2);
            stopienMap.put("III", 3);
        }
        int stopien = 0;
        // String.matches with "." does not cross newlines, so multi-line alerts are flattened
        // first to let the patterns span the whole text.
        alert = alert.replace("\n", " ");
        // Discharge text takes priority: "12 wyładowań" yields {PIORUN.val = 0, 3}, and the level
        // is fixed at 3 whatever number appears.
        if (alert.matches(".*(\\d+) (wyład\\w+).*")) {
            System.out.print(": WYładowania pattern2\n");
            regExp = ".*(\\d+) (wyład\\w+).*";
            stopien = Integer.parseInt(alert.replaceFirst(regExp, "$1"));
            String wyładowania = alert.replaceFirst(regExp, "$2");
            return new int[]{IconType.PIORUN.val, 3};
        }
        else if (alert.matches(".*Burze.* (I+) stopnia.*")) {

            // For example, "Burze ... II stopnia" captures "II", the map gives 2 and the result is
            // {BURZA_DESZCZ.val = 1, 2}. A run such as "IIII" is not in the map, so the lookup
            // gives null and parseInt("null") throws NumberFormatException.
            regExp = ".*Burze.* (I+) stopnia.*";
            stopien = Integer.parseInt(String.valueOf(stopienMap.get(alert.replaceFirst(regExp, "$1"))));
            return new int[]{IconType.BURZA_DESZCZ.val, stopien};

        }
        else if (alert.matches(".*Opady.* (I+) stopnia.*")) {

            // Precipitation of any degree maps to level 5, giving {OPAD.val = 2, 5}.
            stopien = 5;
            return new int[]{IconType.OPAD.val, stopien};

        }else if (alert.contains("Brak wyładować atmosferycznych"))
        {
            // Explicit "no discharges" text and unmatched text both end as {NONE.val = 3, 0}.
            return new int[]{IconType.NONE.val, 0};
        }


        return new int[]{IconType.NONE.val, 0};
    }

    @NonNull
    public static String md5(@NonNull String s) {
        try {
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable; the caller gets an empty string
        // instead of an exception.
        return "";
    }

}
