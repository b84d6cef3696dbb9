/*
 * Checks a remote JSON manifest for a newer build and shows a dismissable banner in the top-end
 * corner of root. The owner calls resume and pause with the activity's lifecycle, and destroy once
 * at the end. The request runs on a single worker thread, and its result is posted through the
 * main-thread handler, so all fields are read and written on the main thread. A candidate accepted
 * by UpdatePolicy waits in pending until the notifier is active, and shownCode keeps later checks
 * from showing the same version again.
 */
package com.meldeno.app;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UpdateNotifier {
    private final MainActivity activity;
    private final FrameLayout root;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * One shared instance, so that removeCallbacks(dismiss) can cancel the pending auto-dismiss.
     */
    private final Runnable dismiss = this::hide;
    private View banner;
    /**
     * An accepted manifest not yet shown, for example one that arrived while the notifier was
     * paused.
     */
    private JSONObject pending;
    /**
     * The versionCode of the last banner shown, 0 until a banner appears.
     */
    private int shownCode;
    /**
     * 0 means never checked; otherwise an elapsedRealtime timestamp.
     */
    private long checkedAt;
    /**
     * Prevents overlapping requests while one is in flight.
     */
    private boolean checking;
    private boolean active;
    private boolean destroyed;

    UpdateNotifier(MainActivity activity, FrameLayout root) {
        this.activity = activity;
        this.root = root;
    }

    void resume() {
        active = true;
        if (pending != null) {
            showPending();
        }
        // Checks again when no check has run yet or more than 6 hours (21,600,000 ms) have passed
        // since the last one started.
        if (!checking && (checkedAt == 0 || SystemClock.elapsedRealtime() - checkedAt > 6L * 60L * 60L * 1000L)) {
            check();
        }
    }

    void pause() {
        active = false;
        // A banner removed here does not return on resume, because showPending has already cleared
        // pending.
        hide();
    }

    private void check() {
        checking = true;
        // The timestamp is taken at the start, so a failed check also waits the full interval.
        checkedAt = SystemClock.elapsedRealtime();
        worker.execute(() -> {
            JSONObject latest = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://updates.example/downloads/android/latest.json");
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(8000);
                // Redirects are not followed, so a redirect response counts as no update.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[2048];
                        while (true) {
                            int read = input.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            // The 16 KiB cap is checked before each write. At 15,000 bytes, a
                            // 2,048-byte read makes 17,048 > 16,384, which throws; the catch
                            // leaves latest null.
                            if (output.size() + read > 16 * 1024) {
                                throw new IOException("Manifest too large");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                    // Missing fields read as 0 or an empty string through optInt and optString,
                    // and UpdatePolicy then rejects them.
                    JSONObject item = new JSONObject(output.toString("UTF-8"));
                    if (UpdatePolicy.accepts(BuildConfig.VERSION_CODE, item.optInt("versionCode"),
                            BuildConfig.APPLICATION_ID, item.optString("packageName"), item.optString("url"))) {
                        latest = item;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) {
                    // The connection is released on every path, including failures.
                    connection.disconnect();
                }
            }
            JSONObject candidate = latest;
            handler.post(() -> {
                checking = false;
                // checking is cleared first, so a failed or duplicate result still allows later
                // checks. After destroy, or for a version already shown, the result is dropped.
                if (destroyed || candidate == null || candidate.optInt("versionCode") == shownCode) {
                    return;
                }
                // Stored before showing, so a result that arrives while paused waits for resume.
                pending = candidate;
                showPending();
            });
        });
    }

    private void showPending() {
        if (!active || pending == null || destroyed) {
            return;
        }
        JSONObject update = pending;
        // pending is cleared and shownCode recorded before the view is built, so each version
        // appears at most once per instance.
        pending = null;
        shownCode = update.optInt("versionCode");
        // Removes any earlier banner along with its timer.
        hide();

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setPadding(dp(18), dp(14), dp(10), dp(12));
        card.setElevation(dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF1B1B1B);
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), 0xFF393939);
        card.setBackground(background);

        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the text column all the width left beside the close button.
        card.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView title = new TextView(activity);
        title.setText("Yeni yeniləmə var");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(15);
        title.setTypeface(null, Typeface.BOLD);
        copy.addView(title);

        TextView message = new TextView(activity);
        String value = update.optString("versionName");
        // The version name is shown only when it has three dotted number groups, such as 2.4.10;
        // any other value gets the generic message.
        message.setText(value.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                ? "MeldeNo v" + value + " hazırdır."
                : "MeldeNo-un yeni versiyası hazırdır.");
        message.setTextColor(0xFFAAAAAA);
        message.setTextSize(12);
        message.setPadding(0, dp(5), 0, 0);
        copy.addView(message);

        Button install = new Button(activity);
        install.setText("Yenilə  →");
        install.setTextColor(0xFFF04A4A);
        install.setTextSize(12);
        install.setAllCaps(false);
        install.setBackgroundColor(0);
        install.setPadding(0, 0, dp(12), 0);
        copy.addView(install, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(42)));
        install.setOnClickListener(ignored -> {
            hide();
            try {
                // The URL has already passed UpdatePolicy.accepts in check. A device with no app
                // to handle it gets a toast instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.optString("url"))));
            } catch (ActivityNotFoundException error) {
                Toast.makeText(activity, "Yükləmək üçün brauzer tətbiqi lazımdır.", Toast.LENGTH_LONG).show();
            }
        });

        Button close = new Button(activity);
        close.setText("×");
        close.setTextColor(0xFFAAAAAA);
        close.setTextSize(22);
        close.setPadding(0, 0, 0, 0);
        close.setMinWidth(0);
        close.setMinimumWidth(0);
        close.setBackgroundColor(0);
        close.setContentDescription("Bildirişi bağla");
        close.setOnClickListener(ignored -> hide());
        card.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));

        // The smaller of 360dp and the screen width minus 32dp; at density 3 on a 1080 px screen,
        // min(1080, 1048) = 1048.
        int width = Math.min(dp(360), activity.getResources().getDisplayMetrics().widthPixels - dp(32));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        params.setMargins(dp(16), dp(16), dp(16), 0);
        banner = card;
        root.addView(card, params);
        // A polite live region lets accessibility services announce the banner when it appears.
        card.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        if (ValueAnimator.areAnimatorsEnabled()) {
            // The banner slides in from its own width off the end edge; with animators disabled it
            // appears in place.
            card.setTranslationX(width);
            card.animate().translationX(0f).setDuration(200).start();
        }
        // Auto-dismiss after NOTICE_DURATION_MS unless hide runs first.
        handler.postDelayed(dismiss, UpdatePolicy.NOTICE_DURATION_MS);
    }

    private void hide() {
        // With no banner, this only cancels the timer.
        handler.removeCallbacks(dismiss);
        if (banner != null) {
            banner.animate().cancel();
            root.removeView(banner);
            banner = null;
        }
    }

    void destroy() {
        // The flags make results still posted after this point return early. shutdownNow
        // interrupts the worker, and removeCallbacksAndMessages drops queued posts.
        destroyed = true;
        active = false;
        hide();
        worker.shutdownNow();
        handler.removeCallbacksAndMessages(null);
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
