/*
 * A two-mode Rx mapper for the ad cache. Any non-zero mode takes the server's AdItem[] and returns
 * a Single. Items whose cache file already exists become LocalAdItems, each remaining item gets a
 * download Single, and ButtonMapping combines the two lists. Mode 0 takes the final LocalAdItem[],
 * stores it as JSON in encrypted preferences, deletes every cache file that no stored item points
 * to, and passes the array on unchanged.
 */
package app.ui;

import android.content.SharedPreferences;

import io.reactivex.rxjava3.functions.Function;

import com.alvanor.backendapi.okcaros.model.AdItem;
import com.alvanor.backendapi.okcaros.model.LocalAdItem;
import com.alvanor.tool.Tool;

import com.alibaba.fastjson.JSON;
import io.reactivex.rxjava3.core.Single;
import app.core2.DispatchHolder;
import app.task.ButtonMapping;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

	public final class AdItemCacheMapper implements Function
	{
		public final int mode;
		public final AdManager parent;

		public AdItemCacheMapper(AdManager parent, int mode)
		{
			this.mode = mode;
			this.parent = parent;
		}

		@Override
		public final Object apply(Object arg)
		{
			switch (mode)
			{
			case 0:
			{
				LocalAdItem[] items = (LocalAdItem[])arg;
				SharedPreferences shp = Tool.getEncryptSp(parent.context, "ad_m");

				// A null or empty array is stored as an empty string, which loadLocalItems reads
				// back as null, so the loop below then deletes every cached file.
				shp.edit().putString("local_items", items == null || items.length == 0 ? "" : JSON.toJSONString(items)).commit();

				// Reads back what was just written, so the cleanup matches exactly what later
				// loads will see; commit writes synchronously, so this read already sees the new
				// value.
				LocalAdItem[] itemArray = parent.loadLocalItems();

				File fileDir = new File(parent.getAdCacheDir());
				if(!fileDir.exists())
				{
					fileDir.mkdirs();
				}

				// remove cached files that no stored item refers to
				for(File file:fileDir.listFiles())
				{
					if(file.isFile())
					{
						String fileName = file.getName();
						boolean toDelete = true;
						if(itemArray != null && itemArray.length > 0)
						{
							for(LocalAdItem adItem:itemArray)
							{
								// Matches by suffix because stored paths are full paths while
								// listed names are only "<id>_<md5>"; a file with no match is
								// deleted.
								if(adItem.path.endsWith(fileName))
								{
									toDelete = false;
									break;
								}
							}
						}
						if(toDelete)
							file.delete();
					}
				}

				return items;
			}
			default:
			{
				AdItem[] adItems = (AdItem[])arg;
				LocalAdItem[] cachedItems = new LocalAdItem[0];
				if(adItems != null && adItems.length != 0)
				{
					List<Single> tasks = new ArrayList<Single>();
					List<LocalAdItem> cached = new ArrayList<LocalAdItem>();

					int i;
					for(i = 0;i < adItems.length;i++)
					{
						AdItem item = adItems[i];
						String path = String.format("%s/%d_%s", parent.getAdCacheDir(), item.id, Tool.getMD5(item.url));
						File file = new File(path);
						if(file.exists())
						{
							LocalAdItem adItem = new LocalAdItem(path, item);
							cached.add(adItem);
						} else
						{
							// AdDownloadConsumer later casts holder.secondary back to this mapper
							// type to reach the cache directory.
							DispatchHolder holder=new DispatchHolder(this, item, 18);
							Single task=Single.create(holder);
							tasks.add(task);
						}
					}

					ButtonMapping mapping;
					mapping = new ButtonMapping();
					mapping.owner = this;
					mapping.tasks = tasks;
					mapping.cached = cached;
					mapping.localItems = cachedItems;
					return Single.create(mapping);
				}
				// With no input items, the result is a Single of an empty array, which mode 0 then
				// stores as empty and so clears the cache.
				return Single.just(cachedItems);
			}
			}
		}

	}
