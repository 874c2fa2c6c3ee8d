/*
 * Gathers device, network, security and app-environment facts for an Android app and hands them
 * back as booleans, strings, string arrays, lists or small maps. Most helpers are static and read
 * Build constants, settings and system services reached through AppContext or a passed Context.
 * Several lookups fall back in steps when a source fails: a JVM system property, then a getprop
 * subprocess, then reflection; or a directory listing, then File.exists. Many results are
 * fixed-position string arrays whose slots are preset, so callers get defaults instead of nulls.
 * The storeSequentialMap, recordTimestamp and getStoredLong helpers share one caller-owned map of
 * named entries. Failures are mostly caught and logged, and a default is returned instead of an
 * exception.
 */
package com.velvetec.trueip;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.UiModeManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.velvetec.client.PermissionNotGrantedException;
import com.velvetec.core.AppInfo;
import com.velvetec.core.LocationHistory;
import com.velvetec.core.LocationSample;
import com.velvetec.core.ScanReport;
import com.velvetec.geofence.GeofenceEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, so the instance methods keep no state between calls. capitalize is
 * protected, so a subclass that overrides it also changes what getDeviceModelName returns.
 */
public class DeviceInfo {

    /**
     * From API 17 the global ADB setting is read; older releases use the secure-table constant.
     * The default of 0 makes a missing setting count as disabled, and only the value 1 counts as
     * enabled.
     */
    public static boolean isAdbEnabled() {
        return AndroidVersion.isJellyBeanMr1OrAbove()
            ? Settings.Secure.getInt(AppContext.getContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1
            : Settings.Secure.getInt(AppContext.getContext().getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
    }

    private String[] parseVersionParts(String version) {
        String[] parts = { "", "", "", "" };

        String[] versionParts = version.split("\\.");

        try {
            // The parse only tests whether the first part is numeric. It runs before the loop, so
            // a NumberFormatException leaves the first three slots empty and fills only the
            // fourth.
            int v = Integer.parseInt(versionParts[0]);

            for (int i = 0; i < 3; ++i) {
                if (i < versionParts.length) {
                    parts[i] = versionParts[i];
                }
                else {
                    parts[i] = "0";
                }
            }
        }
        catch (NumberFormatException nfe) {
            parts[3] = versionParts[0].toUpperCase();
        }

        return parts;
    }


    /**
     * getActiveNetworkInfo returns null when there is no default network. The resulting
     * NullPointerException is caught here, as is a missing service, and both give false.
     */
    public static boolean isNetworkConnected() {
        try {
            return ((ConnectivityManager) AppContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().isConnected();
        }
        catch (Exception e) {
            return false;
        }
    }


    /**
     * From Lollipop the result is SUPPORTED_ABIS joined by commas in the platform's preference
     * order, for example "arm64-v8a,armeabi-v7a,armeabi". Older releases give CPU_ABI, followed by
     * ",CPU_ABI2" only when that second ABI is non-empty.
     */
    public String getCpuAbis() {
        final StringBuilder sb = new StringBuilder();

        if (AndroidVersion.isLollipopOrAbove()) {
            final String[] supportedABIS = Build.SUPPORTED_ABIS;

            for (int i = 0; i < supportedABIS.length; ++i) {
                if (i > 0) {
                    sb.append(',');
                }

                sb.append(supportedABIS[i]);
            }
        }
        else {
            sb.append(Build.CPU_ABI);

            if (!TextUtils.isEmpty(Build.CPU_ABI2)) {
                sb.append(',');
                sb.append(Build.CPU_ABI2);
            }
        }

        return sb.toString();
    }

    /**
     * Reads two desktop-mode fields on the Configuration by reflection: a static constant, read
     * through getInt on the class, and the instance field of the current configuration. The method
     * returns true when the two are equal. On devices without these fields, getField throws
     * NoSuchFieldException, which is logged, and the result is false. The method also returns
     * false below Nougat or when there is no context.
     */
    public static boolean isSamsungDexEnabled() {
        if (!AndroidVersion.isNougatOrAbove()) {
            return false;
        }

        final Context context = AppContext.getContext();

        if (context != null) {
            try {
                Configuration config = context.getResources().getConfiguration();
                Class configClass = config.getClass();

                if (configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass) == configClass.getField("semDesktopModeEnabled").getInt(config)) {
                    return true;
                }
            } catch (Exception e) {
                Logger.exception(e, "An exception occured while checking Samsung DeX. Details: {0}", new Object[]{ e.getMessage() });
            }
        }

        return false;
    }


    /**
     * Scans the Error enum linearly. An unknown code maps to NONE, never to null. If two constants
     * share a code, the one declared first wins.
     */
    public static com.velvetec.client.Error errorFromCode(final int code) {
        for (com.velvetec.client.Error error : com.velvetec.client.Error.values()) {
            if (error.getCode() == code) {
                return error;
            }
        }

        return com.velvetec.client.Error.NONE;
    }


    /**
     * Always throws and never returns normally. The exception carries the PERMISSIONS_NOT_GRANTED
     * constant together with that constant's own message.
     */
    public static void throwPermissionNotGranted() throws PermissionNotGrantedException {
        com.velvetec.client.Error error = com.velvetec.client.Error.PERMISSIONS_NOT_GRANTED;

        throw new PermissionNotGrantedException(error, error.getMessage());
    }


    /**
     * Reads the stream line by line with the platform default charset and appends "\n" after each
     * line. CRLF endings therefore become LF, and any non-empty result ends with a newline. The
     * stream is closed in finally even when a read fails, and the text read up to that point is
     * returned. A null stream gives null, and an empty stream gives "".
     */
    public static String streamToString(InputStream stream) {
        if (stream == null) {
            return null;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
        }
        catch (IOException e) {
            Logger.exception(e, "An exception occured while converting a stream to string. Details: {0}", new Object[]{ e.getMessage() });
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException e) {
                Logger.exception(e, "An exception occured while converting a stream to string. Details: {0}", new Object[]{ e.getMessage() });
            }
        }

        return builder.toString();
    }


    /**
     * The case-sensitive prefix test stops the manufacturer from appearing twice when the model
     * already starts with it. For example, manufacturer "acme" with model "P9" gives "Acme P9",
     * while model "acme P9" is returned alone as "Acme P9". Only the first letter is capitalized.
     */
    public String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }

