package com.belvitec.innotechgamesdk.constants;

/**
 * SDK settings.
 */
public class SDKConfig {

    // Set by AFApplication when AppsFlyer is started.
    public static boolean OpenAppsFlayer = false;

    // Set by the game to offer Naver sign-in.
    public static boolean Naver_SignIn_Open = false;

    // Game server base URL; every request is built on it.
    public static String BASE_URL = "https://api.payments.example/user/v1/";
}
