/*
 * Plays one video in a VideoView that fills a black, full-screen window, with a MediaController
 * anchored to the view for the playback controls. Playback starts once the media is prepared. Any
 * player error shows a toast and closes the activity, so a deleted or unreadable file returns the
 * user to the screen that opened the player.
 */
package com.meldeno.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Plays a downloaded video full screen. VideoDownloads opens it with the extras "video" (a content
 * URI) and "name".
 */
public final class OfflinePlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTitle(getIntent().getStringExtra("name"));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        VideoView video = new VideoView(this);
        root.addView(video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(video);
        video.setMediaController(controller);
        video.setOnPreparedListener(player -> video.start());
        video.setOnErrorListener((player, what, extra) -> {
            Toast.makeText(this, R.string.file_unavailable, Toast.LENGTH_LONG).show();
            finish();
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own on top of the toast.
            return true;
        });
        // The URI is set last, after both listeners are in place, so the prepared event and any
        // early error reach them.
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("video")));
    }
}
