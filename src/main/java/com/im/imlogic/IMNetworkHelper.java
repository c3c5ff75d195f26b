/*
 * Keeps one process-wide snapshot of the device's network (transport type, reachability flags,
 * Wi-Fi and mobile signal values) that callers read through getCurrentNetworkInfo, which rebuilds
 * it at most once per second unless forced. On Android P and later the snapshot comes from
 * NetworkCapabilities; on older releases it comes from NetworkInfo, and both routes end in one of
 * the two getNetworkInfo converters. After regist, the singleton receiver handles connectivity
 * broadcasts: it rewrites the cached snapshot and its expiry, stamps the change time and raises a
 * change code. Callers poll and clear that code with getAndResetNetworkChangeState. DNS server
 * lookups, a Wi-Fi RSSI query and a telephony listener that feeds mGSMStrengths are also provided.
 */
package com.im.imlogic;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.im.imcore.IMCore;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Used both as a static utility holder and as the one receiver instance registered for
 * connectivity broadcasts, so all state is static and shared by every caller.
 */
public final class IMNetworkHelper extends BroadcastReceiver {

    /**
     * Plain snapshot with public fields; a default-constructed instance has type 0, both flags
     * false and zero strengths, and it stands for "no usable network".
     */
    public static class IMNetworkInfo {
        /**
         * Set only by the getNetworkInfo converters. Observed codes are
         * ConnectivityManager.TYPE_WIFI for Wi-Fi, 2, 3 and 4 for legacy 2G, 3G and LTE subtypes,
         * and 2 for any cellular transport on the capabilities path. Other codes are TYPE_NONE for
         * an unknown subtype, 1000 plus the subtype, 2000 plus the legacy type, and 3000 to 3006
         * for other transports.
         */
        public int type;
        public boolean available;
        public boolean connected;
        /**
         * Either a dBm value from getWifiRSSI or one of its sentinel codes, captured when the
         * snapshot was built.
         */
        public int wifiStrengths;
        /**
         * Copied from mGSMStrengths when the snapshot is built, so it stays 10000 until a
         * telephony listener has reported at least once.
         */
        public int mobileStrengths;

        /**
         * Both flags must hold; on the capabilities path this means the network offers internet
         * and has been validated.
         */
        public boolean isAvailable() {
            return available && connected;
        }
    }

    /**
     * Guards only the read-and-clear of mNetworkStateChanged; the other volatile fields are
     * written without it.
     */
    public static final Object mLock = new Object();
    /**
     * Replaced wholesale by getCurrentNetworkInfo and onReceive. onReceive can leave it null,
     * which is why readers copy it into a local before use.
     */
    public static volatile IMNetworkInfo mCurrentNetworkInfo = null;
    /**
     * Despite its name, this holds the expiry time in epoch milliseconds (last refresh plus 1000),
     * not when the last refresh happened.
     */
    public static volatile long mLastUpdateTimestamp = 0;
    /**
     * 0 means nothing pending. onReceive writes 1000 after it refreshes the snapshot, 2000 when no
     * active network could be read, and -1 for a broadcast with an empty action. A later write
     * overwrites an unread one.
     */
    public static volatile long mNetworkStateChanged = 0;
    /**
     * Epoch milliseconds of the last connectivity broadcast that was handled, whether it succeeded
     * or failed; empty-action broadcasts do not update it.
     */
    public static volatile long mNetworkStateChangeTimestamp = 0;
    /**
     * 10000 is the startup value, kept until a PhoneStateListener from getMobileRSSI reports
     * signal strengths.
     */
    public static volatile int mGSMStrengths = 10000;

    public static volatile IMNetworkHelper _singleton = null;

    /**
     * Double-checked locking: once the instance exists, the unlocked check skips the monitor. The
     * second check inside the lock stops two racing threads from each creating a receiver, and
     * volatile makes the published instance visible to other threads.
     */
    public static IMNetworkHelper getInstance() {
        if (_singleton == null) {
            synchronized (IMNetworkHelper.class) {
                if (_singleton == null) {
                    _singleton = new IMNetworkHelper();
                }
            }
        }
        return _singleton;
    }

