/*
 * Robolectric tests of bfgManager.beginDownload against the stub server. Each test starts the main
 * activity and registers this object for the download-status notification. It then runs the
 * download service from the intent bfgManager started, by hand, and checks three things: the file
 * written under the app's files dir, the count of notifications, and the entries left in the
 * download db. The shared state is reset after each test.
 */
package com.telvator.bfglib;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.telvator.gamesappAndroid.GameFinderMainActivity;
import com.telvator.gamesappAndroid.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the Android code on the JVM, so the service and the main looper are driven by
 * hand here.
 */
@RunWith(RobolectricTestRunner.class)
public class bfgDownloadTest {

    /**
     * An address the stub server answers. Its body is the file read by served.
     */
    private static final String URL = "https://sdkservices.telvator.com/downloads/component.dat";

    /**
     * Counts status notifications. It is never reset within a test, so it adds up across
     * downloads.
     */
    private int mChanges;

    /**
     * Invoked by name, as registered in start, for each download-status notification.
     */
    public void statusChanged(NSNotification notification) {
        mChanges++;
    }

    @Before
    public void startServer() {
        StubServer.start();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private bfgManager start() {
        Robolectric.buildActivity(GameFinderMainActivity.class).setup();
        // The observer is added after the activity is set up, so only notifications from this
        // test's downloads are counted.
        NSNotificationCenter.defaultCenter().addObserver(this, "statusChanged", bfgDownload.BFG_NOTIFICATION_DOWNLOAD_STATUS_CHANGED, null);
        return bfgManager.sharedInstance();
    }

    /** Runs the service for the intent bfgManager started, then lets its broadcast and notification arrive. */
    private void runService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(bfgDownloadService.class.getName(), intent.getComponent().getClassName());
        // Calls onHandleIntent directly on the test thread, so the download has finished by the
        // time this returns.
        Robolectric.buildIntentService(bfgDownloadService.class, intent).create().get().onHandleIntent(intent);
        // A second idle also runs messages that the first pass posted.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static byte[] served() throws Exception {
        // The bytes the download at URL is expected to produce.
        return Files.readAllBytes(new File("stubs/data/downloads/component.dat").toPath());
    }

    @Test
    public void gameComponentDownloadsOnWifi() throws Exception {
        bfgManager manager = start();
        // With -1 as the connection type, beginDownload refuses and starts no service.
        TestSupport.setConnection(-1);
        assertFalse(manager.beginDownload(URL, "component.dat", false, "game"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        assertTrue(manager.beginDownload(URL, "component.dat", false, "game"));
        runService();
        // The whole served file was written, there was one status notification, and the finished
        // download left no db entry.
        assertArrayEquals(served(), Files.readAllBytes(file("component.dat").toPath()));
        assertEquals(1, mChanges);
        assertTrue(manager.getDownloadDb().getDownloads().isEmpty());
    }

    @Test
    public void unfinishedEntriesStayAndResumeAppends() throws Exception {
        bfgManager manager = start();
        TestSupport.setConnection(ConnectivityManager.TYPE_WIFI);
        String running = "https://sdkservices.telvator.com/downloads/running.dat";
        String missing = "https://sdkservices.telvator.com/downloads/missing.dat";
        bfgDownloadDb db = manager.getDownloadDb();
        // a download still running, as the service records it before it reads
        db.addDownload(running, "running.dat", "game");

        // the server has no such file: the download fails, its entry stays for a resume
        assertTrue(manager.beginDownload(missing, "missing.dat", false, "game"));
        runService();
        assertEquals(1, mChanges);
        assertEquals(new HashSet<String>(Arrays.asList(running, missing)), new HashSet<String>(db.getDownloads()));
        // The entry added straight to the db and the one whose download failed report different
        // statuses: -1 and 0.
        assertEquals(-1, db.getDownloadStatus(running));
        assertEquals(0, db.getDownloadStatus(missing));

        // a resumed download keeps the bytes it has and asks for the rest
        byte[] kept = new byte[1000];
        // The existing file's first 1000 bytes are 'x', which the served file does not contain.
        // Output that matches here shows those bytes were kept, not fetched again.
        Arrays.fill(kept, (byte) 'x');
        FileOutputStream out = new FileOutputStream(file("component.dat"));
        out.write(kept);
        out.close();
        assertTrue(manager.beginDownload(URL, "component.dat", true, "other"));
        runService();
        byte[] whole = served();
        // The expected file is the served bytes with the first 1000 replaced by the kept ones. So
        // only bytes from offset 1000 on came from the server.
        System.arraycopy(kept, 0, whole, 0, kept.length);
        assertArrayEquals(whole, Files.readAllBytes(file("component.dat").toPath()));
        // The finished download left no entry of its own, and the two earlier entries are
        // untouched.
        assertEquals(new HashSet<String>(Arrays.asList(running, missing)), new HashSet<String>(db.getDownloads()));
        // One more notification on top of the one from the failed download.
        assertEquals(2, mChanges);
    }
}
