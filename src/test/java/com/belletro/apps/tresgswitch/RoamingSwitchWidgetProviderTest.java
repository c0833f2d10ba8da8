/*
 * Checks the roaming widget provider under Robolectric: the button's drawable follows the
 * TelephonyManager network type, which counts only when READ_PHONE_STATE is granted, and a click
 * sends the CLICK_SWITCH broadcast, whose handling opens the data roaming settings and polls the
 * type from another thread. Because that poll runs off the main looper, awaitIcon waits in real
 * time rather than idling the looper. The HomeScreen shadow, registered through the Config
 * annotation, keeps each widget's last full views so that the provider's partial updates become
 * visible to getViewFor.
 */
package com.belletro.apps.tresgswitch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import network.NetworkType;

/**
 * Registering the shadow here makes every AppWidgetManager in these tests use HomeScreen,
 * including the one setUp extracts.
 */
@Config(shadows = RoamingSwitchWidgetProviderTest.HomeScreen.class)
@RunWith(RobolectricTestRunner.class)
public class RoamingSwitchWidgetProviderTest {

    /**
     * Plays the home screen's part: Robolectric's widget host ignores a partial update, so it
     * merges the views into each widget's last full update, as the widget service does.
     */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        /**
         * Last full views per widget id; partiallyUpdateAppWidget reads from it, so an id must
         * have had a full update first or get returns null.
         */
        private final Map<Integer, RemoteViews> stored = new HashMap<>();

        @Implementation
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            stored.put(appWidgetId, views);
            // super still records the views, so getViewFor and
            // reconstructWidgetViewAsIfPhoneWasRotated see them.
            super.updateAppWidget(appWidgetId, views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int id : appWidgetIds) {
                // Merging into the kept views and sending them again through updateAppWidget
                // refreshes the host and leaves the map holding the merged set.
                stored.get(id).mergeRemoteViews(views);
                updateAppWidget(id, stored.get(id));
            }
        }
    }

    private Application app;
    private ShadowAppWidgetManager widgets;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Held through the parent type because the tests only use ShadowAppWidgetManager's
        // helpers.
        widgets = Shadow.extract(AppWidgetManager.getInstance(app));
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
    }

    private int icon(int widgetId) {
        ImageView button = widgets.getViewFor(widgetId).findViewById(R.id.button);
        // The poll's thread may be between the old drawable and the new one.
        Drawable drawable = button.getDrawable();
        // 0 means no drawable; no resource id is 0, so awaitIcon keeps waiting.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private void awaitIcon(int widgetId, int drawable) throws InterruptedException {
        // Up to 100 looks 50 ms apart, about five seconds, before the final assert reports
        // whichever icon was last seen.
        for (int i = 0; i < 100 && icon(widgetId) != drawable; i++) {
            Thread.sleep(50);
        }
        assertEquals(drawable, icon(widgetId));
    }

    @Test
    public void updateAttachesTheClickAndShowsTheNetworkTypeOnEachWidget() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Both widgets are created with LTE set and the permission granted, so each update shows
        // w4g_sel.
        int[] ids = widgets.createWidgets(RoamingSwitchWidgetProvider.class, R.layout.widget_layout, 2);
        for (int id : ids) {
            // The home screen builds the widget again from the views it keeps.
            widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
            assertEquals(R.drawable.w4g_sel, icon(id));
            widgets.getViewFor(id).findViewById(R.id.button).performClick();
            // Broadcasts are cleared at the end of each pass, so index 0 is always this widget's
            // click.
            Intent click = shadowOf(app).getBroadcastIntents().get(0);
            assertEquals("com.belletro.apps.tresgswitch.CLICK_SWITCH", click.getAction());
            assertEquals(new ComponentName(app, RoamingSwitchWidgetProvider.class), click.getComponent());
            shadowOf(app).clearBroadcastIntents();
        }
    }

    @Test
    public void withoutThePermissionTheTypeIsUnknown() {
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        int id = widgets.createWidget(RoamingSwitchWidgetProvider.class, R.layout.widget_layout);
        assertEquals(R.drawable.wunk_sel, icon(id));
        // Calling getNetworkType directly gives the same answer as the icon: without the
        // permission the LTE type is not read.
        assertEquals(NetworkType.UNKNOWN, new RoamingSwitchWidgetProvider().getNetworkType(app));
    }

    @Test
    public void clickOpensTheRoamingSettingsAndPollsUntilTheTypeChanges() throws InterruptedException {
        // Created before the permission is granted, so the first icon is the unknown one and the
        // later 4G icon can only come from the poll the click starts.
        int id = widgets.createWidget(RoamingSwitchWidgetProvider.class, R.layout.widget_layout);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        widgets.getViewFor(id).findViewById(R.id.button).performClick();
        // Idling delivers the click broadcast to the provider, which starts the settings screen.
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, settings.getAction());
        // NEW_TASK is required when an activity is started from a context that is not an activity.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The poll's first look sets 4G, then a change to 3G shows and ends the poll.
        awaitIcon(id, R.drawable.w4g_sel);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        awaitIcon(id, R.drawable.w3g_sel);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_GSM);
        // The 2.5 s sleep gives a poll that was still running time to pick up GSM; the icon
        // staying 3G shows the poll has ended.
        Thread.sleep(2500);
        assertEquals(R.drawable.w3g_sel, icon(id));
    }

    @Test
    public void getNetworkTypeMapsTheTelephonyTypes() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Paired with expected by index: EDGE gives NET_2G, HSPAP NET_3G, LTE and EHRPD NET_4G, NR
        // NET_5G, and IWLAN UNKNOWN.
        int[] types = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_NR, TelephonyManager.NETWORK_TYPE_IWLAN};
        NetworkType[] expected = {NetworkType.NET_2G, NetworkType.NET_3G, NetworkType.NET_4G,
                NetworkType.NET_4G, NetworkType.NET_5G, NetworkType.UNKNOWN};
        RoamingSwitchWidgetProvider provider = new RoamingSwitchWidgetProvider();
        for (int i = 0; i < types.length; i++) {
            telephony.setNetworkType(types[i]);
            assertEquals(expected[i], provider.getNetworkType(app));
        }
    }
}
