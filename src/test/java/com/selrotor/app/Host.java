package com.selrotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for the tests and the start: the API stand-in (stubs/ApiServer.java) up and fed
 * as an operator would, the device as it would be (siren media, the installed app's signer), and
 * four shadows of the host's own classes (robolectric.properties).
 */
final class Host {
    static final String API = "https://app-updates.example/selrotor/api/";
    static final String UPDATE_URL = "https://app-updates.example/selrotor/SelroTor-0.18.2.apk";
    static final Path STUB_DIR = Path.of(System.getProperty("stub.dir", "target/stub"));

    private Host() {}

    /** Starts the stand-in unless one already listens; true when this call started it. */
    static synchronized boolean standInUp() throws Exception {
        if (listening()) return false;
        Process server = new ProcessBuilder("java", "stubs/ApiServer.java", STUB_DIR.toString())
                .redirectErrorStream(true).redirectOutput(STUB_DIR.resolve("server.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 200 && !listening(); i++) Thread.sleep(100);
        return true;
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A POST to the stand-in, as the README's curl does. */
    static void post(String endpoint, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(API + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new IOException("stand-in: HTTP " + c.getResponseCode());
        c.disconnect();
    }

    static void registerUpdate() throws IOException {
        post("update", "{\"version_code\":182,\"version_name\":\"0.18.2\",\"url\":\"" + UPDATE_URL + "\"}");
    }

    /** The device: the raw siren is playable and the installed app carries the build's key. */
    static void device() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(
                "android.resource://" + app.getPackageName() + "/" + R.raw.siren)),
                new ShadowMediaPlayer.MediaInfo(120_000, 0)); // longer than the 60 s auto-stop
        SigningInfo signer = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signer)).setSignatures(new Signature[]{
                new Signature(Files.readAllBytes(STUB_DIR.resolve("app.cer")))});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signingInfo = signer;
    }

    /** Each test: the stand-in up and empty, the device as above, no scripts sent yet. */
    static void fresh() throws Exception {
        standInUp();
        post("reset", "");
        device();
        RecordingWebView.scripts.clear();
    }

    /** Waits until the app has sent its page a script holding this text. */
    static boolean sent(String part) throws InterruptedException {
        return await(() -> {
            synchronized (RecordingWebView.scripts) {
                return RecordingWebView.scripts.stream().anyMatch(s -> s.contains(part));
            }
        });
    }

    /** MainActivity opened, and the bridge that its page reaches as window.AndroidBridge. */
    static MainActivity.AndroidBridge bridge(MainActivity activity) {
        WebView web = (WebView) shadowOf(activity).getContentView();
        return (MainActivity.AndroidBridge) shadowOf(web).getJavascriptInterface("AndroidBridge");
    }

    /** "channel: title" of the notification showing this text, or null. */
    static String notification(String text) {
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT))) {
                return n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE);
            }
        }
        return null;
    }

    /** The texts that a view shows, each followed by " | ". */
    static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.getVisibility() != View.VISIBLE || text.length() == 0 ? "" : text + " | ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Clicks the screen's button with this text; false when there is none. */
    static boolean click(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !(view instanceof Button));
        return !found.isEmpty() && found.get(0).performClick();
    }

    /** Runs the main looper until the condition holds, 15 s at most. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Every script the app sends to its page, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The stock host maps the archive with Android's private buffer; this reads the range instead. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class FileDataSource {
        @RealObject Object real;

        @Implementation
        protected void feedIntoDataDigester(
                @org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester,
                long offset, int size) throws Exception {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            long position = (Long) ReflectionHelpers.getField(real, "mFilePosition") + offset;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            FileChannel channel = new FileInputStream(fd).getChannel();
            while (buffer.hasRemaining()) {
                if (channel.read(buffer, position + buffer.position()) < 0) throw new IOException("EOF");
            }
            buffer.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
        }
    }

    /** The stock shadow knows only signers set on it; an archive's own signer comes from the real object. */
    @Implements(SigningInfo.class)
    public static class ArchiveSigningInfo extends ShadowSigningInfo {
        @RealObject SigningInfo real;

        @Implementation
        @Override
        protected Signature[] getSigningCertificateHistory() {
            Signature[] set = super.getSigningCertificateHistory();
            SigningDetails details = real.getSigningDetails();
            return set != null || details == null ? set : details.getSignatures();
        }
    }

    /** The stock host keeps the first archive read at a path; a device reads the file as it is now. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class FreshArchives extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            Map<ApkAssetsCache.Key, Long> read =
                    ReflectionHelpers.getStaticField(ApkAssetsCache.class, "cachedApkAssetsPtrs");
            read.keySet().removeIf(key -> key.path().equals(path));
            return super.getPackageArchiveInfo(path, flags);
        }
    }
}
