/*
 * Checks OfflinePlayerActivity with the kind of intent VideoDownloads sends. The title comes from
 * the "name" extra, the VideoView gets the "video" URI unchanged, and an error reported by the
 * player shows the file-unavailable toast and finishes the activity.
 */
package com.meldeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlayerActivityTest {
    @Test
    public void aVideoThatCannotPlayShowsAToastAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfflinePlayerActivity.class)
                .putExtra("video", "content://downloads/all_downloads/7").putExtra("name", "Bölüm 1");
        OfflinePlayerActivity player = Robolectric.buildActivity(OfflinePlayerActivity.class, intent).setup().visible().get();
        assertEquals("Bölüm 1", player.getTitle().toString());
        // The VideoView is the first child of the root FrameLayout, which the shared helper from
        // MainActivityTest finds.
        VideoView video = (VideoView) MainActivityTest.root(player).getChildAt(0);
        assertEquals("content://downloads/all_downloads/7", shadowOf(video).getVideoURIString());
        // Robolectric decodes no video: the player's report of the failure is made here.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Fayl tapılmadı. Yenidən yüklə.", ShadowToast.getTextOfLatestToast());
        // isFinishing confirms that finish was called from the error listener.
        assertTrue(player.isFinishing());
    }
}
