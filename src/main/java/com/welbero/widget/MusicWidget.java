/*
 * App widget provider that redraws every placed instance from the playback service's current song
 * and play state. onUpdate handles refreshes the system requests, and refreshAll lets app code
 * push changes. Both go through update, which builds one RemoteViews and applies it to all ids at
 * once. The buttons reach the service through PendingIntents, since the widget is drawn by the
 * home-screen host rather than by this app.
 */
package com.welbero.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.welbero.R;
import com.welbero.play.PlaybackService;

import model.Song;

/**
 * Home-screen widget: the current song, the play/pause state and the prev / play-pause / next
 * buttons, which reach the playback service.
 */
public class MusicWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        update(context, manager, ids);
    }

    /**
     * Pushes the current state to every widget instance.
     */
    public static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A null manager leaves nothing to update.
        if (manager == null) {
            return;
        }
        update(context, manager, manager.getAppWidgetIds(new ComponentName(context, MusicWidget.class)));
    }

    private static void update(Context context, AppWidgetManager manager, int[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        PlaybackService service = PlaybackService.peek();
        // With no service, song is null and playing is false, so the widget shows the idle texts
        // and the play icon.
        Song song = service == null ? null : service.currentSong();
        boolean playing = service != null && service.isPlaying();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_music);
        // The same idle texts as the notification.
        views.setTextViewText(R.id.widget_title, song == null ? "黑色音乐" : song.getTitle());
        views.setTextViewText(R.id.widget_artist, song == null ? "准备就绪" : song.getArtist());
        views.setImageViewResource(R.id.widget_play, playing ? R.drawable.ic_bm_pause : R.drawable.ic_bm_play);
        views.setOnClickPendingIntent(R.id.widget_prev, serviceIntent(context, PlaybackService.ACTION_PREV));
        views.setOnClickPendingIntent(R.id.widget_play, serviceIntent(context, PlaybackService.ACTION_TOGGLE));
        views.setOnClickPendingIntent(R.id.widget_next, serviceIntent(context, PlaybackService.ACTION_NEXT));
        manager.updateAppWidget(ids, views);
    }

    private static PendingIntent serviceIntent(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class).setAction(action);
        // Each action's hashCode serves as its request code, which keeps the three button intents
        // apart. Newer Android releases require a mutability flag, so FLAG_IMMUTABLE is given.
        return PendingIntent.getService(context, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
