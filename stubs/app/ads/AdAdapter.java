// A plain stand-in for the ad service that the app shows its ads through; it is not the service.
// There is no network here: a load completes on the main looper after a short while, and an
// interstitial that is shown counts as watched.
package app.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belletro.apps.tresgswitch.MainActivity;

public class AdAdapter {

    public interface AdLoadListener {
        void onInterstitialLoaded();

        void onRewardedLoaded();
    }

    private static final long LOAD_MILLIS = 1000;

    private final MainActivity activity;
    private final AdLoadListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean interstitialLoaded = false;

    public AdAdapter(MainActivity activity, AdLoadListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void loadInterstitial() {
        handler.postDelayed(() -> {
            interstitialLoaded = true;
            listener.onInterstitialLoaded();
        }, LOAD_MILLIS);
    }

    public void loadRewardedAd() {
        handler.postDelayed(listener::onRewardedLoaded, LOAD_MILLIS);
    }

    public boolean isInterstitialLoaded() {
        return interstitialLoaded;
    }

    /**
     * Nothing to show: the ad counts as watched, so the activity gets its reward at once.
     */
    public void showInterstitial() {
        interstitialLoaded = false;
        activity.setRewardShown(true);
        activity.showAllUnlocked();
    }

    public void scheduleOwnAd(long delayMillis) {
        handler.postDelayed(() -> Log.d("AdAdapter", "Own ad shown"), delayMillis);
    }
}
