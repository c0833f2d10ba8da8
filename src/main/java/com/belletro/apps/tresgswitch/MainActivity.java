/*
 * Runs a multi-step welcome dialog on top of the activity. A WebView inside an AlertDialog shows
 * one HTML string per Stage, and the dialog's two buttons move between stages through nextStage
 * and previousStage. The OnShowListener holds the current stage and the button references, so the
 * buttons are rewired only once the dialog is on screen. The first forward click starts ad loading
 * through AdAdapter. When stage THREE advances, whether an interstitial has loaded and whether
 * rewardShown is set decide between the finish page and the unlock page. Any dismissal of the
 * dialog finishes the activity, and a denied phone-state permission is reported with a Snackbar.
 */
package com.belletro.apps.tresgswitch;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;

import app.ads.AdAdapter;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions in stage ONE and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_READ_PHONE_STATE = 1008;

    /**
     * Forward path: a ZERO value, then ONE, ONE_B, TWO, THREE, then either FOUR or
     * FOUR_LOAD_REWARDED followed by FOUR_SHOW_REWARDED, then FINISH; the two ZERO values show the
     * same page and differ only in whether stage ONE requests the permission.
     */
    private enum Stage {
        ZERO_NEED_PERMISSIONS,
        ZERO_DONT_NEED_PERMISSIONS,
        ONE,
        ONE_B,
        TWO,
        THREE,
        FOUR,
        FOUR_LOAD_REWARDED,
        FOUR_SHOW_REWARDED,
        FINISH
    };

    /**
     * Built in onCreate before the dialog is shown; nextStage dereferences it when leaving THREE,
     * so it must exist before any button click.
     */
    private AdAdapter ads;

    /**
     * Wall-clock milliseconds at the last showing of TWO and THREE; their difference sizes the
     * delay handed to scheduleOwnAd.
     */
    private long stageTwoTime;
    private long stageThreeTime;

    /**
     * Makes the ad loads happen once per activity, on the first forward click, however often the
     * user goes back and forth.
     */
    private boolean adsRequested = false;
    /**
     * Only changed through setRewardShown; once true, leaving THREE always leads to FOUR.
     */
    private boolean rewardShown = false;

    /**
     * NotificationChannel exists only from Android 8.0, which is why onCreate calls this behind an
     * SDK check; IMPORTANCE_NONE keeps notifications on this channel from being shown.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel("switch_channel", "2G/3G/4G/5G Switch",
                NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    /**
     * A null stage means the dialog has just opened, so the first stage is chosen from the API
     * level and the current READ_PHONE_STATE grant. Below Android 8.0 no request is ever made.
     */
    private Stage nextStage(final Stage current) {
        if (current == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.d("SWITCH_3G_MAINACT","Don't need permissions (old API)");
                return Stage.ZERO_DONT_NEED_PERMISSIONS;
            }
            int result = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (result == PackageManager.PERMISSION_GRANTED) {
                Log.d("SWITCH_3G_MAINACT","Don't need permissions");
                return Stage.ZERO_DONT_NEED_PERMISSIONS;
            }
            else {
                Log.d("SWITCH_3G_MAINACT","Need permissions");
                return Stage.ZERO_NEED_PERMISSIONS;
            }
        }

        switch (current) {
            case ZERO_NEED_PERMISSIONS:
            case ZERO_DONT_NEED_PERMISSIONS:
                return Stage.ONE;
            case ONE:
                return Stage.ONE_B;
            case ONE_B:
                return Stage.TWO;
            case TWO:
                return Stage.THREE;
            case THREE:
                // For the next stage, check if an advertisement has been loaded.
                if (!rewardShown && ads.isInterstitialLoaded()) {
                    if (ads.isInterstitialLoaded()) {
                        Log.d("SWITCH_3G_MAINACT","WIll show the reward screen");
                        return Stage.FOUR_LOAD_REWARDED;
                    }
                    return Stage.FOUR;
                }
                // Reached when the reward was already shown or no interstitial is loaded; both
                // cases go to the plain FOUR page.
                Log.d("SWITCH_3G_MAINACT", (rewardShown ? "Ad was shown already" : "ad not shown, but can't load rewarded ad"));
                return Stage.FOUR;
            case FOUR_LOAD_REWARDED:
                return Stage.FOUR_SHOW_REWARDED;
            // Covers FOUR, FOUR_SHOW_REWARDED and FINISH, so pressing Finish on FOUR ends the
            // dialog.
            default:
                return Stage.FINISH;
        }
    }

    /**
     * Each intro stage maps to itself, so stepping back from the intro returns the same stage;
     * onNeutralClick reads that as "exit". ONE falls to the default, so going back
     * never sets permissionRequested again.
     */
    private Stage previousStage(final Stage current) {
        if (current == null)
            return null;

        switch (current) {
            case ZERO_NEED_PERMISSIONS:
            case ZERO_DONT_NEED_PERMISSIONS:
                return current;
            case ONE_B:
                return Stage.ONE;
            case TWO:
                return Stage.ONE_B;
            case THREE:
                return Stage.TWO;
            case FOUR:
                return Stage.THREE;
            // The neutral button on the unlock page is labelled Exit, so stepping back from it
            // goes to FINISH, which dismisses the dialog and with it the activity.
            case FOUR_LOAD_REWARDED:
            case FOUR_SHOW_REWARDED:
                return Stage.FINISH;
            default:
                // Also covers FINISH, although showStage dismisses the dialog on FINISH before
                // another click can arrive.
                return Stage.ZERO_DONT_NEED_PERMISSIONS;
        }
    }

    /**
     * Runs for every dismissal: FINISH, FOUR_SHOW_REWARDED, or a dismissal by the system.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        finish();
    }

    public void showAllUnlocked() {
        Toast.makeText(this, R.string.all_unlocked, Toast.LENGTH_LONG).show();
    }

    /**
     * nextStage reads this flag when leaving stage THREE.
     */
    public void setRewardShown(boolean shown) {
        rewardShown = shown;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // The callbacks only log. Readiness is checked later by nextStage polling
        // isInterstitialLoaded.
        ads = new AdAdapter(this,
                new AdAdapter.AdLoadListener() {
                    @Override
                    public void onInterstitialLoaded() {
                        Log.d("SWITCH_3G_MAINACT", "Interstitial ready");
                    }

                    @Override
                    public void onRewardedLoaded() {
                        Log.d("SWITCH_3G_MAINACT", "Rewarded ready");
                    }
                });

        // The WebView is created in code and added to the container in the inflated inset_web
        // layout; loadData here shows the intro text until showStage replaces it.
        final WebView webView = new WebView(this);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setVerticalScrollBarEnabled(false);
        View linear = getLayoutInflater().inflate(R.layout.inset_web, null);
        LinearLayout parent = linear.findViewById(R.id.inset_webview);
        parent.addView(webView);
        webView.loadData(getString(R.string.app_widget_message_intro),
                "text/html; charset=utf-8", "utf-8");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.welcome));
        builder.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.applogo, null));
        builder.setView(linear);
        // Passing null listeners leaves AlertDialog's default click handling, which would dismiss
        // the dialog; onShow puts its own listeners on the Button views so the dialog stays open
        // between steps.
        builder.setPositiveButton(getString(R.string.start), null);
        builder.setNeutralButton(getString(R.string.exit), null);
        final AlertDialog dialog = builder.create();
        // The listener's fields are the dialog's navigation state; they live as long as the dialog
        // and start empty until onShow runs.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            private Stage stage = null;
            private Button positiveButton = null;
            private Button neutralButton = null;
            private boolean permissionRequested = false;

            private void showStage(final Stage current) {
                Log.d("SWITCH_3G_MAINACT", "Go to stage: " + current);
                switch (current) {
                    case FINISH:
                        dialog.dismiss();
                        return;
                    case FOUR_SHOW_REWARDED:
                        ads.showInterstitial();
                        dialog.dismiss();
                        return;
                    case FOUR_LOAD_REWARDED:
                        positiveButton.setText(getString(R.string.unlock_all));
                        neutralButton.setText(getString(R.string.exit));
                        webView.loadDataWithBaseURL("file:///android_asset/",
                                getString(R.string.app_widget_message_unlock),
                                "text/html; charset=utf-8", "utf-8", "");
                        return;
                    case FOUR:
                        positiveButton.setText(getString(R.string.finish));
                        neutralButton.setText(getString(R.string.prev));
                        webView.loadDataWithBaseURL("file:///android_asset/",
                                getString(R.string.app_widget_message_four),
                                "text/html; charset=utf-8", "utf-8", "");
                        return;
                    case THREE:
                        stageThreeTime = System.currentTimeMillis();
                        positiveButton.setText(getString(R.string.next));
                        neutralButton.setText(getString(R.string.prev));
                        webView.loadDataWithBaseURL("file:///android_asset/",
                                getString(R.string.app_widget_message_three),
                                "text/html; charset=utf-8", "utf-8", "");

                        // The delay is the time spent on TWO minus 300, floored at 50. For
                        // example, 2000 ms on TWO gives 1700, while 200 ms gives max(-100, 50) =
                        // 50.
                        ads.scheduleOwnAd(Math.max(stageThreeTime - stageTwoTime - 300, 50));
                        return;
                    case TWO:
                        stageTwoTime = System.currentTimeMillis();
                        positiveButton.setText(getString(R.string.next));
                        neutralButton.setText(getString(R.string.prev));
                        webView.loadDataWithBaseURL("file:///android_asset/",
                                getString(R.string.app_widget_message_two),
                                "text/html; charset=utf-8", "utf-8", "");
                        return;
                    case ONE_B:
                        positiveButton.setText(getString(R.string.next));
                        neutralButton.setText(getString(R.string.prev));
                        webView.loadDataWithBaseURL("file:///android_asset/",
                                getString(R.string.app_widget_message_one_b),
                                "text/html; charset=utf-8", "utf-8", "");
                        return;
                    case ONE:
                        // Set only when the ZERO_NEED_PERMISSIONS page was shown and never cleared
                        // here, so the request repeats each time ONE is shown again, for example
                        // after going back from ONE_B.
                        if (permissionRequested) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                requestPermissions(
                                        new String[]{Manifest.permission.READ_PHONE_STATE},
                                        PERMISSION_REQUEST_READ_PHONE_STATE);
                            }
                        }
                        // The title switches to the how-to text here and is not set back when the
                        // user returns to the intro page.
                        dialog.setTitle(getString(R.string.howto));
                        positiveButton.setText(getString(R.string.next));
                        neutralButton.setText(getString(R.string.prev));
                        webView.loadDataWithBaseURL("file:///android_asset/",
                                getString(R.string.app_widget_message_one),
                                "text/html; charset=utf-8", "utf-8", "");
                        return;
                    // Deliberate fall-through: after marking the permission as needed, this case
                    // draws the same intro page as ZERO_DONT_NEED_PERMISSIONS.
                    case ZERO_NEED_PERMISSIONS:
                        permissionRequested = true;
                    case ZERO_DONT_NEED_PERMISSIONS:
                        positiveButton.setText(getString(R.string.start));
                        neutralButton.setText(getString(R.string.exit));
                        webView.loadDataWithBaseURL("file:///android_asset/",
                                getString(R.string.app_widget_message_intro),
                                "text/html; charset=utf-8", "utf-8", "");
                        return;
                }
            }

            private void onPositiveClick(View btnView) {
                if (!adsRequested) {
                    Log.d("SWITCH_3G_MAINACT", "Try to load ads...");
                    ads.loadRewardedAd();
                    ads.loadInterstitial();
                    adsRequested = true;
                }
                // Assigns the new stage and shows it in one step, so stage always matches the page
                // on screen.
                showStage((stage = nextStage(stage)));
            }
            private void onNeutralClick(View btnView) {
                final Stage previous = previousStage(stage);
                // previousStage returns the same stage only for the two ZERO stages, so this test
                // means Exit was pressed on the intro page.
                if (stage == previous && (stage == Stage.ZERO_DONT_NEED_PERMISSIONS || stage == Stage.ZERO_NEED_PERMISSIONS)) {
                    finish();
                }
                stage = previous;
                showStage(stage);
            }

            @Override
            public void onShow(DialogInterface dialogInterface) {
                positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                positiveButton.setOnClickListener(view -> onPositiveClick(view));
                neutralButton.setOnClickListener(view -> onNeutralClick(view));
                // The buttons only exist once the dialog is showing, which is why they are fetched
                // and rewired here rather than in onCreate.
                showStage((stage = nextStage(null)));
            }
        });
        dialog.show();
        // Set after show(); from here on any dismissal routes to onDialogDismissed.
        dialog.setOnDismissListener(this::onDialogDismissed);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_READ_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && !(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Anchored to parent_rl in the activity layout. It is shown only when the
                    // result array is non-empty and the first result is a denial.
                    Snackbar.make(findViewById(R.id.parent_rl),
                            R.string.need_status_permission,
                            Snackbar.LENGTH_LONG)
                            .show();
                }
                // other 'case' lines to check for other
                // permissions this app might request.
            }
        }
    }
}
