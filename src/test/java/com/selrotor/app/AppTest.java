package com.selrotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity.AndroidBridge open() {
        return Host.bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void openingStartsServiceAsksPermissionAndLoadsPageWithBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SelroTorService.class.getName(), service.getComponent().getClassName());
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        WebView web = (WebView) shadowOf(activity).getContentView();
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidBridge"));
    }

    private String text(int widget, int view) {
        View root = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        return ((TextView) root.findViewById(view)).getText().toString();
    }

    @Test
    public void placedWidgetsShowStoredStateAndOpenTheApp() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int compact = shadowOf(manager).createWidget(CompactWidgetProvider.class, R.layout.widget_compact);
        int dashboard = shadowOf(manager).createWidget(DashboardWidgetProvider.class, R.layout.widget_dashboard);
        WidgetUpdater.updateFromThreats(app, new JSONArray("[{id:1,threat_level:'missile-danger',"
                + "regions:['RU-SAM'],clean_text:'Ракета'},{id:2,threat_level:'uav-warning'},"
                + "{id:3,threat_level:'uav-danger',regions:['RU-TA']}]"), "RU-SAM");
        assertEquals("2 активн. угрозы", text(compact, R.id.widgetCount));
        assertEquals("РАКЕТНАЯ ОПАСНОСТЬ", text(compact, R.id.widgetState));
        assertEquals("АКТИВНЫХ СОБЫТИЙ", text(dashboard, R.id.widgetCount));
        assertEquals("1", text(dashboard, R.id.widgetDangerValue));
        assertEquals("1", text(dashboard, R.id.widgetWarningValue));
        assertEquals("2", text(dashboard, R.id.widgetTotalValue));
        WidgetUpdater.markOffline(app);
        assertEquals("Нет связи", text(dashboard, R.id.widgetUpdated));

        shadowOf(manager).getViewFor(compact).findViewById(R.id.widgetRoot).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(AppTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void webViewStaysOnTheLocalPage() {
        LocalWebViewClient client = new LocalWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(null, request("file:///android_asset/index.html")));
        assertTrue(client.shouldOverrideUrlLoading(null, request("https://pay.cloudtips.ru/p/x")));
    }

    @Test
    public void deviceHelpersOpenTheSystemScreens() {
        MainActivity.AndroidBridge bridge = open();
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        assertTrue(bridge.isXiaomi());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.selrotor.app", true);
        assertTrue(bridge.isBatteryIgnored());

        shadowOf(app).clearNextStartedActivities();
        bridge.requestBatteryOptimization();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:com.selrotor.app", intent.getDataString());
        bridge.openXiaomiSettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        ComponentName autostart = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        bridge.openXiaomiSettings();
        assertEquals(autostart, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void settingsAreStoredInTheServiceOrder() {
        MainActivity.AndroidBridge bridge = open();
        SharedPreferences prefs = app.getSharedPreferences("selrotor_service_prefs", Context.MODE_PRIVATE);
        bridge.syncSettings("Республика Татарстан", 180, true, false, true, true, false, 10);
        assertEquals("Республика Татарстан", prefs.getString("user_region", null));
        assertEquals(100, prefs.getInt("siren_volume", -1));
        assertFalse(prefs.getBoolean("drone_enabled", true));
        assertFalse(prefs.getBoolean("drone_vibration", true));
        assertEquals(30, prefs.getInt("vibration_strength", -1));
        bridge.syncSettings("Атлантида", 50, true, true, false, true, true, 75);
        assertEquals("Республика Татарстан", prefs.getString("user_region", null));

        bridge.syncDistrict("г. Тольятти\n");
        assertEquals("г. Тольятти", prefs.getString("user_district", null));
        bridge.syncAppearance("300,0,0");
        assertNull(prefs.getString("theme_rgb", null));
        bridge.syncAppearance("10,20,255");
        assertEquals("10,20,255", prefs.getString("theme_rgb", null));
    }

    @Test
    public void donationLinkOpensOnlyTheAllowedHost() {
        MainActivity.AndroidBridge bridge = open();
        shadowOf(app).clearNextStartedActivities();
        bridge.openUrl("https://evil.example/p/x");
        assertNull(shadowOf(app).getNextStartedActivity());
        bridge.openUrl("https://pay.cloudtips.ru/p/selrotor");
        assertEquals("https://pay.cloudtips.ru/p/selrotor", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
