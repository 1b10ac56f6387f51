package com.selrotor.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** The map areas from the API, one line each. */
public class DetailedMapActivity extends Activity {
    private static final String TAG = "DetailedMapActivity";

    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(32, 32, 32, 32);
        scroll.addView(list);
        setContentView(scroll);

        line("Подробная карта", 22);
        TextView loading = line("Загрузка…", 15);

        // The request runs off the main thread; the lines are added on it.
        new Thread(() -> {
            JSONArray areas = null;
            try {
                ApiClient.Response response = ApiClient.getMapState();
                if (response.status == 200) {
                    areas = new JSONObject(response.body).optJSONArray("areas");
                    if (areas == null) areas = new JSONArray();
                }
            } catch (Exception e) {
                Log.w(TAG, "Map request failed", e);
            }
            final JSONArray result = areas;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                list.removeView(loading);
                if (result == null) {
                    line("Нет связи с сервером", 15);
                } else if (result.length() == 0) {
                    line("Активных зон на карте нет", 15);
                }
                for (int i = 0; result != null && i < result.length(); i++) {
                    JSONObject area = result.optJSONObject(i);
                    if (area == null) continue;
                    line(ThreatPolicy.title(area.optString("event_type"), false) + " · "
                            + area.optString("name") + " (" + area.optString("region") + ")", 15);
                }
            });
        }).start();
    }

    private TextView line(String text, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.parseColor("#EEF2FF"));
        view.setPadding(0, 8, 0, 8);
        list.addView(view);
        return view;
    }
}
