package torvanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

import app.model.ServerMessageEvent;

import com.alvanor.lanberex.MainApplication;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.util3.AppUtils;

public final class AmapBroadcastReceiver extends BroadcastReceiver {

    @Override public final void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction != null && intentAction.contentEquals("AUTONAVI_STANDARD_BROADCAST_SEND")) {
            if (!MainApplication.getConfig(context).isAmapForward())
                return;
            // getIntExtra gives 0 when KEY_TYPE is absent, so such intents stop at the next check.
            int keyType = intent.getIntExtra("KEY_TYPE", 0);
            if (keyType != 10001 && keyType != 10019 && keyType != 13012)
                return;
            // Reaching here means KEY_TYPE was present, so getExtras() has a bundle.
            Bundle extras = intent.getExtras();
            Set<String> keys = extras.keySet();
            int count = 0;

            // one nested object per value type
            JSONObject builder = new JSONObject(false);
            builder.put("integer", new JSONObject(false));
            builder.put("string", new JSONObject(false));
            builder.put("double", new JSONObject(false));
            // The nested builders are looked up by name in the outer builder's entries.
            Map typedBuilders = builder.getInnerMap();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                if (!AppUtils.containsString(BroadcastKeys.KEY_NAMES, key)) {
                    continue;
                }
                // Counted even when the value is not an Integer, String or Double; such values are
                // left out of the JSON.
                ++count;
                Object value = extras.get(key);
                if (value instanceof Integer) {
                    JSONObject integerBuilder = (JSONObject) typedBuilders.get("integer");
                    integerBuilder.put(key, value);
                } else if (value instanceof String) {
                    JSONObject stringBuilder = (JSONObject) typedBuilders.get("string");
                    stringBuilder.put(key, value);
                } else if (value instanceof Double) {
                    JSONObject doubleBuilder = (JSONObject) typedBuilders.get("double");
                    doubleBuilder.put(key, value);
                }
            }
            if (count != 0) {
                String jsonBodyStr = builder.toJSONString();
                // Bodies of 65525 characters or more are dropped, not truncated.
                if (jsonBodyStr.length() < 65525) {
                    MainApplication.eventBus.post((Object) (new ServerMessageEvent(jsonBodyStr)));
                }
            }
        }
    }

}
