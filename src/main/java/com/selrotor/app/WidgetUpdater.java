/*
 * Turns a JSON array of threat alerts into a summary for the home-screen widgets, then redraws
 * them. updateFromThreats filters alerts by region, age, cleared state and known level. It counts
 * danger and warning entries, picks the newest message and the highest-priority level, and saves
 * all of it to shared preferences with an online flag and a time. updateAll then has
 * updateProvider read those preferences back and build RemoteViews for each placed compact and
 * dashboard widget. markOffline changes only the online flag, so widgets keep the last counts but
 * show no connection.
 */
package com.selrotor.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetUpdater {

    /**
     * Also holds KEY_USER_REGION, which this class reads but never writes.
     */
    private static final String PREFS_NAME = "selrotor_service_prefs";

    private static final String KEY_USER_REGION = "user_region";
    private static final String KEY_WIDGET_STATUS = "widget_status";
    private static final String KEY_WIDGET_COUNT = "widget_count";
    private static final String KEY_WIDGET_DANGER = "widget_danger";
    private static final String KEY_WIDGET_WARNING = "widget_warning";
    private static final String KEY_WIDGET_MESSAGE = "widget_message";
    private static final String KEY_WIDGET_UPDATED = "widget_updated";
    private static final String KEY_WIDGET_ONLINE = "widget_online";
    private static final String KEY_WIDGET_LEVEL = "widget_level";

    /**
     * 16 hours, or 57,600,000 ms; isOld drops alerts older than this.
     */
    private static final long MAX_AGE_MS = 16L * 60L * 60L * 1000L;

    private WidgetUpdater() {
    }

    public static void updateFromThreats(Context context, JSONArray threats, String userRegion) {
        // A null array leaves stored state and widgets untouched. An empty array instead stores a
        // "safe" status with zero counts.
        if (threats == null) {
            return;
        }

        int active = 0;
        int danger = 0;
        int warning = 0;
        int bestPriority = 0;
        long newestTimestamp = 0L;
        // Default message kept unless some counted alert has non-empty text.
        String newestMessage = "Воздушное пространство спокойно";
        String bestLevel = "none";

        for (int i = 0; i < threats.length(); i++) {
            try {
                JSONObject threat = threats.getJSONObject(i);

                if (!affectsRegion(threat, userRegion)) {
                    continue;
                }

                // A missing or unparseable timestamp parses to 0 and is not treated as old, so
                // such alerts are kept.
                if (isOld(threat.optString("timestamp"))) {
                    continue;
                }

                String level = threat.optString("threat_level", "info").toLowerCase(Locale.US);
                String status = threat.optString("status", "active").toLowerCase(Locale.US);

                // Cleared alerts are dropped whether the status says so or the level contains
                // "cleared".
                if ("cleared".equals(status) || level.contains("cleared")) {
                    continue;
                }

                boolean isDanger = "missile-danger".equals(level)
                        || "uav-danger".equals(level);

                boolean isWarning = "missile-warning".equals(level)
                        || "uav-warning".equals(level)
                        || "uav-fixation".equals(level)
                        || "air-defense-active".equals(level)
                        || "airport-close".equals(level)
                        || "uav-destroyed".equals(level);

                // Levels outside both lists, including the default "info", are not counted at all.
                if (!isDanger && !isWarning) {
                    continue;
                }

                active++;

                if (isDanger) {
                    danger++;
                } else {
                    warning++;
                }

                // clean_text is preferred and raw_text is the fallback; an empty result leaves the
                // message unchanged.
                String text = threat.optString("clean_text", threat.optString("raw_text", ""));
                long timestamp = parseTimestamp(threat.optString("timestamp"));

                // The >= lets a later alert with an equal timestamp replace the message. An alert
                // with no parseable timestamp (0) wins only while no dated alert has been counted.
                if (!text.isEmpty() && timestamp >= newestTimestamp) {
                    newestMessage = shorten(text);
                }

                newestTimestamp = Math.max(newestTimestamp, timestamp);

                int priority = priority(level);

                // Strict > keeps the first alert seen at a given priority. Every counted level
                // scores at least 30, so bestLevel stays "none" only when nothing was counted.
                if (priority > bestPriority) {
                    bestPriority = priority;
                    bestLevel = level;
                }
            } catch (Exception ignored) {
            }
        }

        String status;

        // Any danger alert makes the whole status "danger", whatever the warnings.
        if (danger > 0) {
            status = "danger";
        } else if (warning > 0) {
            status = "warning";
        } else {
            status = "safe";
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // apply updates the in-memory preferences at once and writes to disk later, so the
        // updateAll call below already reads the new values.
        prefs.edit()
                .putString(KEY_WIDGET_STATUS, status)
                .putInt(KEY_WIDGET_COUNT, active)
                .putInt(KEY_WIDGET_DANGER, danger)
                .putInt(KEY_WIDGET_WARNING, warning)
                .putString(KEY_WIDGET_MESSAGE, newestMessage)
                .putLong(KEY_WIDGET_UPDATED, System.currentTimeMillis())
                .putBoolean(KEY_WIDGET_ONLINE, true)
                .putString(KEY_WIDGET_LEVEL, bestLevel)
                .apply();

        updateAll(context);
    }

    public static void updateAll(Context context) {
        updateProvider(context, CompactWidgetProvider.class, R.layout.widget_compact);
        updateProvider(context, DashboardWidgetProvider.class, R.layout.widget_dashboard);
    }

    public static void markOffline(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        prefs.edit()
                .putBoolean(KEY_WIDGET_ONLINE, false)
                .apply();

        updateAll(context);
    }

    /**
     * Draws every placed instance of one widget provider purely from stored preferences.
     */
    private static void updateProvider(
            Context context,
            Class<? extends AppWidgetProvider> providerClass,
            int layoutId
    ) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, providerClass));

        // With no instances placed, this provider is skipped and nothing is read.
        if (ids == null || ids.length == 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // These defaults cover the never-synced case; status "unknown" falls into the last branch
        // of the title choice below.
        String region = prefs.getString(KEY_USER_REGION, "Ваш регион");
        String status = prefs.getString(KEY_WIDGET_STATUS, "unknown");
        int count = prefs.getInt(KEY_WIDGET_COUNT, 0);
        int danger = prefs.getInt(KEY_WIDGET_DANGER, 0);
        int warning = prefs.getInt(KEY_WIDGET_WARNING, 0);
        String message = prefs.getString(KEY_WIDGET_MESSAGE, "Откройте приложение для первой синхронизации");
        long updated = prefs.getLong(KEY_WIDGET_UPDATED, 0L);
        boolean online = prefs.getBoolean(KEY_WIDGET_ONLINE, false);
        String level = prefs.getString(KEY_WIDGET_LEVEL, "none");

        String statusTitle;
        int statusBg;
        int statusColor;

        if ("danger".equals(status)) {
            // Danger and warning titles come from ThreatPolicy.title for the stored
            // highest-priority level, upper-cased with Russian casing rules.
            statusTitle = ThreatPolicy.title(level, false).toUpperCase(Locale.forLanguageTag("ru"));
            statusBg = R.drawable.widget_status_danger;
            statusColor = 0xFFFFA3A3;
        } else if ("warning".equals(status)) {
            statusTitle = ThreatPolicy.title(level, false).toUpperCase(Locale.forLanguageTag("ru"));
            statusBg = R.drawable.widget_status_warning;
            statusColor = 0xFFFFD98A;
        } else if ("safe".equals(status)) {
            statusTitle = "СПОКОЙНО";
            statusBg = R.drawable.widget_status_safe;
            statusColor = 0xFF8AF0BC;
        } else {
            // For any other stored status, the title depends only on the online flag.
            statusTitle = online ? "СИНХРОНИЗИРУЕМ" : "ОЖИДАНИЕ ДАННЫХ";
            statusBg = R.drawable.widget_status_unknown;
            statusColor = 0xFFB8C8E8;
        }

        // Time of the last saved summary as HH:mm in the device locale, or a dash when nothing has
        // been saved.
        String updatedText = updated > 0L
                ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(updated))
                : "—";

        String countText;

        if (count == 0) {
            countText = "Нет активных угроз";
        } else {
            // Example: 3 gives "3 активн. угрозы" and 11 gives "11 активн. угроз".
            countText = count + " активн. " + pluralThreat(count);
        }

        // After markOffline the label shows no time, even though the counts from the last sync
        // remain.
        String updatedLabel = online
                ? "● " + updatedText
                : "Нет связи";

        int background = R.drawable.widget_bg;

        if ("danger".equals(status)) {
            background = R.drawable.widget_bg_danger;
        } else if ("warning".equals(status)) {
            background = R.drawable.widget_bg_warning;
        }

        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

            views.setInt(R.id.widgetRoot, "setBackgroundResource", background);

            views.setTextViewText(R.id.widgetRegion, region);
            views.setTextViewText(R.id.widgetState, statusTitle);
            views.setTextColor(R.id.widgetState, statusColor);
            views.setInt(R.id.widgetState, "setBackgroundResource", statusBg);

            // The dashboard layout puts a fixed caption here and shows the numbers in the three
            // value fields below. The compact layout shows countText instead.
            views.setTextViewText(
                    R.id.widgetCount,
                    layoutId == R.layout.widget_dashboard ? "АКТИВНЫХ СОБЫТИЙ" : countText
            );

            views.setTextViewText(R.id.widgetMessage, message);
            views.setTextViewText(R.id.widgetUpdated, updatedLabel);

            views.setTextViewText(R.id.widgetDangerValue, String.valueOf(danger));
            views.setTextViewText(R.id.widgetWarningValue, String.valueOf(warning));
            views.setTextViewText(R.id.widgetTotalValue, String.valueOf(count));

            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The widget id as request code keeps one PendingIntent per widget, since the intents
            // are otherwise identical and FLAG_UPDATE_CURRENT would share them.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    id,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent);

            manager.updateAppWidget(id, views);
        }
    }

    /**
     * An alert with no region list, or a caller with no region, counts for everyone. Otherwise one
     * listed region must match exactly, case included.
     */
    private static boolean affectsRegion(JSONObject threat, String region) {
        JSONArray regions = threat.optJSONArray("regions");

        if (regions == null || regions.length() == 0 || region == null || region.isEmpty()) {
            return true;
        }

        for (int i = 0; i < regions.length(); i++) {
            if (region.equals(regions.optString(i))) {
                return true;
            }
        }

        return false;
    }

    private static boolean isOld(String timestamp) {
        long ts = parseTimestamp(timestamp);

        // A future timestamp gives a negative age and is never old.
        return ts > 0L && System.currentTimeMillis() - ts > MAX_AGE_MS;
    }

    private static long parseTimestamp(String value) {
        if (value == null || value.isEmpty()) {
            return 0L;
        }

        try {
            // Any string Instant.parse rejects yields 0, the same as a missing timestamp.
            return Instant.parse(value).toEpochMilli();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static String shorten(String value) {
        // Newlines and runs of whitespace collapse to single spaces before the length is measured.
        String clean = value.replace('\n', ' ').replaceAll("\\s+", " ").trim();

        // Example: a 120-character text becomes its first 89 characters plus an ellipsis, 90 in
        // all; 92 or fewer pass unchanged.
        if (clean.length() <= 92) {
            return clean;
        }

        return clean.substring(0, 89) + "…";
    }

    private static String pluralThreat(int count) {
        // Russian plural forms: 1, 21 and 101 take the first form; 2 to 4 and 22 to 24 the second;
        // 11 to 14, 5 to 20 and 0 the third.
        if (count % 10 == 1 && count % 100 != 11) {
            return "угроза";
        }

        if (count % 10 >= 2 && count % 10 <= 4 && (count % 100 < 12 || count % 100 > 14)) {
            return "угрозы";
        }

        return "угроз";
    }

    /**
     * Danger levels rank above every warning level. Unknown levels score 0 and can never become
     * bestLevel.
     */
    private static int priority(String level) {
        if ("missile-danger".equals(level)) {
            return 100;
        }

        if ("uav-danger".equals(level)) {
            return 90;
        }

        if ("missile-warning".equals(level)) {
            return 80;
        }

        if ("uav-warning".equals(level)) {
            return 70;
        }

        if ("uav-fixation".equals(level)) {
            return 60;
        }

        if ("air-defense-active".equals(level)) {
            return 50;
        }

        if ("airport-close".equals(level)) {
            return 40;
        }

        if ("uav-destroyed".equals(level)) {
            return 30;
        }

        return 0;
    }
}
