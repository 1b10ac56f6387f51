package com.selrotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The over-the-air update from the page's downloadUpdate to the system installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String BASE = "https://app-updates.example/selrotor/";
    private static final String APK = "content://com.selrotor.app.updates/SelroTor-update.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private MainActivity.AndroidBridge bridge;

    @Before
    public void open() throws Exception {
        Host.fresh();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = Host.bridge(main.get());
        shadowOf(app).clearNextStartedActivities();
    }

    private void installs(boolean allowed) {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    private static String progress(String state) {
        return "receiveUpdateProgress(\"" + state + "\"";
    }

    @Test
    public void goodUpdateReachesTheInstallerThroughTheProvider() throws Exception {
        installs(true);
        bridge.downloadUpdate(Host.UPDATE_URL);
        assertTrue(Host.sent(progress("installing")));
        assertTrue(Host.RecordingWebView.scripts.toString().contains(progress("progress") + ",99)"));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(APK, installer.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ContentResolver resolver = app.getContentResolver();
        Cursor cursor = resolver.query(Uri.parse(APK), null, null, null, null);
        cursor.moveToFirst();
        assertEquals("SelroTor-update.apk", cursor.getString(0));
        long size = Host.STUB_DIR.resolve("files/SelroTor-0.18.2.apk").toFile().length();
        assertEquals(size, cursor.getLong(1));
        assertEquals(size, resolver.openFileDescriptor(Uri.parse(APK), "r").getStatSize());
    }

    @Test
    public void providerServesOnlyTheApkAndOnlyForReading() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        assertNull(resolver.query(Uri.parse(APK), null, null, null, null));
        UpdateFileProvider.apkFile(app).getParentFile().mkdirs();
        Files.copy(Host.STUB_DIR.resolve("files/SelroTor-0.18.2.apk"), UpdateFileProvider.apkFile(app).toPath());
        assertNull(resolver.query(Uri.parse(APK + "/x"), null, null, null, null));
        try {
            resolver.openFileDescriptor(Uri.parse("content://com.selrotor.app.updates/other.apk"), "r");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            resolver.openFileDescriptor(Uri.parse(APK), "rw");
            fail();
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void withoutPermissionTheSettingsScreenOpensAndResumeDecides() throws Exception {
        installs(false);
        bridge.downloadUpdate(Host.UPDATE_URL);
        assertTrue(Host.sent(progress("permission")));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.selrotor.app", settings.getDataString());
        main.pause().resume();
        assertTrue(Host.sent(progress("permission-denied")));

        bridge.downloadUpdate(Host.UPDATE_URL);
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        shadowOf(app).clearNextStartedActivities();
        installs(true);
        main.pause().resume();
        assertTrue(Host.sent(progress("installing")));
        assertEquals(APK, shadowOf(app).getNextStartedActivity().getDataString());
    }

    private String endOf(String url) throws Exception {
        Host.RecordingWebView.scripts.clear();
        bridge.downloadUpdate(url);
        Host.sent(progress("fallback"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        return Host.RecordingWebView.scripts.toString().contains(progress("fallback")) ? browser.getDataString() : null;
    }

    @Test
    public void refusedArchivesAndHostsEndInTheBrowserOrNowhere() throws Exception {
        installs(true);
        assertEquals(BASE + "SelroTor-0.18.0.apk", endOf(BASE + "SelroTor-0.18.0.apk"));
        assertEquals(BASE + "SelroTor-foreign.apk", endOf(BASE + "SelroTor-foreign.apk"));
        Host.RecordingWebView.scripts.clear();
        bridge.downloadUpdate("https://evil.example/selrotor/SelroTor-0.18.2.apk");
        assertTrue(Host.RecordingWebView.scripts.isEmpty());

        bridge.setBypass(true);
        Host.post("fail", "static.app-mirror.example");
        assertEquals(Host.UPDATE_URL, endOf(Host.UPDATE_URL));
        bridge.setBypass(false);
    }
}
