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
    public Object mainAudioRequested;
    public Object mainAudioReleased;
    public Object auxAudioRequested;
    public Object auxAudioActive;
    public Object sessionHolder;

    public final boolean isEntityActive() {
        return ((StateEntry) this.sessionHolder).entity == 1;
    }

    public final void dispatchAudioActions() {
        if (((AtomicBoolean) this.mainAudioRequested).get() && !((AtomicBoolean) this.mainAudioReleased).get()) {
            if (((StateEntry) ((MessageProcessor) this.sessionHolder).session.link.auxAudioActive).entity == 1) {
                MainApplication.eventBus.post(new EventMainScreenStart());
            } else {
                MainApplication.eventBus.post(new EventVideoStop());
            }
        }
        if (((AtomicBoolean) this.auxAudioRequested).get()) {
            boolean z = ((AtomicBoolean) this.auxAudioActive).get();
            Object obj = this.sessionHolder;
            if (z) {
                if (!((MessageProcessor) obj).session.transport.mediaOn) {
                    MainApplication.eventBus.post(new EventAudioIdle());
                    return;
                }
                return;
            }
            StateEntry stateEntry = (StateEntry) ((MessageProcessor) obj).session.link.sessionHolder;
            if (stateEntry.entity == 1) {
                if (!((MessageProcessor) obj).session.transport.mediaOn) {
                    AppUtils.logDebug("PubInfoData", "RequestStartMediaMainAudio a2 in");
                    MainApplication.eventBus.post(new EventAudioIdle());
                    return;
                }
                return;
            }
            if (((MessageProcessor) obj).session.transport.mediaOn) {
                MainApplication.eventBus.post(new EventStopAudio());
            }
        }
    }

    public final NSDictionary toInfoData() {
        StateEntry stateEntry;
        StateEntry stateEntry2;
        NSDictionary jsonMap = new NSDictionary();
        NSArray jsonArray = new NSArray(3);
        for (int i = 0; i < 3; i++) {
            NSDictionary jsonMap2 = new NSDictionary();
            if (i == 0) {
                stateEntry = (StateEntry) this.mainAudioRequested;
            } else if (i != 1) {
                stateEntry = i != 2 ? null : (StateEntry) this.auxAudioRequested;
            } else {
                stateEntry = (StateEntry) this.mainAudioReleased;
            }
            jsonMap2.put("appStateID", stateEntry.appStateId);
            jsonMap2.put("entity", stateEntry.entity);
            if (stateEntry.appStateId == 1) {
                jsonMap2.put("speechMode", stateEntry.speechMode);
            }
            jsonArray.setValue(i, jsonMap2);
        }
        jsonMap.put("appStates", jsonArray);
        NSArray jsonArray2 = new NSArray(2);
        for (int i2 = 0; i2 < 2; i2++) {
            if (i2 == 0) {
                stateEntry2 = (StateEntry) this.sessionHolder;
            } else if (i2 != 1) {
                stateEntry2 = null;
            } else {
                stateEntry2 = (StateEntry) this.auxAudioActive;
            }
            NSDictionary jsonMap3 = new NSDictionary();
            jsonMap3.put("resourceID", stateEntry2.appStateId);
            jsonMap3.put("entity", stateEntry2.entity);
            jsonMap3.put("permanentEntity", stateEntry2.speechMode);
            jsonArray2.setValue(i2, jsonMap3);
        }
        jsonMap.put("resources", jsonArray2);
        return jsonMap;
    }

    public StateSnapshot() {
    }
}
