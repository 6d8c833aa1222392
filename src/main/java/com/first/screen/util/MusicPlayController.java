/*
 * Plays the music listed in MediaStore's external audio table in a loop, one MediaPlayer at a
 * time. A cursor holds the song list and mPosition indexes it; next and previous wrap around, and
 * finishing a song advances automatically. mState moves among stopped, playing and paused, and
 * each new song first stops and releases the old player. release closes both player and cursor,
 * init can query the list again afterwards, and swapCursor lets a caller replace the list.
 */
package com.first.screen.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;

/**
 * 音乐播放控制器：用MediaPlayer播放外部存储中的音乐
 */
public class MusicPlayController {

    private static final String TAG = MusicPlayController.class.getSimpleName();

    /** 已停止 */
    public static final int STATE_STOPPED = 0;

    /** 播放中 */
    public static final int STATE_PLAYING = 1;

    /** 已暂停 */
    public static final int STATE_PAUSED = 2;

    private static final String[] PROJECTION = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM};

    private Context mContext = null;

    /** 歌曲列表 */
    private Cursor mCursor = null;

    /** 当前歌曲在列表中的位置 */
    private int mPosition = 0;

    private MediaPlayer mMediaPlayer = null;

    private int mState = STATE_STOPPED;

    public MusicPlayController(Context context) {
        mContext = context;
        init();
    }

    /**
     * 查询外部存储中的音乐
     */
    public void init() {
        // Selects rows whose IS_MUSIC is not 0, so non-music audio such as the D row in MusicTest
        // is left out. query may return null, which swapCursor and getSongCount treat as an empty
        // list.
        swapCursor(mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[]{"0"}, null));
    }

    /**
     * 替换歌曲列表并关闭旧列表，null表示没有歌曲
     */
    public void swapCursor(Cursor cursor) {
        // Passing the same cursor again keeps it open. Any swap resets the position to the first
        // song, even while a song is playing.
        if (mCursor != null && mCursor != cursor) {
            mCursor.close();
        }
        mCursor = cursor;
        mPosition = 0;
    }

    public void processPlayRequest() {
        // Paused resumes the existing player where it stopped; when already playing, nothing
        // happens.
        if (mState == STATE_PAUSED) {
            mMediaPlayer.start();
            mState = STATE_PLAYING;
        } else if (mState == STATE_STOPPED) {
            playCurrentSong();
        }
    }

    public void processPauseRequest() {
        if (mState == STATE_PLAYING) {
            mMediaPlayer.pause();
            mState = STATE_PAUSED;
        }
    }

    public void processStopRequest() {
        // The state becomes stopped even when no player exists.
        releasePlayer();
        mState = STATE_STOPPED;
    }

    public void processNextRequest() {
        if (getSongCount() > 0) {
            // Wraps around: with 3 songs, position 2 becomes (2+1)%3 = 0. With no songs the
            // position stays and playCurrentSong just returns.
            mPosition = (mPosition + 1) % getSongCount();
        }
        playCurrentSong();
    }

    public void processPreviousRequest() {
        if (getSongCount() > 0) {
            // Adding the count keeps the value non-negative: with 3 songs, position 0 becomes
            // (0-1+3)%3 = 2.
            mPosition = (mPosition - 1 + getSongCount()) % getSongCount();
        }
        playCurrentSong();
    }

    public int getPlaybackState() {
        return mState;
    }

    /**
     * 当前歌曲的id、标题、歌手和专辑，没有歌曲时为空
     */
    public Bundle getPlayingSongInfo() {
        Bundle info = new Bundle();
        // moveToPosition returns false for a position outside the list, leaving the bundle empty.
        // Column indexes 0 to 3 follow the PROJECTION order: id, title, artist, album.
        if (getSongCount() > 0 && mCursor.moveToPosition(mPosition)) {
            info.putLong("id", mCursor.getLong(0));
            info.putString("title", mCursor.getString(1));
            info.putString("artist", mCursor.getString(2));
            info.putString("album", mCursor.getString(3));
        }
        return info;
    }

    /**
     * 释放播放器并关闭歌曲列表
     */
    public void release() {
        processStopRequest();
        swapCursor(null);
    }

    private int getSongCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * 从头播放当前歌曲，播放完自动播放下一首
     */
    private void playCurrentSong() {
        processStopRequest();
        // The old player is stopped first, so an empty list or failed move leaves the state
        // stopped.
        if (getSongCount() == 0 || !mCursor.moveToPosition(mPosition)) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        // Stored before prepare so that the catch path's processStopRequest releases this player.
        mMediaPlayer = player;
        try {
            // Builds the song's content URI from the row id in column 0.
            player.setDataSource(mContext, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCursor.getLong(0)));
            // Completion advances to the next song, wrapping from the last to the first, which
            // makes playback loop.
            player.setOnCompletionListener(mp -> processNextRequest());
            // prepare is synchronous, so start can follow at once on the calling thread.
            player.prepare();
            player.start();
            mState = STATE_PLAYING;
        } catch (IOException e) {
            LogUtil.d(TAG, "play failed: " + e.getMessage());
            // Releases the half-built player and marks playback stopped.
            processStopRequest();
        }
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
