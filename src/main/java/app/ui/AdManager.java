/*
 * Holds the context and loading flag for the ad cache and provides the two lookups that the
 * mappers share. One is the cache directory path, created on demand under the app cache directory.
 * The other is the last stored LocalAdItem list, decoded from the encrypted preferences "ad_m".
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvanor.backendapi.okcaros.model.LocalAdItem;
import com.alvanor.tool.Tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

	public final class AdManager
	{
		public Context context;

		public AtomicBoolean loading;
		public final String getAdCacheDir()
		{
			// Yields "<cacheDir>/ad". The existence check runs on every call, so a deleted
			// directory is recreated before any path is built from it.
			String path = String.format("%s/%s", context.getCacheDir().getAbsoluteFile(), "ad");
			File fileDir=new File(path);
			if(!fileDir.exists())
				fileDir.mkdirs();

			return path;
		}

		/**
		 * Returns null, not an empty array, when nothing is stored or the JSON fails to parse, so
		 * callers must check for null.
		 */
		public final LocalAdItem[] loadLocalItems()
		{
			LocalAdItem[] items = null;
			SharedPreferences shp = Tool.getEncryptSp(context, "ad_m");
			String json = shp.getString("local_items", "");
			Object parsed = null;
			if(!json.equals(""))
			{
				try
				{
					parsed = JSON.parseArray(json, LocalAdItem.class);
				}
				catch(JSONException e)
				{
					// unreadable stored data is treated as no items
				}
			}
			if(parsed != null)
			{
				List<LocalAdItem> list = (List<LocalAdItem>)parsed;
				items = list.toArray(new LocalAdItem[list.size()]);
			}
			return items;
		}
	}
