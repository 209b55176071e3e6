/*
 * Plays one background track at a time through a single MediaPlayer, loading it from an absolute
 * file path or from the app's assets. playBackgroundMusic releases any earlier player and builds a
 * new, prepared one through createMediaplayer. The stop, pause, resume and rewind methods then act
 * on that player, and mPaused records whether resume may restart it. The output volume is mVolume
 * times mFadeVolume, each kept in [0,1], and it is applied when a player is created and whenever
 * either value changes. end releases the player, and initData restores all defaults so the object
 * can be used again.
 */
package com.quanovia.myxoandroid;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MMusic {
	private String TAG = "MYXO";
	private final Context mContext;
	private MediaPlayer mBackgroundMediaPlayer;
	/**
	 * User volume in [0,1]; it is multiplied by mFadeVolume, so 0.5 with a fade of 0.4 plays at
	 * 0.2.
	 */
	private float mVolume;
	private float mFadeVolume;
	/**
	 * Set only by pauseBackgroundMusic, so resume never restarts a player that was stopped rather
	 * than paused.
	 */
	private boolean mPaused;
	/**
	 * Only decides whether an old player must be released; playing the same path again still
	 * builds a new player.
	 */
	private String mCurrentPath;
	private String PREFERENCE = "MYXO";

	
	public MMusic(Context pContext) {
		this.mContext = pContext;
		this.mCurrentPath = null;
		initData();
	}
	
	public void playBackgroundMusic(String pPath, boolean isLoop) {
		if (this.mCurrentPath == null) {
			mBackgroundMediaPlayer = createMediaplayer(pPath);
			mCurrentPath = pPath;
			if (mBackgroundMediaPlayer == null) {
				Log.e(TAG , "\t\tError Create mediaplayer!");
			}
		} else {
			// A player must be stopped, reset and released before it is replaced, otherwise its
			// native resources stay held.
			if (mBackgroundMediaPlayer != null) {
				mBackgroundMediaPlayer.stop();
				mBackgroundMediaPlayer.reset();
				mBackgroundMediaPlayer.release();
			}
			mBackgroundMediaPlayer = createMediaplayer(pPath);
			this.mCurrentPath = pPath;
		}
		
		// A failed creation leaves the player null, and every other method then skips it.
		if(mBackgroundMediaPlayer == null){
			Log.e(TAG , "playBackgroundMusic: background media player is null");
		}else{
			try {
				mBackgroundMediaPlayer.setLooping(isLoop);
				mBackgroundMediaPlayer.seekTo(0);
				mBackgroundMediaPlayer.start();
				mPaused = false;
			} catch (IllegalStateException e) {
				Log.e(TAG , "playBackgroundMusic: error state IllegalStateException :"+e.getLocalizedMessage(),e);
			}catch (Exception e) {
				Log.e(TAG , "playBackgroundMusic: error state" , e);
			}
		}
	}
	
	
	// should stop play background music 
	public void stopBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			// A stopped player needs prepare before it can start again; rewind does this, while
			// resume cannot because mPaused is cleared here.
			mBackgroundMediaPlayer.stop();
			mPaused = false;
		}
	}
	
	
	public void pauseBackgroundMusic(){
		if (mBackgroundMediaPlayer != null && mBackgroundMediaPlayer.isPlaying()) {
			mBackgroundMediaPlayer.pause();
			mPaused = true;
		}
	}
	
	public void resumeBackgroundMusic() {
		if (mBackgroundMediaPlayer != null && mPaused) {
			mBackgroundMediaPlayer.start();
			mPaused = false;
		}
	}
	
	
	public void rewindBackgroundMusic() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.stop();
			try {
				// prepare must come after stop and before start to return a stopped player to a
				// startable state.
				mBackgroundMediaPlayer.prepare();
				mBackgroundMediaPlayer.seekTo(0);
				mBackgroundMediaPlayer.start();
				mPaused = false;
			} catch (Exception e) {
				Log.e(TAG , "rewindBackgroundMusic: error state");
			}
		}
	}
	

	public boolean isBackgroundMusicPlaying() {
		return (mBackgroundMediaPlayer == null) ? false : mBackgroundMediaPlayer
				.isPlaying();
	}
	
	public void end() {
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.release();
		}
		// Nulls the released player and clears the path, so the next play takes the first-play
		// branch.
		initData();
	}
	
	
	public float getBackgroundVolume() {
		// Reports 0 while there is no player, even though mVolume keeps its value.
		return (mBackgroundMediaPlayer != null) ? mVolume : 0;
	}
	
	public void setBackgroundVolume(float pVolume) {
		if(pVolume < 0){
			pVolume = 0;
		}
		// Clamps the input, so 1.3 becomes 1.0 and -0.2 becomes 0.
		this.mVolume = (pVolume > 1.0f) ? 1.0f : pVolume;
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.setVolume(this.mFadeVolume * this.mVolume, this.mFadeVolume * this.mVolume);
		}
	}
	
	public void setBackgroundFade(float fade) {
		if(fade < 0){
			fade = 0;
		}
		this.mFadeVolume = (fade > 1.0f) ? 1.0f : fade;
		if (mBackgroundMediaPlayer != null) {
			mBackgroundMediaPlayer.setVolume(this.mFadeVolume * this.mVolume, this.mFadeVolume * this.mVolume);
		}
	}
	
	private void initData() {
		mVolume = 0.5f;
        mFadeVolume = 1.0f;
		mBackgroundMediaPlayer = null;
		mPaused = false;
		mCurrentPath = null;
	}
	
	
	// if the path start with '/' then treat as a sdcard filepath
	// else treat as Assets filepath
	private MediaPlayer createMediaplayer(String pPath){
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			if(pPath.startsWith("/")){
				FileInputStream fis = new FileInputStream(pPath);
				mediaPlayer.setDataSource(fis.getFD());
				// The descriptor is only read during setDataSource, so the stream can be closed
				// right after.
				fis.close();
			}else{
				AssetFileDescriptor assetFileDescriptor = this.mContext.getAssets().openFd(pPath);
				// An asset lies inside the package file, so the offset and length limit the player
				// to that slice.
				mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
						assetFileDescriptor.getStartOffset(),
						assetFileDescriptor.getLength());
				assetFileDescriptor.close();
			}
			// A synchronous prepare blocks until the player is ready, so the caller can start it
			// at once.
			mediaPlayer.prepare();
			mediaPlayer.setVolume(this.mFadeVolume * this.mVolume, this.mFadeVolume * this.mVolume);
		}catch (FileNotFoundException e) {
			mediaPlayer = null;
			Log.e(TAG,"error: " + e.getLocalizedMessage(), e);
		} catch (IllegalArgumentException e) {
			mediaPlayer = null;
			Log.e(TAG,"error: " + e.getLocalizedMessage(), e);
		} catch (IllegalStateException e) {
			mediaPlayer = null;
			Log.e(TAG,"error: " + e.getLocalizedMessage(), e);
		} catch (IOException e) {
			mediaPlayer = null;
			Log.e(TAG,"error: " + e.getLocalizedMessage(), e);
		}catch (Exception e) {
			mediaPlayer = null;
			Log.e(TAG,"error: " + e.getLocalizedMessage(), e);
		}		
		return mediaPlayer;
	}	
}
