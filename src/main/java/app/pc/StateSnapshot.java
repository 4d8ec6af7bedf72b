package app.pc;

import app.model.EventAudioIdle;
import app.model.EventMainScreenStart;
import app.model.EventStopAudio;
import app.model.EventVideoStop;

import app.event.MessageProcessor;
import app.util.AppUtils;

import com.alvanor.lanberex.MainApplication;

import json.JsonArray;
import json.JsonMap;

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
            if (((StateEntry) ((MessageProcessor) this.sessionHolder).session.states.auxAudioActive).entity == 1) {
                MainApplication.eventBus.post(new EventMainScreenStart());
            } else {
                MainApplication.eventBus.post(new EventVideoStop());
            }
        }
        if (((AtomicBoolean) this.auxAudioRequested).get()) {
            boolean z = ((AtomicBoolean) this.auxAudioActive).get();
            Object obj = this.sessionHolder;
            if (z) {
                if (!((MessageProcessor) obj).session.flags.mediaOn) {
                    MainApplication.eventBus.post(new EventAudioIdle());
                    return;
                }
                return;
            }
            StateEntry stateEntry = (StateEntry) ((MessageProcessor) obj).session.states.sessionHolder;
            if (stateEntry.entity == 1) {
                if (!((MessageProcessor) obj).session.flags.mediaOn) {
                    AppUtils.logDebug("PubInfoData", "RequestStartMediaMainAudio a2 in");
                    MainApplication.eventBus.post(new EventAudioIdle());
                    return;
                }
                return;
            }
            if (((MessageProcessor) obj).session.flags.mediaOn) {
                MainApplication.eventBus.post(new EventStopAudio());
            }
        }
    }

    public final JsonMap toInfoData() {
        StateEntry stateEntry;
        StateEntry stateEntry2;
        JsonMap jsonMap = new JsonMap();
        JsonArray jsonArray = new JsonArray(3);
        for (int i = 0; i < 3; i++) {
            JsonMap jsonMap2 = new JsonMap();
            if (i == 0) {
                stateEntry = (StateEntry) this.mainAudioRequested;
            } else if (i != 1) {
                stateEntry = i != 2 ? null : (StateEntry) this.auxAudioRequested;
            } else {
                stateEntry = (StateEntry) this.mainAudioReleased;
            }
            jsonMap2.putInt(stateEntry.appStateId, "appStateID");
            jsonMap2.putInt(stateEntry.entity, "entity");
            if (stateEntry.appStateId == 1) {
                jsonMap2.putInt(stateEntry.speechMode, "speechMode");
            }
            jsonArray.set(i, jsonMap2);
        }
        jsonMap.put("appStates", jsonArray);
        JsonArray jsonArray2 = new JsonArray(2);
        for (int i2 = 0; i2 < 2; i2++) {
            if (i2 == 0) {
                stateEntry2 = (StateEntry) this.sessionHolder;
            } else if (i2 != 1) {
                stateEntry2 = null;
            } else {
                stateEntry2 = (StateEntry) this.auxAudioActive;
            }
            JsonMap jsonMap3 = new JsonMap();
            jsonMap3.putInt(stateEntry2.appStateId, "resourceID");
            jsonMap3.putInt(stateEntry2.entity, "entity");
            jsonMap3.putInt(stateEntry2.speechMode, "permanentEntity");
            jsonArray2.set(i2, jsonMap3);
        }
        jsonMap.put("resources", jsonArray2);
        return jsonMap;
    }

    public StateSnapshot() {
    }
}
