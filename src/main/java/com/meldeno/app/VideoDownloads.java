/*
 * Bridges download requests from in-app web pages to Android's DownloadManager and shows a dialog
 * that lists those downloads with live status. A web message listener parses each JSON request,
 * checks it, may wait on a storage permission prompt, and then calls enqueue. enqueue appends the
 * download id, name and mode to a JSON array saved in private SharedPreferences under "items".
 * showLibrary builds one row per saved record and polls DownloadManager once a second while its
 * dialog is showing; deleting a row removes the download and its record and rebuilds the dialog.
 * destroy stops the current poller and closes the dialog.
 */
package com.meldeno.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideoDownloads {
    private final MainActivity activity;
    private final DownloadManager manager;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ActivityResultLauncher<String> storagePermission;
    /**
     * Holds one save request while the permission prompt is open; a second request before the
     * result replaces it, so only the latest one is enqueued.
     */
    private JSONObject pendingPermission;
    private AlertDialog library;
    /**
     * Poller of the most recently built dialog; destroy can remove only this one.
     */
    private Runnable refresh;

    VideoDownloads(MainActivity activity) {
        this.activity = activity;
        manager = (DownloadManager) activity.getSystemService(MainActivity.DOWNLOAD_SERVICE);
        prefs = activity.getSharedPreferences("video-downloads", MainActivity.MODE_PRIVATE);
        // On grant the stored request is enqueued. The page was already told pendingPermission, so
        // a failure here is only reported by toast.
        storagePermission = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {
            JSONObject download = pendingPermission;
            pendingPermission = null;
            if (ok && download != null) { try { enqueue(download); } catch (Exception e) { toast("Yükləmə başlana bilmədi."); } }
            else toast("Faylı yazmaq üçün yaddaş icazəsi lazımdır. Offline saxlama icazəsiz işləyir.");
        });
    }

    void install(WebView web) {
        // Without web message listener support no bridge is installed, and pages get no reply at
        // all.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(web, "KaiyoNativeDownloads", new HashSet<>(Arrays.asList("https://streaming.example", "https://www.streaming.example")), (view, message, origin, main, reply) -> {
            // Messages from subframes, or whose origin or current page URL fail
            // NavigationPolicy.isInternal, are dropped with no reply.
            if (!main || !NavigationPolicy.isInternal(origin.toString()) || !NavigationPolicy.isInternal(view.getUrl())) return;
            // Starts at 0 so the error reply echoes whatever id was read before a failure; a
            // message that isn't valid JSON gets id 0.
            int id = 0;
            try {
                JSONObject data = new JSONObject(message.getData());
                id = data.optInt("id");
                String action = data.optString("action");
                
                if ("open".equals(action)) {
                    showLibrary();
                } else if ("save".equals(action)) {
                    validate(data);
                    // Public Downloads needs the storage permission up to Android 9
                    if ("file".equals(data.optString("mode")) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        pendingPermission = data;
                        storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        // The page gets pendingPermission instead of ok; the final outcome is
                        // shown only by toast.
                        reply.postMessage(new JSONObject().put("id", id).put("pendingPermission", true).toString());
                        return;
                    }
                    enqueue(data);
                } else {
                    // Unknown actions land in the catch and get the generic error reply.
                    throw new IllegalArgumentException();
                }
                reply.postMessage(new JSONObject().put("id", id).put("ok", true).toString());
            } catch (Exception e) {
                try { reply.postMessage(new JSONObject().put("id", id).put("error", "Yükləmə başlana bilmədi. Ünvanı və cihazın boş yaddaşını yoxla.").toString()); } catch (Exception ignored) {}
            }
        });
    }

    static boolean validVideoUrl(String value) {
        try {
            URI uri = new URI(value);
            String path = uri.getPath();
            return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getRawUserInfo() == null && path != null && path.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|webm)$");
        } catch (Exception e) { return false; }
    }

    private void validate(JSONObject data) {
        if (!validVideoUrl(data.optString("url")) || (!"file".equals(data.optString("mode")) && !"offline".equals(data.optString("mode")))) throw new IllegalArgumentException();
    }

    /**
     * Missing or corrupt stored JSON reads as an empty list, and the next write replaces it.
     */
    private JSONArray records() { try { return new JSONArray(prefs.getString("items", "[]")); } catch (Exception e) { return new JSONArray(); } }

    private void enqueue(JSONObject data) throws Exception {
        // Checked again because the permission callback also calls this with the stored request.
        validate(data);
        String url = data.getString("url");
        String mode = data.getString("mode");
        // validate already ensures the path ends in one of the two types, so anything not .webm is
        // .mp4.
        String extension = Uri.parse(url).getPath().toLowerCase(Locale.ROOT).endsWith(".webm") ? ".webm" : ".mp4";
        // Control characters and \ / : * ? " < > | become underscores, so "a/b:c" turns into
        // "a_b_c". The fallback name is used only when the key is absent.
        String title = data.optString("name", "VideoApp").replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_");
        if (title.length() > 140) title = title.substring(0, 140);
        // A random UUID keeps file names unique even when titles repeat.
        String fileName = UUID.randomUUID() + extension;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url)).setTitle(title)
                .setMimeType(extension.equals(".mp4") ? "video/mp4" : "video/webm")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Cookies for the URL are attached only to internal URLs, so they are not sent to other
        // hosts.
        if (NavigationPolicy.isInternal(url)) {
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
        }
        if (mode.equals("offline")) request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_MOVIES, fileName);
        else request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "VideoApp/" + title.replaceAll("\\.(mp4|webm)$", "") + "-" + fileName.substring(0, 8) + extension);
        long id = manager.enqueue(request);
        // The record is saved only after enqueue returns an id, so a rejected request leaves no
        // entry.
        JSONArray queue = records();
        queue.put(new JSONObject().put("id", id).put("name", title).put("mode", mode));
        prefs.edit().putString("items", queue.toString()).apply();
        toast("Yükləmə başladı. Menyu → Yükləmələr bölməsində izləyə bilərsən.");
    }

    void showLibrary() {
        // Keeps a single dialog open at a time.
        if (library != null && library.isShowing()) return;
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(36, 12, 36, 12);
        ScrollView scroll = new ScrollView(activity); scroll.addView(root);
        library = new AlertDialog.Builder(activity).setTitle("Yükləmələr").setView(scroll).setNegativeButton("Bağla", null).create();
        Map<Long, TextView> statuses = new HashMap<>();
        Map<Long, Button> watchButtons = new HashMap<>();
        JSONArray queue = records();
        if (queue.length() == 0) { TextView empty = new TextView(activity); empty.setText("Hələ yükləmə yoxdur. Playerdə yükləmə düyməsinə toxun."); root.addView(empty); }
        // Iterates backwards so the newest records, which are appended last, appear first.
        for (int index = queue.length() - 1; index >= 0; index--) {
            JSONObject item = queue.optJSONObject(index);
            if (item == null) continue;
            long id = item.optLong("id");
            TextView name = new TextView(activity); name.setText(item.optString("name")); name.setTextSize(15); name.setPadding(0, 24, 0, 8); root.addView(name);
            TextView status = new TextView(activity); statuses.put(id, status); root.addView(status);
            LinearLayout actions = new LinearLayout(activity); root.addView(actions);
            // Stays disabled until the poller sees STATUS_SUCCESSFUL for this id.
            Button watch = new Button(activity); watch.setText("İzlə"); watch.setEnabled(false); watchButtons.put(id, watch); actions.addView(watch);
            watch.setOnClickListener(v -> {
                // The file URI is looked up at click time and is null once the download is gone.
                Uri uri = manager.getUriForDownloadedFile(id);
                if (uri == null) { toast("Fayl tapılmadı. Yenidən yüklə."); return; }
                activity.startActivity(new Intent(activity, OfflinePlayerActivity.class).putExtra("video", uri.toString()).putExtra("name", item.optString("name")).putExtra("id", id));
            });
            Button delete = new Button(activity); delete.setText("offline".equals(item.optString("mode")) ? "Sil / ləğv et" : "Yükləməni sil"); actions.addView(delete);
            delete.setOnClickListener(v -> new AlertDialog.Builder(activity).setMessage("Yükləmə və cihazdakı fayl silinsin?").setNegativeButton("Geri qayıt", null).setPositiveButton("Sil", (d, w) -> {
                // DownloadManager.remove stops the download and deletes any partial or complete
                // file. The record is then filtered out of a fresh read of the preferences.
                manager.remove(id);
                JSONArray next = new JSONArray(); JSONArray old = records();
                for (int i = 0; i < old.length(); i++) { JSONObject keep = old.optJSONObject(i); if (keep != null && keep.optLong("id") != id) next.put(keep); }
                // Dismissing fires the old dialog's listener, which stops its poller, and lets
                // showLibrary's guard pass so it can build the new dialog.
                prefs.edit().putString("items", next.toString()).apply(); library.dismiss(); showLibrary();
            }).show());
        }
        refresh = new Runnable() { public void run() {
            // Walks the snapshot taken when the dialog was built; records added later appear only
            // after the dialog is reopened.
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i); if (item == null) continue;
                long id = item.optLong("id"); String text = "Fayl tapılmadı. Yenidən yüklə."; boolean ready = false;
                try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        long done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        ready = state == DownloadManager.STATUS_SUCCESSFUL;
                        // With a known size, done 5242880 of total 20971520 shows 25%. With an
                        // unknown size (0 or less), 3145728 bytes shows 3 MB, using integer
                        // division.
                        text = ready ? "Hazırdır" : state == DownloadManager.STATUS_FAILED ? "Yükləmə alınmadı. Playerdən yenidən başlat." : state == DownloadManager.STATUS_PAUSED ? "Bağlantı gözlənilir…" : "Yüklənir · " + (total > 0 ? (100 * done / total) + "%" : (done / 1048576) + " MB");
                    }
                } catch (Exception ignored) { text = "Yükləmə məlumatı alınmadı."; }
                statuses.get(id).setText((item.optString("mode").equals("offline") ? "Offline · " : "Fayl · ") + text); watchButtons.get(id).setEnabled(ready);
            }
            // Reschedules itself only while the dialog is showing, so it stops on its own after
            // the dialog closes.
            if (library != null && library.isShowing()) handler.postDelayed(this, 1000);
        }};
        // The listener runs after showLibrary may have built the next dialog, so it stops this
        // dialog's own poller, not the one in the field.
        Runnable poll = refresh; library.setOnDismissListener(d -> handler.removeCallbacks(poll));
        // Shows the dialog before the first run so the isShowing check schedules the next tick.
        library.show(); refresh.run();
    }

    /**
     * Removes only the latest poller, then closes the dialog.
     */
    void destroy() { if (refresh != null) handler.removeCallbacks(refresh); if (library != null) library.dismiss(); }
    private void toast(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }
}
