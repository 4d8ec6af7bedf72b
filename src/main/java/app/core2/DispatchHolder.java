package app.core2;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.crypto.tink.shaded.protobuf.a0_2;
import com.google.crypto.tink.shaded.protobuf.c0_2;
import com.google.crypto.tink.shaded.protobuf.i0_2;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.alvanor.backendapi.okcaros.model.AdItem;
import com.alvanor.tool.encrypter.SR;

import f6.f0;
import f6.h1_2;
import f6.z0_2;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspVersions;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.functions.Function;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;

import retrofit2.Converter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import airplay.step.RequestTaskFactory;
import app.api.ApiError;
import model.reflect.TaskHolder;
import app.device.ApiCallbackDispatcher;
import app.iap.InitPackets;
import app.pc.ResourceState;
import app.pc.SessionState;
import app.lorlanor.step.BaseStep;
import app.ui.AdDownloadConsumer;
import app.ui.AdItemCacheMapper;
import app.ui.CountdownRunnable;
import app.ui.CountdownTimer;
import usbsession.UsbNdkTool;
import app.util.AppLog;

import t0.l1_2;
import t0.m1_2;

import u.p_2;

import com.google.zxing.Binarizer;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import app.core2.i_2;

/**
 * Each type uses primary and secondary differently, so a method only works on an instance built
 * with the type it expects.
 */
public class DispatchHolder implements OnApplyWindowInsetsListener, w1.a_2, SingleOnSubscribe, Function, Converter, Callback {
	// Selects which of the combined roles this instance plays.
	public final int type;
	public Object primary;
	public Object secondary;

