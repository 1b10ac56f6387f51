/*
 * Downloads, checks and hands off an app update APK. download fetches the file into the cache
 * location that UpdateFileProvider serves, and retries once through ApiClient.mirror on failure.
 * verify must pass before launchInstaller opens the system installer on the provider's content
 * URI. canInstall and openUnknownSourcesSettings let the caller check and request install
 * permission first. isAllowedUrl is the one gate for every download hop and for URLs opened in a
 * browser.
 */
package com.selrotor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class UpdateInstaller {
    /**
     * 100 MiB, i.e. 104,857,600 bytes. It is checked against the declared Content-Length and
     * against the running byte count, since the header can be absent.
     */
    private static final long MAX_BYTES = 100L * 1024 * 1024;

    /**
     * Receives 0 to 99 while the total length is known, or -1 when the server sent none; it is
     * called only when the value changes.
     */
    interface Progress {
        void onProgress(int percent);
    }

    private UpdateInstaller() {}

    /**
     * A URL passes only if it uses https and one of the three listed hosts (case-insensitive), has
     * no explicit port and no user info, and has a path under "/selrotor/". Any parse failure
     * counts as not allowed.
     */
    static boolean isAllowedUrl(String value) {
        try {
            Uri url = Uri.parse(value);
            String host = url.getHost();
            boolean trustedHost = "app-updates.example".equalsIgnoreCase(host)
                    || "static.app-mirror.example".equalsIgnoreCase(host)
                    || "sub.app-mirror.example".equalsIgnoreCase(host);
            return "https".equalsIgnoreCase(url.getScheme())
                    && trustedHost
                    && url.getPort() == -1
                    && url.getUserInfo() == null
                    && url.getPath() != null
                    && url.getPath().startsWith("/selrotor/");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns 0 when the package lookup fails, so any downloaded code of 1 or more counts as newer
     * in verify. From P on the long version code is read, before P the int field.
     */
    static long installedVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    static File download(Context context, String url, Progress progress) throws IOException {
        // When ApiClient.isBypass is set and a mirror exists, the mirror is tried first. On
        // failure the catch asks ApiClient.mirror again for the URL actually used.
        if (ApiClient.isBypass() && ApiClient.mirror(url) != null) url = ApiClient.mirror(url);
        try {
            return downloadFrom(context, url, progress);
        } catch (IOException e) {
            String mirror = ApiClient.mirror(url);
            // An interrupted thread means the download was cancelled, so no second attempt is made
            // and the first error is rethrown.
            if (mirror == null || Thread.currentThread().isInterrupted()) throw e;
            return downloadFrom(context, mirror, progress);
        }
    }

    private static File downloadFrom(Context context, String urlValue, Progress progress) throws IOException {
        File directory = new File(context.getCacheDir(), "updates");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("No cache dir");
        }

        File finalFile = UpdateFileProvider.apkFile(context);
        // Data lands in a ".part" file and is renamed only after the length check, so the final
        // APK path never holds a partial download.
        File partFile = new File(directory, UpdateFileProvider.FILE_NAME + ".part");
        String currentUrl = urlValue;
        // Redirects are followed manually so every hop is checked against the allow list.
        for (int redirect = 0; redirect < 4; redirect++) {
            if (!isAllowedUrl(currentUrl)) throw new IOException("URL not allowed");
            HttpURLConnection connection = (HttpURLConnection) new URL(currentUrl).openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", "SelroTor-Android/0.18.1");
                int status = connection.getResponseCode();
                if (status == 301 || status == 302 || status == 303
                        || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Redirect without location");
                    currentUrl = new URL(new URL(currentUrl), location).toString();
                    continue;
                }
                if (status != 200) throw new IOException("HTTP " + status);

                String type = connection.getContentType();
                // Lower-casing makes the prefix checks case-insensitive, and startsWith tolerates
                // suffixes such as "; charset=...".
                type = type == null ? "" : type.toLowerCase(Locale.ROOT);
                if (!type.startsWith("application/vnd.android.package-archive")
                        && !type.startsWith("application/octet-stream")) {
                    throw new IOException("Unexpected content type");
                }

                // getContentLengthLong returns -1 when the length is unknown. That skips the early
                // size check and the truncation check, but the running limit still applies.
                long expected = connection.getContentLengthLong();
                if (expected > MAX_BYTES) throw new IOException("APK too large");
                long received = 0;
                int lastPercent = -1;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked on every chunk, so an interrupt cancels within one 64 KiB read
                        // rather than only at the end.
                        if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
                        received += read;
                        if (received > MAX_BYTES) throw new IOException("APK too large");
                        output.write(buffer, 0, read);
                        // Example: expected 40,000,000 and received 10,000,000 gives 25. The cap
                        // at 99 means this loop never reports 100.
                        int percent = expected > 0
                                ? (int) Math.min(99, received * 100 / expected)
                                : -1;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            progress.onProgress(percent);
                        }
                    }
                    // Forces the bytes to storage before the rename makes the file visible at the
                    // final path.
                    output.getFD().sync();
                }

                if (expected > 0 && received != expected) {
                    throw new IOException("Truncated download");
                }
                // The old APK is removed first so the rename has a free target.
                if (finalFile.exists() && !finalFile.delete()) {
                    throw new IOException("Cannot replace old APK");
                }
                if (!partFile.renameTo(finalFile)) {
                    throw new IOException("Cannot store APK");
                }
                return finalFile;
            } finally {
                connection.disconnect();
                // Runs after every pass, redirects included. After a successful rename the part
                // file no longer exists, so nothing is removed.
                if (partFile.exists()) partFile.delete();
            }
        }
        throw new IOException("Too many redirects");
    }

    /**
     * Rejects the file unless it parses as an APK for this same package with a strictly higher
     * version code. On P and later its set of signing certificates must also equal the installed
     * app's. Each failure throws IOException with a reason.
     */
    @SuppressWarnings("deprecation")
    static void verify(Context context, File apkFile) throws IOException {
        PackageManager pm = context.getPackageManager();
        // GET_SIGNING_CERTIFICATES exists only from P, so older releases request no signing data
        // and skip the signer comparison below.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : 0;
        PackageInfo downloaded = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
        if (downloaded == null) throw new IOException("Not an APK");
        if (!context.getPackageName().equals(downloaded.packageName)) {
            throw new IOException("Wrong package");
        }

        long downloadedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? downloaded.getLongVersionCode()
                : downloaded.versionCode;
        if (downloadedCode <= installedVersionCode(context)) {
            throw new IOException("Not newer");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                PackageInfo installed = pm.getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // Missing signing info on either side counts as a mismatch rather than being
                // skipped.
                if (downloaded.signingInfo == null || installed.signingInfo == null
                        || !signers(downloaded).equals(signers(installed))) {
                    throw new IOException("Signature mismatch");
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new IOException("Installed package not found");
            }
        }
    }

    /**
     * Turns certificate bytes into comparable strings. With several signers, all current signers
     * form the set, so both APKs need exactly the same group.
     */
    @SuppressWarnings("deprecation")
    private static Set<String> signers(PackageInfo info) {
        Set<String> result = new HashSet<>();
        Signature[] signatures = info.signingInfo.hasMultipleSigners()
                ? info.signingInfo.getApkContentsSigners()
                : info.signingInfo.getSigningCertificateHistory();
        if (info.signingInfo.hasMultipleSigners()) {
            for (Signature signature : signatures) result.add(Arrays.toString(signature.toByteArray()));
        } else if (signatures != null && signatures.length > 0) {
            // Single signer: the current certificate is the last entry of the rotation history.
            result.add(Arrays.toString(signatures[signatures.length - 1].toByteArray()));
        }
        return result;
    }

    static boolean canInstall(Context context) {
        // Callers check this before launchInstaller; when it is false, openUnknownSourcesSettings
        // sends the user to grant the permission.
        return context.getPackageManager().canRequestPackageInstalls();
    }

    static void openUnknownSourcesSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    static void launchInstaller(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(UpdateFileProvider.apkUri(), UpdateFileProvider.MIME);
        // The read grant lets the installer open the provider URI for this intent, and NEW_TASK
        // starts it in its own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    static void openInBrowser(Activity activity, String url) {
        // A URL that fails the allow list is ignored without any error.
        if (!isAllowedUrl(url)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
