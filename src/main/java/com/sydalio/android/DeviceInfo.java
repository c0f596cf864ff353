/*
 * Collects device facts once into static fields that the upload task reads later when it builds
 * its request, and signs request strings with HMAC-SHA256. init must run before any upload: until
 * then every field is null, and a null app key makes the upload report failure without sending.
 * computeHmac keeps no state and is called by both the fetch and the upload tasks with the config
 * secret.
 */
package com.sydalio.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device facts sent with an upload, the app key, and the HMAC that signs each request.
 */
public final class DeviceInfo
{
    /**
     * Written by init on the calling thread and read later by the upload task on a background
     * thread.
     */
    static String deviceModel;
    static String platform;
    static String operatingSystem;
    static String bundleVersion;
    static String primaryLanguage;
    static String fallbackLanguage;
    static Integer screenWidth;
    static Integer screenHeight;
    private static String appKey;

    private DeviceInfo()
    {
    }

    public static void init(Context context, String appKey)
    {
        deviceModel = Build.MODEL;
        platform = "Android";
        operatingSystem = Build.VERSION.RELEASE;
        try
        {
            bundleVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException namenotfoundexception)
        {
            // On this failure bundleVersion keeps its earlier value, null on a first init, and the
            // upload then leaves that key out of its body.
            Log.error("Package not found: %s", namenotfoundexception.getLocalizedMessage(), namenotfoundexception);
        }
        Locale locale = Locale.getDefault();
        // A default locale of English in the United States gives "en-US" here and "en" below; the
        // upload tries them in that order.
        primaryLanguage = locale.toLanguageTag();
        fallbackLanguage = locale.getLanguage();
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        screenWidth = Integer.valueOf(displaymetrics.widthPixels);
        screenHeight = Integer.valueOf(displaymetrics.heightPixels);
        DeviceInfo.appKey = appKey;
    }

    static String getAppKey()
    {
        return appKey;
    }

    /**
     * HMAC-SHA256 of data keyed with secret, as lowercase hex; null when it can't be computed.
     */
    static String computeHmac(String data, String secret)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder stringbuilder = new StringBuilder();
            // Each byte becomes two hex digits, a negative byte as its unsigned value, so -1 gives
            // "ff" and the 32-byte MAC gives 64 characters.
            for(byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))
                stringbuilder.append(String.format("%02x", b));
            return stringbuilder.toString();
        }
        catch(GeneralSecurityException generalsecurityexception)
        {
            Log.error("Could not compute the HMAC: %s", generalsecurityexception.getLocalizedMessage(), generalsecurityexception);
            return null;
        }
    }
}
