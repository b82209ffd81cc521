package com.evririx.surahalwaqia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: signatures only, bodies to be written
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    public int trackOffset;

    public String getPlayAction() { return "com.evririx.surahalwaqia.audio.action.PLAY"; }

    public String getPauseAction() { return "com.evririx.surahalwaqia.audio.action.PAUSE"; }

    public String getStopAction() { return "com.evririx.surahalwaqia.audio.action.STOP"; }

    public String getPreviousAction() { return "com.evririx.surahalwaqia.audio.action.PREVIOUS"; }

    public String getNextAction() { return "com.evririx.surahalwaqia.audio.action.NEXT"; }

    public Playlist getPlaylist() { return null; }

    public void setPlaylist(Playlist playlist) { }

    public void setAutoPlay(boolean autoPlay) { }

    public State getState() { return State.Stopped; }

    public boolean isReady() { return false; }

    public boolean isPlaying() { return false; }

    public boolean isPaused() { return false; }

    public boolean isStopped() { return true; }

    public boolean isStreaming() { return false; }

    public int getPosition() { return -1; }

    public int getDuration() { return -1; }

    public void seekTo(int position) { }

    public AudioItem getCurrentItem() { return null; }

    public String getNowPlayingText() { return ""; }

    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }

    public void setRepeatMode(Playlist.RepeatMode mode) { }

    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }

    static void onPlaylistLoaded(Playlist playlist) { }

    static void onPlaylistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
