package com.selrotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's feed, the update check, bypass and the map screen, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private static final String BOTH_HOSTS = "app-updates.example,static.app-mirror.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity.AndroidBridge bridge;

    @Before
    public void open() throws Exception {
        Host.fresh();
        bridge = Host.bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void feedAnswersThePageWithWhatWasPosted() throws Exception {
        Host.post("threats", "{\"id\":\"t1\",\"threat_level\":\"uav-danger\",\"status\":\"active\","
                + "\"clean_text\":\"БПЛА\",\"regions\":[\"RU-SAM\"]}");
        bridge.fetchApi("weather", 1);
        bridge.fetchApi("threats", 2);
        bridge.fetchApi("regions", 3);
        assertTrue(Host.sent("window.receiveApi(2,200,\"[{\\\"id\\\":\\\"t1\\\""));
        assertTrue(Host.sent("window.receiveApi(3,200,\"[{\\\"region\\\":\\\"RU-SAM\\\",\\\"active\\\":1"));
        assertFalse(Host.RecordingWebView.scripts.toString().contains("receiveApi(1,"));

        Host.post("fail", BOTH_HOSTS);
        bridge.fetchApi("threats", 4);
        assertTrue(Host.sent("window.receiveApi(4,0,\"\")"));
    }

    @Test
    public void updateCheckOffersOnlyANewerRelease() throws Exception {
        Host.post("update", "{\"version_code\":180,\"version_name\":\"0.18.0\",\"url\":\"x\"}");
        assertEquals(181, bridge.getVersionCode());
        bridge.checkUpdate(1);
        assertTrue(Host.sent("window.receiveApi(1,204,\"\")"));
        Host.registerUpdate();
        bridge.checkUpdate(2);
        assertTrue(Host.sent("window.receiveApi(2,200,\"{\\\"version_code\\\":182"));
    }

    @Test
    public void bypassAsksTheMirrorFirstAndFallsBackToDirect() throws Exception {
        bridge.setBypass(true);
        bridge.fetchApi("threats", 1);
        assertTrue(Host.sent("window.receiveApi(1,200,"));
        assertEquals("mirror", bridge.getChannel());
        ApiClient.init(app);
        assertTrue(bridge.isBypass());

        Host.post("fail", "static.app-mirror.example");
        bridge.fetchApi("threats", 2);
        assertTrue(Host.sent("window.receiveApi(2,200,"));
        assertEquals("direct", bridge.getChannel());
        bridge.setBypass(false);
    }

    private String mapScreen() throws Exception {
        bridge.openDetailedMap();
        Intent intent = shadowOf(app).getNextStartedActivity();
        View screen = Robolectric.buildActivity(DetailedMapActivity.class, intent).setup().get()
                .getWindow().getDecorView();
        Host.await(() -> !Host.texts(screen).contains("Загрузка…"));
        return Host.texts(screen);
    }

    @Test
    public void detailedMapShowsTheAreas() throws Exception {
        assertEquals("Подробная карта | Активных зон на карте нет | ", mapScreen());
        Host.post("map-state", "{\"id\":\"a1\",\"event_type\":\"uav-fixation\",\"region\":\"RU-SAM\",\"name\":\"Тольятти\"}");
        assertEquals("Подробная карта | Фиксация БПЛА · Тольятти (RU-SAM) | ", mapScreen());
        Host.post("fail", BOTH_HOSTS);
        assertEquals("Подробная карта | Нет связи с сервером | ", mapScreen());
    }
}
