package com.belvitec.innotechgamesdk.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.belvitec.innotechgamesdk.model.AccountModel;
import com.belvitec.innotechgamesdk.model.AppStartModel;
import com.belvitec.innotechgamesdk.model.CommonModel;
import com.belvitec.innotechgamesdk.model.CommonStartModel;
import com.belvitec.innotechgamesdk.model.FillOrdersModel;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device facts, input checks and the local account store.
 */
public class Utils {

    private static final String START_COUNT_KEY = "app_start_count";

    public static String getCurrentDateString(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * Returns "" when the package can't be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.e("getAppVersionName: " + e);
            return "";
        }
    }

    /**
     * The wlan0 hardware address as aa:bb:cc:dd:ee:ff, or "" when the system does not give it.
     */
    public static String getMac() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null) {
                    return "";
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    if (mac.length() > 0) {
                        mac.append(':');
                    }
                    mac.append(String.format("%02x", b));
                }
                return mac.toString();
            }
        } catch (Exception e) {
            L.e("getMac: " + e);
        }
        return "";
    }

    /**
     * The first IPv4 address of the device that is not a loopback one, or "".
     */
    public static String getLocalIpAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            L.e("getLocalIpAddress: " + e);
        }
        return "";
    }

    /**
     * The device id, or "" when READ_PHONE_STATE is not granted or the system withholds it.
     */
    public static String getImei(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            L.e("getImei: " + e);
            return "";
        }
    }

    public static String getNetworkOperator(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    /**
     * The full display size as width x height.
     */
    public static String getScreen(Context context) {
        return getRealScreenWidth(context) + "x" + getRealScreenHeight(context);
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The width available to the app, without system bars.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The full display width, system bars included.
     */
    public static int getRealScreenWidth(Context context) {
        return getRealMetrics(context).widthPixels;
    }

    public static int getRealScreenHeight(Context context) {
        return getRealMetrics(context).heightPixels;
    }

    private static DisplayMetrics getRealMetrics(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }
        return metrics;
    }

    /**
     * A string meta-data value of the application, or null when it is not there.
     */
    public static String getMetaDataString(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            L.e("getMetaDataString: " + e);
            return null;
        }
    }

    /**
     * 6 to 20 letters or digits.
     */
    public static boolean isRightToUsername(String username) {
        return username != null && username.matches("[A-Za-z0-9]{6,20}");
    }

    /**
     * 6 to 20 letters or digits.
     */
    public static boolean isRightToPassword(String password) {
        return password != null && password.matches("[A-Za-z0-9]{6,20}");
    }

    /**
     * Whether a service of this app whose class is named serviceName (simple or full name) runs.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            String className = info.service.getClassName();
            if (context.getPackageName().equals(info.service.getPackageName())
                    && (className.equals(serviceName) || className.endsWith("." + serviceName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts this start: reads the stored start count, adds one, stores it and returns it.
     */
    public static AppStartModel getAppStartModel(Context context) {
        int count = (Integer) SPUtils.get(context, START_COUNT_KEY, 0) + 1;
        SPUtils.put(context, START_COUNT_KEY, count);
        AppStartModel appStartModel = new AppStartModel();
        appStartModel.setStartCount(count);
        return appStartModel;
    }

    /**
     * The payments that were made but not yet confirmed by the server.
     */
    public static List<FillOrdersModel> getFillOrders() {
        return FillOrdersModel.listAll(FillOrdersModel.class);
    }

    /**
     * Stamps the account with this app's package name and stores it, replacing the stored row
     * with the same username and usertype.
     */
    public static void saveOrUpdateUser(Context context, AccountModel accountModel) {
        accountModel.setAppName(context.getPackageName());
        List<AccountModel> saved = AccountModel.find(AccountModel.class, "username = ? and usertype = ?",
                accountModel.getUsername(), String.valueOf(accountModel.getUsertype()));
        if (!saved.isEmpty()) {
            accountModel.setId(saved.get(0).getId());
        }
        accountModel.save();
    }

    public static void deleteUser(Context context, String username, String usertype) {
        AccountModel.deleteAll(AccountModel.class, "username = ? and usertype = ?", username, usertype);
    }

    /**
     * Reads the advertising id off the main thread into CommonStartModel's google_aaid.
     */
    public static void getAdvertisingId(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = readAdvertisingId(context);
                if (id != null) {
                    CommonStartModel.getInstance().setGoogle_aaid(id);
                }
            }
        }).start();
    }

    /**
     * Reads the advertising id off the main thread into CommonModel's google_aaid.
     */
    public static void getAdvertisingId1(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = readAdvertisingId(context);
                if (id != null) {
                    CommonModel.getInstance().setGoogle_aaid(id);
                }
            }
        }).start();
    }

    private static String readAdvertisingId(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            L.e("advertising id: " + e);
            return null;
        }
    }
}