    /**
     * Registers the shared singleton for CONNECTIVITY_ACTION only, so onReceive never sees any
     * other action from this registration; a null context does nothing.
     */
    public static void regist(Context context) {
        // if is null
        if (context == null) {
            return;
        }

        // intent filter
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // regist
        context.registerReceiver(getInstance(), filter);
    }

    /**
     * Must pair with an earlier regist on the same context, because Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered.
     */
    public static void unregist(Context context) {
        // if is null
        if (context == null) {
            return;
        }

        // unregist
        context.unregisterReceiver(getInstance());
    }

    /**
     * The read and the reset happen under one lock so that a code written by setNetworkChangeState
     * between them cannot be lost. For example, after a broadcast stores 1000, the first call
     * returns 1000 and the next returns 0.
     */
    public static long getAndResetNetworkChangeState() {
        synchronized (mLock) {
            long ret = mNetworkStateChanged;
            mNetworkStateChanged = 0;
            return ret;
        }
    }

    /**
     * Takes an int but stores it into the long field, so the codes read back unchanged.
     */
    public static void setNetworkChangeState(int state) {
        synchronized (mLock) {
            mNetworkStateChanged = state;
        }
    }

    public static long getNetworkChangeTimestamp() {
        return mNetworkStateChangeTimestamp;
    }

    /**
     * Refreshes when the expiry has passed, when nothing is cached, or when forced. For example,
     * with expiry 5500, a call at 5000 returns the cached object, while a call at 6000 rebuilds it
     * and moves the expiry to 7000. The result is never null, but two threads racing past the
     * check may both rebuild.
     */
    public static IMNetworkInfo getCurrentNetworkInfo(boolean forceUpdate) {
        // if host forceUpdate, we will refetch network.
        if (System.currentTimeMillis() >= IMNetworkHelper.mLastUpdateTimestamp
                || IMNetworkHelper.mCurrentNetworkInfo == null
                || forceUpdate) {
            // cached network info stays valid for 1s
            IMNetworkHelper.mLastUpdateTimestamp = System.currentTimeMillis() +  1 * 1000;

            // get network info
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Android P and later scan validated networks by capabilities; M through O_MR1 and
                // Lollipop take the same NetworkInfo scan; only pre-Lollipop devices read the
                // single active network.
                IMNetworkHelper.mCurrentNetworkInfo = getCurrentNetworkInfo_ge_api23();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                IMNetworkHelper.mCurrentNetworkInfo = getCurrentNetworkInfo_ge_api21();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                IMNetworkHelper.mCurrentNetworkInfo = getCurrentNetworkInfo_ge_api21();
            }
            else {
                IMNetworkHelper.mCurrentNetworkInfo = getCurrentNetworkInfo_lt_api21();
            }

            // if null
            if (IMNetworkHelper.mCurrentNetworkInfo == null) {
                // Every failed lookup (no application, no manager, no qualifying network) turns
                // into an empty info whose isAvailable is false.
                IMNetworkHelper.mCurrentNetworkInfo = new IMNetworkInfo();
            }
        }

