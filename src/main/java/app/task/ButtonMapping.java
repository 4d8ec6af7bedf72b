/*
 * Merges the queued download Singles into one stream, collects their results into a list and hands
 * that list to SetupCallback kind 3 together with the cached items and the emitter.
 */
package app.task;

import com.alvanor.backendapi.okcaros.model.LocalAdItem;

import app.cloudconfig.tasks.SetupCallback;
import app.ui.AdItemCacheMapper;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;

import java.util.List;

/**
 * Runs the ad downloads AdItemCacheMapper queued and emits the cached items together with the
 * downloaded ones; if a download fails, the cached items alone.
 */
public final class ButtonMapping implements SingleOnSubscribe {
    public AdItemCacheMapper owner;
    public List<Single> tasks;
    public List<LocalAdItem> cached;
    public LocalAdItem[] localItems;

    @Override
    public final void subscribe(SingleEmitter emitter) {
        // One failed download ends the merge, so the error branch emits only the cached items;
        // localItems supplies only the array type and size for toArray.
        Single.merge((List) tasks).toList().subscribe(new SetupCallback(3, cached, emitter),
                error -> emitter.onSuccess(cached.toArray(localItems)));
    }
}
