/*
 * Follows the watched media session's track and artwork and republishes them as broadcasts to the
 * current user. When music info forwarding is enabled, it also posts them as event-bus events.
 * updateSessions, fed by SessionsChangedListener, releases the old MediaController and registers
 * the shared callback on the first session in the new list. updateTrack stores changed metadata in
 * trackInfo and calls broadcastMediaInfo, which adds playbackState. sendThumbnail compresses
 * artwork to JPEG before sending it. The session fields are guarded by the instance lock, and
 * trackInfo and context must be set before the track methods run.
 */
package app.lanberex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.MediaController;
import android.os.UserHandle;

import app.zenmeren.CarConnectionController;
import org.greenrobot.eventbus.EventBus;
import app.iap.ThumbnailEvent;
import app.model.NowPlayingEvent;
import app.util.AppUtils;

import com.alvanor.lanberex.Config;
import com.alvanor.lanberex.MainApplication;

import java.io.ByteArrayOutputStream;
import java.util.List;

public final class MusicCollectController {
    /**
     * The same callback instance is registered on each new controller and unregistered on release.
     */
    public MediaCollectCallback callback;
    public Context context;
    public MediaController controller;
    /**
     * List of active session controllers; only element 0 is watched.
     */
    public List sessions;

    public Bitmap artwork;
    public TrackInfo trackInfo;
    /**
     * Read only by broadcastMediaInfo, which sends it as the "state" extra.
     */
    public int playbackState;

    /**
     * Every broadcast carries the full snapshot of four track fields plus state, not only what
     * changed.
     */
    public final void broadcastMediaInfo() {
        Intent intent = new Intent("pc.intent.action.pc.VC_MEDIA_INFO");
        TrackInfo track = trackInfo;
        intent.putExtra("artist", track.artist);
        intent.putExtra("albumTitle", track.albumTitle);
        intent.putExtra("title", track.title);
        intent.putExtra("duration", track.duration);
        intent.putExtra("state", playbackState);
        context.sendBroadcastAsUser(intent, UserHandle.CURRENT);
    }

    public final void sendThumbnail(String key, Bitmap bitmap) {
        Context ctx = context;
        Config config = MainApplication.getConfig(ctx);
        byte[] bytes;
        try {
            int width = bitmap.getWidth();
            // Wider artwork is compressed with lower JPEG quality
            int quality = width <= 300 ? 60 : width <= 400 ? 50 : width <= 500 ? 40 : width <= 600 ? 30 : 20;
            // For example, a width of 450 gives quality 40 and a width of 700 gives 20.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            bytes = stream.toByteArray();
            stream.close();
        } catch (Exception e) {
            AppUtils.logThrowableWithTag(e, "MusicCollectController");
            bytes = null;
        }
        Intent intent = new Intent("pc.intent.action.pc.VC_MEDIA_THUMB_INFO");
        intent.putExtra("data", bytes);
        ctx.sendBroadcastAsUser(intent, UserHandle.CURRENT);
        if (config.isMusicInfoForward()) {
            // Artwork is not forwarded to ALPINE "VW 5360" units
            boolean skip = false;
            String manufacturer = CarConnectionController.headUnitManufacturer;
            if (manufacturer != null && manufacturer.toUpperCase().contentEquals("ALPINE")) {
                String model = CarConnectionController.headUnitModel;
                if (model != null && model.toUpperCase().contentEquals("VW 5360")) skip = true;
            }
            // Forwarding needs non-empty bytes, so a failed or empty compression produces only the
            // local broadcast.
            if (!skip && bytes != null && bytes.length > 0) {
                EventBus bus = MainApplication.eventBus;
                ThumbnailEvent event = new ThumbnailEvent();
                event.data = bytes;
                event.key = key;
                bus.post(event);
            }
        }
    }

    /**
     * Nulls become empty strings before the comparison, so a null title matches a stored empty one
     * and causes no rebroadcast. If only the duration changes, for example from 180000 to 181000,
     * both outputs still fire.
     */
    public final void updateTrack(String title, String albumTitle, String artist, int duration) {
        TrackInfo track = trackInfo;
        if (title == null) title = "";
        if (albumTitle == null) albumTitle = "";
        if (artist == null) artist = "";
        try {
            if (title.equals(track.title) && albumTitle.equals(track.albumTitle)
                    && artist.equals(track.artist) && duration == track.duration) {
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            track.title = title;
            track.albumTitle = albumTitle;
            track.artist = artist;
            track.duration = duration;
            broadcastMediaInfo();
            if (MainApplication.getConfig(context).isMusicInfoForward()) {
                EventBus bus = MainApplication.eventBus;
                NowPlayingEvent event = new NowPlayingEvent();
                event.title = title;
                event.albumTitle = albumTitle;
                event.artist = "";
                event.duration = duration;
                bus.post(event);
            }
        } catch (Exception e) {
            AppUtils.logThrowableWithTag(e, "MusicCollectController");
        }
    }

    public final void updateSessions(List newSessions) {
        // Called outside the synchronized block, but it takes the same lock itself.
        releaseController();
        synchronized (this) {
            sessions = newSessions;
            // A null or empty list leaves no controller registered after the release.
            if (newSessions != null && newSessions.size() > 0) {
                controller = (MediaController) sessions.get(0);
                controller.registerCallback(callback);
            }
        }
    }

    /**
     * Unregisters the callback first, so the old session sends no more updates. A non-empty old
     * list is cleared in place, so whoever passed it must not rely on its contents. An empty list
     * stays referenced.
     */
    public final void releaseController() {
        synchronized (this) {
            MediaController mc = controller;
            if (mc != null) {
                mc.unregisterCallback(callback);
                controller = null;
            }
            List list = sessions;
            if (list != null && list.size() > 0) {
                sessions.clear();
                sessions = null;
            }
        }
    }
}
