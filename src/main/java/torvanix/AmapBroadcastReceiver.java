package torvanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import json.JsonBuilder;

import app.model.StringWrapper;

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
            JsonBuilder builder = new JsonBuilder(false);
            builder.put(new JsonBuilder(false), "integer");
            builder.put(new JsonBuilder(false), "string");
            builder.put(new JsonBuilder(false), "double");
            // The nested builders are looked up by name in the outer builder's entries.
            Map typedBuilders = builder.entries;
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
                    JsonBuilder integerBuilder = (JsonBuilder) typedBuilders.get("integer");
                    integerBuilder.put(value, key);
                } else if (value instanceof String) {
                    JsonBuilder stringBuilder = (JsonBuilder) typedBuilders.get("string");
                    stringBuilder.put(value, key);
                } else if (value instanceof Double) {
                    JsonBuilder doubleBuilder = (JsonBuilder) typedBuilders.get("double");
                    doubleBuilder.put(value, key);
                }
            }
            if (count != 0) {
                String jsonBodyStr = builder.toJson();
                // Bodies of 65525 characters or more are dropped, not truncated.
                if (jsonBodyStr.length() < 65525) {
                    MainApplication.eventBus.post((Object) (new StringWrapper(jsonBodyStr)));
                }
            }
        }
    }

}
