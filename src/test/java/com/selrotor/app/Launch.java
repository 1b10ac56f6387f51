package com.selrotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start (README): the app on Robolectric as a device runs it, the page's calls from
 * -Dlaunch.calls made one after another in real time. It prints what the app shows. Not a test:
 * surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private static final long GAP_MS = 2000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<String, String> printed = new HashMap<>();
    private final List<Integer> widgets = new ArrayList<>();
    private ServiceController<SelroTorService> service;
    private Object bridge;
    private long started;

    @Test
    public void start() throws Exception {
        started = System.currentTimeMillis();
        if (Host.standInUp()) Host.registerUpdate();
        Host.device();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.push(main);
        WebView web = (WebView) shadowOf(main.get()).getContentView();
        event("page loaded " + shadowOf(web).getLastLoadedUrl());
        bridge = shadowOf(web).getJavascriptInterface("AndroidBridge");
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        widgets.add(shadowOf(manager).createWidget(CompactWidgetProvider.class, R.layout.widget_compact));
        widgets.add(shadowOf(manager).createWidget(DashboardWidgetProvider.class, R.layout.widget_dashboard));
        runFor(GAP_MS);
        for (String call : System.getProperty("launch.calls", "").split(";")) {
            if (call.isBlank()) continue;
            event("call " + call.trim());
            call(call.trim());
            runFor(GAP_MS);
        }
        runFor(Long.getLong("launch.seconds", 20) * 1000);
    }

    private void call(String line) throws Exception {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        String name = words.remove(0);
        Activity front = screens.peek().get();
        if ("pause".equals(name)) {
            screens.peek().pause();
        } else if ("resume".equals(name)) {
            screens.peek().resume();
        } else if ("allowInstalls".equals(name)) {
            // The user allows "install unknown apps".
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        } else if ("click".equals(name)) {
            String text = String.join(" ", words);
            if (!Host.click(front, text)) event("no button \"" + text + "\" on " + front.getLocalClassName());
        } else {
            for (Method method : bridge.getClass().getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != words.size()) continue;
                Object[] args = new Object[words.size()];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    String word = words.get(i);
                    args[i] = type == int.class ? (Object) Integer.parseInt(word)
                            : type == boolean.class ? (Object) Boolean.parseBoolean(word) : word;
                }
                Object result = method.invoke(bridge, args);
                if (method.getReturnType() != void.class) event("bridge " + name + " -> " + result);
                return;
            }
            event("no bridge method " + name + " with " + words.size() + " arguments");
        }
    }

    private void runFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            system();
            show();
        }
    }

    /** The system's part: services and screens the app starts, a closed screen's return. */
    @SuppressWarnings("unchecked")
    private void system() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(SelroTorService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
            event("service started " + intent.getComponent().getShortClassName());
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (cls == null || !cls.startsWith(app.getPackageName())) {
                event("intent " + intent.toUri(0));
            } else if (cls.equals(screens.peek().get().getClass().getName())) {
                screens.peek().newIntent(intent);
            } else {
                screens.peek().pause().stop();
                screens.push(Robolectric.buildActivity(
                        (Class<? extends Activity>) Class.forName(cls), intent).setup());
            }
        }
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().resume();
        }
    }

    /** What the app shows: notifications, widgets, the page's scripts, the front screen. */
    private void show() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            print("notification " + sbn.getId(), "[" + n.getChannelId() + "] "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " — "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (int id : widgets) {
            print("widget " + id, Host.texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)));
        }
        List<String> scripts = Host.RecordingWebView.scripts;
        synchronized (scripts) {
            for (String script : scripts) event("page <- " + script);
            scripts.clear();
        }
        Activity front = screens.peek().get();
        if (!(front instanceof MainActivity)) {
            print("screen", front.getLocalClassName() + ": " + Host.texts(front.getWindow().getDecorView()));
        }
    }

    /** Prints a line when what it shows under this key is new or changed. */
    private void print(String key, String value) {
        if (!value.equals(printed.put(key, value))) event(key + ": " + value);
    }

    private void event(String text) {
        System.out.println(stamp() + " " + text);
    }

    private String stamp() {
        return String.format("[%6.1fs]", (System.currentTimeMillis() - started) / 1000.0);
    }
}
