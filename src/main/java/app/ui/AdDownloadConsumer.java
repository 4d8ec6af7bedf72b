/*
 * On a successful DownloadProgress, copies the temporary file into the ad cache, deletes the
 * temporary file and completes the SingleEmitter with a LocalAdItem that points at the cached
 * copy. The cache directory is reached through holder.secondary, which must be an
 * AdItemCacheMapper. A failed download emits nothing, so the Single stays pending. I/O errors are
 * rethrown as RuntimeException.
 */
package app.ui;

import io.reactivex.rxjava3.functions.Consumer;

import com.alvanor.backendapi.okcaros.model.AdItem;
import com.alvanor.backendapi.okcaros.model.LocalAdItem;
import com.alvanor.tool.Tool;

import app.core2.DispatchHolder;
import download.DownloadProgress;
import app.file.FileUtils;
import io.reactivex.rxjava3.core.SingleEmitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

	public final class AdDownloadConsumer implements Consumer
	{
		public final DispatchHolder holder;
		public final AdItem item;
		public final SingleEmitter listener;

		public AdDownloadConsumer(DispatchHolder holder, AdItem item, SingleEmitter listener)
		{
			this.holder = holder;
			this.item = item;
			this.listener = listener;
		}

		@Override
		public final void accept(Object arg)
		{
			DownloadProgress result = (DownloadProgress)arg;
			boolean isSuccess = result.success;
			String tmpPath = result.path;

			if(isSuccess)
			{

				// Uses the same naming as the lookup in AdItemCacheMapper. For example, id 42
				// gives "<cacheDir>/42_<md5 of url>", so the next sync finds this file and does
				// not download it again.
				String path = String.format("%s/%d_%s", ((AdItemCacheMapper)holder.secondary).parent.getAdCacheDir(), item.id, Tool.getMD5(item.url));
				File source = new File(tmpPath);
				InputStream in;
				try
				{
					in = new FileInputStream(source);
				}
				catch (FileNotFoundException e)
				{
					throw new RuntimeException("FileNotFoundException occurred. ", e);
				}
				OutputStream out = null;
				File destination = path != null ? new File(path) : null;
				try
				{
					// Deleting any old file first and opening with append false means the copy
					// always replaces existing content and never extends it.
					FileUtils.deleteIfExists(destination.getAbsolutePath());
					out = new FileOutputStream(destination, false);
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) != -1)
					{
						out.write(buf, 0, len);
					}
					out.flush();
				}
				catch (FileNotFoundException e)
				{
					throw new RuntimeException("FileNotFoundException occurred. ", e);
				}
				catch (IOException e)
				{
					throw new RuntimeException("IOException occurred. ", e);
				}
				finally
				{
					// If the output stream was opened, both streams are closed and a close failure
					// is rethrown. Otherwise only the input is closed, and its close error is
					// ignored.
					if(out != null)
					{
						try
						{
							in.close();
							out.close();
						}
						catch (IOException e)
						{
							throw new RuntimeException("IOException occurred. ", e);
						}
					}
					else
					{
						try
						{
							in.close();
						}
						catch (IOException ignored)
						{
						}
					}
				}
				// Runs only after the copy succeeds; an exception above leaves the temporary file
				// on disk.
				FileUtils.deleteFile(tmpPath);

				LocalAdItem localAdItem = new LocalAdItem(path, item);

				((SingleEmitter)listener).onSuccess(localAdItem);
			}
		}

	}
