/*
 * Holds five untyped slots and reads them differently per method. dispatchResourceActions treats
 * the first four as AtomicBooleans and the fifth as a MessageProcessor, then turns their state
 * into event-bus posts for the main screen, video and audio, checking the session's modes and
 * transport.mediaOn. isEntityActive and toInfoData treat the slots as StateEntry objects, and
 * toInfoData builds a plist dictionary of three appStates and two resources from them. Callers
 * must fill the slots with the types the method expects, or its casts throw ClassCastException.
 */
package app.pc;

import app.model.EventAudioIdle;
import app.model.EventMainScreenStart;
import app.model.EventStopAudio;
import app.model.EventVideoStop;

import app.event.MessageProcessor;
import app.util.AppUtils;

import com.alvanor.lanberex.MainApplication;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.concurrent.atomic.AtomicBoolean;

public final class StateSnapshot {
    // The field types depend on the role the instance is used in
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
    public Object fifth;

    /**
     * fifth must hold a StateEntry; the result is true only when its entity is exactly 1.
     */
    public final boolean isEntityActive() {
        return ((StateEntry) this.fifth).entity == 1;
    }

    /**
     * The video half and the audio half are checked independently, so one call can post both a
     * video event and an audio event.
     */
    public final void dispatchResourceActions() {
        // Runs only when first is set and second is clear: an entity of 1 in modes.fourth posts
        // EventMainScreenStart, and any other value posts EventVideoStop.
        if (((AtomicBoolean) this.first).get() && !((AtomicBoolean) this.second).get()) {
            if (((StateEntry) ((MessageProcessor) this.fifth).session.modes.fourth).entity == 1) {
                MainApplication.eventBus.post(new EventMainScreenStart());
            } else {
                MainApplication.eventBus.post(new EventVideoStop());
            }
        }
        // The audio half runs only when third is set.
        if (((AtomicBoolean) this.third).get()) {
            boolean audioReleased = ((AtomicBoolean) this.fourth).get();
            Object processor = this.fifth;
            // With fourth set, EventAudioIdle is posted only while transport.mediaOn is false;
            // otherwise nothing is posted.
            if (audioReleased) {
                if (!((MessageProcessor) processor).session.transport.mediaOn) {
                    MainApplication.eventBus.post(new EventAudioIdle());
                    return;
                }
                return;
            }
            StateEntry stateEntry = (StateEntry) ((MessageProcessor) processor).session.modes.fifth;
            // With fourth clear, modes.fifth and mediaOn decide: entity 1 with media off posts
            // EventAudioIdle, entity not 1 with media on posts EventStopAudio, and the other two
            // combinations post nothing.
            if (stateEntry.entity == 1) {
                if (!((MessageProcessor) processor).session.transport.mediaOn) {
                    AppUtils.logDebug("PubInfoData", "RequestStartMediaMainAudio a2 in");
                    MainApplication.eventBus.post(new EventAudioIdle());
                    return;
                }
                return;
            }
            if (((MessageProcessor) processor).session.transport.mediaOn) {
                MainApplication.eventBus.post(new EventStopAudio());
            }
        }
    }

    /**
     * Every slot must hold a StateEntry here; a null slot throws NullPointerException at its first
     * field read.
     */
    public final NSDictionary toInfoData() {
        StateEntry stateEntry;
        StateEntry resourceEntry;
        NSDictionary infoData = new NSDictionary();
        NSArray appStates = new NSArray(3);
        // App states 0, 1 and 2 come from first, second and third, in that order.
        for (int i = 0; i < 3; i++) {
            NSDictionary appState = new NSDictionary();
            if (i == 0) {
                stateEntry = (StateEntry) this.first;
            } else if (i != 1) {
                stateEntry = i != 2 ? null : (StateEntry) this.third;
            } else {
                stateEntry = (StateEntry) this.second;
            }
            appState.put("appStateID", stateEntry.appStateId);
            appState.put("entity", stateEntry.entity);
            // speechMode is written only for entries whose appStateId is 1.
            if (stateEntry.appStateId == 1) {
                appState.put("speechMode", stateEntry.speechMode);
            }
            appStates.setValue(i, appState);
        }
        infoData.put("appStates", appStates);
        NSArray resources = new NSArray(2);
        // Resources are listed in reverse slot order: index 0 comes from fifth and index 1 from
        // fourth.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                resourceEntry = (StateEntry) this.fifth;
            } else if (i != 1) {
                resourceEntry = null;
            } else {
                resourceEntry = (StateEntry) this.fourth;
            }
            NSDictionary resource = new NSDictionary();
            resource.put("resourceID", resourceEntry.appStateId);
            resource.put("entity", resourceEntry.entity);
            // For resources, the speechMode field is written under the key permanentEntity.
            resource.put("permanentEntity", resourceEntry.speechMode);
            resources.setValue(i, resource);
        }
        infoData.put("resources", resources);
        return infoData;
    }

    public StateSnapshot() {
    }
}
