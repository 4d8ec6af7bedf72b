/*
 * Writes straight into the owner's public fields and then asks the owner to pass the news on; it
 * keeps no state of its own.
 */
package app.lanberex;

import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

/**
 * Callback on the followed media session: passes track changes and new artwork to the owning
 * MusicCollectController and rebroadcasts the playback state.
 */
public final class MediaCollectCallback extends MediaController.Callback {
    public final MusicCollectController owner;

    public MediaCollectCallback(MusicCollectController owner) {
        this.owner = owner;
    }

    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
        if (metadata == null) {
            return;
        }
        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        owner.updateTrack(title, metadata.getString(MediaMetadata.METADATA_KEY_ALBUM),
                metadata.getString(MediaMetadata.METADATA_KEY_ARTIST), (int) metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        Bitmap art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        // Compared by reference: the same Bitmap object is not sent again, but an equal new copy
        // is.
        if (art != null && art != owner.artwork) {
            owner.artwork = art;
            owner.sendThumbnail(title, art);
        }
    }

    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
        // Playback states that arrive before any track info are dropped, not queued.
        if (state == null || owner.trackInfo == null) {
            return;
        }
        owner.playbackState = state.getState();
        owner.broadcastMediaInfo();
    }
}
