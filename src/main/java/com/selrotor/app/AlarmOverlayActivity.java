package com.selrotor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The missile alarm over the lock screen. The service asks isShowing() before it opens it again and
 * calls notifyCleared() when the threat is cleared.
 */
public class AlarmOverlayActivity extends Activity {
    /** The overlay on screen between onStart and onStop, changed on the main thread only. */
    private static AlarmOverlayActivity visible = null;

    private TextView titleView;
    private TextView regionView;
    private TextView textView;

    public static boolean isShowing() {
        return visible != null;
    }

    /** The threat was cleared: a showing overlay says so and closes. */
    public static void notifyCleared() {
        AlarmOverlayActivity overlay = visible;
        if (overlay == null) return;
        overlay.titleView.setText("Отбой ракетной опасности");
        overlay.textView.setText("Угроза снята");
        overlay.titleView.postDelayed(overlay::finish, 3000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(48, 48, 48, 48);
        root.setBackgroundColor(Color.parseColor("#4A0F14"));

        titleView = label(root, 28);
        regionView = label(root, 18);
        textView = label(root, 16);

        Button mute = new Button(this);
        mute.setText("Выключить звук");
        mute.setOnClickListener(v -> SelroTorService.muteAlarm());
        root.addView(mute);

        Button dismiss = new Button(this);
        dismiss.setText("Понятно");
        dismiss.setOnClickListener(v -> {
            SelroTorService.dismissMissileAlert();
            finish();
        });
        root.addView(dismiss);

        setContentView(root);
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = this;
    }

    @Override
    protected void onStop() {
        if (visible == this) visible = null;
        super.onStop();
    }

    private TextView label(LinearLayout root, int sizeSp) {
        TextView view = new TextView(this);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 12, 0, 12);
        root.addView(view);
        return view;
    }

    private void show(Intent intent) {
        // Extras first; the service's current alarm where the intent has none.
        String region = intent.getStringExtra("extra_region");
        String text = intent.getStringExtra("extra_text");
        boolean test = intent.getBooleanExtra("extra_test", false);
        titleView.setText(test ? "Учебная тревога · Ракетная опасность" : "Ракетная опасность");
        regionView.setText(region != null ? region : SelroTorService.getCurrentAlarmRegion());
        textView.setText(text != null ? text : SelroTorService.getCurrentAlarmText());
    }
}
