package com.pelmevex.recordatorios;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecWidgetTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    RemoteViewsFactory load(String live) {
        ctx.getSharedPreferences("rec", Context.MODE_PRIVATE).edit().putString("live", live).commit();
        RemoteViewsFactory f = Robolectric.setupService(RecWidgetService.class).onGetViewFactory(new Intent());
        f.onDataSetChanged();
        return f;
    }
    View row(String json) { return load("[" + json + "]").getViewAt(0).apply(ctx, new FrameLayout(ctx)); }
    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }
    static int tint(View v, int id) { return ((PorterDuffColorFilter) ((ImageView) v.findViewById(id)).getColorFilter()).getColor(); }
    int color(int id) { return ctx.getResources().getColor(id); }

    @Test public void listaSigueLasFilasGuardadas() {
        RemoteViewsFactory f = load("[{\"id\":\"a\"},{\"id\":\"b\"}]");
        assertEquals(2, f.getCount());
        assertEquals("b".hashCode(), f.getItemId(1));
        assertEquals(0, load("{roto").getCount());
    }

    @Test public void filaPersonal() {
        View v = row("{\"title\":\"Pagar luz\",\"kind\":\"finanzas\",\"next_at\":\"2026-12-16T23:30:00Z\"}");
        assertEquals("Pagar luz", text(v, R.id.row_title));
        assertEquals("7:30", text(v, R.id.row_time));
        assertEquals("pm", text(v, R.id.row_ampm));
        int band = color(R.color.band_finanzas);
        assertEquals(band, tint(v, R.id.row_dot));
        assertEquals(band, tint(v, R.id.row_bar));
        assertEquals(0xFF214B3B, tint(v, R.id.row_card));  // 30 % #2FB36D sobre #1C1F26
        assertEquals(color(R.color.band_salud), tint(row("{\"kind\":\"salud\"}"), R.id.row_dot));
        assertEquals(color(R.color.band_arbitral), tint(row("{\"kind\":\"arbitral\"}"), R.id.row_dot));
        assertEquals(color(R.color.band_personal), tint(row("{\"kind\":\"otro\"}"), R.id.row_dot));
    }

    @Test public void filaEvento() {
        View v = row("{\"tipo\":\"ev\",\"kind\":\"salud\",\"at_local\":\"2026-12-16T19:30\",\"end_at\":\"2026-12-17T01:00:00Z\"}");
        assertEquals("7:30", text(v, R.id.row_time));
        assertEquals("7:30 – 9:00 pm", text(v, R.id.row_when));
        assertEquals(color(R.color.band_eventos), tint(v, R.id.row_dot));
        assertNull(v.findViewById(R.id.row_done));
        v = row("{\"tipo\":\"ev\",\"kind\":\"arbitral\",\"next_at\":\"2026-12-16T13:00:00Z\",\"when\":\"todo el día\"}");
        assertEquals("9:00", text(v, R.id.row_time));
        assertEquals("am", text(v, R.id.row_ampm));
        assertEquals("todo el día", text(v, R.id.row_when));
        assertEquals(color(R.color.band_arbitral), tint(v, R.id.row_dot));
    }

    @Test public void filaNoObjetoDaFilaVacia() {
        View v = row("5");
        assertNotNull(v.findViewById(R.id.row_done));
        assertEquals("", text(v, R.id.row_title));
    }

    @Test public void completarDesdeElWidget() throws Exception {
        ShadowAppWidgetManager wm = shadowOf(android.appwidget.AppWidgetManager.getInstance(ctx));
        ListView list = (ListView) wm.getViewFor(wm.createWidget(RecWidgetProvider.class, R.layout.widget)).findViewById(R.id.list);
        RemoteViews rv = load("[{\"id\":\"a\",\"rule\":\"daily\",\"at_local\":\"2026-12-16T07:00\"},{\"id\":\"b\"}]").getViewAt(0);
        rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View v = rv.apply(ctx, list);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return 1; }
            public Object getItem(int p) { return null; }
            public long getItemId(int p) { return p; }
            public View getView(int p, View c, ViewGroup g) { return v; }
        });
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        v.findViewById(R.id.row_done).performClick();
        ShadowLooper.idleMainLooper();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("done", sent.getStringExtra("wact"));
        assertEquals("a", sent.getStringExtra("rid"));
        assertEquals("daily", sent.getStringExtra("rule"));
        assertEquals("2026-12-16T07:00", sent.getStringExtra("at_local"));
        assertEquals("[{\"id\":\"b\"}]", RecWidgetProvider.live(ctx).toString());
    }

    @Test public void accionesSinEfecto() throws Exception {
        load("[{\"id\":\"b\"}]");
        new RecWidgetProvider().onReceive(ctx, new Intent().putExtra("wact", "done").putExtra("rid", "x"));
        assertEquals("[{\"id\":\"b\"}]", RecWidgetProvider.live(ctx).toString());
        new RecWidgetProvider().onReceive(ctx, new Intent().putExtra("wact", "open").putExtra("rid", "b"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
