/*
 * Exercises music playback through ScreenService's binder. Before each test the running service is
 * destroyed, four audio rows are inserted into MediaStore with fake media info so
 * ShadowMediaPlayer can prepare them, and a fresh service is started so its controller queries the
 * new rows. The tests walk through play, pause, next, previous, auto-advance and stop, and check
 * that a media eject stops playback and empties the song list while a mount reloads it.
 */
package com.first.screen;

import static com.first.screen.service.ScreenService.*;
import static com.first.screen.util.MusicPlayController.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.first.screen.service.ScreenService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

public class MusicTest extends ServiceTestBase {

    private ScreenService.ScreenLocalBinder mBinder;

    @Before
    public void addSongs() {
        // Destroyed first because the base class's service was created before any songs existed.
        mController.destroy();
        // D不是音乐，不进歌曲列表
        for (String title : new String[]{"A", "B", "C", "D"}) {
            ContentValues song = new ContentValues();
            song.put(MediaStore.Audio.Media.TITLE, title);
            song.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
            song.put(MediaStore.Audio.Media.IS_MUSIC, title.equals("D") ? 0 : 1);
            Uri uri = mApp.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
            // MediaInfo(1000, 0) gives each song a 1000 ms duration, so a song completes within
            // the 1100 ms idle below.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        startService();
        // The binder is taken straight from onBind to query state.
        mBinder = (ScreenService.ScreenLocalBinder) mService.onBind(new Intent());
    }

    private void assertPlaying(int state, String title) {
        assertEquals(state, mBinder.getPlaybackState());
        assertEquals(title, mBinder.getPlayingSongInfo().getString("title"));
    }

    @Test
    public void playPauseNextPreviousStop() {
        send(ACTION_PLAY);
        assertPlaying(STATE_PLAYING, "A");
        send(ACTION_PAUSE);
        assertPlaying(STATE_PAUSED, "A");
        send(ACTION_PLAY);
        assertPlaying(STATE_PLAYING, "A");
        send(ACTION_NEXT);
        assertPlaying(STATE_PLAYING, "B");
        send(ACTION_PREVIOUS);
        // Two steps back from B: B to A, then A wraps to C, the last of three songs.
        send(ACTION_PREVIOUS);
        assertPlaying(STATE_PLAYING, "C");
        // 播放完一首后播放下一首
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertPlaying(STATE_PLAYING, "A");
        send(ACTION_STOP);
        // Stopping keeps the position, so the info still names A.
        assertPlaying(STATE_STOPPED, "A");
    }

    @Test
    public void ejectStopsAndMountReloadsSongs() {
        send(ACTION_PLAY);
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        idle();
        assertEquals(STATE_STOPPED, mBinder.getPlaybackState());
        // After eject no song list remains, so the info is empty and play stays stopped.
        assertTrue(mBinder.getPlayingSongInfo().isEmpty());
        send(ACTION_PLAY);
        assertEquals(STATE_STOPPED, mBinder.getPlaybackState());

        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        idle();
        send(ACTION_PLAY);
        assertPlaying(STATE_PLAYING, "A");
    }
}