	public DispatchHolder(int t) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		type = t;
		switch (t) {
			case 5:
				primary = new HashMap();
				secondary = new HashMap();
                break;
			case 8:
				primary = new ArrayList();
				secondary = new ArrayList();
                break;
			case 13: {
				// Secondary holds the state with value 1, primary the one with value 2.
				ResourceState first = new ResourceState();
				secondary = first;
				first.value = 1;
				ResourceState second = new ResourceState();
				primary = second;
				second.value = 2;
                break;
			}
			default:
				primary = null;
				secondary = null;
				Object ignored = n0.d_2.c;
				try {
					// The Android keystore must be loaded before use; a failure here ends
					// construction with IllegalStateException.
					KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
					secondary = keyStore;
					keyStore.load(null);
				} catch (GeneralSecurityException | IOException e) {
					throw new IllegalStateException(e);
				}
		}
	}

	public DispatchHolder(int t, Object primary, Object secondary) {
		this.type = t;
		this.primary = primary;
		this.secondary = secondary;
    }

    public DispatchHolder(int t, int unused) {
        this.type = t;
    }

	/**
	 * Same fields as the three-argument constructor, but with secondary given first.
	 */
	public DispatchHolder(Object secondary, Object primary, int t) {
		this.type = t;
		this.secondary = secondary;
		this.primary = primary;
    }

	public DispatchHolder(p1.c_2 boundingBox) {
		this.type = 9;
		this.primary = new p1.c_2(boundingBox);
		// One slot per value from boundingBox.h to boundingBox.i inclusive; h=3 and i=7 give 5
		// slots.
		this.secondary = new p1.a_2[boundingBox.i - boundingBox.h + 1];
    }

	public DispatchHolder(f1.a_2 field) {
		this.type = 7;
		this.primary = field;
		ArrayList br = new ArrayList();
		this.secondary = br;
		// The list starts with one entry built from the single coefficient 1.
		br.add(new f1.b_2(field, new int[]{1}));
	}

	public DispatchHolder(Binarizer binarizer) {
		this.type = 6;
		if (binarizer == null) {
			throw new IllegalArgumentException("Binarizer must be non-null.");
		}
		this.primary = binarizer;
	}

	public DispatchHolder(o0.f_2 keyManager, Class primitiveClass) {
		this.type = 3;
		// Void is accepted even when the key manager does not list it, but createPrimitive then
		// refuses it.
		if (!keyManager.b.keySet().contains(primitiveClass) && !Void.class.equals(primitiveClass)) {
			throw new IllegalArgumentException(
					String.format(
							"Given internalKeyMananger %s does not support primitive class %s",
							new Object[] {keyManager.toString(), primitiveClass.getName()}));
		}
		this.primary = keyManager;
		this.secondary = primitiveClass;
	}

	public DispatchHolder(o0.r_2 registry) {
		this.type = 5;
		// Copies the registry maps, so registrations made here do not change the registry.
		this.primary = new HashMap(registry.a);
		this.secondary = new HashMap(registry.b);
	}

	@Override
	public final void subscribe(SingleEmitter emitter) throws IOException {
		switch (type) {
			case 17: {
				UsbNdkTool[] mUsbManagerTools = (UsbNdkTool[])primary;
				Context context = (Context)secondary;
				UsbNdkTool tool = new UsbNdkTool(context, 0);
				boolean opened = false;
				// Every path that finds no accessory, lacks permission or fails to open leaves
				// opened false, and the tool is then closed and slot 0 set to null.
				synchronized (tool) {
					UsbDevice device;
					try {
						HashMap<String, UsbDevice> deviceList = ((UsbManager) tool.usbManager).getDeviceList();
						if (deviceList.isEmpty()) {
							throw new Exception("list empty");
						}
						device = null;
						for (String name : deviceList.keySet()) {
							UsbDevice candidate = deviceList.get(name);
							if (candidate != null && UsbNdkTool.isAccessory(candidate)) {
								device = candidate;
								break;
							}
						}
						if (device == null) {
							throw new Exception("list empty");
						}
					} catch (Throwable e) {
						AppLog.e("UsbManagerTool", "not found accessory");
						device = null;
					}
					if (device != null) {
						UsbManager usbManager = (UsbManager) tool.usbManager;
						boolean permitted = usbManager.hasPermission(device);
						if (!permitted) {
							// Without permission, one grant to this process's uid is tried, then
							// permission is checked again.
							usbManager.grantPermission(device, android.os.Process.myUid());
							permitted = usbManager.hasPermission(device);
							if (!permitted) {
								AppLog.e("UsbManagerTool", "requestUsbPermission failed");
							}
						}
						if (permitted) {
							if (tool.openAccessory(device)) {
								((AtomicBoolean) tool.connected).set(true);
								opened = true;
							} else {
								AppLog.e("UsbManagerTool", "open accessory connection failed");
							}
						}
					}
				}
				if (!opened) {
					tool.close();
					tool = null;
				}
				mUsbManagerTools[0] = tool;
				if (mUsbManagerTools[0] == null) {
					emitter.onSuccess(false);
				} else {
					byte[] init = InitPackets.initPacket;
					// Only the first six bytes of the init packet are sent, so initPacket must
					// hold at least six.
					byte[] resData = new byte[6];
					System.arraycopy(init, 0, resData, 0, 6);
					AppLog.e("SystemCall", "send usb init");
					UsbNdkTool usbTool = mUsbManagerTools[0];
					int length = resData.length;
					if (((AtomicBoolean) usbTool.connected).get()) {
						SR.y4(usbTool.handle, resData, length, 500);
					}
					emitter.onSuccess(true);
				}
				break;
			}
			case 16: {
				NSDictionary plist = (NSDictionary)secondary;
				BaseStep task = ((RequestTaskFactory)primary);
				// The emitter is attached before the task is queued, so whoever takes it from the
				// queue can complete it.
				task.resultEmitter = emitter;
				int headerNum = task.connection.nextCSeq();
				DefaultFullHttpRequest request = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.SETUP, "rtsp://" + ((RequestTaskFactory)primary).session.address + "/" + ((RequestTaskFactory)primary).session.path);
				request.headers().add("CSeq", headerNum);
				SessionState agentSession = ((RequestTaskFactory)primary).session;
				// Content-Length must equal the plist bytes written below.
				request.headers().add("User-Agent", "AirPlay/420.5");
				SessionState typeSession = ((RequestTaskFactory)primary).session;
				request.headers().add("Content-Type", "application/x-apple-binary-plist");
				byte[] res = BinaryPropertyListWriter.writeToArray(plist);
				request.headers().add("Content-Length", res.length);
				request.content().writeBytes(res);
				task.request = request;
				task.connection.requestQueue.offer(task);
				break;
			}
			case 15: {
				BaseStep requestTask =  ((RequestTaskFactory)secondary);
				requestTask.resultEmitter = emitter;
				int headerNum_ = requestTask.connection.nextCSeq();
				// Same framing as the SETUP request, but posting the byte array in primary to
				// /command.
				DefaultFullHttpRequest req = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, HttpMethod.POST, "/command");
				req.headers().add("CSeq", headerNum_);
				SessionState agentSession = ((RequestTaskFactory)secondary).session;
				req.headers().add("User-Agent", "AirPlay/420.5");
				SessionState typeSession = ((RequestTaskFactory)secondary).session;
				req.headers().add("Content-Type", "application/x-apple-binary-plist");
				req.headers().add("Content-Length", ((byte[])primary).length);
				req.content().writeBytes((byte[])primary);
				requestTask.request = req;
				requestTask.connection.requestQueue.offer(requestTask);
				break;
			}
			default: {
				String url = ((AdItem)primary).url;
				TaskHolder taskHolder = new TaskHolder(url, ((AdItemCacheMapper)secondary).manager.context, new long[]{SystemClock.elapsedRealtime()}, 2000, 5);
				Observable observable = Observable.create(taskHolder);
				observable.subscribe(new AdDownloadConsumer(this, (AdItem)primary, emitter), new ApiCallbackDispatcher(emitter, 6));
			}
		}
	}

	@Override
	public final void b(List list) {
		Iterator it = list.iterator();
		while (it.hasNext()) {
			DecoratedBarcodeView barcodeView = (DecoratedBarcodeView)secondary;
			ResultPoint point = (ResultPoint)it.next();
			ViewfinderView viewfinderView = barcodeView.b;
			// Only the first 20 points are kept for drawing, but the whole list is still passed
			// on.
			if (viewfinderView.j.size() < 20) {
				viewfinderView.j.add(point);
			}
		}
		((w1.a_2) primary).b(list);
	}

	@Override
	public final void onFailure(Call call, IOException e) {
		reportError(e);
	}

	@Override
	public final void d(w1.b_2 result) {
		((w1.a_2) primary).d(result);
	}

	/**
	 * Failures inside the error callback are logged and swallowed, so reporting never throws back
	 * to the caller.
	 */
	public final void reportError(Throwable th) {
		try {
			((f6.k_2) primary).b((f0) secondary, th);
		} catch (Throwable th2) {
			h1_2.m(th2);
			th2.printStackTrace();
		}
	}

	public final void registerConstructor(o0.n_2 constructor) throws GeneralSecurityException {
		o0.q_2 index = new o0.q_2(constructor.a, constructor.b);
		if (!((Map) primary).containsKey(index)) {
			((Map) primary).put(index, constructor);
			return;
		}
		o0.n_2 existing = (o0.n_2)((Map) primary).get(index);
		// A second registration under the same index is allowed only if equals holds both ways, so
		// an asymmetric equals cannot slip in a different constructor.
		if (!existing.equals(constructor) || !constructor.equals(existing)) {
			throw new GeneralSecurityException("Attempt to register non-equal PrimitiveConstructor object for already existing object of type: " + index);
		}
	}

	public final BitMatrix getBinaryBitmap() throws NotFoundException {
		// Built on first use and cached; if c() throws, nothing is stored and the next call tries
		// again.
		if ((BitMatrix) secondary == null) {
			secondary = ((Binarizer) primary).getBlackMatrix();
		}
		return (BitMatrix) secondary;
	}

	@Override
	public final Object apply(Object obj) {
		Integer value = (Integer)obj;
		// Blocks the calling thread for one second per tick. Nothing is posted once the timer
		// stops, and the input is returned unchanged.
		if (((CountdownTimer)secondary).running.get()) {
			if (((int[])primary)[0] <= 0) ((CountdownTimer)secondary).handler.post(new CountdownRunnable(0, this));
			else {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException unused) {}
				((CountdownTimer)secondary).handler.post(new CountdownRunnable(1, this));
			}
		}
		return value;
	}

	@Override
	public final Object convert(Object res) {
		// A parse failure becomes ApiError "res.parse.failed"; the outer catch rethrows that and
		// any body-read error unchanged.
		String body;
		try {
			body = ((ResponseBody)res).string();
			try {
				Type responseType = (Type)primary;
				d.e_2[] features = new d.e_2[] {d.e_2.DisableSpecialKeyDetect};
				TimeZone timeZone = b.a_2.a;
				return b.a_2.f(body, responseType, d.m_2.d_3, b.a_2.c, features);
			} catch (Throwable e) {
				throw new ApiError("res.parse.failed", null);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final void registerWrapper(h0.p_2 wrapper) throws GeneralSecurityException {
		if (wrapper == null) {
			throw new NullPointerException("wrapper must be non-null");
		}
		Class c = wrapper.c();
		if (!((Map) secondary).containsKey(c)) {
			((Map) secondary).put(c, wrapper);
			return;
		}
		h0.p_2 existing = (h0.p_2)((Map) secondary).get(c);
		// Same rule as registerConstructor, keyed by the class the wrapper returns from c().
		if (!existing.equals(wrapper) || !wrapper.equals(existing)) {
			throw new GeneralSecurityException("Attempt to register non-equal PrimitiveWrapper object or input class object for already existing object of type" + c);
		}
	}

	public final void addEntry(String str, int[] iArr) {
		((List) primary).add(iArr);
		((List) secondary).add(str);
	}

	public final Object createPrimitive(com.google.crypto.tink.shaded.protobuf.b_2 key) throws GeneralSecurityException {
		// Instances made for Void can still be stored, but never produce a primitive.
		if (Void.class.equals((Class) secondary)) {
			throw new GeneralSecurityException("Cannot create a primitive for Void");
		}
		((o0.f_2) primary).g(key);
		return ((o0.f_2) primary).c(key, (Class) secondary);
	}

	@Override
	public final void onResponse(Call call, Response request) {
		z0_2 response = null;
		// A failed call is reported and returns early; a failure in the success callback is only
		// logged, so the callback pair never receives both outcomes.
		try {
			response = ((f0) secondary).c(request);
		} catch (Throwable th) {
			h1_2.m(th);
			reportError(th);
			return;
		}
		try {
			((f6.k_2) primary).a((f0) secondary, response);
		} catch (Throwable th2) {
			h1_2.m(th2);
			th2.printStackTrace();
		}
	}

	// Looks up the entry for the row, or the closest filled one within four rows.
	public final p1.a_2 findNearestEntry(int i) {
		// Checks the exact slot, then distances 1 to 4, lower before higher; for index 10 the
		// order is 10, 9, 11, 8, 12 up to 6 and 14. The row must lie in the bounding range, or the
		// first access throws.
		if (((p1.a_2[]) secondary)[toIndex(i)] != null) {
			return ((p1.a_2[]) secondary)[toIndex(i)];
		}
		for (int i2 = 1; i2 < 5; i2++) {
			if (toIndex(i) - i2 >= 0 && ((p1.a_2[]) secondary)[toIndex(i) - i2] != null) {
				return ((p1.a_2[]) secondary)[toIndex(i) - i2];
			}
			if (toIndex(i) + i2 < ((p1.a_2[]) secondary).length && ((p1.a_2[]) secondary)[toIndex(i) + i2] != null) {
				return ((p1.a_2[]) secondary)[toIndex(i) + i2];
			}
		}
		return null;
	}

	@Override
	public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
		u.o_2 listener = (u.o_2)primary;
		a2.n_2 initialPadding = (a2.n_2)secondary;
		final int a = initialPadding.a;
		final int c2 = initialPadding.c;
		final int d2 = initialPadding.d;
        final n.c_2 callback = (n.c_2) listener;
        callback.getClass();
		final Insets systemInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
		final Insets gestureInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures());
		final BottomSheetBehavior bottomSheetBehavior = callback.b;
		bottomSheetBehavior.w_3 = systemInsets.top;
		final boolean isRtl = p_2.a(view);
		int paddingBottom = view.getPaddingBottom();
		int paddingStart = view.getPaddingLeft();
		int paddingEnd = view.getPaddingRight();
		final boolean applyBottomPadding = bottomSheetBehavior.o;
		if (applyBottomPadding) {
			final int bottom = windowInsetsCompat.getSystemWindowInsetBottom();
			bottomSheetBehavior.v = bottom;
			paddingBottom = bottom + d2;
		}
		if (bottomSheetBehavior.p) {
			// In right-to-left layouts the saved left and right paddings swap sides; with a=16,
			// c=8 and no left inset, RTL gives a left padding of 8.
			paddingStart = systemInsets.left + (isRtl ? c2 : a);
		}
		if (bottomSheetBehavior.q) {
			paddingEnd = (isRtl ? a : c2) + systemInsets.right;
		}
		final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		boolean marginsChanged = false;
		if (bottomSheetBehavior.s && marginLayoutParams.leftMargin != systemInsets.left) {
			marginLayoutParams.leftMargin = systemInsets.left;
			marginsChanged = true;
		}
		if (bottomSheetBehavior.t && marginLayoutParams.rightMargin != systemInsets.right) {
			marginLayoutParams.rightMargin = systemInsets.right;
			marginsChanged = true;
		}
		if (bottomSheetBehavior.u && marginLayoutParams.topMargin != systemInsets.top) {
			marginLayoutParams.topMargin = systemInsets.top;
			marginsChanged = true;
		}
		// Layout params are set again only when a margin actually changed, which avoids a needless
		// layout pass.
		if (marginsChanged) {
			view.setLayoutParams(marginLayoutParams);
		}
		view.setPadding(paddingStart, view.getPaddingTop(), paddingEnd, paddingBottom);
		final boolean applyGestureInsets = callback.a;
		if (applyGestureInsets) {
			bottomSheetBehavior.m = gestureInsets.bottom;
		}
		if (applyBottomPadding || applyGestureInsets) {
			bottomSheetBehavior.p();
		}
		// Insets are returned unconsumed, so child views still receive them.
		return windowInsetsCompat;
	}

	/**
	 * Linked queue with primary as head and secondary as tail; an empty queue must have both null,
	 * and notifyAll wakes a thread waiting in dequeueWait.
	 */
	public final synchronized void enqueue(i_2 pendingPost) {
		if ((i_2) secondary != null) {
			((i_2) secondary).c = pendingPost;
			secondary = pendingPost;
		} else {
			if ((i_2) primary != null) {
				throw new IllegalStateException("Head present, but no tail");
			}
			secondary = pendingPost;
			primary = pendingPost;
		}
		notifyAll();
	}

	public final m1_2 buildKeyset(com.google.crypto.tink.shaded.protobuf.l_2 serialized) throws GeneralSecurityException {
		try {
		    final i0.g_2 keyFactory = ((o0.f_2)primary).d();
		    final o.g_2 helper = new o.g_2(5, keyFactory);
		    // The key format passes the helper's f check before b builds a key from it.
		    final c0_2 keyFormat = ((o0.e_2)keyFactory).e(serialized);
		    ((o0.e_2)helper.b_3).f(keyFormat);
			final c0_2 key = ((o0.e_2)helper.b_3).b(keyFormat);
		    final a0_2 builder = m1_2.G();
		    final String typeUrl = ((o0.f_2)primary).b();
			builder.f();
			m1_2.z((m1_2)builder.b, typeUrl);
            key.getClass();
			final com.google.crypto.tink.shaded.protobuf.k_2 value;
			try {
				final g6.f_2 output = new g6.f_2(key.b(null), 0);
				key.g((com.google.crypto.tink.shaded.protobuf.q_2)output.b_3);
				final com.google.crypto.tink.shaded.protobuf.q_2 stream = (com.google.crypto.tink.shaded.protobuf.q_2)output.b_3;
				// The buffer is sized by b(null) beforehand; any unfilled space means the
				// serialized key is shorter than that size.
				if (stream.d - stream.e != 0) {
					throw new IllegalStateException("Did not write as much data as expected.");
				}
				value = new com.google.crypto.tink.shaded.protobuf.k_2((byte[])output.c);
			}
			catch (IOException e3) {
				throw new RuntimeException(key.c("ByteString"), e3);
			}
		    builder.f();
		    m1_2.A((m1_2)builder.b, value);
		    final l1_2 materialType = ((o0.f_2)primary).e();
		    builder.f();
		    m1_2.B((m1_2)builder.b, materialType);
			return (m1_2)builder.b();
		}
		catch (i0_2 e) {
			throw new GeneralSecurityException("Unexpected proto", e);
		}
	}

	public final int toIndex(int i) {
		// Shifts so that row h maps to slot 0.
		return i - ((p1.c_2) primary).h;
	}

	public final synchronized i_2 dequeue() {
		i_2 head;
		head = (i_2) primary;
		// Emptying the queue also clears the tail, so the next enqueue goes down the empty branch
		// instead of linking onto a removed node.
		if (head != null && (primary = head.c) == null) {
			secondary = null;
		}
		return head;
	}

	/**
	 * Waits at most one second and only once, so it can still return null after a timeout or an
	 * early wakeup.
	 */
	public final synchronized i_2 dequeueWait() throws InterruptedException {
		if ((i_2) primary == null) {
			wait(1000);
		}
		return dequeue();
	}

	@Override
	public String toString() {
		String tmp = "";
		switch (type) {
			case 9:
				try (Formatter format = new Formatter()) {
					final p1.a_2[] codewords = ((p1.a_2[])secondary);
					final int length = codewords.length;
					int n = 0;
					int row = 0;
					// Rows are numbered by slot from 0, not offset by h; empty slots print blank
					// columns.
					while (n < length) {
						final p1.a_2 codeword = codewords[n];
						if (codeword == null) {
							format.format("%3d:    |   %n", new Object[] { row });
							++row;
						}
						else {
							format.format("%3d: %3d|%3d%n", new Object[] { row, codeword.f, codeword.e });
							++row;
						}
						++n;
					}
					tmp = format.toString();
				}
				return tmp;
			case 6:
                try {
                    return getBinaryBitmap().toString();
                }
                catch (NotFoundException e) {
                    // An empty string is returned when the bitmap cannot be built.
                    return tmp;
                }
			default: return super.toString();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
