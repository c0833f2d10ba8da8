/*
 * Keeps a home-screen widget's button icon in step with the phone's current mobile network
 * generation, and turns a tap into a shortcut to the data roaming settings. onUpdate attaches the
 * tap intent to each widget and then draws the icon. A tap comes back to onReceive as
 * ACTION_CLICK, which opens the settings screen and starts a background poll. The poll redraws the
 * icon once a second until the network type changes or 60 rounds pass. getNetworkType maps
 * TelephonyManager codes to NetworkType and falls back to UNKNOWN when the service or the
 * READ_PHONE_STATE grant is missing.
 */
package com.belletro.apps.tresgswitch;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import network.NetworkType;

/**
 * Implementation of App Widget functionality.
 */
public class RoamingSwitchWidgetProvider extends AppWidgetProvider {

    private static final String TAG = RoamingSwitchWidgetProvider.class.getSimpleName();

    /**
     * Shared by createClickIntent and the check in onReceive, so a tap is recognised only if both
     * use the same string.
     */
    private static final String ACTION_CLICK = "com.belletro.apps.tresgswitch.CLICK_SWITCH";

    /**
     * Reads the network type, picks the matching icon and pushes it to every instance of this
     * widget. It returns the type read, or null if reading threw; in that case views carries no
     * image, so the icons stay as they were.
     */
    private NetworkType updateWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        NetworkType current = null;
        try {
            current = getNetworkType(context);
            switch (current) {
                case NO_NET:
                    views.setImageViewResource(R.id.button, R.drawable.wnonet_sel);
                    break;
                default:
                    views.setImageViewResource(R.id.button, R.drawable.wunk_sel);
                    break;
                case NET_2G:
                    views.setImageViewResource(R.id.button, R.drawable.w2g_sel);
                    break;
                case NET_3G:
                    views.setImageViewResource(R.id.button, R.drawable.w3g_sel);
                    break;
                case NET_4G:
                    views.setImageViewResource(R.id.button, R.drawable.w4g_sel);
                    break;
                case NET_5G:
                    views.setImageViewResource(R.id.button, R.drawable.w5g_sel);
                    break;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Setting not found: " + ex.getMessage());
        }
        // A partial update keeps the click intent that update3gSwitch attached to each widget.
        appWidgetManager.partiallyUpdateAppWidget(
                appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass())), views);
        return current;
    }


    /**
     * Each round redraws the widget, then sleeps one second. The loop stops once a round reads a
     * type that differs from the previous round's and is not UNKNOWN. For example, reads of 4G,
     * 4G, 3G stop after the third round; otherwise it gives up after 60 rounds, roughly a minute.
     */
    private void waitForNetworkChange(final Context context) {
        boolean changed = false;
        int i = 0;
        NetworkType old = null;
        while(!changed && i < 60) {
            NetworkType current = updateWidget(context);
            if (old != null && old != current && current != NetworkType.UNKNOWN)
                changed = true;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i++;
            old = current;
        }
    }

    /**
     * A full updateAppWidget replaces each widget's RemoteViews, so the click intent is attached
     * first and the icon is added afterwards by updateWidget's partial update.
     */
    private void update3gSwitch(Context context, AppWidgetManager appWidgetManager,
                                int[] appWidgetIds) {
        Log.d(TAG,"Calling update3gSwitch() with " + appWidgetIds.length + " widgets installed");

        for (int appWidgetId : appWidgetIds) {
            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            views.setOnClickPendingIntent(R.id.button,
                    createClickIntent(context, appWidgetId, ACTION_CLICK));

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        updateWidget(context);
    }

    /**
     * IWLAN is reported as UNKNOWN, and EHRPD is grouped with LTE as 4G. Without the phone-state
     * grant, the result is always UNKNOWN.
     */
    public NetworkType getNetworkType(Context context) {
        NetworkType ret = NetworkType.UNKNOWN;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            Log.e(TAG, "Cannot obtain a Telephony manager");
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    ret = NetworkType.UNKNOWN;
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GSM:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    ret = NetworkType.NET_2G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    ret = NetworkType.NET_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    ret = NetworkType.NET_4G;
                    break;
                case TelephonyManager.NETWORK_TYPE_NR:
                    ret = NetworkType.NET_5G;
                    break;
                default:
                    ret = NetworkType.UNKNOWN;
            }
        } else {
            Log.e(TAG, "Cannot check network type");
        }
        return ret;
    }

    /**
     * Every widget gets request code 0. PendingIntent matching ignores extras, so the per-widget
     * "ID" extra does not create separate intents; onReceive does not read it.
     */
    protected PendingIntent createClickIntent(Context context, int id, String action) {
        Intent intent = new Intent(context, getClass());
        intent.putExtra("ID", id);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * super.onReceive dispatches the standard widget broadcasts, such as updates, to onUpdate.
     * Only ACTION_CLICK is handled here. FLAG_ACTIVITY_NEW_TASK is needed to start an activity
     * from a receiver context.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.d(TAG,"Calling onReceive()");
        if (intent.getAction() != null && intent.getAction().equals(ACTION_CLICK)) {
            Intent roamingSettings = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            roamingSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(roamingSettings);
            // The poll sleeps for up to a minute, so it runs on its own thread rather than the
            // receiver's main thread. shutdown() lets the queued task finish but accepts no new
            // ones.
            ExecutorService poll = Executors.newSingleThreadExecutor();
            poll.execute(()->{
                waitForNetworkChange(context);
            });
            // The thread ends once the poll is done.
            poll.shutdown();
        }
    }



    /**
     * Called for the standard widget update broadcasts and re-attaches the click intent to every
     * listed widget before drawing the current icon.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(TAG,"Calling onUpdate()");
        update3gSwitch(context, appWidgetManager, appWidgetIds);
    }
}
