/*
 * A foreground Android service polls the "threats" API every 15 seconds on a worker thread and
 * compares record ids with a seen-id set kept in SharedPreferences. Each unseen record that
 * matches the user's region becomes a siren, tone, vibration, overlay or silent notification, and
 * all of these effects are posted to the main looper. A missile alarm is held in two places: the
 * preferences (active id, text and dismissed id) and static fields (siren player, playing flag,
 * overlay region and text). Static entry points reach both through the static instance, and most
 * of them return early until onCreate has set it. After each poll, maintainMissileAlert checks the
 * stored missile against the new batch and either clears it or shows the overlay again.
 */
package com.selrotor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelroTorService extends Service {

    private static final String TAG = "SelroTorService";

    /**
     * Channel ids are fixed once created, and the channel settings apply for as long as that id
     * exists.
     */
    private static final String CHANNEL_SERVICE = "selrotor_service_channel";
    private static final String CHANNEL_DANGER = "selrotor_danger_v2";
    private static final String CHANNEL_SILENT = "selrotor_silent_v1";
    private static final String CHANNEL_FIXATION = "selrotor_fixation_v1";
    private static final int NOTIF_SERVICE_ID = 1001;

    /**
     * All state lives in this one private preferences file; the static setters below open the same
     * file through a Context, so they also work while the service is not running.
     */
    private static final String PREFS_NAME = "selrotor_service_prefs";
    private static final String KEY_SIREN_VOL = "siren_volume";
    private static final String KEY_SIREN_ENABLED = "siren_enabled";
    private static final String KEY_DRONE_ENABLED = "drone_enabled";
    private static final String KEY_NIGHT_MODE = "night_mode";
    private static final String KEY_NIGHT_POLICY_012 = "night_policy_012";
    private static final String KEY_USER_REGION = "user_region";
    private static final String KEY_SEEN_IDS = "seen_threat_ids";
    /**
     * Marks that the first-poll bootstrap has run; when the key is absent, a non-empty seen set
     * counts as initialized (see checkThreats).
     */
    private static final String KEY_SEEN_INITIALIZED = "seen_threat_ids_initialized";
    private static final String KEY_USER_DISTRICT = "user_district";
    private static final String KEY_SEEN_FIXATION_IDS = "seen_fixation_area_ids";
    private static final String KEY_SEEN_FIXATION_INITIALIZED =
        "seen_fixation_area_ids_initialized";
    /**
     * The active id and text keep a missile alarm alive across polls; a dismissed id equal to the
     * active id means the overlay was closed by the user; the active id "test" is treated
     * specially in several places.
     */
    private static final String KEY_ACTIVE_MISSILE_ID = "active_missile_id";
    private static final String KEY_ACTIVE_MISSILE_TEXT = "active_missile_text";
    private static final String KEY_DISMISSED_MISSILE_ID = "dismissed_missile_id";
    private static final String KEY_MISSILE_VIBRATION = "missile_vibration";
    private static final String KEY_DRONE_VIBRATION = "drone_vibration";
    private static final String KEY_VIBRATION_STRENGTH = "vibration_strength";

    /**
     * These fields are static so that static methods called without a service reference can stop,
     * mute or query the alarm; instance is set in onCreate and onStartCommand and cleared in
     * onDestroy.
     */
    private static MediaPlayer sirenPlayer = null;
    private static boolean isAlarmPlaying = false;
    /**
     * Runs only the 60-second auto-stop; stopAlarm removes every callback on this handler, so a
     * pending auto-stop never outlives the alarm that scheduled it.
     */
    private static Handler alarmStopHandler = new Handler(Looper.getMainLooper());
    private static String currentAlarmRegion = "";
    private static String currentAlarmText = "";
    private static SelroTorService instance = null;

    private Handler pollHandler;
    private Runnable pollRunnable;
    /**
     * Set while checkThreats runs on a worker thread, so that ticks arriving during a slow check
     * return without starting a second one.
     */
    private final AtomicBoolean checkRunning = new AtomicBoolean(false);
    private PowerManager.WakeLock wakeLock;
    private SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ApiClient.init(this);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // One-time migration: on the first start without the policy flag, night mode is forced off
        // and the flag is written. Later starts skip this, so the user's own night-mode choice
        // from setConfig is kept.
        if (!prefs.getBoolean(KEY_NIGHT_POLICY_012, false)) {
            prefs.edit().putBoolean(KEY_NIGHT_MODE, false)
                .putBoolean(KEY_NIGHT_POLICY_012, true).apply();
        }

        createNotificationChannels();
        // The ongoing notification on the low-importance channel keeps the service in the
        // foreground for as long as it runs.
        startForeground(NOTIF_SERVICE_ID,
            buildForegroundNotification("Мониторинг воздушного пространства ПФО активен"));

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "selrotor:monitor_lock");
            // The wake lock has a 10-minute timeout, so it releases itself even if onDestroy never
            // runs; onDestroy releases it only if it is still held.
            wakeLock.acquire(10 * 60 * 1000L);
        }

        startPolling();
        Log.i(TAG, "SelroTorService created and started foreground");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if ("ACTION_STOP_ALARM".equals(action)) {
                stopAlarm();
            } else if ("ACTION_MUTE_ALARM".equals(action)) {
                muteAlarm();
            }
        }
        return START_STICKY;
    }

    private void createNotificationChannels() {
        NotificationManager nm = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists only updates its name and description; its sound
        // and vibration keep the values it was first created with.
        if (nm == null) return;

        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_SERVICE,
                "Фоновая служба Где БПЛА",
                NotificationManager.IMPORTANCE_LOW);
        serviceChannel.setDescription("Обеспечивает непрерывный мониторинг угроз в фоне 24/7");
        serviceChannel.setShowBadge(false);
        nm.createNotificationChannel(serviceChannel);

        NotificationChannel dangerChannel = new NotificationChannel(
                CHANNEL_DANGER,
                "Опасность",
                NotificationManager.IMPORTANCE_HIGH);
        dangerChannel.setDescription(
            "Ракетная опасность и опасность по БПЛА; специальный звук воспроизводит приложение");
        // The danger channel is silent and does not vibrate because playSiren,
        // playDroneBeeps3Times and vibratePattern produce all the feedback for it.
        dangerChannel.setSound(null, null);
        dangerChannel.enableVibration(false);
        nm.createNotificationChannel(dangerChannel);

        NotificationChannel silentChannel = new NotificationChannel(
                CHANNEL_SILENT,
                "Информационные оповещения",
                NotificationManager.IMPORTANCE_HIGH);
        silentChannel.setDescription(
            "Ракетное внимание, внимание и фиксация БПЛА, ПВО и аэропорты — без звука");
        silentChannel.setSound(null, null);
        silentChannel.enableVibration(false);
        nm.createNotificationChannel(silentChannel);

        NotificationChannel fixationChannel = new NotificationChannel(
                CHANNEL_FIXATION,
                "Фиксация в моём районе",
                NotificationManager.IMPORTANCE_HIGH);
        fixationChannel.setDescription(
            "Короткий сигнал при новой фиксации в выбранном районе или городе");
        // Unlike the other channels, this one keeps the default sound and vibration;
        // showEventNotification selects it when its map argument is true.
        nm.createNotificationChannel(fixationChannel);
    }

    private Notification buildForegroundNotification(String text) {
        Intent intent = new Intent(this, MainActivity.class);
        // Request code 0 is reserved for this launcher intent; event notifications use their own
        // notification id as the request code.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_SERVICE);
        builder.setContentTitle("Где БПЛА · Радар активен")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pi)
            .setOngoing(true);
        return builder.build();
    }

    private void startPolling() {
        // Posts the first tick at once and then every 15000 ms. Each tick starts a new thread, so
        // network work never runs on the main looper. Example: if one check takes 40 s, the ticks
        // at 15 s and 30 s find checkRunning set and return, and the tick at 45 s runs normally.
        pollHandler = new Handler(Looper.getMainLooper());
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A tick that finds the previous check still running starts no second
                        // one, so two checks never read and write the seen sets at once.
                        if (!checkRunning.compareAndSet(false, true)) return;
                        try {
                            checkThreats();
                        } finally {
                            checkRunning.set(false);
                        }
                    }
                }).start();
                if (pollHandler != null) {
                    pollHandler.postDelayed(pollRunnable, 15000);
                }
            }
        };
        pollHandler.post(pollRunnable);
    }

    /**
     * A non-200 status, an exception or an empty body all mark the widget offline and return
     * before any seen set is read or written.
     */
    private void checkThreats() {
        String response = null;
        try {
            ApiClient.Response apiResponse = ApiClient.get("threats");
            if (apiResponse.status == 200) {
                response = apiResponse.body;
            }
        } catch (Exception e) {
            Log.w(TAG, "Background API request failed", e);
        }
        if (response == null || response.isEmpty()) {
            WidgetUpdater.markOffline(this);
            return;
        }
        try {
            JSONArray arr = new JSONArray(response);
            // More than 500 records throws into the catch at the end, which marks the widget
            // offline and leaves the stored seen set unchanged.
            if (arr.length() > 500) {
                throw new IllegalStateException("Too many API records");
            }
            // Runs on every successful poll before the threat diff; it returns at once when no
            // district is set.
            checkFixationAreas();
            WidgetUpdater.updateFromThreats(this, arr, getUserRegionCode());
            Set<String> seenIds = prefs.getStringSet(KEY_SEEN_IDS, new HashSet<String>());
            // An explicit flag wins; older data without the flag counts as initialized only if a
            // seen set was already stored.
            boolean initialized = prefs.contains(KEY_SEEN_INITIALIZED)
                ? prefs.getBoolean(KEY_SEEN_INITIALIZED, false)
                : !seenIds.isEmpty();

            if (!initialized) {
                // First run: all current threats are historical. Persist them
                // as seen, but never emit or replay alarms from history.
                Set<String> bootstrap = new HashSet<String>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject entry = arr.optJSONObject(i);
                    String bootId = entry != null ? entry.optString("id") : "";
                    // Ids that are empty or longer than 256 characters are skipped here and in
                    // both loops below, so such records never enter the seen set and never raise
                    // an alert.
                    if (bootId != null && !bootId.isEmpty() && bootId.length() <= 256) {
                        bootstrap.add(bootId);
                    }
                }
                prefs.edit().putStringSet(KEY_SEEN_IDS, bootstrap)
                    .putBoolean(KEY_SEEN_INITIALIZED, true).apply();
                return;
            }

            // Empty batch: reset the seen set.
            if (arr.length() == 0) {
                // An empty batch also runs maintainMissileAlert. With nothing to find, a stored
                // missile stays active and its overlay can be shown again.
                prefs.edit().putStringSet(KEY_SEEN_IDS, new HashSet<String>()).apply();
                new Handler(Looper.getMainLooper()).post(() -> maintainMissileAlert(arr));
                return;
            }

            // Copied so that the set returned by getStringSet is not modified in place, and so
            // that the loop below can still test against the set as it was loaded.
            Set<String> newSeen = new HashSet<String>(seenIds); // copy
            // Example: stored seen {a, b}, batch ids {b, c}. retainAll leaves {b}, the loop then
            // adds c, and {b, c} is saved.
            Set<String> currentThreatIds = new HashSet<String>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject entry = arr.optJSONObject(i);
                String tid = entry != null ? entry.optString("id") : "";
                if (tid != null && !tid.isEmpty() && tid.length() <= 256) {
                    currentThreatIds.add(tid);
                }
            }
            // Keep only history still present in the API; otherwise the local
            // cache grows forever.
            newSeen.retainAll(currentThreatIds);
            String userRegionCode = getUserRegionCode();

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String id = obj.optString("id");
                if (id == null || id.isEmpty() || id.length() > 256) continue;
                // Membership is tested against the set loaded at the start of this check, not
                // against newSeen.
                if (seenIds.contains(id)) continue;

                // The id is marked seen before the fixation and region filters, so a record that
                // one of them skips is not reconsidered on later polls.
                newSeen.add(id);

                String threatLevel = obj.optString("threat_level", "info");
                // A record counts as an all-clear if either its status is "cleared" or its level
                // ends with "-cleared"; both paths feed ThreatPolicy through isAllClear.
                boolean isAllClear = "cleared".equals(obj.optString("status"))
                    || threatLevel.endsWith("-cleared");
                // When a district is set, fixation records are skipped here because
                // checkFixationAreas reports fixations for that district from the map state.
                if (threatLevel.startsWith("uav-fixation")
                        && !getUserDistrict().isEmpty()) {
                    continue;
                }

                String text = obj.optString("clean_text", obj.optString("raw_text", ""));
                // Long texts are cut to 1200 characters plus an ellipsis before they reach
                // notifications and the overlay.
                if (text.length() > 1200) text = text.substring(0, 1200) + "…";
                JSONArray regions = obj.optJSONArray("regions");
                // A missing or empty region list matches every user. Otherwise any listed code
                // equal to the user's code matches, and an empty user code matches everything.
                // Example: regions [A, B] and user code B fail at r=0 and match at r=1.
                boolean regionMatched = regions == null || regions.length() == 0;
                if (regions != null) {
                    for (int r = 0; r < regions.length() && !regionMatched; r++) {
                        String code = regions.optString(r);
                        regionMatched = userRegionCode == null || userRegionCode.isEmpty()
                            || code.equals(userRegionCode);
                    }
                }
                if (!regionMatched) continue;

                // Only queues work on the main looper; the sound, vibration and notification for
                // this record happen after this thread moves on.
                handleNewThreat(threatLevel, text, id, isAllClear);
            }

            // Written only after the whole loop. An exception inside the loop goes to the catch
            // and leaves the stored set unchanged.
            prefs.edit()
                .putStringSet(KEY_SEEN_IDS, newSeen)
                .apply();

            // Posted after the handleNewThreat posts of this batch, so on the same looper those
            // run first; a missile triggered in this batch is already stored when this check reads
            // it.
            new Handler(Looper.getMainLooper()).post(() -> maintainMissileAlert(arr));

        } catch (Exception e) {
            Log.e(TAG, "Error checking threats in background", e);
            WidgetUpdater.markOffline(this);
        }
    }

    /**
     * Makes place names comparable: lower case, ё becomes е, a leading "г." or "город" prefix is
     * dropped, and runs of whitespace collapse. Example: "Город  Ёлкино" becomes "город  ёлкино",
     * then "город  елкино", then "елкино". The prefix test runs before trim, so a leading space
     * stops the prefix from being removed.
     */
    private static String normalizePlace(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT)
            .replace('ё', 'е')
            .replaceFirst("^(?:г\\.|город)\\s+", "")
            .replaceAll("\\s+", " ")
            .trim();
    }

    private String getUserDistrict() {
        // The stored district is kept as entered and normalized on every read, so it compares
        // equal to area names normalized the same way.
        return normalizePlace(prefs.getString(KEY_USER_DISTRICT, ""));
    }

    /**
     * An area matches when its event type is "uav-fixation", its region equals the user's region
     * code and its normalized name equals the district. The first pass after arming is reset only
     * records the current ids. Later passes notify for ids not in the stored set, which is then
     * replaced by the current ids, so an area that disappears and returns alerts again.
     */
    private void checkFixationAreas() {
        String district = getUserDistrict();
        if (district.isEmpty()) return;
        try {
            ApiClient.Response response = ApiClient.getMapState();
            if (response.status != 200) return;
            JSONArray areas = new JSONObject(response.body).optJSONArray("areas");
            // A missing array or more than 500 areas returns without updating the stored fixation
            // state.
            if (areas == null || areas.length() > 500) return;
            String region = getUserRegionCode();
            Set<String> seen = prefs.getStringSet(KEY_SEEN_FIXATION_IDS, new HashSet<String>());
            Set<String> current = new HashSet<>();
            boolean armed = prefs.getBoolean(KEY_SEEN_FIXATION_INITIALIZED, false);
            for (int i = 0; i < areas.length(); i++) {
                JSONObject area = areas.optJSONObject(i);
                if (area == null || !"uav-fixation".equals(area.optString("event_type"))
                        || !region.equals(area.optString("region"))
                        || !district.equals(normalizePlace(area.optString("name")))) {
                    continue;
                }
                String areaId = area.optString("id");
                if (areaId.isEmpty() || areaId.length() > 256) continue;
                current.add(areaId);
                if (armed && !seen.contains(areaId)) {
                    String areaName = area.optString("name");
                    // The notification uses the sounding fixation channel only when drone alerts
                    // are enabled; otherwise map is false and the silent channel is used.
                    new Handler(Looper.getMainLooper()).post(() -> showEventNotification(
                        "Фиксация БПЛА · " + areaName,
                        "Новая фиксация в вашем районе",
                        areaId, false, false, prefs.getBoolean(KEY_DRONE_ENABLED, true)));
                }
            }
            prefs.edit().putStringSet(KEY_SEEN_FIXATION_IDS, current)
                .putBoolean(KEY_SEEN_FIXATION_INITIALIZED, true).apply();
        } catch (Exception e) {
            Log.w(TAG, "Fixation map request failed", e);
        }
    }

    private void handleNewThreat(String threatLevel, String text, String id, boolean isAllClear) {
        // Tests in a fixed order, and the first match wins: a missile clear, then a missile alarm,
        // then a drone alarm, else a silent informational notification.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ThreatPolicy.missileClear(threatLevel, isAllClear)) {
                    clearStoredMissileAlert();
                    showEventNotification(ThreatPolicy.title(threatLevel, true), text, id, false, false);
                } else if (ThreatPolicy.missileAlarm(threatLevel, isAllClear)) {
                    triggerMissileAlert(text, id);
                } else if (ThreatPolicy.droneAlarm(threatLevel, isAllClear)) {
                    triggerDroneAlert(text, id);
                } else {
                    showEventNotification(ThreatPolicy.title(threatLevel, isAllClear),
                        text, id, false, false);
                }
            }
        });
    }

    /**
     * All three keys are removed in every case, but the sound is stopped and the overlay told only
     * when a missile id was actually stored.
     */
    private void clearStoredMissileAlert() {
        String activeMissileId = prefs.getString(KEY_ACTIVE_MISSILE_ID, null);
        prefs.edit().remove(KEY_ACTIVE_MISSILE_ID).remove(KEY_ACTIVE_MISSILE_TEXT)
            .remove(KEY_DISMISSED_MISSILE_ID).apply();
        if (activeMissileId != null) {
            stopAlarm();
            AlarmOverlayActivity.notifyCleared();
        }
    }

    // ── Sound management & Fullscreen Activation ──

    public static void triggerMissileAlert(String text, String id) {
        // Returns when the service is not running, because the prefs, player and overlay all need
        // its Context.
        SelroTorService svc = instance;
        if (svc == null) return;

        // Stopping first releases any earlier player and cancels its pending auto-stop, so a
        // second missile restarts the 60-second window instead of stacking players.
        stopAlarm();

        SharedPreferences prefs = svc.prefs;
        boolean sirenEnabled = prefs.getBoolean(KEY_SIREN_ENABLED, true);
        // With a null or empty id nothing is written, so an earlier stored id and text, if any,
        // stay in place.
        if (id != null && !id.isEmpty()) {
            prefs.edit().putString(KEY_ACTIVE_MISSILE_ID, id)
                .putString(KEY_ACTIVE_MISSILE_TEXT, text).apply();
        }

        if (sirenEnabled) {
            int volumePercent = prefs.getInt(KEY_SIREN_VOL, 50);
            playSiren(volumePercent);
        }
        if (prefs.getBoolean(KEY_MISSILE_VIBRATION, true)) {
            // Timings alternate off and on in ms, with matching amplitudes. Repeat index 0 loops
            // the whole pattern until stopAlarm or muteAlarm cancels the vibrator.
            vibratePattern(
                new long[]{0, 850, 280, 850, 280, 850},
                new int[]{0, 255, 0, 225, 0, 255}, 0);
        }

        // Auto-stop alarm after 60 seconds
        alarmStopHandler.postDelayed(SelroTorService::stopAlarm, 60000L);

        // The overlay is launched directly, and the notification below also carries it as a
        // full-screen intent.
        wakeScreenAndLaunchOverlay(svc.getUserRegionName(), text);

        // With high priority the notification goes to the silent danger channel, since the siren
        // above supplies the sound.
        svc.showEventNotification("Ракетная опасность", text, id, true, true);
    }

    public static void triggerDroneAlert(String text) {
        // A timestamped id gives each call its own notification id, so repeated calls do not
        // replace one another.
        triggerDroneAlert(text, "uav-test-" + System.currentTimeMillis());
    }

    public static void triggerDroneAlert(String text, String id) {
        SelroTorService svc = instance;
        if (svc == null) return;

        SharedPreferences prefs = svc.prefs;
        if (prefs.getBoolean(KEY_DRONE_ENABLED, true)) {
            playDroneBeeps3Times();
        }
        // Drone vibration is one-shot (repeat -1) and is skipped while a missile alarm id is
        // stored.
        if (prefs.getBoolean(KEY_DRONE_VIBRATION, true)
                && prefs.getString(KEY_ACTIVE_MISSILE_ID, null) == null) {
            vibratePattern(
                new long[]{0, 420, 180, 420, 180, 650},
                new int[]{0, 210, 0, 235, 0, 255}, -1);
        }

        svc.showEventNotification("Опасность по БПЛА", text, id, true, false);
    }

    private static void playSiren(int volumePercent) {
        SelroTorService svc = instance;
        if (svc == null) return;
        // Night mode skips only the siren; the missile vibration, overlay and notification still
        // run.
        if (svc.isNightNow()) {
            Log.i(TAG, "Night mode: siren sound skipped");
            return;
        }
        try {
            sirenPlayer = new MediaPlayer();
            sirenPlayer.setDataSource(svc,
                    Uri.parse("android.resource://" + svc.getPackageName()
                            + "/" + R.raw.siren));
            sirenPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            sirenPlayer.setLooping(true);
            // prepare() is synchronous; any failure from here to start() goes to the catch and
            // leaves isAlarmPlaying false.
            sirenPlayer.prepare();

            // Example: 50 gives 0.5 and 150 is capped at 1.0.
            float volume = Math.min(1.0f, volumePercent / 100.0f);
            sirenPlayer.setVolume(volume, volume);
            sirenPlayer.start();

            // Set only after start() succeeds, so isAlarmActive is false when the siren is
            // disabled, night mode skipped it or playback failed.
            isAlarmPlaying = true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to play siren", e);
        }
    }

    private static void playDroneBeeps3Times() {
        SelroTorService svc = instance;
        if (svc == null) return;
        // Runs on its own thread because of the sleeps: three 700 ms tones start 1000 ms apart,
        // about three seconds in all.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM,
                        ToneGenerator.MAX_VOLUME);
                    for (int i = 0; i < 3; i++) {
                        toneGen.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 700);
                        Thread.sleep(1000);
                    }
                    toneGen.release();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to play drone beeps", e);
                }
            }
        }).start();
    }

    private static void vibratePattern(long[] pattern, int[] amplitudes, int repeat) {
        SelroTorService svc = instance;
        // createWaveform needs timings and amplitudes of equal length, so mismatched arrays are
        // rejected before the vibrator is touched.
        if (svc == null || pattern == null || amplitudes == null
                || pattern.length != amplitudes.length) {
            return;
        }
        Vibrator vibrator = (Vibrator) svc.getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // Strength is clamped to 30..100, with a default of 75.
        int strength = Math.max(30, Math.min(100,
            svc.prefs.getInt(KEY_VIBRATION_STRENGTH, 75)));
        try {
            if (vibrator.hasAmplitudeControl()) {
                int[] adjusted = amplitudes.clone();
                for (int i = 0; i < adjusted.length; i++) {
                    if (adjusted[i] > 0) {
                        // Zero entries stay off, and the 1 floor keeps a scaled on-step from
                        // turning off. Example: 255 at strength 75 gives 255*75/100 = 191 with
                        // integer division.
                        adjusted[i] = Math.max(1, adjusted[i] * strength / 100);
                    }
                }
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, adjusted, repeat));
            } else {
                // Without amplitude control only the timings are used, at the device's fixed
                // strength.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
            }
        } catch (Exception e) {
            Log.w(TAG, "Vibration unavailable", e);
        }
    }

    public static void muteAlarm() {
        // Only mute (silence) the audio player, don't clear alerts
        if (sirenPlayer != null && isAlarmPlaying) {
            try {
                // The player keeps running at zero volume and isAlarmPlaying stays true; the
                // stored alert, the overlay and the pending 60-second auto-stop are untouched.
                sirenPlayer.setVolume(0, 0);
            } catch (Exception ignored) {}
        }
        // Also cancel active vibrations to ensure total quiet is achieved
        SelroTorService svc = instance;
        // Any vibration from the service's Vibrator is cancelled, whether it was a looping missile
        // pattern or a one-shot drone pattern.
        if (svc != null) {
            Vibrator v = (Vibrator) svc.getSystemService(VIBRATOR_SERVICE);
            if (v != null) {
                v.cancel();
            }
        }
    }

    public static boolean isAlarmActive() {
        return isAlarmPlaying;
    }

    public static String getCurrentAlarmRegion() {
        return currentAlarmRegion;
    }

    public static String getCurrentAlarmText() {
        return currentAlarmText;
    }

    public static void stopAlarm() {
        currentAlarmRegion = "";
        currentAlarmText = "";
        // Clears all pending auto-stops before releasing, so a late callback does not fire after a
        // newer alarm has started.
        alarmStopHandler.removeCallbacksAndMessages(null);

        // Each step checks its state first, so repeated calls do nothing more. The stored active
        // missile in preferences is not touched, so maintainMissileAlert can still show the
        // overlay again.
        if (sirenPlayer != null) {
            try {
                if (sirenPlayer.isPlaying()) sirenPlayer.stop();
                sirenPlayer.release();
            } catch (Exception ignored) {}
            sirenPlayer = null;
        }
        isAlarmPlaying = false;

        // Stop vibrations
        SelroTorService svc = instance;
        if (svc != null) {
            Vibrator v = (Vibrator) svc.getSystemService(VIBRATOR_SERVICE);
            if (v != null) {
                v.cancel();
            }
        }
    }

    public static void wakeScreenAndLaunchOverlay(String region, String text) {
        SelroTorService svc = instance;
        if (svc == null) return;

        // The overlay can read these through the static getters; stopAlarm resets them to empty.
        currentAlarmRegion = region;
        currentAlarmText = text;

        try {
            // Keep screen on for 15s so the user sees the alert.
            PowerManager pm = (PowerManager) svc.getSystemService(POWER_SERVICE);
            if (pm != null) {
                @SuppressWarnings("deprecation")
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "selrotor:alarm_screen_on");
                // The timeout releases this wake lock by itself after 15 s.
                wl.acquire(15000);
            }

            Intent intent = new Intent(svc, AlarmOverlayActivity.class);
            intent.putExtra("extra_region", region);
            intent.putExtra("extra_text", text);
            // Flags a test alarm to the overlay when the stored active id is "test".
            intent.putExtra("extra_test",
                "test".equals(svc.prefs.getString(KEY_ACTIVE_MISSILE_ID, "")));
            // NEW_TASK is required to start an activity from a service Context; CLEAR_TOP reuses
            // an overlay already on top of the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            svc.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch alarm overlay activity", e);
        }
    }

    private void showEventNotification(String title, String text, String tag,
                                        boolean highPriority, boolean fullscreen) {
        showEventNotification(title, text, tag, highPriority, fullscreen, false);
    }

    private void showEventNotification(String title, String text, String tag,
            boolean highPriority, boolean fullscreen, boolean map) {
        // The tag, or the title when the tag is null, picks the id: its hash is masked to 30 bits
        // and offset by 2000. The result stays positive, cannot overflow and never equals 1001.
        // The same tag always replaces the earlier notification, and as the request code it lets
        // FLAG_UPDATE_CURRENT refresh the intent's extras.
        int notifId = 2000 + ((tag == null ? title : tag).hashCode() & 0x3fffffff);
        Class<?> targetActivity = fullscreen ? AlarmOverlayActivity.class : MainActivity.class;
        Intent intent = new Intent(this, targetActivity);
        intent.putExtra("extra_text", text);
        intent.putExtra("extra_region", getUserRegionName());
        intent.putExtra("extra_test",
            "test".equals(prefs.getString(KEY_ACTIVE_MISSILE_ID, "")));
        PendingIntent pi = PendingIntent.getActivity(this, notifId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this,
            highPriority ? CHANNEL_DANGER : map ? CHANNEL_FIXATION : CHANNEL_SILENT);
        builder.setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(highPriority
                ? Notification.PRIORITY_MAX
                : Notification.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setAutoCancel(true);

        // On Android 8 and later the channel decides sound and vibration; these calls keep silent
        // events quiet where builder settings apply.
        if (!highPriority && !map) {
            builder.setSound(null);
            builder.setVibrate(new long[]{0});
            builder.setDefaults(0);
        }

        if (fullscreen) {
            builder.setFullScreenIntent(pi, true);
        }

        NotificationManager nm = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(notifId, builder.build());
        }
    }

    // ── Public config setters ──

    public static void setConfig(Context context, String region,
            int sirenVolume, boolean sirenEnabled,
            boolean droneEnabled, boolean nightMode,
            boolean missileVibration, boolean droneVibration,
            int vibrationStrength) {
        // Works without the service running, but an existing instance reads the same file, so
        // changes take effect on its next poll.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Example: 20 is stored as 30 and 150 as 100, the same range vibratePattern enforces.
        int safeStrength = Math.max(30, Math.min(100, vibrationStrength));
        String old = prefs.getString(KEY_USER_REGION,
            "Самарская область");
        // A region change disarms the fixation state, so the first poll in the new region records
        // the current areas silently instead of alerting on all of them.
        if (!region.equals(old)) {
            prefs.edit()
                .remove(KEY_SEEN_FIXATION_IDS)
                .putBoolean(KEY_SEEN_FIXATION_INITIALIZED, false)
                .apply();
        }
        prefs.edit()
            .putString(KEY_USER_REGION, region)
            .putInt(KEY_SIREN_VOL, sirenVolume)
            .putBoolean(KEY_SIREN_ENABLED, sirenEnabled)
            .putBoolean(KEY_DRONE_ENABLED, droneEnabled)
            .putBoolean(KEY_NIGHT_MODE, nightMode)
            .putBoolean(KEY_MISSILE_VIBRATION, missileVibration)
            .putBoolean(KEY_DRONE_VIBRATION, droneVibration)
            .putInt(KEY_VIBRATION_STRENGTH, safeStrength)
            .apply();
        // With both vibration kinds disabled, any vibration already running is cancelled now
        // rather than left to finish.
        if (!missileVibration && !droneVibration) {
            Vibrator v = (Vibrator) context.getSystemService(
                Context.VIBRATOR_SERVICE);
            if (v != null) v.cancel();
        }
        WidgetUpdater.updateAll(context);
    }

    public static void setDistrict(Context context, String district) {
        // Tabs and line breaks become spaces; the result is trimmed and capped at 80 characters.
        // Null becomes empty, which turns district fixation checks off.
        String safe = district == null ? "" : district.replaceAll("[\\r\\n\\t]", " ").trim();
        if (safe.length() > 80) safe = safe.substring(0, 80);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String old = prefs.getString(KEY_USER_DISTRICT, "");
        // Only a real change disarms the fixation state, so saving the same district again does
        // not produce a silent re-bootstrap.
        if (!safe.equals(old)) {
            prefs.edit()
                .putString(KEY_USER_DISTRICT, safe)
                .remove(KEY_SEEN_FIXATION_IDS)
                .putBoolean(KEY_SEEN_FIXATION_INITIALIZED, false)
                .apply();
        }
    }

    private String getUserRegionCode() {
        // With no stored region, the code is derived from the same default name that setConfig
        // compares against.
        String name = prefs.getString(KEY_USER_REGION, "Самарская область");
        return RegionMap.codeFromName(name);
    }

    private String getUserRegionName() {
        // The fallback here is a generic label, not the default region name used for the region
        // code.
        return prefs.getString(KEY_USER_REGION, "Ваш регион");
    }

    private boolean isNightNow() {
        // Night mode silences the siren between 23:00 and 06:00.
        if (!prefs.getBoolean(KEY_NIGHT_MODE, true)) return false;
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        return hour >= 23 || hour < 6;
    }

    private void maintainMissileAlert(JSONArray arr) {
        // Runs on the main looper after each poll that reaches the threat diff, and returns at
        // once when no missile is stored.
        String activeMissileId = prefs.getString(KEY_ACTIVE_MISSILE_ID, null);
        if (activeMissileId == null) return;

        boolean isActive = true;
        // A "test" alarm skips the lookup and stays active. Any other id that is missing from the
        // batch also stays active, since isActive only changes when its record is found.
        if (!"test".equals(activeMissileId)) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject obj = arr.getJSONObject(i);
                    if (activeMissileId.equals(obj.optString("id"))) {
                        String threatLevel = obj.optString("threat_level", "");
                        String status = obj.optString("status", "active");
                        // The record counts as cleared when its level contains "cleared" or its
                        // status is "cleared"; a missing status defaults to active.
                        isActive = !(threatLevel.contains("cleared") || "cleared".equals(status));
                        break;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        String dismissedId = prefs.getString(KEY_DISMISSED_MISSILE_ID, null);

        if (!isActive) {
            // Threat was explicitly cleared from the API! Clear local state and sound immediately,
            // and ensure the alert is dismissed.
            prefs.edit().remove(KEY_ACTIVE_MISSILE_ID).remove(KEY_ACTIVE_MISSILE_TEXT).remove(KEY_DISMISSED_MISSILE_ID).apply();
            stopAlarm();
            AlarmOverlayActivity.notifyCleared();
            
            // The "clear-" prefix gives the all-clear its own notification id, so it does not
            // replace the missile notification.
            showEventNotification("Отбой ракетной опасности",
                "Угроза снята", "clear-" + activeMissileId, false, false);
        } else {
            // Check if alert is still active or if it was dismissed
            if (!activeMissileId.equals(dismissedId) && !AlarmOverlayActivity.isShowing()) {
                // The overlay is shown again on every poll until the user dismisses this id or the
                // overlay is already on screen.
                wakeScreenAndLaunchOverlay(getUserRegionName(), prefs.getString(KEY_ACTIVE_MISSILE_TEXT, ""));
            }
        }
    }

    /**
     * Applies the same conditions as maintainMissileAlert's active branch without a batch, for
     * callers outside the poll loop.
     */
    public static void recheckMissileAlert() {
        SelroTorService svc = instance;
        if (svc == null) return;

        String activeMissileId = svc.prefs.getString(KEY_ACTIVE_MISSILE_ID, null);
        if (activeMissileId == null) return;

        String dismissedId = svc.prefs.getString(KEY_DISMISSED_MISSILE_ID, null);
        if (activeMissileId.equals(dismissedId)) return; // User already dismissed

        if (AlarmOverlayActivity.isShowing()) return; // Already showing

        wakeScreenAndLaunchOverlay(svc.getUserRegionName(),
            svc.prefs.getString(KEY_ACTIVE_MISSILE_TEXT, ""));
    }

    public static void dismissMissileAlert() {
        SelroTorService svc = instance;
        if (svc == null) return;

        String activeMissileId = svc.prefs.getString(KEY_ACTIVE_MISSILE_ID, null);
        if (activeMissileId != null) {
            // Storing the dismissed id stops later polls from showing the overlay again while the
            // same missile stays active.
            svc.prefs.edit().putString(KEY_DISMISSED_MISSILE_ID, activeMissileId).apply();
            // A test alarm is removed completely, so no later poll keeps it alive.
            if ("test".equals(activeMissileId)) {
                svc.prefs.edit().remove(KEY_ACTIVE_MISSILE_ID)
                    .remove(KEY_ACTIVE_MISSILE_TEXT)
                    .remove(KEY_DISMISSED_MISSILE_ID).apply();
            }
        }
        // Runs even when no missile is stored, so it also silences a siren left without a stored
        // id.
        stopAlarm();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Alarm state is released first, while the instance is still set and the vibrator can be
        // reached.
        stopAlarm();
        // Removes only future ticks; a worker thread that has already started can still finish its
        // checkThreats.
        if (pollHandler != null && pollRunnable != null) {
            pollHandler.removeCallbacks(pollRunnable);
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // Cleared last, so static entry points called after this return early.
        instance = null;
        super.onDestroy();
    }
}