        return capitalize(manufacturer) + " " + model;
    }


    public String getTimeZoneString() {
        return getTimeZoneOffsetString();
    }


    /**
     * The offset includes daylight saving in force at this moment and is converted to fractional
     * hours. The whole hours are truncated toward zero, and the minutes come from the absolute
     * fractional part. For +5.5 h this gives 5 and 30, so "UTC+05:30". For -3.5 h it gives -3 and
     * 30, and %03d counts the sign in its width, so "UTC-03:30".
     */
    private String getTimeZoneOffsetString() {
        TimeZone tz = TimeZone.getDefault();
        float offset = tz.getOffset(new Date().getTime()) / (1000.0f * 60.0f * 60.0f);
        int offsetInt = (int)offset;
        int offsetInMinutes = (int)(60 * (Math.abs(offset) - Math.abs(offsetInt)));

        return (offset < 0.0)
            ? String.format(Locale.US, "UTC%03d:%02d", offsetInt, offsetInMinutes)
            : String.format(Locale.US, "UTC+%02d:%02d", offsetInt, offsetInMinutes);
    }


    /**
     * Null and empty inputs both give "". Only the first character is upper-cased and the rest is
     * left unchanged, so "pixel XL" becomes "Pixel XL".
     */
    protected String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }

        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }
        else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    public String getAndroidVersionString() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Applies the four-slot split in parseVersionParts to the running release string.
     */
    public String[] getVersionParts() {
        return parseVersionParts(Build.VERSION.RELEASE);
    }

    /**
     * Tests only that an active network exists, not that it is connected. isNetworkConnected also
     * checks the connection state.
     */
    public boolean hasActiveNetwork() {
        return ((ConnectivityManager)AppContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
    }


    /**
     * Returns {algorithm, digest}, and both slots stay "" on any failure. Only the first signing
     * certificate of this app is used. Its DER encoding is hashed with the digest named in the
     * certificate's signature algorithm and then encoded by ByteEncoder with the false flag.
     */
    public static String[] getApkSignature() {
        String[] sigAttrs = { "", "" };

        try {
            Context context = AppContext.getContext();
            final PackageManager pm = context.getPackageManager();
            final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            final byte[] pk = pi.signatures[0].toByteArray();
            final ByteArrayInputStream is = new ByteArrayInputStream(pk);
            final X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("").generateCertificate(is);

            // Takes the digest name from the text before "with": "SHA256withRSA" becomes
            // "sha256withrsa", then "sha256", then "SHA256".
            String sigAlg = cert.getSigAlgName().toLowerCase().split("with")[0].toUpperCase();

            final MessageDigest digest = MessageDigest.getInstance(sigAlg);
            byte[] int8Signature = digest.digest(cert.getEncoded());
            String signature = ByteEncoder.encode(int8Signature, false);

            sigAttrs[0] = sigAlg;
            sigAttrs[1] = signature;
        }
        catch (Exception e) {
            e.printStackTrace();

            Logger.exception(e, "Couldn't get APK signature. Details: {0}", new Object[]{ e.getMessage() });
        }

        return sigAttrs;
    }


    /**
     * Returns false below API 18, where BluetoothManager is not available. hasAllPermissions
     * checks only that the manifest declares both permissions, not that they are granted at
     * runtime. After that check, both the manager and the adapter must exist and the adapter must
     * be on.
     */
    public static boolean isBluetoothEnabled(Context context) {
        if (!AndroidVersion.isJellyBeanMr2OrAbove()) {
            return false;
        }

        if (hasAllPermissions(context, new String[]{ "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN" })) {
            BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                return false;
            }

            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        }

        Logger.debug("Not found BLUETOOTH and BLUETOOTH_ADMIN permissions");

        return false;
    }

    // Runs a listing command on the path and interprets the first output line
    private static boolean fileExistsViaLs(String fullPath) throws Exception {
        // Rejects paths that contain whitespace or that lie outside external storage. The command
        // line then carries one argument confined to that tree, and the caller falls back to
        // File.exists.
        if (!isListablePath(fullPath)) {
            throw new Exception("Path can not be checked by ls command");
        }

        // The leading slash is stripped before the path is appended to the command prefix.
        String path = fullPath.startsWith("/") ? fullPath.substring(1) : fullPath;

        Process p = Runtime.getRuntime().exec("" + path);
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));

        // Only the first line of standard output is examined. The process is waited on only after
        // that line has been read.
        String grepRes = in.readLine();

        p.waitFor();

        in.close();

        // A listing header or a permission-denied line both mean the path exists, and a not-found
        // line means it does not. Any other text throws so the caller can fall back. An empty
        // output makes readLine return null, so startsWith throws a NullPointerException, and the
        // caller treats that as a fallback too.
        if (grepRes.startsWith("total") || grepRes.endsWith("Permission denied")) {
            return true;
        }
        else if (grepRes.contains("No such file or directory")) {
            return false;
        }

        throw new Exception("Unexpected case when checking file existence by ls command");
    }

    /**
     * Canonicalizing both paths resolves ".." and symbolic links before the prefix test. The
     * separator is appended to the base so that a base of "/storage/emulated/0" does not accept
     * "/storage/emulated/01".
     */
    private static boolean isListablePath(String fullPath) throws IOException {
        for (int i = 0; i < fullPath.length(); ++i) {
            if (Character.isWhitespace(fullPath.charAt(i))) {
                return false;
            }
        }

        String base = Environment.getExternalStorageDirectory().getCanonicalPath();
        String target = new File(fullPath).getCanonicalPath();

        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * For each relative entry, the method trims it, joins it under external storage and checks it
     * with the listing first. Any exception from that check falls back to File.exists. The trimmed
     * relative names are returned in input order. A null or empty array gives an empty list.
     * Elements must be non-null, because trim is called on each one outside the try.
     */
    public static List<String> getExistingPaths(String[] pathsToCheck) {
        List<String> pathsToReturn = new LinkedList<>();

        String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();

        if (pathsToCheck != null && pathsToCheck.length > 0) {
            for (String path : pathsToCheck) {
                String trimmedPath = path.trim();
                String fullPath = baseDir + "/" + trimmedPath;

                try {
                    if (fileExistsViaLs(fullPath)) {
                        pathsToReturn.add(trimmedPath);
                    }
                }
                catch (Exception e) {
                    if (new File(fullPath).exists()) {
                        pathsToReturn.add(trimmedPath);
                    }
                }

            }
        }

        return pathsToReturn;
    }

    /**
     * Below Marshmallow, location permissions are granted at install time, so the result is true.
     * From Marshmallow both the fine and the coarse runtime grants are required.
     */
    public static boolean hasLocationPermission(Context context) {
        return !AndroidVersion.isMarshmallowOrAbove() || (
            context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        );
    }

    /**
     * Before Android Q there is no separate background-location permission, so the result is true.
     */
    public static boolean hasBackgroundLocationPermission(Context context) {
        return !AndroidVersion.isQOrAbove()
            || context.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the cached results of the last scan and does not start a new one. With nResults of 0,
     * any non-null list passes.
     */
    public static boolean hasMinScanResults(int nResults) {
        WifiManager wifiManager = (WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            List<ScanResult> scanResults = wifiManager.getScanResults();

            return scanResults != null && scanResults.size() >= nResults;
        }

        return false;
    }


    /**
     * Returns {flag, host, port}. The JVM http.proxyHost and http.proxyPort properties take
     * priority. The default proxy from ConnectivityManager is consulted only from Marshmallow, and
     * only when the host property is empty.
     */
    public static String[] getProxyInfo(Context context) {
        String[] proxyInfo = { "0", "", "" };

        String hostNameP = System.getProperty("http.proxyHost");
        String portP = System.getProperty("http.proxyPort");

        if (TextUtils.isEmpty(hostNameP) && AndroidVersion.isMarshmallowOrAbove()) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ProxyInfo proxy = manager.getDefaultProxy();

            if (proxy != null) {
                hostNameP = proxy.getHost();
                portP = proxy.getPort() + "";
            }
        }

        proxyInfo[1] = hostNameP == null ? "" : hostNameP;
        proxyInfo[2] = portP == null ? "" : portP;

        // The flag is "1" only when a host is known. Otherwise host and port are both cleared, so
        // a port without a host is never reported. For example, host "proxy" with port 8080 gives
        // {"1","proxy","8080"}.
        proxyInfo[0] = (TextUtils.isEmpty(proxyInfo[1]) == false) ? "1" : "0";
        if (proxyInfo[0].equals("0")) {
            proxyInfo[1] = "";
            proxyInfo[2] = "";
        }

        return proxyInfo;
    }

    /**
     * Looks up ro.build.selinux in three steps: a JVM property, then the first line printed by
     * getprop, then SystemProperties.get through reflection. Each later step runs only while the
     * value is still empty. The result is true only when the value trims to "1", so a value that
     * cannot be found gives false.
     */
    public static boolean isSelinuxEnforcing() {
        String selinuxValue = System.getProperty("ro.build.selinux");

        if (TextUtils.isEmpty(selinuxValue)) {
            try {
                Process process = Runtime.getRuntime().exec("getprop " + "ro.build.selinux");
                BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = input.readLine();

                try {
                    input.close();
                }
                catch (Exception ignored) {}

                selinuxValue = TextUtils.isEmpty(line) ? "" : line.trim();
            }
            catch (Exception ignored) {}
        }

        if (TextUtils.isEmpty(selinuxValue)) {
            try {
                Class clz = Class.forName("android.os.SystemProperties");
                Method mtd = clz.getMethod("get", String.class);

                selinuxValue = (String) mtd.invoke(null, "ro.build.selinux");
            }
            catch (Exception ignored) {}
        }

        return selinuxValue != null && selinuxValue.trim().equals("1");
    }

    /**
     * Calls a private no-argument getEnvironmentPrivate on the task's own class. getDeclaredMethod
     * does not search superclasses, so a method inherited from a parent is not found and "" is
     * returned. A null task, a missing method, or a result that is not a String all fail inside
     * the try, get logged, and give "".
     */
    public static String getEnvironmentName(Object task) {
        String env = "";

        try {
            Class<?> clazz = Class.forName(task.getClass().getName());

            Method mtd = clazz.getDeclaredMethod("getEnvironmentPrivate");
            mtd.setAccessible(true);

            Object value = mtd.invoke(task);
            env = value != null ? (String)value : "";
        }
        catch (Exception e) {
            Logger.exception(e, "An exception occurred while extracting environment. Details: {0}", new Object[]{ e.getMessage() });
        }

        return env;
    }


    /**
     * flags are android.util.Base64 flags, and the encoded bytes become a String in the platform
     * default charset. Any failure gives "".
     */
    public static String base64Encode(byte[] data, int flags) {
        String encoded = "";

        try {
            encoded = new String(Base64.encode(data, flags));
        }
        catch (Exception e) {
            // ignored
        }

        return encoded;
    }


    /**
     * Does nothing for a null or empty map. Otherwise it forwards the "client_id" and
     * "gc_transaction" values, passing null for any key that is absent.
     */
    public void applyClientParams(HashMap<String, String> clientParams) {
        if (clientParams != null && clientParams.size() > 0) {
            setClientId(clientParams.get("client_id"));
            setGcTransaction(clientParams.get("gc_transaction"));
        }
    }

    public void setClientId(String clientId) {
    }

    public void setGcTransaction(String transaction) {
    }

    public String getSdkVersionString() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }


    /**
     * Android's JSONObject.put removes the key when the value is null, so a Build field that is
     * null is left out of the output. The catch is there only because put declares the checked
     * JSONException.
     */
    public static String getBuildInfoJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("board", Build.BOARD);
            json.put("bootloader", Build.BOOTLOADER);
            json.put("brand", Build.BRAND);
            json.put("device", Build.DEVICE);
            json.put("fingerprint", Build.FINGERPRINT);
            json.put("hardware", Build.HARDWARE);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("product", Build.PRODUCT);
            json.put("tags", Build.TAGS);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }


    public static String getBuildFingerprintString() {
        return String.format("",
            Build.FINGERPRINT,
            Build.BOARD,
            Build.BOOTLOADER,
            Build.BRAND,
            Build.DEVICE,
            Build.HARDWARE,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.PRODUCT,
            Build.TAGS
        );
    }


    /**
     * Reports whether the Wi-Fi radio is switched on, not whether it is connected. A missing
     * service gives false.
     */
    public static boolean isWifiEnabled() {
        WifiManager wm = (WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE);

        return wm != null && wm.isWifiEnabled();
    }

    /**
     * Examines only the default network. If Wi-Fi is connected but another network is the default,
     * the result is false.
     */
    public static boolean isWifiConnected() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getActiveNetworkInfo();

            if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
                return mWifi.isConnected();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Maps a connected default network to "cellular" or "wifi". Other types, a disconnected
     * network, or no network give "". With no network, the null info throws inside the try.
     */
    public static String getActiveNetworkType(Context context) {
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            if (activeNetworkInfo.isConnected()) {
                int type = activeNetworkInfo.getType();

                if (type == ConnectivityManager.TYPE_MOBILE) {
                    return "cellular";
                }

                if (type == ConnectivityManager.TYPE_WIFI) {
                    return "wifi";
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * A checkPermission result of 0 is PERMISSION_GRANTED. The method returns whatever startScan
     * reports. It returns false when the permission is missing or the context is null. It also
     * returns false on any exception, including a null AppContext, which fails at
     * getApplicationContext inside the try.
     */
    public static boolean startWifiScan() {
        try {
           Context context = AppContext.getContext().getApplicationContext();

           if (context != null) {
               if (context.checkPermission(android.Manifest.permission.CHANGE_WIFI_STATE, android.os.Process.myPid(), android.os.Process.myUid()) == 0) {
                   WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

                   return wifiManager.startScan();
               }
               else {
                   Logger.error("Scan wifi error. Details: " + android.Manifest.permission.CHANGE_WIFI_STATE + " was not granted.");
               }
           }
           else {
               Logger.error("Can not scan wifi. Details: null Context");
           }
        }
        catch (Exception e) {
            Logger.error("Scan wifi error. Details: " + e.getMessage());
        }

        return false;
    }

    /**
     * Returns null, after logging, when the service is missing or the call fails.
     */
    public static WifiInfo getWifiConnectionInfo() {
        try {
            return ((WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        }
        catch (Exception e) {
            Logger.exception(e, "Couldn't get Wifi connection information {0}", new Object[]{ e.getMessage() });
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Returns the given receiver, or else a one-shot receiver. After the first intent that has
     * extras, the one-shot receiver ORs the "connected" extra into
     * LocationXmlBuilder.usbConnected, so the flag only ever turns on, never off. It then
     * unregisters itself. Unregister failures, such as the receiver already being removed, are
     * ignored.
     */
    public static BroadcastReceiver ensureReceiver(BroadcastReceiver receiver) {
        return receiver != null ? receiver : new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getExtras() != null) {
                    LocationXmlBuilder.usbConnected = LocationXmlBuilder.usbConnected || intent.getExtras().getBoolean("connected");

                    try {
                        context.unregisterReceiver(this);
                    }
                    catch (Exception ignore){}
                }
            }
        };
    }

    /**
     * registerReceiver returns the current sticky USB_STATE intent. The answer therefore reflects
     * the last broadcast straight away, while the receiver stays registered for later changes. A
     * receiver made by ensureReceiver removes itself after its first update.
     */
    public static boolean isUsbConnected(BroadcastReceiver receiver) {
        Intent intent = AppContext.getContext().registerReceiver(receiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));

        if (null != intent && intent.getExtras() != null) {
            return intent.getExtras().getBoolean("connected");
        }

        return false;
    }

    /**
     * Works only from Marshmallow, because getActiveNetwork is not available earlier. Any
     * exception on the way to the interface name, such as missing link properties, leaves "".
     */
    public static String getActiveInterfaceName(Context context) {
        String name = "";

        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (AndroidVersion.isMarshmallowOrAbove()) {
                name = manager.getLinkProperties(manager.getActiveNetwork()).getInterfaceName();
            } else {
                Logger.debug("Not support getting active network with Android below 23");
            }
        } catch (Exception ignored) {
        }

        return name;
    }

    /**
     * Returns {vpnFlag, interfaces, activeInterface}. Only interfaces that are up and have
     * addresses are listed. From Lollipop the flag becomes "1" when any listed network has VPN
     * transport. Earlier releases enumerate every interface and raise the flag when a name appears
     * in getDefaultInterfaceNames. For example, Wi-Fi on wlan0 plus a VPN on tun0 gives
     * {"1","wlan0,tun0","wlan0"}.
     */
    public static String[] getNetworkInterfaceNames(Context context) {
        String[] names = { "0", "", "" };

        if (AndroidVersion.isLollipopOrAbove()) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = connectivityManager.getAllNetworks();

                for (Network network : networks) {
                    // Errors are caught per network, so one failing network skips only its own
                    // entry.
                    try {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);

                        if(linkProperties.getInterfaceName() != null) {
                            NetworkInterface networkInterface = NetworkInterface.getByName(linkProperties.getInterfaceName());

                            if (networkInterface != null && networkInterface.isUp() && !networkInterface.getInterfaceAddresses().isEmpty()) {
                                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

                                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                    if (names[0].equals("0")) {
                                        names[0] = "1";
                                    }
                                }

                                names[1] += "," + linkProperties.getInterfaceName();
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            ArrayList<String> defaultNames = getDefaultInterfaceNames();

            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (networkInterface != null) {
                        try {
                            if (networkInterface.isUp() && !networkInterface.getInterfaceAddresses().isEmpty()) {
                                if (defaultNames.contains(networkInterface.getName())) {
                                    if (names[0].equals("0")) {
                                        names[0] = "1";
                                    }
                                }

                                names[1] += "," + networkInterface.getName();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (SocketException se) {
                se.printStackTrace();
            }
        }

        // Names are added with a leading comma, and this removes the first one.
        if (names[1].startsWith(",")) {
            names[1] = names[1].replaceFirst(",", "");
        }

        names[2] = DeviceInfo.getActiveInterfaceName(context);

        return names;
    }

    /**
     * Uses the JVM property when it is set. Otherwise it returns the trimmed first line from
     * getprop, or "" when that line is empty. If the subprocess fails, the method falls through
     * and returns the empty property value.
     */
    public static String getAdbTcpPort() {
        String result = "";
        String port = System.getProperty("service.adb.tcp.port", "");

        if (TextUtils.isEmpty(port)) {
            try {
                Process process = Runtime.getRuntime().exec("getprop " + "service.adb.tcp.port");
                BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = input.readLine();

                try {
                    input.close();
                }
                catch (Exception ignored) {}

                if (TextUtils.isEmpty(line)) {
                    return result;
                }

                return line.trim();
            }
            catch (Exception ignored) {}
        }

        result = port;

        return result;
    }

    /**
     * Builds a new list on each call, so callers may change it safely. Matching is exact:
     * getNetworkInterfaceNames compares raw names, and getActiveInterfaceNames compares trimmed,
     * lower-cased names.
     */
    public static ArrayList<String> getDefaultInterfaceNames() {
        ArrayList<String> defaultNames = new ArrayList<>();

        defaultNames.add("pppoe-dsl");
        defaultNames.add("pppoa-dsl");
        defaultNames.add("");
        defaultNames.add("");
        defaultNames.add("");

        return defaultNames;
    }

    /**
     * Keeps only VPN interfaces from Lollipop, or only names in getDefaultInterfaceNames on
     * earlier releases. Names are trimmed and lower-cased. Duplicates are not removed, so two
     * networks sharing one interface add it twice. Errors for individual networks or interfaces
     * are ignored silently.
     */
    public static ArrayList<String> getActiveInterfaceNames(Context context) {
        ArrayList<String> interfaces = new ArrayList<>();

        if (AndroidVersion.isLollipopOrAbove()) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = connectivityManager.getAllNetworks();

                for (Network network : networks) {
                    try {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);

                        if(linkProperties.getInterfaceName() != null) {
                            NetworkInterface networkInterface = NetworkInterface.getByName(linkProperties.getInterfaceName());

                            if (networkInterface != null && networkInterface.isUp() && !networkInterface.getInterfaceAddresses().isEmpty()) {
                                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

                                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                    interfaces.add(linkProperties.getInterfaceName().trim().toLowerCase());
                                }
                            }
                        }
                    }
                    catch (Exception e) {

                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            ArrayList<String> defaultNames = getDefaultInterfaceNames();

            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (networkInterface != null) {
                        try {
                            if (networkInterface.isUp() && !networkInterface.getInterfaceAddresses().isEmpty()) {
                                String interfaceName = networkInterface.getName().trim().toLowerCase();

                                if (defaultNames.contains(interfaceName)) {
                                    interfaces.add(interfaceName);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
            catch (SocketException se) {
                se.printStackTrace();
            }
        }

        return interfaces;
    }

    /**
     * n is a window in seconds. Usage stats for the last n seconds are aggregated, and only
     * packages whose last use is strictly inside the window are kept, joined by commas. For
     * example, with n = 60 a package used 30 s ago is included and one used exactly 60 s ago is
     * not. Without usage access the map comes back empty and the result is "". Below API 22 the
     * result is also "".
     */
    public static String getRecentlyUsedApps(Context context, int n) {
        StringBuilder builder = new StringBuilder();
        String ret = "";

        if (AndroidVersion.isLollipopMr1OrAbove()) {
            long timeTo = 0;
            long timeFrom = 0;
            long diff = 0;

            UsageStatsManager manager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
            Calendar calendar = Calendar.getInstance();
            timeTo = calendar.getTimeInMillis();
            calendar.add(Calendar.SECOND, -n);
            timeFrom = calendar.getTimeInMillis();
            diff = n * 1000L;

            if (diff >= Long.MAX_VALUE) {
                diff = Long.MAX_VALUE;
            }

            Map<String, UsageStats> stats = manager.queryAndAggregateUsageStats(timeFrom, timeTo);

            if (stats != null) {
                Set<Map.Entry<String, UsageStats>> entries = stats.entrySet();

                if (entries != null) {
                    for (Map.Entry<String, UsageStats> entry : entries) {
                        if (timeTo - entry.getValue().getLastTimeUsed() < diff) {
                            builder.append(",");
                            builder.append(entry.getKey());
                        }
                    }

                    ret = builder.toString();

                    if (ret.startsWith(",")) {
                        ret = ret.replaceFirst(",", "");
                    }
                }
            }
        }

        return ret;
    }


    public static String getSecondRootIndicator() {
        return Decryptor.decrypt(new byte[] {});
    }

    public static String getFirstRootIndicator() {
        return Decryptor.decrypt(new byte[] {});
    }

    public static String[] getRootIndicators() {
        return new String[] {
            getFirstRootIndicator(),
            getSecondRootIndicator()
        };
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. The return
     * value means the settings screen was started, not that access was granted. An exception from
     * startActivity is not caught.
     */
    public static boolean showUsageAccessSettings(Context context) {
        if (AndroidVersion.isLollipopOrAbove()) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            return true;
        }
        else {
            Logger.info("Only support show app usage settings from Lollipop");
        }

        return false;
    }

    /**
     * Checks only that the manifest requests PACKAGE_USAGE_STATS, compared without regard to case.
     * It does not check that the access is granted; hasUsageStatsAccess does that.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;

        boolean hasPermission = false;

        AndroidVersion.isMarshmallowOrAbove();

        try {
            packageInfo = packageManager.getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);

            if (packageInfo.requestedPermissions != null) {
                for (String permission : packageInfo.requestedPermissions) {
                    if (android.Manifest.permission.PACKAGE_USAGE_STATS.equalsIgnoreCase(permission)) {
                        hasPermission = true;

                        break;
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Logger.error("Can not check AppUsages permission added. Details: " + e.getMessage());
        }

        return hasPermission;
    }

    /**
     * Only MODE_ALLOWED counts. MODE_DEFAULT, ignored and errored modes all give false, and so
     * does any release below API 22.
     */
    public static boolean hasUsageStatsAccess(Context context) {
        if (AndroidVersion.isLollipopMr1OrAbove()) {
            AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);

            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());

            return mode == AppOpsManager.MODE_ALLOWED;
        }

        return false;
    }

    /**
     * Returns {debugCert, debuggable, debuggerAttached}. The first slot is set while iterating
     * over the signatures, and the loop stops at the first certificate whose issuer name contains
     * every entry of debugCertificateNames, ignoring case. If certificate handling throws before
     * the first assignment, that slot stays "", so "" should be read as unknown, not "0". The
     * other two slots are always filled.
     */
    public static String[] getSignatureDebugFlags(Context context) {
        String[] flags = { "", "", "" };

        String[] debugCertificateNames = { "CN=Android Debug", "O=Android", "" };
        boolean isDebug = false;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            final CertificateFactory cf = CertificateFactory.getInstance("");

            for (Signature signature : packageInfo.signatures) {
                final ByteArrayInputStream inStream = new ByteArrayInputStream(signature.toByteArray());
                final X509Certificate certificate = (X509Certificate) cf.generateCertificate(inStream);
                final String certificateDN = certificate.getIssuerDN().getName();

                if (certificateDN != null) {
                    String lowerCaseDN = certificateDN.toLowerCase();

                    if (lowerCaseDN.contains(debugCertificateNames[0].toLowerCase()) &&
                        lowerCaseDN.contains(debugCertificateNames[1].toLowerCase()) &&
                        lowerCaseDN.contains(debugCertificateNames[2].toLowerCase()))
                    {
                        isDebug = true;
                    }
                }

                flags[0] = isDebug ? "1" : "0";

                if (isDebug) {
                    break;
                }
            }
        }
        catch (Exception e) {
            Logger.debug("Can not get debug signature. Details: " + e.getMessage());
        }

        flags[1] = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "1" : "0";
        flags[2] = Debug.isDebuggerConnected() ? "1" : "0";

        return flags;
    }

    /**
     * Only SUCCESS counts. Every other status, such as an update being required, is reported as
     * unavailable.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Returns the installed services package's versionName, which may itself be null. When the
     * package cannot be read, the literal fallback string is returned instead.
     */
    public static String getGooglePlayServicesVersion() {
        Context context = AppContext.getContext();
        String versionName;

        try {
            versionName = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
        }
        catch (Exception e) {
            e.printStackTrace();

            Logger.exception(e, "Coudln't get Google Play Services version. Details: {0}", new Object[]{ e.getMessage() });
            versionName = "Unknow";
        }

        return versionName;
    }

    /**
     * Both branches measure time since boot, including deep sleep. From API 17 the nanosecond
     * clock is truncated to whole milliseconds.
     */
    public static long getElapsedRealtimeMillis() {
        return AndroidVersion.isJellyBeanMr1OrAbove()
                ? TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos())
                : SystemClock.elapsedRealtime();
    }

    // Stores the value under the key "<baseName>@<seq>" together with its name and sequence number
    public static void storeSequentialMap(Map<String, Map<String, Object>> mapStore, String baseName, int seq, long value) {
        // Example: baseName "scan" with seq 2 gives the key and name "scan@2", and seq is stored
        // boxed as Integer.
        String key = baseName + "@" + seq;

        // An existing entry is updated in place, so any other fields stored in it earlier are
        // kept.
        Map<String, Object> m = mapStore.get(key);

        if (m == null) {
            m = new LinkedHashMap<>();
        }

        m.put("name", key);
        m.put("seq", seq);
        // A value of zero or less is stored as an empty string instead of a number. getStoredLong
        // reads back only Long values, so such a value comes back as 0.
        m.put("", value > 0L ? value : "");

        mapStore.put(key, m);
    }

    /**
     * Works like storeSequentialMap without a sequence number: the event name itself is the key,
     * and an existing entry is reused.
     */
    public static void recordTimestamp(Map<String, Map<String, Object>> mapStore, String eventName, long ts) {
        Map<String, Object> m = mapStore.get(eventName);

        if (m == null) {
            m = new LinkedHashMap<>();
        }

        m.put("name", eventName);
        m.put("", ts > 0L ? ts : "");

        mapStore.put(eventName, m);
    }

    /**
     * Returns the same elapsed-realtime value that it stored, so the caller can use it without
     * reading the map again.
     */
    public static long recordCurrentTime(Map<String, Map<String, Object>> mapStore, String eventName) {
        final long ts = getElapsedRealtimeMillis();

        recordTimestamp(mapStore, eventName, ts);

        return ts;
    }

    /**
     * Returns 0 when the key is absent or the stored value is not a Long, including the
     * empty-string marker.
     */
    public static long getStoredLong(Map<String, Map<String, Object>> mapStore, String key) {
        long ts = 0L;

        Map<String, Object> m = mapStore.get(key);

        // An empty string stands for a timestamp that was zero or less.
        if (m != null && m.get("") instanceof Long) {
            ts = (Long) m.get("");
        }

        return ts;
    }

    /**
     * isFromMockProvider needs API 18, so earlier releases always give false. A null map or null
     * locations are skipped, and the first mock location found returns true.
     */
    public static boolean hasMockLocation(Map<String, Location> locationInfoMap) {
        if (AndroidVersion.isJellyBeanMr2OrAbove()) {
            if (locationInfoMap == null) {
                return false;
            }

            for (Location location : locationInfoMap.values()) {
                if (location != null && location.isFromMockProvider()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Walks every sample of every history with a raw iterator. Elements must be LocationSample or
     * the cast throws. Null histories, samples and locations are skipped.
     */
    public static boolean hasMockLocationSamples(Map<String, LocationHistory> historyMap) {
        if (AndroidVersion.isJellyBeanMr2OrAbove()) {
            if (historyMap == null) {
                return false;
            }

            for (LocationHistory history : historyMap.values()) {
                if (history != null) {
                    Iterator iter = history.iterator();

                    if (iter != null) {
                        while (iter.hasNext()) {
                            LocationSample sample = (LocationSample) iter.next();

                            if (sample != null) {
                                Location location = sample.getLocation();

                                if (location != null && location.isFromMockProvider()) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Each package name is prefixed with the separator, and the first separator is cut off at the
     * end. For example, with ";" and packages a and b, ";a;b" becomes "a;b".
     */
    public static String getInstalledAppNames(String separator) {
        PackageManager pm = AppContext.getContext().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        StringBuilder sb = new StringBuilder();

        for (ApplicationInfo packageInfo : packages) {
            sb.append(separator).append(packageInfo.packageName);
        }

        return sb.toString().substring(separator.length());
    }

    public static String getDnsServers(Context context) {
        String serverList = "";

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

            if (dhcpInfo != null) {
                serverList = intToIpString(dhcpInfo.dns1) + ", " + intToIpString(dhcpInfo.dns2);
            }
        }
        catch (Exception e) {
            // nothing
        }

        return serverList;
    }

    public static String intToIpString(int ipAddress) {
        return (ipAddress & 0xFF) + "." +
            ((ipAddress >> 8) & 0xFF) + "." +
            ((ipAddress >> 16) & 0xFF) + "." +
            (ipAddress >> 24 & 0xFF);
    }

    /**
     * Trims only the whole text, not each piece. split drops trailing empty pieces, and an empty
     * text yields one empty element. Null gives an empty array.
     */
    public static String[] splitTrimmed(String text, String regex) {
        if (text != null) {
            return text.trim().split(regex);
        }

        return new String[0];
    }

    /**
     * Returns {packageName, versionCode, versionName}. When the package info cannot be read, the
     * two version slots stay "". Concatenating with "" turns a null versionName into the text
     * "null".
     */
    public static String[] getAppVersionInfo(Context context) {
        String[] appInfo = { "", "", "" };

        Context applicationContext = context.getApplicationContext();
        appInfo[0] = "" + applicationContext.getPackageName();

        PackageInfo packageInfo;

        try {
            packageInfo = applicationContext.getPackageManager().getPackageInfo(appInfo[0], PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            Logger.debug("Can not get application info. Details: " + e.getMessage());
            packageInfo = null;
        }

        if (packageInfo != null) {
            appInfo[1] = "" + packageInfo.versionCode;
            appInfo[2] = "" + packageInfo.versionName;
        }

        return appInfo;
    }

    /**
     * Returns null, not an empty list, when there are no cached results. ScanResult.timestamp is
     * in microseconds since boot, so dividing by 1000 and subtracting from elapsedRealtime gives
     * the age in milliseconds. Below API 17 the age is left at Integer.MAX_VALUE. BSSIDs are
     * upper-cased with an English locale so the hex letters do not depend on the device locale.
     */
    public static List<GeofenceEvent> getScanResultList() {
        List<ScanResult> scanResultList = ((WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE)).getScanResults();

        if (scanResultList == null || scanResultList.size() == 0) {
            return null;
        }

        List<GeofenceEvent> result = new ArrayList<>();

        for (ScanResult sr : scanResultList) {
            long age = Integer.MAX_VALUE;

            if (AndroidVersion.isJellyBeanMr1OrAbove()) {
                age = SystemClock.elapsedRealtime() - (sr.timestamp / 1000);
            }

            GeofenceEvent event = new GeofenceEvent(
                sr.BSSID.toUpperCase(Locale.ENGLISH),
                sr.level,
                age,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                sr.frequency,
                sr.SSID
            );

            result.add(event);
        }

        return result;
    }

    /**
     * Each pass takes the text from the first match of b up to and including the next END marker.
     * It removes every copy of that text from the remaining chain, so the next pass reaches the
     * following certificate, and collects it. A certificate that appears twice is therefore
     * returned once. The loop ends when either marker is no longer found.
     */
    public static List<String> extractPemCertificates(String certificateChain) {
        final String b = "";
        final String e = "-----END CERTIFICATE-----";
        final int l = e.length();

        List<String> certificates = new ArrayList<>();
        int b0 = 0;

        while ((b0 = certificateChain.indexOf(b)) != -1) {
            int e0 = certificateChain.indexOf(e);

            if (e0 == -1) {
                break;
            }

            String certificate = certificateChain.substring(b0, e0 + l);
            certificateChain = certificateChain.replace(certificate, "");

            certificates.add(certificate);
        }

        return certificates;
    }

    /**
     * Strings become bytes in the platform default charset. Certificates that fail to parse are
     * logged and skipped, so the result may be shorter than the input while keeping its order. A
     * null or empty list gives an empty result.
     */
    public static List<X509Certificate> parseCertificates(List<String> certificateStrings) {
        List<X509Certificate> certificates = new ArrayList<>();

        if (certificateStrings != null && certificateStrings.size() > 0) {
            for (String certificateString : certificateStrings) {
                try {
                    certificates.add((X509Certificate) CertificateFactory
                                .getInstance("")
                                    .generateCertificate(
                                            new ByteArrayInputStream(certificateString.getBytes())
                                    )
                    );
                } catch (CertificateException e) {
                    Logger.exception(e, "Couldn't generate certificate from a stream. Details: {0}.", new Object[]{ e.getMessage() });
                }
            }
        }

        return certificates;
    }

    /**
     * Starts with the display metrics, which can leave out system decorations. Below API 17 the
     * raw size is read through hidden getters by reflection; from API 17 getRealSize gives the
     * full panel size. If either reflective call fails, the metrics values are kept.
     */
    public static Point getScreenSize() {
        Display display = ((WindowManager) AppContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        int w = dm.widthPixels;
        int h = dm.heightPixels;

        if (!AndroidVersion.isJellyBeanMr1OrAbove()) {
            try {
                w = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                h = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            }
            catch (Exception e) {
                Logger.exception(e, "An exception occured while getting a screen resolution (API >= 14, SDK_INT < 17). Details: {0}", new Object[]{ e.getMessage() });
            }
        }

        if (AndroidVersion.isJellyBeanMr1OrAbove()) {
            try {
                Point size = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, size);

                w = size.x;
                h = size.y;
            }
            catch (Exception e) {
                Logger.exception(e, "An exception occured while getting a screen resolution (API >= 17). Details: {0}", new Object[]{ e.getMessage() });
            }
        }

        return new Point(w, h);
    }

    /**
     * Returns 0 when there is no context or the resources cannot be read.
     */
    public static int getScreenDensity() {
        Context context = AppContext.getContext();

        if (context != null) {
            try {
                return context.getResources().getDisplayMetrics().densityDpi;
            }
            catch (Exception e) {
                Logger.exception(e, "An exception occured while getting a screen density. Details: {0}", new Object[]{ e.getMessage() });

                return 0;
            }
        }

        return 0;
    }

    /**
     * When the service is missing or the call fails, modeType stays 0, which is
     * UI_MODE_TYPE_UNDEFINED, and it is mapped to "undefined".
     */
    public static String getUiModeType() {
        UiModeManager uiModeManager = (UiModeManager) AppContext.getSystemService(Context.UI_MODE_SERVICE);
        int modeType = 0;

        if (uiModeManager != null) {
            try {
                modeType = uiModeManager.getCurrentModeType();
            }
            catch (Exception e) {
                Logger.exception(e, "An exception occured while getting a screen density. Details: {0}", new Object[]{ e.getMessage() });
            }
        }

        return uiModeName(modeType);
    }

    /**
     * Codes not listed, including UI_MODE_TYPE_UNDEFINED, map to "undefined".
     */
    private static String uiModeName(int modeType) {
        String name;

        switch (modeType) {
            case Configuration.UI_MODE_TYPE_NORMAL:
                name = "normal";
                break;
            case Configuration.UI_MODE_TYPE_DESK:
                name = "desk";
                break;
            case Configuration.UI_MODE_TYPE_CAR:
                name = "";
                break;
            case Configuration.UI_MODE_TYPE_TELEVISION:
                name = "television";
                break;
            case Configuration.UI_MODE_TYPE_APPLIANCE:
                name = "appliance";
                break;
            case Configuration.UI_MODE_TYPE_WATCH:
                name = "watch";
                break;
            case Configuration.UI_MODE_TYPE_VR_HEADSET:
                name = "vr_headset";
                break;
            default:
                name = "undefined";
                break;
        }

        return name;
    }

    /**
     * Unlike getDeviceModelName, this neither capitalizes nor removes a manufacturer that the
     * model already repeats.
     */
    public static String getManufacturerAndModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Checks the permissions the manifest declares, not runtime grants. The app must request at
     * least one permission for any result to be true, so an empty permissions array passes only in
     * that case. If the package lookup fails, the failure is logged and the result is false.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

            String[] requestedPermissions = packageInfo != null ? packageInfo.requestedPermissions : null;

            if (requestedPermissions != null && requestedPermissions.length > 0) {
                List<String> requestedPermissionsList = new ArrayList<>(Arrays.asList(requestedPermissions));
                List<String> requiredPermissionsList = Arrays.asList(permissions);

                if (requestedPermissionsList.containsAll(requiredPermissionsList)) {
                    return true;
                }
            }
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            Logger.warn("NameNotFoundException occur. Details: " + nnfe.getMessage());
        }

        return false;
    }

    /**
     * Returns null when no context is available.
     */
    public static String getAndroidId() {
        Context context = AppContext.getContext();

        if (context != null) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return null;
    }

    /**
     * Looks only at entries owned by the "com.android.shell" user, compared without regard to
     * case. The command line is split on ':' and its last part is compared with processName,
     * ignoring case. A line such as "com.example:remote" therefore matches "remote". A command
     * line without a colon never matches.
     */
    public static boolean isShellProcessMatch(List<ProcessSnapshot.ProcessEntry> processEntries, String processName) {
        boolean result = false;

        for (ProcessSnapshot.ProcessEntry entry : processEntries) {
            String entryUser = entry.getUser();

            if (entryUser != null && entryUser.trim().equalsIgnoreCase("com.android.shell")) {
                String commandLine = entry.getCommandLine();

                if (commandLine != null) {
                    String[] lineParts = commandLine.split(":");

                    if (lineParts.length > 1 && lineParts[lineParts.length - 1].trim().equalsIgnoreCase(processName)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Picks the source by release. From Oreo the result is an empty list. On Nougat it is the
     * process names of running services; a SecurityException makes it empty, and names may repeat.
     * On Marshmallow it is the DefaultProcessNames list. Older releases use running app processes
     * only when more than one is returned, and otherwise fall back to DefaultProcessNames.
     */
    public static List<String> getRunningProcessNames() {
        if (AndroidVersion.isOreoOrAbove()) {
            return new ArrayList<>();
        }
        else if (AndroidVersion.isNougatOrAbove()) {
            List<String> processNames = new ArrayList<>();

            ActivityManager activityManager = (ActivityManager) AppContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> servicesList = null;

            try {
                servicesList = activityManager.getRunningServices(Integer.MAX_VALUE);
            }
            catch (SecurityException e) {
                e.printStackTrace();
            }

            if (servicesList != null) {
                for (ActivityManager.RunningServiceInfo process : servicesList) {
                    processNames.add(process.process);
                }
            }

            return processNames;
        }
        else if (AndroidVersion.isMarshmallowOrAbove()) {
            return DefaultProcessNames.getProcessNames();
        }
        else {
            ActivityManager activityManager = (ActivityManager) AppContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

            if (procInfos != null && procInfos.size() > 1) {
                List<String> processNames = new ArrayList<>();

                for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                    processNames.add(procInfo.processName);
                }

                return processNames;
            }
        }

        return DefaultProcessNames.getProcessNames();
    }

    /**
     * Returns the list itself when it is shorter than n. Otherwise it returns a subList view
     * backed by the list, so later changes to the list show through. n = 0 gives an empty view.
     */
    public static List<String> lastN(List<String> list, int n) {
        return list.size() < n ? list : list.subList(list.size() - n, list.size());
    }

    /**
     * Every installed package is checked for a mock-location permission, regardless of the other
     * arguments. A full app entry is built only when tracing is enabled, and with "SYSTEM" only
     * for apps flagged as system apps. Entries are added in the order getInstalledPackages returns
     * them.
     */
    public static ScanReport getInstalledPackageReport(
        String type,
        boolean getInstaller,
        String permission,
        boolean filterByPermssion,
        boolean getSignature
    ) {
        final ScanReport scanReportResult = new ScanReport();
        final boolean isFullApkTrace = !TextUtils.isEmpty(permission);
        final boolean traceType = "ALL".equalsIgnoreCase(type) || "SYSTEM".equalsIgnoreCase(type);
        // Example: type "USER" disables tracing, so only the mock-location list is filled. Type
        // "ALL" with no permission list and filterByPermssion true also disables it. Type "ALL"
        // with filterByPermssion false reports every app.
        final boolean isTraceEnabled = traceType && (isFullApkTrace || !filterByPermssion);
        final boolean isSystemReported = "SYSTEM".equalsIgnoreCase(type);

        final Context context = AppContext.getContext();
        final PackageManager pm = context.getPackageManager();

        int flags = PackageManager.GET_PERMISSIONS;

        if (getSignature) {
            // From Pie, GET_SIGNING_CERTIFICATES fills signingInfo in place of the older
            // signatures field. This flag has to match the field read further down.
            flags |= (AndroidVersion.isPieOrAbove() ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        }

        List<PackageInfo> packageInfos = pm.getInstalledPackages(flags);

        for (PackageInfo packageInfo : packageInfos) {
            final ApplicationInfo appInfo = packageInfo.applicationInfo;
            final String[] permissions = packageInfo.requestedPermissions;

            if (permissions != null) {
                for (String permitStr : permissions) {
                    // The match is a substring test, so any requested permission whose name
                    // contains either fragment counts. The first match is enough for the package.
                    if (permitStr.contains("ALLOW_MOCK_LOCATIONS") || permitStr.contains("ACCESS_MOCK_LOCATION")) {
                        scanReportResult.getMockLocationApps().add(packageInfo.packageName);

                        break;
                    }
                }
            }

            if (!isTraceEnabled) {
                continue;
            }

            final boolean isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;

            if (isSystemReported && !isSystem) {
                continue;
            }

            AppInfo appReport = new AppInfo();

            if (!TextUtils.isEmpty(permission) ) {
                int foundPermission = 0;

                StringBuilder stringBuilder = new StringBuilder();

                Set<String> permissionsToFind = new HashSet<>();
                // The permission list is split on commas without trimming, so "A, B" looks for "
                // B" and does not match B. Repeated names collapse in the set.
                Collections.addAll(permissionsToFind, permission.split(","));

                if (permissions != null) {
                    for (String permitStr : permissions) {
                        if (permissionsToFind.contains(permitStr)) {
                            if (foundPermission > 0) {
                                stringBuilder.append(",");
                            }

                            stringBuilder.append(permitStr);
                            ++foundPermission;

                            // Stops as soon as every distinct requested permission has been found.
                            // Matches are listed in the app's manifest order.
                            if (foundPermission == permissionsToFind.size()) {
                                break;
                            }
                        }
                    }
                }

                // With filterByPermssion, an app that has none of the listed permissions is left
                // out of the report entirely.
                if (filterByPermssion && foundPermission == 0) {
                    continue;
                }

                appReport.setPermissions(stringBuilder.toString());
            }

            appReport.setPackageName(appInfo.packageName);
            appReport.setType(isSystem ? "system" : "user");

            if (getInstaller) {
                String installer = pm.getInstallerPackageName(appInfo.packageName);

                if (installer != null) {
                    appReport.setInstaller(installer);
                }
            }

            if (getSignature) {
                InputStream is = null;

                try {
                    Signature[] signatures = AndroidVersion.isPieOrAbove()
                        ? packageInfo.signingInfo.getApkContentsSigners()
                        : packageInfo.signatures;

                    // Only the first signer is used. The digest is derived as in getApkSignature.
                    // If anything fails, the app is still reported, just without a signature.
                    final byte[] pk = signatures[0].toByteArray();

                    is = new ByteArrayInputStream(pk);

                    final X509Certificate cert = (X509Certificate)CertificateFactory
                        .getInstance("")
                            .generateCertificate(is);

                    String sigAlg = cert.getSigAlgName().toLowerCase().split("with")[0].toUpperCase();

                    final MessageDigest digest = MessageDigest.getInstance(sigAlg);
                    String signature = ByteEncoder.encode(digest.digest(cert.getEncoded()), false);

                    appReport.setSignatureAlgorithm(sigAlg);
                    appReport.setSignature(signature);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    if (is != null) {
                        try {
                            is.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            scanReportResult.getApps().add(appReport);
        }

        return scanReportResult;
    }

    /**
     * Produces "provider;accuracy;altitude;bearing;lat;lon;speed;timestamp;elapsedNanos;mock".
     * elapsedNanos is "0" below API 17, and mock is "0" below API 18 or for a real fix.
     */
    public static String formatLocation(Location location, long timestamp) {
        String fields = location.getProvider() + ";" + location.getAccuracy() + ";" + location.getAltitude() + ";"
            + location.getBearing() + ";" + location.getLatitude() + ";" + location.getLongitude() + ";"
            + location.getSpeed() + ";" + timestamp + ";";
        String withElapsed = fields + (AndroidVersion.isJellyBeanMr1OrAbove() ? location.getElapsedRealtimeNanos() + ";" : "0;");

        return withElapsed + (AndroidVersion.isJellyBeanMr2OrAbove() && location.isFromMockProvider() ? "1" : "0");
    }

    /**
     * Decodes with the platform default charset, which is UTF-8 on Android.
     */
    public static String bytesToString(byte[] bytes) {
        return new String(bytes);
    }

    /**
     * The key is turned into bytes with the platform default charset, while the content is
     * explicitly encoded as UTF-8. Any failure is logged and "" is returned.
     */
    public static String hmacSha256(String key, String content) {
        String result = "";

        try {
            Mac mac = Mac.getInstance("HmacSHA256");

            mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
            result = ByteEncoder.encode(mac.doFinal(content.getBytes("UTF-8")));
        }
        catch (Exception e) {
            Logger.error("Can not generate hmac. Details: " + e.getMessage());
        }

        return result;
    }

    /**
     * Keys are the trimmed feature names and values are "1" or "0". Names that are identical after
     * trimming collapse into one entry. The array must be non-null.
     */
    public static Map<String, String> getSystemFeatureMap(Context context, String[] featuresToCheck) {
        Map<String, String> checkedFeatures = new HashMap<>();

        for (String feature : featuresToCheck) {
            String trimmedFeature = feature.trim();

            checkedFeatures.put(trimmedFeature, context.getPackageManager().hasSystemFeature(trimmedFeature) ? "1" : "0");
        }

        return checkedFeatures;
    }
}
