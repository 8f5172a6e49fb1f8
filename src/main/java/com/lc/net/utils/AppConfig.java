package com.lc.net.utils;

import android.content.Context;

import com.lc.net.model.AppInfoData;
import com.lc.net.model.Lines;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Random;

/**
 * App-wide state: the addresses from the settings file, the app info, the lines and the chosen
 * line, the network and VPN states and the page being shown.
 */
public class AppConfig {

    public enum AppPageName { SplashActivity, MainActivity, NavActivity, PrivacyActivity }

    public enum NetConnectState { ONLINE, OFFLINE }

    /** The addresses Util.DoGet / DoPost call. */
    public static class API {
        public static String lineUrl = "";
        public static String loginUrl = "";
        public static String postErrUrl = "";
    }

    /** The settings file in assets that holds every address the app calls. */
    private static final String SETTINGS_FILE = "config.properties";

    public static String version = "";
    public static String channel = "";
    public static String UUID = "";
    public static String domain = "";
    public static String logoPath = "";
    public static String wsUrl = "";
    public static String wsUrl2 = "";

    public static AppInfoData linkCNAppInfo;
    public static List<Lines> nodes;
    public static Lines chooseNode;
    public static Lines tempChangeNode;

    public static boolean firstOpen = true;
    public static boolean firstLoginMarkFlag = true;
    public static AppPageName currentAppPage;
    public static NetConnectState netConnect = NetConnectState.ONLINE;
    public static String vpnConnectState = "disconnected";

    /**
     * Loads the settings file: the API address, the Util addresses and the websocket addresses,
     * with the app's version and channel.
     */
    public static void readPropertiesFile(Context context, int channel) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
            properties.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppConfig.channel = String.valueOf(channel);
        version = AppContextUtils.INSTANCE.getVersionName(context);
        domain = properties.getProperty("api", "");
        logoPath = properties.getProperty("logoPath", "");
        API.lineUrl = properties.getProperty("lineUrl", "");
        API.loginUrl = properties.getProperty("loginUrl", "");
        API.postErrUrl = properties.getProperty("postErrUrl", "");
        wsUrl = properties.getProperty("ws", "");
        wsUrl2 = properties.getProperty("ws2", "");
    }

    /** A query parameter that keeps a web page from coming out of a cache. */
    public static String getRandomRefreshValue() {
        return "r=" + System.currentTimeMillis() + new Random().nextInt(1000);
    }

    public static AppInfoData getLinkCNAppInfo() {
        return linkCNAppInfo;
    }

    public static List<Lines> getNodes() {
        return nodes;
    }

    public static void setNodes(List<Lines> nodes) {
        AppConfig.nodes = nodes;
    }

    public static Lines getChooseNode() {
        return chooseNode;
    }

    public static void setChooseNode(Lines chooseNode) {
        AppConfig.chooseNode = chooseNode;
    }

    public static void setTempChangeNode(Lines tempChangeNode) {
        AppConfig.tempChangeNode = tempChangeNode;
    }

    public static NetConnectState getNetConnect() {
        return netConnect;
    }

    public static String getVpnConnectState() {
        return vpnConnectState;
    }

    public static void setCurrentAppPage(AppPageName currentAppPage) {
        AppConfig.currentAppPage = currentAppPage;
    }
}
