package com.selrotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Test alarms from the page, the missile alert's overlay and its rules. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private static final String DANGER = "selrotor_danger_v2: ";
    private static final String MISSILE = "Учебная ракетная тревога (тестирование системы оповещения)";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<MainActivity> main;
    private ServiceController<SelroTorService> service;
    private MainActivity.AndroidBridge bridge;

    @Before
    public void open() throws Exception {
        Host.fresh();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(SelroTorService.class).create();
        bridge = Host.bridge(main.get());
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void close() {
        TimeZone.setDefault(zone);
        service.destroy();
    }

    private ActivityController<AlarmOverlayActivity> overlay() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) return null;
        assertEquals(AlarmOverlayActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmOverlayActivity.class, intent).setup();
    }

    private static MediaPlayer siren() {
        return ReflectionHelpers.getStaticField(SelroTorService.class, "sirenPlayer");
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** The wall clock's hour, as the service's night check reads it. */
    private static void hour(int hour) {
        int offset = Math.floorMod(hour - ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    @Test
    public void testMissileSoundsShowsMutesAndDismisses() throws Exception {
        bridge.testMissile();
        assertTrue(siren().isPlaying());
        assertTrue(vibrating());
        assertEquals(DANGER + "Ракетная опасность", Host.notification(MISSILE));
        ActivityController<AlarmOverlayActivity> overlay = overlay();
        assertEquals("Учебная тревога · Ракетная опасность | Ваш регион | " + MISSILE
                + " | Выключить звук | Понятно | ", Host.texts(overlay.get().getWindow().getDecorView()));

        Host.click(overlay.get(), "Выключить звук");
        assertEquals(0f, shadowOf(siren()).getLeftVolume(), 0f);
        assertFalse(vibrating());
        Host.click(overlay.get(), "Понятно");
        assertTrue(overlay.get().isFinishing());
        assertNull(siren());
        overlay.pause().stop().destroy();
        main.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sirenStopsByItselfAfterAMinute() throws Exception {
        bridge.testMissile();
        assertTrue(SelroTorService.isAlarmActive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(SelroTorService.isAlarmActive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(SelroTorService.isAlarmActive());
    }

    @Test
    public void undismissedAlertOpensOnceAndReopensAfterClose() throws Exception {
        SelroTorService.triggerMissileAlert("Ракета", "m1");
        ActivityController<AlarmOverlayActivity> overlay = overlay();
        main.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
        overlay.pause().stop().destroy();
        main.pause().resume();
        assertTrue(Host.texts(overlay().get().getWindow().getDecorView()).contains("| Ракета |"));
    }

    @Test
    public void nightSkipsOnlyTheSirenAndTestDroneBeeps() throws Exception {
        bridge.syncSettings("Самарская область", 50, true, true, true, true, true, 75);
        hour(2);
        bridge.testMissile();
        assertFalse(SelroTorService.isAlarmActive());
        assertTrue(vibrating());
        assertNotNull(overlay());

        bridge.testDrone();
        assertEquals(DANGER + "Опасность по БПЛА",
                Host.notification("Учебная фиксация БПЛА в секторе (3-кратный сигнал)"));
    }
}
