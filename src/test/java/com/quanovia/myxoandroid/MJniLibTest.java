/*
 * Checks the platform services that MJniLib offers the engine against Robolectric's shadows. These
 * cover device and app info, files on external storage, files in internal storage, APK assets,
 * key-value settings, background music, opening the market page, and the main-thread lock. A
 * MainActivity is set up before each test.
 */
package com.quanovia.myxoandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MJniLibTest {
    /**
     * The same payload is used for every file round trip.
     */
    private static final byte[] DATA = "saved game".getBytes(StandardCharsets.UTF_8);
    private MainActivity mActivity;

    @Before
    public void start() {
        mActivity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void deviceInfo() {
        assertEquals("MYXO", MJniLib.getAppName());
        assertEquals(1, MJniLib.getAppVersion());
        // A release string of 4.4.2 reads back as 4.4f, so only the first two parts make up the
        // number.
        assertEquals(15.0f, MJniLib.getSYSVersion(), 0);
        ShadowBuild.setVersionRelease("4.4.2");
        assertEquals(4.4f, MJniLib.getSYSVersion(), 0);

        TelephonyManager telephony = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", MJniLib.getDeviceID());
        // When there is no telephony device id, the secure Android id is returned instead.
        shadowOf(telephony).setDeviceId(null);
        Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", MJniLib.getDeviceID());
        // Only the language code of the current locale is returned, en here.
        assertEquals("en", MJniLib.getCurrentLanguage());
    }

    @Test
    public void externalStorageFiles() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        String path = new File(root, "save.dat").getPath();
        MJniLib.writefileAssetSD(path, DATA);
        assertArrayEquals(DATA, MJniLib.readfileAssetSD(path));
        // Existence is asked by bare name and finds the file written by full path at the storage
        // root.
        assertTrue(MJniLib.isAssetSDFileExist("save.dat"));
        assertNull(MJniLib.readfileAssetSD(new File(root, "missing.dat").getPath()));
        // The app folder is MYXO under the storage root, and asking for it creates the directory.
        assertEquals(root.getAbsolutePath() + "/MYXO", MJniLib.getExternalStorageDirectory());
        assertTrue(new File(root, "MYXO").isDirectory());

        // Once storage is not mounted, reads give null, writes create no file and the folder query
        // returns an empty string.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(MJniLib.readfileAssetSD(path));
        MJniLib.writefileAssetSD(new File(root, "other.dat").getPath(), DATA);
        assertFalse(new File(root, "other.dat").exists());
        assertEquals("", MJniLib.getExternalStorageDirectory());
    }

    @Test
    public void internalAndDownloadFiles() {
        MJniLib.writeFileInternal("progress.bin", DATA);
        // Internal files round trip by bare name; a missing name gives false from the existence
        // check and null from a read.
        assertArrayEquals(DATA, MJniLib.readFileInternal("progress.bin"));
        assertTrue(MJniLib.isInternalFileExist("progress.bin"));
        assertFalse(MJniLib.isInternalFileExist("missing.bin"));
        assertNull(MJniLib.readFileInternal("missing.bin"));

        String dir = mActivity.getFilesDir() + "/levels/pack1";
        // Both nested levels, levels and pack1, are created by one call under the app's files
        // folder.
        assertTrue(MJniLib.makeDir(dir));
        assertTrue(MJniLib.isFileExist(dir));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String downloads = MJniLib.getDownloadDir();
        // The download folder equals the external app folder, so a file written there is found and
        // deleted by bare name. A second delete of the same name returns false.
        assertEquals(MJniLib.getExternalStorageDirectory(), downloads);
        MJniLib.writefileAssetSD(downloads + "/level2.zip", DATA);
        assertTrue(MJniLib.isDownloadFileExist("level2.zip"));
        assertTrue(MJniLib.deleteDownloadFile("level2.zip"));
        assertFalse(MJniLib.isDownloadFileExist("level2.zip"));
        assertFalse(MJniLib.deleteDownloadFile("level2.zip"));
    }

    @Test
    public void apkAssets() {
        // The asset's bytes come back whole, trailing newline included, and an absent asset gives
        // null.
        assertEquals("hello from the APK\n", new String(MJniLib.readfileAssetAPK("hello.txt"), StandardCharsets.UTF_8));
        assertNull(MJniLib.readfileAssetAPK("missing.txt"));
    }

    @Test
    public void settings() {
        MJniLib.setBoolForKey("sound", true);
        MJniLib.setIntegerForKey("level", 7);
        MJniLib.setFloatForKey("speed", 1.5f);
        // Non-ASCII text has to survive the string round trip.
        MJniLib.setStringForKey("name", "Zoë");
        assertTrue(MJniLib.getBoolForKey("sound", false));
        assertEquals(7, MJniLib.getIntegerForKey("level", 0));
        assertEquals(1.5f, MJniLib.getFloatForKey("speed", 0), 0);
        assertEquals("Zoë", MJniLib.getStringForKey("name", null));
        // An unknown key returns the default that was passed in.
        assertEquals(3, MJniLib.getIntegerForKey("unknown", 3));
    }

    @Test
    public void backgroundMusic() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every data source is reported as 60000 ms long with no prepare delay, and each player
        // MJniLib creates is recorded in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The volume reads 0 before any music has been played.
        assertEquals(0, MJniLib.getBackgroundMusicVolume(), 0);

        File song = new File(mActivity.getFilesDir(), "song.ogg");
        java.nio.file.Files.write(song.toPath(), DATA);
        MJniLib.playBackgroundMusic(song.getAbsolutePath(), true);
        assertTrue(MJniLib.isBackgroundMusicPlaying());
        MJniLib.pauseBackgroundMusic();
        assertFalse(MJniLib.isBackgroundMusicPlaying());
        MJniLib.resumeBackgroundMusic();
        assertTrue(MJniLib.isBackgroundMusicPlaying());
        MJniLib.stopBackgroundMusic();
        assertFalse(MJniLib.isBackgroundMusicPlaying());
        // Rewinding after a stop starts playback again.
        MJniLib.rewindBackgroundMusic();
        assertTrue(MJniLib.isBackgroundMusicPlaying());

        MJniLib.setBackgroundMusicVolume(2);
        // The volume is held to the range 0 to 1: 2 reads back as 1 and -1 as 0.
        assertEquals(1, MJniLib.getBackgroundMusicVolume(), 0);
        MJniLib.setBackgroundMusicVolume(-1);
        assertEquals(0, MJniLib.getBackgroundMusicVolume(), 0);
        MJniLib.setBackgroundMusicVolume(0.5f);
        MJniLib.setBackgroundMusicFade(-3);
        // With the volume at 0.5, a fade of -3 sets the first player's left channel to 0, and a
        // fade of 3 sets it back to 0.5.
        assertEquals(0, players.get(0).getLeftVolume(), 0);
        MJniLib.setBackgroundMusicFade(3);
        assertEquals(0.5f, players.get(0).getLeftVolume(), 0);

        MJniLib.playBackgroundMusic("music.ogg", false);
        assertTrue(MJniLib.isBackgroundMusicPlaying());
        // A new track creates a second player rather than reusing the first.
        assertEquals(2, players.size());

        ShadowLog.clear();
        // A path that does not exist leaves nothing playing and logs a line under the app tag
        // MYXO.
        MJniLib.playBackgroundMusic("/no/such/song.ogg", false);
        assertFalse(MJniLib.isBackgroundMusicPlaying());
        assertTrue(EngineLog.messages("MYXO").contains("playBackgroundMusic: background media player is null"));
    }

    @Test
    public void startReviewOpensTheMarketOrSaysThereIsNone() {
        MJniLib.startReview();
        // While an activity can handle it, the call starts an ACTION_VIEW intent for the app's
        // market details page.
        Intent market = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.zenlemex.gsw", market.getDataString());

        // checkActivities makes Robolectric refuse activity starts that nothing resolves, so the
        // second call shows a toast instead.
        shadowOf(mActivity.getApplication()).checkActivities(true);
        MJniLib.startReview();
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockAndUnlockTheMainThreadLock() throws InterruptedException {
        // The lock must be held by the calling thread after lockMainThread, and one unlock after
        // one lock must leave it free.
        MJniLib.lockMainThread();
        assertTrue(mActivity.mMainThreadLock.isHeldByCurrentThread());
        MJniLib.unlockMainThread();
        assertFalse(mActivity.mMainThreadLock.isLocked());
    }
}
