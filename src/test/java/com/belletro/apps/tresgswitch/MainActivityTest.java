/*
 * Drives the app's launch activity under Robolectric through its guide dialog, checking each
 * stage's message and button labels, the phone-state permission request, and the ad timing that
 * follows. Each test calls launch to build the activity and keep the dialog it shows, then presses
 * dialog buttons with click, which idles the main looper once after the presses so posted work
 * that is already due runs before the checks. assertStage reads a stage from the web view inside
 * the dialog's inset and from the two button labels. nextTaskDelay measures how far off the next
 * main-looper task is, which is how the scheduled own ad is seen.
 */
package com.belletro.apps.tresgswitch;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

// Instrumented, so that the activity's System.currentTimeMillis() reads Robolectric's clock.
@Config(instrumentedPackages = "com.belletro.apps.tresgswitch")
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set afresh by launch in each test; every stage is read from this one dialog object, so the
     * stages must update the dialog in place rather than open a new one.
     */
    private MainActivity activity;
    private AlertDialog dialog;

    /** Starts the activity as the launcher does. */
    private void launch() {
        // setup runs create, start, resume and makes the activity visible, so the welcome dialog
        // is already showing when the next line fetches it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Presses run back to back with no idling between them, so several presses in one call walk
     * through stages before any posted work runs.
     */
    private void click(int button, int times) {
        for (int i = 0; i < times; i++) {
            dialog.getButton(button).performClick();
        }
        // idle runs only tasks already due, so the one-second ad loads stay pending until a test
        // calls idleFor.
        shadowOf(getMainLooper()).idle();
    }

    private void assertStage(int message, int positive, int neutral) {
        // The stage text is the HTML last loaded into the first child of inset_webview, compared
        // with the raw string resource, so the message must reach loadDataWithBaseURL unchanged.
        LinearLayout inset = dialog.findViewById(R.id.inset_webview);
        WebView webView = (WebView) inset.getChildAt(0);
        assertEquals(activity.getString(message), shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals(activity.getString(positive), dialog.getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(neutral), dialog.getButton(BUTTON_NEUTRAL).getText().toString());
    }

    private Duration nextTaskDelay() {
        // The scheduled time is on the uptime clock, so subtracting uptimeMillis gives the wait
        // still left; with no idling since scheduling it equals the delay that was asked for.
        return shadowOf(getMainLooper()).getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis());
    }

    @Test
    public void launchShowsTheWelcomeDialog() {
        launch();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Launch creates the channel with importance none.
        assertEquals(NotificationManager.IMPORTANCE_NONE,
                notifications.getNotificationChannel("switch_channel").getImportance());
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.welcome), shadowOf(dialog).getTitle().toString());
        ImageView icon = dialog.findViewById(android.R.id.icon);
        assertEquals(R.drawable.applogo, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertStage(R.string.app_widget_message_intro, R.string.start, R.string.exit);
    }

    @Test
    public void startAndNextWalkEveryStepAndFinishEnds() {
        launch();
        click(BUTTON_POSITIVE, 1);
        assertEquals(activity.getString(R.string.howto), shadowOf(dialog).getTitle().toString());
        assertStage(R.string.app_widget_message_one, R.string.next, R.string.prev);
        for (int message : new int[]{R.string.app_widget_message_one_b, R.string.app_widget_message_two,
                R.string.app_widget_message_three}) {
            click(BUTTON_POSITIVE, 1);
            assertStage(message, R.string.next, R.string.prev);
        }
        // The interstitial has not loaded yet, so THREE leads to FOUR.
        click(BUTTON_POSITIVE, 1);
        assertStage(R.string.app_widget_message_four, R.string.finish, R.string.prev);
        click(BUTTON_POSITIVE, 1);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void prevStepsBackOneStageAndExitOnTheIntroEnds() {
        // With the permission granted, Start requests nothing (see
        // withThePermissionNothingIsRequested); two presses reach ONE_B, and each Prev then goes
        // back one stage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        launch();
        click(BUTTON_POSITIVE, 2);
        click(BUTTON_NEUTRAL, 1);
        assertStage(R.string.app_widget_message_one, R.string.next, R.string.prev);
        click(BUTTON_NEUTRAL, 1);
        assertStage(R.string.app_widget_message_intro, R.string.start, R.string.exit);
        // Exit on the intro is the only Prev-side press here that finishes; the presses before it
        // only step back.
        assertFalse(activity.isFinishing());
        click(BUTTON_NEUTRAL, 1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitOnThePermissionIntroEnds() {
        launch();
        click(BUTTON_NEUTRAL, 1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutThePermissionOneRequestsItAndADenialShowsTheSnackbar() {
        launch();
        click(BUTTON_POSITIVE, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric only records the request, so the test feeds the denial back itself under the
        // same code, 1008.
        assertEquals(1008, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(1008, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.need_status_permission), snackbar.getText().toString());
    }

    @Test
    public void withThePermissionNothingIsRequested() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        launch();
        click(BUTTON_POSITIVE, 1);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aLoadedInterstitialLeadsToTheUnlockStepAndUnlockAllUnlocks() {
        launch();
        // Three presses reach TWO while the ad loads are still delayed tasks.
        click(BUTTON_POSITIVE, 3);
        // Two seconds on TWO, while the ads that the first Start asked for load.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        click(BUTTON_POSITIVE, 1);
        // With 2000 ms spent on TWO, the own ad is scheduled 1700 ms ahead;
        // exitOnTheUnlockStepEnds gets 50 ms when no time is spent on TWO.
        assertEquals(Duration.ofMillis(1700), nextTaskDelay());
        click(BUTTON_POSITIVE, 1);
        // The loaded interstitial sends THREE to the unlock stage instead of FOUR, with Unlock all
        // and Exit as its buttons.
        assertStage(R.string.app_widget_message_unlock, R.string.unlock_all, R.string.exit);
        click(BUTTON_POSITIVE, 1);
        // Unlock all shows the toast, closes the dialog and finishes the activity.
        assertEquals(activity.getString(R.string.all_unlocked), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitOnTheUnlockStepEnds() {
        launch();
        click(BUTTON_POSITIVE, 1);
        // Here the two seconds pass on ONE, so the ads have loaded before TWO is reached, yet no
        // time is counted on TWO.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        click(BUTTON_POSITIVE, 3);
        // No time on TWO: the own ad waits the 50 ms floor.
        assertEquals(Duration.ofMillis(50), nextTaskDelay());
        click(BUTTON_POSITIVE, 1);
        click(BUTTON_NEUTRAL, 1);
        // Exit leaves without the unlocked toast.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(activity.isFinishing());
    }
}