        // A change broadcast may null the cache meanwhile; that reads as an empty info too.
        IMNetworkInfo info = IMNetworkHelper.mCurrentNetworkInfo;
        return null != info ? info : new IMNetworkInfo();
    }

    /**
     * Returns null when the application, the connectivity manager or the network list is missing,
     * or when no network has both INTERNET and VALIDATED. When several qualify, the last one in
     * getAllNetworks order wins.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static IMNetworkInfo getCurrentNetworkInfo_ge_api23() {
        // get app
        Application application = IMBaseHelper.getInstance().getApplication();
        if (null == application) {
            return null;
        }

        // all networks list
        Network[] networks = null;
        ConnectivityManager connectManager = null;

        // get connectivity manager
        try {
            // Failures here are only printed; control falls through to the null checks below,
            // which turn them into a null result.
            connectManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectManager != null) {
                networks = connectManager.getAllNetworks();
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // if is null
        if (null == connectManager) {
            return null;
        }

        // if is empty
        if (networks == null || networks.length <= 0) {
            return null;
        }

        // check one by one.
        IMNetworkInfo networkInfo = null;
        // Networks whose capabilities cannot be read, or that lack INTERNET, are skipped; only
        // validated ones overwrite networkInfo, so its available and connected flags are always
        // true when it is set here.
        for (int i = 0; i < networks.length; ++i) {
            // get network capabilities
            NetworkCapabilities capabilities =
                    connectManager.getNetworkCapabilities(networks[i]);
            if (capabilities == null) {
                continue;
            }

            // 检测设备是否有网络连接功能，移动数据和 Wi-Fi 都支持该功能。
            // 对于提供 Internet 连接的网络，该连接始终存在，但不能保证可用
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == false) {
                continue;
            }

            // 检测网络连接已建立，可用于连接到其预期目的地
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                // get network info
                networkInfo = getNetworkInfo(capabilities);
            }
        } // for each

        // return
        return networkInfo;
    }

    /**
     * Same shape as the capabilities scan, but it uses the per-network NetworkInfo. It keeps the
     * last network that is both available and connected, and returns null if there is none.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static IMNetworkInfo getCurrentNetworkInfo_ge_api21() {
        // get app
        Application application = IMBaseHelper.getInstance().getApplication();
        if (null == application) {
            return null;
        }

        // all networks list
        Network[] networks = null;
        ConnectivityManager connectManager = null;

        // get connectivity manager
        try {
            connectManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectManager != null) {
                networks = connectManager.getAllNetworks();
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // if is null
        if (null == connectManager) {
            return null;
        }

        // if is empty
        if (networks == null || networks.length <= 0) {
            return null;
        }

        // check one by one.
        IMNetworkInfo networkInfo = null;
        for (Network network : networks) {
            // get network info
            NetworkInfo info = null;
            // Wrapped per network so that one network whose info cannot be read is skipped instead
            // of ending the whole scan.
            try {
                info = connectManager.getNetworkInfo(network);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }

            // is none / fail
            if (info == null) {
                continue;
            }

            // available and connected network
            if (info.isAvailable() && info.isConnected()) {
                // network stats
                networkInfo = getNetworkInfo(info);
            }
        } // for each

        // return
        return networkInfo;
    }

    /**
     * Reads only the active network and does not filter it, so a disconnected active network still
     * yields an info, with its flags false.
     */
    public static IMNetworkInfo getCurrentNetworkInfo_lt_api21() {
        // get app
        Application application = IMBaseHelper.getInstance().getApplication();
        if (null == application) {
            return null;
        }

        // get info
        NetworkInfo networkInfo = null;

        // get from connectivity manager
        ConnectivityManager connectManager = null;
        try {
            connectManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectManager != null) {
                networkInfo = connectManager.getActiveNetworkInfo();
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // if is null
        if (networkInfo == null) {
            return null;
        }

        // get network info
        return getNetworkInfo(networkInfo);
    }

    /**
     * available mirrors INTERNET and connected mirrors VALIDATED. The transport checks run in a
     * fixed order, so a network that reports both Wi-Fi and VPN transports is typed as Wi-Fi.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static IMNetworkInfo getNetworkInfo(NetworkCapabilities capabilities) {
        // if is null
        if (capabilities == null) {
            return null;
        }

        // create info
        IMNetworkInfo networkInfo = new IMNetworkInfo();
        networkInfo.available = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
        );
        networkInfo.connected = capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
        );

        // strenghs
        networkInfo.wifiStrengths = IMNetworkHelper.getWifiRSSI();

        // strenghs
        networkInfo.mobileStrengths = IMNetworkHelper.mGSMStrengths;

        // NetworkCapabilities.TRANSPORT_WIFI
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            networkInfo.type = ConnectivityManager.TYPE_WIFI;
        }
        // NetworkCapabilities.TRANSPORT_CELLULAR
        else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            networkInfo.type = 2;
        }
        /**
         * @see NetworkCapabilities#TRANSPORT_BLUETOOTH
         */
        else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            networkInfo.type = 3002;
        }
        /**
         * @see NetworkCapabilities#TRANSPORT_ETHERNET
         */
        else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            networkInfo.type = 3003;
        }
        /**
         * @see NetworkCapabilities#TRANSPORT_VPN
         */
        else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            networkInfo.type = 3004;
        }
        /**
         * @see NetworkCapabilities#TRANSPORT_WIFI_AWARE
         */
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            networkInfo.type = 3005;
        }
        /**
         * @see NetworkCapabilities#TRANSPORT_LOWPAN
         */
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
            networkInfo.type = 3006;
        }
        // others
        else {
            networkInfo.type = 3000;
        }

        // return
        return networkInfo;
    }

    /**
     * Wi-Fi returns TYPE_WIFI at once. Other non-mobile types return their legacy type plus 2000,
     * for example TYPE_ETHERNET (9) becomes 2009. Only TYPE_MOBILE reaches the subtype switch,
     * which overwrites the initial TYPE_MOBILE on every path.
     */
    public static IMNetworkInfo getNetworkInfo(NetworkInfo networkInfo) {
        // if is null
        if (networkInfo == null) {
            return null;
        }

        // create info
        IMNetworkInfo newNetworkInfo = new IMNetworkInfo();
        newNetworkInfo.type = ConnectivityManager.TYPE_MOBILE;
        newNetworkInfo.available = networkInfo.isAvailable();
        newNetworkInfo.connected = networkInfo.isConnected();

        // strenghs
        newNetworkInfo.wifiStrengths = IMNetworkHelper.getWifiRSSI();

        // strenghs
        newNetworkInfo.mobileStrengths = IMNetworkHelper.mGSMStrengths;

        // type
        switch (networkInfo.getType()) {
            // mobile
            case ConnectivityManager.TYPE_MOBILE:
                // mobile subtype at next step
                break;

            // wifi
            case ConnectivityManager.TYPE_WIFI:
                newNetworkInfo.type = ConnectivityManager.TYPE_WIFI;
                return newNetworkInfo;

            // other
            default:
                newNetworkInfo.type = networkInfo.getType() + 2000;
                return newNetworkInfo;
        }

        // subtype
        switch (networkInfo.getSubtype()) {
            // none mobile
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                newNetworkInfo.type = ConnectivityManager.TYPE_NONE;
                break;

            // 2G network
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:          // G2: Either IS95A or IS95B
            case TelephonyManager.NETWORK_TYPE_1xRTT:         // G2: 1xRTT
            case TelephonyManager.NETWORK_TYPE_IDEN:          // G2: iDen
                newNetworkInfo.type = 2;
                break;

            // 3G network
            case TelephonyManager.NETWORK_TYPE_EVDO_0:        // G3: EVDO revision 0
            case TelephonyManager.NETWORK_TYPE_EVDO_A:        // G3: EVDO revision A
            case TelephonyManager.NETWORK_TYPE_HSDPA:         // G3: HSDPA
            case TelephonyManager.NETWORK_TYPE_HSUPA:         // G3: HSUPA
            case TelephonyManager.NETWORK_TYPE_HSPA:          // G3: HSPA
            case TelephonyManager.NETWORK_TYPE_EVDO_B:        // G3: EVDO revision B
            case TelephonyManager.NETWORK_TYPE_EHRPD:         // G3: 1xRTT upgraded
            case TelephonyManager.NETWORK_TYPE_HSPAP:         // G3: HSPA+
            case TelephonyManager.NETWORK_TYPE_UMTS:          // G3: UMTS
                newNetworkInfo.type = 3;
                break;

            // 4G network
            case TelephonyManager.NETWORK_TYPE_LTE:           // G4: LTE
                newNetworkInfo.type = 4;
                break;

            // other
            default:
                newNetworkInfo.type = 1000 + networkInfo.getSubtype();
                break;
        }

        // return
        return newNetworkInfo;
    }

    /**
     * Builds dotted IPv4 strings from the DHCP DNS fields of the Wi-Fi connection. A zero field is
     * skipped, so the result can be an empty array rather than null.
     */
    public static String[] getWifiDnsList_lt_23() {
        // get app
        Application application = IMBaseHelper.getInstance().getApplication();
        if (null == application) {
            return null;
        }

        // get from connectivity manager
        WifiManager wifiManager = null;

        // as DhcpInfo
        DhcpInfo dhcpInfo = null;

        // get wifi manager
        try {
            wifiManager = (WifiManager)application.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                dhcpInfo = wifiManager.getDhcpInfo();
                wifiManager.getConnectionInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // if is null
        if (wifiManager == null) {
            return null;
        }

        // if is null
        if (dhcpInfo == null) {
            return null;
        }

        // dns list
        List<String> dnsList = new ArrayList<>();
        // DhcpInfo keeps the first octet in the low byte, so bytes are printed low to high:
        // 0x0101A8C0 prints as 192.168.1.1. The top byte uses >>> because the mask is a negative
        // int and >> would sign-extend it into a negative number.
        if (dhcpInfo.dns1 != 0) {
            dnsList.add(String.format(Locale.ENGLISH,
                    "%d.%d.%d.%d",
                    ((dhcpInfo.dns1 & 0x000000FF) >> 0),
                    ((dhcpInfo.dns1 & 0x0000FF00) >> 8),
                    ((dhcpInfo.dns1 & 0x00FF0000) >> 16),
                    ((dhcpInfo.dns1 & 0xFF000000) >>> 24)));
        }
        if (dhcpInfo.dns2 != 0) {
            dnsList.add(String.format(Locale.ENGLISH,
                    "%d.%d.%d.%d",
                    ((dhcpInfo.dns2 & 0x000000FF) >> 0),
                    ((dhcpInfo.dns2 & 0x0000FF00) >> 8),
                    ((dhcpInfo.dns2 & 0x00FF0000) >> 16),
                    ((dhcpInfo.dns2 & 0xFF000000) >>> 24)));
        }

        // return
        return dnsList.toArray(new String[0]);
    }

    public static String[] getMobileDnsList_lt_23() {
        // get app
        Application application = IMBaseHelper.getInstance().getApplication();
        if (null == application) {
            return null;
        }

        // get from connectivity manager
        TelephonyManager mobileManager = null;

        // get telephony manager
        try {
            mobileManager = (TelephonyManager) application.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // if is null
        if (mobileManager == null) {
            return null;
        }

        // return
        return null;
    }

    public static String[] getDnsList_lt_23() {
        return getMobileDnsList_lt_23();
    }

    /**
     * Takes the DNS servers from the active network's LinkProperties as textual addresses, which
     * may be IPv4 or IPv6. A missing manager, network or properties, or an empty list, yields null
     * rather than an empty array.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static String[] getDnsList_ge_23() {
        // get app
        Application application = IMBaseHelper.getInstance().getApplication();
        if (null == application) {
            return null;
        }

        // get info
        Network network = null;
        LinkProperties properties = null;

        // get from connectivity manager
        ConnectivityManager connectManager = null;
        try {
            connectManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectManager != null) {
                network = connectManager.getActiveNetwork();
                if (network != null) {
                    properties = connectManager.getLinkProperties(network);
                }
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // if is null
        if (connectManager == null) {
            return null;
        }

        // if is null
        if (network == null) {
            return null;
        }

        // if is null
        if (properties == null) {
            return null;
        }

        // get dns list
        List<InetAddress> addressList = properties.getDnsServers();
        if (addressList == null || addressList.isEmpty()) {
            return null;
        }

        // dns list
        List<String> dnsList = new ArrayList<>();
        // Entries whose textual form is null or empty are dropped; if that removes every entry,
        // the method returns null.
        for (int i = 0; i < addressList.size(); ++i) {
            InetAddress address = addressList.get(i);

            String host = address.getHostAddress();
            if (host == null) {
                continue;
            }
            if (host.length() <= 0) {
                continue;
            }

            dnsList.add(host);
        }

        // empty?
        if (dnsList.isEmpty()) {
            return null;
        }

        // return
        return dnsList.toArray(new String[0]);
    }

    /**
     * Android M and later read the active network's link properties; older releases go through the
     * pre-23 path instead.
     */
    public static String[] getDnsList() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getDnsList_ge_23();
        }
        return getDnsList_lt_23();
    }

    /**
     * Returns the connected Wi-Fi RSSI in dBm, or a code. 10000 means no application, 10001 no
     * context, 10002 no WifiManager, 10003 no connection info, and -10010 or -10011 means the
     * lookup threw. Callers that compare levels should separate these codes from real readings
     * first.
     */
    public static int getWifiRSSI() {
        // get app
        Application application = IMBaseHelper.getInstance().getApplication();
        if (null == application) {
            return 10000;
        }

        // get info
        Context appContext = application.getApplicationContext();
        if (null == appContext) {
            return 10001;
        }

        // wifi manager
        String rssi = "";
        WifiManager wifiMgr = null;
        WifiInfo wifiInfo = null;

        try {
            wifiMgr = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (null == wifiMgr) {
                return 10002;
            }

            wifiInfo = wifiMgr.getConnectionInfo();
            if (null == wifiInfo) {
                return 10003;
            }

            // The int is turned into a string here and parsed back further down, so a successful
            // lookup returns the same number that getRssi gave.
            rssi = String.valueOf(wifiInfo.getRssi());
        } catch (Exception ex) {
            ex.printStackTrace();
            return -10010;
        } catch (Throwable tr) {
            tr.printStackTrace();
            return -10011;
        }

        // if is empty
        if (rssi.isEmpty()) {
            return -999;
        }

        // -44 dBm 	Amazing 	Max achievable signal strength. The client can only achieve this if it is
        //              		right next to the AP. For the most part this is a useless signal strength.
        //              		You would never want to design for this.

        // -55 dBm 	Very Good 	Minimum signal strength for applications that require very reliable,
        //              		timely delivery of data packets.

        // -67 dBm 	Okay 	    Minimum signal strength for reliable packet delivery.

        // -70 dBm 	Not Good 	Minimum signal strength for basic connectivity. Packet delivery may be unreliable.

        // -80 dBm 	Unusable 	Approaching or drowning in the noise floor. Any functionality is
        //              		highly unlikely.
        int rssi_i = -999;
        try {
            rssi_i = Integer.parseInt(rssi);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // power
        return rssi_i;
    }

    /**
     * With a null argument it falls back to the application context. It returns 10000, 10001 or
     * 10002 on lookup failure and 0 once a listener is registered, so the return value is never a
     * signal reading. The reading arrives later through the listener into mGSMStrengths.
     */
    public static int getMobileRSSI(Context appContext) {

        // if is null
        if (appContext == null) {
            // get app
            Application application = IMBaseHelper.getInstance().getApplication();
            if (null == application) {
                return 10000;
            }

            // get info
            appContext = application.getApplicationContext();
            if (null == appContext) {
                return 10001;
            }
        }

        // get TelephonyManager
        TelephonyManager telephonyManager =
                (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // if is null
        if (telephonyManager == null) {
            return 10002;
        }

        // PhoneStateListener, 信号强度变化时更新 mGSMStrengths
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                serviceState.getState();
                super.onServiceStateChanged(serviceState);
            }


            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                // Runs on the telephony callback thread; the volatile write makes the value
                // visible to the getNetworkInfo converters, which copy it into each new snapshot.
                IMNetworkHelper.mGSMStrengths = signalStrength.getGsmSignalStrength();
                super.onSignalStrengthsChanged(signalStrength);
            }
        };

        // listen for signal strengths
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // return
        return 0;
    }

    /**
     * A null or empty action sets code -1 and leaves the snapshot alone. For CONNECTIVITY_ACTION,
     * it rebuilds the snapshot from the active network and sets code 1000, or, when there is no
     * manager or no active network, logs and sets code 2000 while keeping the old snapshot. Any
     * other action is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // get action
        String action = intent.getAction();

        // check it
        if (action == null || action.length() <= 0) {
            IMNetworkHelper.setNetworkChangeState(-1);
            return;
        }

        // network change
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // get manager
            ConnectivityManager connectManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectManager != null) {
                // newer sdk
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On P and later this reads the active network itself. The scan in
                    // getCurrentNetworkInfo_ge_api23 instead looks for any validated network, so
                    // the two routes can disagree about which network is described.
                    Network network = connectManager.getActiveNetwork();
                    if (network != null) {
                        // update time
                        IMNetworkHelper.mLastUpdateTimestamp =
                                System.currentTimeMillis() + 1 * 1000;
                        // Pushing the expiry one second ahead first means getCurrentNetworkInfo
                        // serves this broadcast's snapshot instead of rescanning right away.
                        IMNetworkHelper.mNetworkStateChangeTimestamp =
                                System.currentTimeMillis();

                        // network capabilities
                        NetworkCapabilities capabilities =
                                connectManager.getNetworkCapabilities(network);

                        // network init
                        IMNetworkInfo networkInfo = getNetworkInfo(capabilities);

                        // cache network info.
                        IMNetworkHelper.mCurrentNetworkInfo = networkInfo;

                        // changed
                        IMNetworkHelper.setNetworkChangeState(1000);

                        // callback
                        if (networkInfo != null) {
                            IMCore.writeLogContent(true, "IM_NETWORK_STATE_CHANGED " +
                                    networkInfo.type + "/" +
                                    networkInfo.connected + "/" +
                                    networkInfo.available
                            );
                        }
                        else {
                            IMCore.writeLogContent(true, "IM_NETWORK_STATE_CHANGED_UNKNOW");
                        }

                        // done
                        return;
                    }
                }
                else {
                    // Older releases take the active NetworkInfo; a non-null info is cached even
                    // when it is disconnected, with its flags false.
                    NetworkInfo info = connectManager.getActiveNetworkInfo();
                    if (info != null) {
                        // update time
                        IMNetworkHelper.mLastUpdateTimestamp =
                                System.currentTimeMillis() + 1 * 1000;
                        IMNetworkHelper.mNetworkStateChangeTimestamp =
                                System.currentTimeMillis();

                        // network init
                        IMNetworkInfo networkInfo = getNetworkInfo(info);

                        // cache network info.
                        IMNetworkHelper.mCurrentNetworkInfo = networkInfo;

                        // changed
                        IMNetworkHelper.setNetworkChangeState(1000);

                        // callback
                        if (networkInfo != null) {
                            IMCore.writeLogContent(true, "IM_NETWORK_STATE_CHANGED " +
                                    networkInfo.type + "/" +
                                    networkInfo.connected + "/" +
                                    networkInfo.available
                            );
                        }
                        else {
                            IMCore.writeLogContent(true, "IM_NETWORK_STATE_CHANGED_UNKNOW");
                        }

                        // done
                        return;
                    }
                }
            }

            // fail
            IMCore.writeLogContent(true, "IM_NETWORK_STATE_CHANGE_DISABLED!");
            // Reached when the manager is missing or there is no active network; both cases share
            // one change code.
            IMNetworkHelper.mNetworkStateChangeTimestamp =
                    System.currentTimeMillis();
            IMNetworkHelper.setNetworkChangeState(2000);
        }
    }
}
