package com.pelmevex.recordatorios;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Surte las filas del widget de lista (reutiliza RecWidgetProvider.live()).
 *  Cada fila: banda (abrir en la app) + botón de completar en las filas
 *  personales, vía el fill-in intent del click del item. */
public class RecWidgetService extends RemoteViewsService {
    @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Factory(getApplicationContext());
    }

    static class Factory implements RemoteViewsFactory {
        private final Context ctx;
        private JSONArray arr = new JSONArray();
        Factory(Context c) { ctx = c; }

        @Override public void onCreate() {}
        @Override public void onDataSetChanged() {
            // If loading fails, the list becomes empty and getCount returns 0, so no rows are
            // shown.
            try { arr = RecWidgetProvider.live(ctx); } catch (Exception e) { arr = new JSONArray(); }
        }
        @Override public void onDestroy() {}
        @Override public int getCount() { return arr.length(); }
        @Override public boolean hasStableIds() { return true; }
        @Override public long getItemId(int p) {
            // Stable ids come from the id string's hash, so rows without an id all get hash 0. A
            // failed read falls back to the position.
            try { return arr.getJSONObject(p).optString("id", "").hashCode(); } catch (Exception e) { return p; }
        }
        @Override public RemoteViews getLoadingView() { return null; }
        /**
         * This must cover every layout returned, including the fallback row in getViewAt.
         */
        @Override public int getViewTypeCount() { return 2; }  // personal + evento

        /** Epoch ms de un ISO. localCaracas=true lee "yyyy-MM-dd'T'HH:mm" como
         *  hora de Caracas; localCaracas=false lee "yyyy-MM-dd'T'HH:mm:ss" en UTC.
         *  Devuelve 0 si está vacío o no se puede leer. */
        private static long parseMs(String iso, boolean localCaracas) {
            try {
                if (iso == null || iso.isEmpty()) return 0;
                if (localCaracas) {
                    SimpleDateFormat lf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
                    lf.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
                    // Only the first 16 characters are parsed, so seconds or a zone suffix after
                    // "HH:mm" are ignored; "...T07:30:00" is read as 07:30 Caracas time.
                    return lf.parse(iso.length() > 16 ? iso.substring(0, 16) : iso).getTime();
                }
                SimpleDateFormat f =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Fewer than 19 characters makes substring throw, so the catch returns 0 and the
                // row shows no time.
                return f.parse(iso.substring(0, 19)).getTime();
            } catch (Exception e) { return 0; }
        }

        @Override public RemoteViews getViewAt(int pos) {
            try {
                JSONObject it = arr.getJSONObject(pos);
                boolean isEv = "ev".equals(it.optString("tipo", ""));

                // Fila evento: layout de evento (banda + hora + nombre
                // + duración). Fila personal: layout con botón de completar.
                RemoteViews rv = new RemoteViews(ctx.getPackageName(),
                    isEv ? R.layout.widget_row_ev : R.layout.widget_row);
                rv.setTextViewText(R.id.row_emoji, "");
                rv.setTextViewText(R.id.row_title, it.optString("title", ""));
                // Evento no arbitral => banda 'eventos'; el recordatorio
                // conserva su rubro.
                String kind = it.optString("kind", "personal");
                // Events take the "eventos" colour unless their kind is arbitral. An unknown kind
                // falls through to the personal colour.
                if (isEv && !"arbitral".equals(kind)) kind = "eventos";
                int band = ctx.getResources().getColor(
                    "arbitral".equals(kind) ? R.color.band_arbitral
                    : "finanzas".equals(kind) ? R.color.band_finanzas
                    : "salud".equals(kind) ? R.color.band_salud
                    : "eventos".equals(kind) ? R.color.band_eventos
                    : R.color.band_personal);

                // Evento con at_local: hora local de Caracas; si no, next_at en UTC.
                boolean local = isEv && !it.optString("at_local", "").isEmpty();
                String at = local ? it.optString("at_local", "") : it.optString("next_at", "");
                long ms0 = parseMs(at, local);
                SimpleDateFormat tFmt = new SimpleDateFormat("h:mm", Locale.US);
                tFmt.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
                SimpleDateFormat amFmt = new SimpleDateFormat("a", Locale.US);
                amFmt.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
                // A time of 0 means nothing could be parsed, so the layout's own time text is left
                // as it is.
                if (ms0 > 0) {
                    rv.setTextViewText(R.id.row_time, tFmt.format(new java.util.Date(ms0)));
                    rv.setTextViewText(R.id.row_ampm, amFmt.format(new java.util.Date(ms0)).toLowerCase());
                }
                rv.setInt(R.id.row_dot, "setColorFilter", band);
                // Ícono y barra a color de banda solo en las filas personales.
                if (!isEv) rv.setInt(R.id.row_ic, "setColorFilter", band);
                if (!isEv) rv.setInt(R.id.row_bar, "setColorFilter", band);
                // Tarjeta: color de banda al 30% mezclado con el fondo del widget.
                if (!isEv) {
                    int base = ctx.getResources().getColor(R.color.widget_bg);
                    // Each channel is 30% band and 70% background; band red 200 with background
                    // red 20 gives 60 + 14 = 74.
                    int r = (int) (Color.red(band) * 0.3f + Color.red(base) * 0.7f);
                    int g = (int) (Color.green(band) * 0.3f + Color.green(base) * 0.7f);
                    int b = (int) (Color.blue(band) * 0.3f + Color.blue(base) * 0.7f);
                    rv.setInt(R.id.row_card, "setColorFilter", Color.rgb(r, g, b));
                }
                // Rango horario del evento si hay fin posterior; si no, el texto 'when'.
                if (isEv) {
                    String when = it.optString("when", "");
                    long msEnd = parseMs(it.optString("end_at", ""), false);
                    // A range is shown only when the end is after the start, as in "7:30 – 9:00
                    // pm" with am/pm for the end only. end_at is always read as UTC, while the
                    // start may be Caracas local time.
                    String durStr = (ms0 > 0 && msEnd > ms0)
                        ? tFmt.format(new java.util.Date(ms0)) + " – "
                          + tFmt.format(new java.util.Date(msEnd)) + " "
                          + amFmt.format(new java.util.Date(msEnd)).toLowerCase()
                        : when;
                    rv.setTextViewText(R.id.row_when, durStr);
                }

                // Botón de completar sólo en las filas personales.
                if (!isEv) {
                    Intent done = new Intent()
                        .putExtra("wact", "done")
                        .putExtra("rid", it.optString("id", ""))
                        .putExtra("rule", it.optString("rule", "none"))
                        .putExtra("at_local", it.optString("at_local", ""));
                    // The fill-in extras are merged into the list's click template, and "wact"
                    // selects the action.
                    rv.setOnClickFillInIntent(R.id.row_done, done);
                }

                // La banda abre la app en esa fila.
                Intent open = new Intent()
                    .putExtra("wact", "open")
                    .putExtra("rid", it.optString("id", ""));
                rv.setOnClickFillInIntent(R.id.row_band, open);

                return rv;
            } catch (Exception e) {
                // Any error gives a blank personal row, so the list never receives null.
                return new RemoteViews(ctx.getPackageName(), R.layout.widget_row);
            }
        }
    }
}
