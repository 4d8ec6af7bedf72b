/*
 * Passes each active-session change from MediaSessionManager to its MusicCollectController, which
 * rebinds to the first session.
 */
package app.lanberex;

import android.media.session.MediaSessionManager;

import java.util.List;

public final class SessionsChangedListener implements MediaSessionManager.OnActiveSessionsChangedListener {
    public final MusicCollectController owner;

    public SessionsChangedListener(MusicCollectController owner) {
        this.owner = owner;
    }

    @Override
    public final void onActiveSessionsChanged(List list) {
        owner.updateSessions(list);
    }
}
