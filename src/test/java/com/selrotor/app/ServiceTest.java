package com.selrotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The service's poll of the API stand-in: alarms for the user's region, the clear, offline, fixations. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("selrotor_service_prefs", Context.MODE_PRIVATE);
    private ServiceController<SelroTorService> service;

    @Before
    public void standIn() throws Exception {
        Host.fresh();
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
    }

    private static String threat(String id, String level, String status, String region) {
        return String.format("{\"id\":\"%s\",\"threat_level\":\"%s\",\"status\":\"%s\","
                + "\"clean_text\":\"текст %1$s\",\"regions\":[\"%s\"]}", id, level, status, region);
    }

    /** The first poll runs at once; each later one 15 s on. */
    private void poll(boolean first) throws Exception {
        prefs.edit().remove("widget_online").commit();
        if (first) service = Robolectric.buildService(SelroTorService.class).create();
        else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Host.await(() -> prefs.contains("widget_online")
                && (!first || prefs.contains("seen_threat_ids_initialized")));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pollRaisesAlarmsForNewThreatsOfTheUserRegion() throws Exception {
        Host.post("threats", threat("old", "missile-danger", "active", "RU-SAM"));
        poll(true);
        assertNull(Host.notification("текст old"));

        Host.post("threats", "[" + threat("m1", "missile-danger", "active", "RU-SAM") + ","
                + threat("u1", "uav-danger", "active", "RU-SAM") + ","
                + threat("x1", "missile-danger", "active", "RU-TA") + "]");
        shadowOf(app).clearNextStartedActivities();
        poll(false);
        assertEquals("selrotor_danger_v2: Ракетная опасность", Host.notification("текст m1"));
        assertEquals("selrotor_danger_v2: Опасность по БПЛА", Host.notification("текст u1"));
        assertNull(Host.notification("текст x1"));
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmOverlayActivity.class.getName(), overlay.getComponent().getClassName());
        assertFalse(overlay.getBooleanExtra("extra_test", true));

        ActivityController<AlarmOverlayActivity> screen =
                Robolectric.buildActivity(AlarmOverlayActivity.class, overlay).setup();
        Host.post("threats", threat("m1", "missile-danger", "cleared", "RU-SAM"));
        poll(false);
        assertEquals("selrotor_silent_v1: Отбой ракетной опасности", Host.notification("Угроза снята"));
        assertNull(prefs.getString("active_missile_id", null));
        assertFalse(SelroTorService.isAlarmActive());
        assertTrue(Host.texts(screen.get().getWindow().getDecorView()).startsWith("Отбой ракетной опасности | "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop();

        Host.post("fail", "app-updates.example,static.app-mirror.example");
        poll(false);
        assertFalse(prefs.getBoolean("widget_online", true));
    }

    @Test
    public void newFixationInTheUserDistrictIsAnnounced() throws Exception {
        SelroTorService.setDistrict(app, "Тольятти");
        String area = "{\"id\":\"%s\",\"event_type\":\"uav-fixation\",\"region\":\"%s\",\"name\":\"%s\"}";
        Host.post("map-state", String.format(area, "a0", "RU-SAM", "г. Тольятти"));
        poll(true);
        assertTrue(Host.await(() -> prefs.getBoolean("seen_fixation_area_ids_initialized", false)));
        Host.post("map-state", String.format(area, "a1", "RU-SAM", "Город  Тольятти"));
        Host.post("map-state", String.format(area, "a2", "RU-SAM", "Самара"));
        Host.post("map-state", String.format(area, "a3", "RU-TA", "Тольятти"));
        poll(false);
        assertEquals("selrotor_fixation_v1: Фиксация БПЛА · Город  Тольятти",
                Host.notification("Новая фиксация в вашем районе"));
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
