/*
 * Keeps every app setting in one private SharedPreferences file: on/off flags, the ad and launch
 * counters, security answers and per-app lock entries. Each write calls commit, so the change is
 * stored before the method returns. Security answers are keyed by the question text and locked
 * apps by the package name stored as true, so both share one key space with the fixed setting
 * names. getLockedApps has to filter the named boolean flags back out. Counters are read, changed
 * and written back in separate steps.
 */
package com.cylalio.gallerylock.iCommons;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylalio.gallerylock.R;
import com.cylalio.gallerylock.iObjects.iAppItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class iSettingUtils {

    private static final String myPrefName = "allSettings";
    private static final String isAppLockEnable = "isAppLockOn";
    private static final String isScreenOffLock = "isScreenOffLock";
    private static final String isVibrationEnable = "isVibrationEnable";
    private static final String mUnlockAdKey = "unlockAdKey";
    private static final String isAppSharedByUser = "appShareKey";
    private static final String appLaunchCounter = "appLauchCounter";

    public static void setIsAppLockEnable(Context context, boolean isAppLock) {

        context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE)
                .edit().putBoolean(isAppLockEnable, isAppLock).commit();
    }

    public static boolean getIsAppLockEnable(Context context) {

        // With no value stored the lock counts as on.
        return context.getSharedPreferences(myPrefName,
                Context.MODE_PRIVATE)
                .getBoolean(isAppLockEnable, true);
    }

    public static void setIsScreenOffLock(Context context, boolean isScreenOff) {

        context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE)
                .edit().putBoolean(isScreenOffLock, isScreenOff).commit();
    }

    public static boolean getIsScreenOffLock(Context context) {

        return context.getSharedPreferences(myPrefName,
                Context.MODE_PRIVATE)
                .getBoolean(isScreenOffLock, false);
    }

    public static void setSecurityQuestion(Context context,
            String questionTitle, String answerValue) {

        // The question text is the key, so saving again for the same question overwrites its
        // answer, while answers to other questions stay.
        context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE)
                .edit().putString(questionTitle, answerValue).commit();
    }

    public static String getSecurityAnswer(Context context, String question) {

        return context.getSharedPreferences(myPrefName,
                Context.MODE_PRIVATE).getString(question, null);
    }

    /**
     * An answer is found only when a saved question string exactly matches an entry of the
     * resource array. The method returns true on the first question that has one, and false when
     * none do.
     */
    public static boolean isSecurityQuestionAdded(Context context) {

        String[] question = context.getResources().getStringArray(
                R.array.security_questions);

        for (String item : question) {

            if (getSecurityAnswer(context, item) != null) {
                return true;
            }
        }

        return false;
    }


    public static Set<String> getLockedApps(Context context) {

        SharedPreferences sp = context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE);

        // A locked app is a package name stored as true; the settings' flags, counters and
        // security answers in the same file are left out. The result is a new set that callers
        // can change.
        List<String> settingKeys = Arrays.asList(isAppLockEnable, isScreenOffLock, isVibrationEnable, isAppSharedByUser);
        Set<String> apps = new HashSet<>();
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            // getAll keeps each value's stored type, so int counters and string answers fail
            // Boolean.TRUE.equals without being listed. Example: {isAppLockOn=true, some.pkg=true,
            // unlockAdKey=3} gives {some.pkg}.
            if (Boolean.TRUE.equals(entry.getValue()) && !settingKeys.contains(entry.getKey())) {
                apps.add(entry.getKey());
            }
        }
        return apps;
    }



    /**
     * The order follows HashSet iteration, so it is not fixed between calls.
     */
    public static List<iAppItem> getLockedAppItems(Context context) {


        List<iAppItem> apps = new ArrayList<>();

        Set<String> items = getLockedApps(context);

        for (String item : items) {

            apps.add(new iAppItem(item));
        }

        return apps;
    }

    public static boolean isAppLock(Context context, String packagename) {

        SharedPreferences sp = context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE);

        return sp.getBoolean(packagename, false);
    }

    public static void addAppLock(Context context, String packagename, boolean add) {

        SharedPreferences sp = context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Unlocking removes the key instead of storing false, so the file holds entries only for
        // locked apps, and isAppLock falls back to false.
        if(add) {

            editor.putBoolean(packagename, add);
        } else {

            editor.remove(packagename);
        }

        editor.commit();
    }



    public static boolean isVibrationEnabled(Context context) {

        return context.getSharedPreferences(myPrefName,
                Context.MODE_PRIVATE)
                .getBoolean(isVibrationEnable, false);
    }

    /**
     * Returns the new count. With nothing stored the first call returns 1, and a stored 2 becomes
     * 3.
     */
    public static int increaseUnLockAdCounter(Context con) {

        int counter = con.getSharedPreferences(myPrefName,
                Context.MODE_PRIVATE)
                .getInt(mUnlockAdKey, 0);
        counter++;

        con.getSharedPreferences(myPrefName, Context.MODE_PRIVATE)
                .edit().putInt(mUnlockAdKey, counter).commit();

        return counter;
    }

    public static void resetUnlockAdCount(Context con) {

        con.getSharedPreferences(myPrefName, Context.MODE_PRIVATE)
                .edit().putInt(mUnlockAdKey, 0).commit();
    }

    /**
     * Returns the count from before this launch. With a stored 4 and limit 5 it stores 5 and
     * returns 4. A limit of 0 stores 0 and returns -1; no other limit value changes the result.
     */
    public static int setAppLaunchCount(Context context, int limit) {

        int counter = context.getSharedPreferences(myPrefName,
                Context.MODE_PRIVATE)
                .getInt(appLaunchCounter, 0);
        counter++;

        if (limit == 0) {

            counter = 0;
        }

        context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE)
                .edit().putInt(appLaunchCounter, counter).commit();

        return (counter - 1);
    }

    /**
     * Same increment as setAppLaunchCount, with no reset and no return value.
     */
    public static void increaseAppLaunch(Context context) {

        int counter = context.getSharedPreferences(myPrefName,
                Context.MODE_PRIVATE)
                .getInt(appLaunchCounter, 0);
        counter++;
        context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE)
                .edit().putInt(appLaunchCounter, counter).commit();
    }

    public static void resetAppLaunch(Context context) {

        context.getSharedPreferences(myPrefName, Context.MODE_PRIVATE)
                .edit().putInt(appLaunchCounter, 0).commit();
    }

    public static int getAppLaunchCounter(Context context) {

        return context.getSharedPreferences(myPrefName,
                Context.MODE_PRIVATE)
                .getInt(appLaunchCounter, 0);
    }

    public static boolean isUserShareApp(Context con) {

        return con.getSharedPreferences(myPrefName,
                Context.MODE_PRIVATE)
                .getBoolean(isAppSharedByUser, false);
    }

    /**
     * Only ever stores true; nothing in this class clears the flag.
     */
    public static void setuserShareApp(Context con) {

        con.getSharedPreferences(myPrefName, Context.MODE_PRIVATE)
                .edit().putBoolean(isAppSharedByUser, true).commit();
    }

}
