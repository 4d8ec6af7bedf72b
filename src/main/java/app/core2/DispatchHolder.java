/*
 * Bundles many unrelated callback and helper roles into one class. The final type code picks the
 * role, and two untyped slots, primary and secondary, hold that role's state. The roles include a
 * Single source that opens a USB accessory, queues RTSP requests or downloads an ad item; a
 * barcode forwarder; an OkHttp-to-Retrofit callback bridge; a JSON converter; a countdown tick;
 * Tink key and registry helpers; a PDF417 codeword column; a cached ZXing bit matrix; a
 * bottom-sheet insets listener; and a pending-post FIFO. Most methods cast the slots to what their
 * own role expects, so calling a method that belongs to another role fails with a
 * ClassCastException or NullPointerException. The synchronized queue methods keep the head in
 * primary and the tail in secondary.
 */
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
import com.google.crypto.tink.shaded.protobuf.MessageLite;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.alvanor.backendapi.okcaros.model.AdItem;
import com.alvanor.tool.encrypter.SR;

import retrofitcall.ParsingCall;
import io.reactivex.rxjava3.exceptions.Exceptions;
import pdf417.BoundingBox;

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
import app.error.ApiError;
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

import com.google.crypto.tink.proto.KeyData;
import com.google.crypto.tink.internal.KeyTypeManager;

import androidx.core.view.ViewCompat;

import com.google.zxing.Binarizer;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.google.android.material.bottomsheet.InsetsCallback;
import com.google.android.material.internal.ViewUtils;
import com.google.crypto.tink.PrimitiveWrapper;
import com.google.crypto.tink.internal.PrimitiveConstructor;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import quanoto.FieldPolynomial;
import quanoto.GaloisField;
import tinkregistry.PrimitiveRegistry;
import pdf417.Codeword;

import eventqueue.PendingPost;

/**
 * The role is fixed at construction. Some constructors fill both slots from their arguments;
 * others build the slots for a given type code.
 */
public class DispatchHolder implements OnApplyWindowInsetsListener, BarcodeCallback, SingleOnSubscribe, Function, Converter, okhttp3.Callback {
	// Selects which of the combined roles this instance plays.
	public final int type;
	/**
	 * Role state whose runtime class depends on type: for example the queue head, the wrapped
	 * Binarizer, the key manager, or the constructor map for type 5.
	 */
	public Object primary;
	/**
	 * Second role state: for example the queue tail, the cached BitMatrix, the primitive class, or
	 * the wrapper map for type 5.
	 */
	public Object secondary;

	/**
	 * Type 5 gets the two empty maps used by registerConstructor and registerWrapper. Type 8 gets
	 * the two parallel lists for addEntry. Type 13 puts resource 2 in primary and resource 1 in
	 * secondary. Any other code loads the Android KeyStore into secondary.
	 */
	public DispatchHolder(int t) {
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
				ResourceState first = new ResourceState();
				secondary = first;
				first.resourceID = 1;
				ResourceState second = new ResourceState();
				primary = second;
				second.resourceID = 2;
                break;
			}
			default:
				primary = null;
				secondary = null;
				try {
					// The AndroidKeyStore provider must be loaded before use. Secondary is set
					// before load runs, but any failure throws out of the constructor, so no
					// caller ever holds the instance.
					KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
					secondary = keyStore;
					keyStore.load(null);
				} catch (GeneralSecurityException | IOException e) {
					throw new IllegalStateException(e);
				}
		}
	}

	/**
	 * Takes the type first, then primary, then secondary; compare the constructor below, which
	 * takes the slots in reverse order.
	 */
	public DispatchHolder(int t, Object primary, Object secondary) {
		this.type = t;
		this.primary = primary;
		this.secondary = secondary;
    }

    /**
     * The second argument is ignored. Both slots stay null, which is the empty head-and-tail state
     * that enqueue and dequeue expect.
     */
    public DispatchHolder(int t, int unused) {
        this.type = t;
    }

	/**
	 * Takes secondary before primary, the reverse of the three-argument constructor above;
	 * swapping the arguments silently swaps the roles.
	 */
	public DispatchHolder(Object secondary, Object primary, int t) {
		this.type = t;
		this.secondary = secondary;
		this.primary = primary;
    }

	/**
	 * Type 9 stores a new BoundingBox built from the argument, and toIndex reads minY from that
	 * stored box.
	 */
	public DispatchHolder(BoundingBox boundingBox) {
		this.type = 9;
		this.primary = new BoundingBox(boundingBox);
		// One slot per value from boundingBox.minY to boundingBox.maxY inclusive; minY=3 and maxY=7 give 5
		// slots.
		this.secondary = new Codeword[boundingBox.maxY - boundingBox.minY + 1];
    }

	/**
	 * Type 7 seeds the generator list with the constant polynomial 1 over the given field, so
	 * index 0 holds degree 0.
	 */
	public DispatchHolder(GaloisField field) {
		this.type = 7;
		this.primary = field;
		ArrayList cachedGenerators = new ArrayList();
		this.secondary = cachedGenerators;
		cachedGenerators.add(new FieldPolynomial(field, new int[]{1}));
	}

	/**
	 * Type 6 leaves secondary null until getBlackMatrix fills it on first use.
	 */
	public DispatchHolder(Binarizer binarizer) {
		this.type = 6;
		if (binarizer == null) {
			throw new IllegalArgumentException("Binarizer must be non-null.");
		}
		this.primary = binarizer;
	}

	/**
	 * The primitive class must be one the manager supports, or Void. A Void helper passes this
	 * check but is refused by createPrimitive, so it can still be used for newKeyData.
	 */
	public DispatchHolder(KeyTypeManager keyManager, Class primitiveClass) {
		this.type = 3;
		if (!keyManager.supportedPrimitives().contains(primitiveClass) && !Void.class.equals(primitiveClass)) {
			throw new IllegalArgumentException(
					String.format(
							"Given internalKeyMananger %s does not support primitive class %s",
							new Object[] {keyManager.toString(), primitiveClass.getName()}));
		}
		this.primary = keyManager;
		this.secondary = primitiveClass;
	}

	/**
	 * The HashMap copy constructor copies both maps, so later registrations here do not change the
	 * registry's own maps.
	 */
	public DispatchHolder(PrimitiveRegistry registry) {
		this.type = 5;
		this.primary = new HashMap(registry.primitiveConstructorMap);
		this.secondary = new HashMap(registry.primitiveWrapperMap);
	}

	@Override
	public final void subscribe(SingleEmitter emitter) throws IOException {
		switch (type) {
			case 17: {
				// Primary is a one-element array used as an out slot. The opened tool, or null, is
				// written to index 0 so the caller can reach it after the Single completes.
				UsbNdkTool[] mUsbManagerTools = (UsbNdkTool[])primary;
				Context context = (Context)secondary;
				UsbNdkTool tool = new UsbNdkTool(context, 0);
				boolean opened = false;
				// The lock is held on the new tool while the device is looked up, permission is
				// checked and the accessory is opened.
				synchronized (tool) {
					UsbDevice device;
					try {
						// An empty device map and a map with no accessory both throw into the
						// catch below. Either way the same line is logged and device is left null;
						// a failure inside getDeviceList ends the same way.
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
							// Without permission, grants it to this process's uid and then checks
							// again. If it is still denied, the failure is only logged and opened
							// stays false.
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
				// A tool that did not open is closed and dropped, so slot 0 is null and the Single
				// emits false.
				if (!opened) {
					tool.close();
					tool = null;
				}
				mUsbManagerTools[0] = tool;
				if (mUsbManagerTools[0] == null) {
					emitter.onSuccess(false);
				} else {
					byte[] init = InitPackets.initPacket;
					byte[] resData = new byte[6];
					// Copies the first six bytes of InitPackets.initPacket; arraycopy throws if
					// that array is shorter than six.
					System.arraycopy(init, 0, resData, 0, 6);
					AppLog.e("SystemCall", "send usb init");
					UsbNdkTool usbTool = mUsbManagerTools[0];
					int length = resData.length;
					// Sends only while the connected flag is set. The Single then emits true
					// whether or not the send ran.
					if (((AtomicBoolean) usbTool.connected).get()) {
						SR.y4(usbTool.handle, resData, length, 500);
					}
					emitter.onSuccess(true);
				}
				break;
			}
			case 16: {
				NSDictionary plist = (NSDictionary)secondary;
				// The emitter is stored on the task instead of being called here, so whichever
				// code answers the queued request completes the Single.
				BaseStep task = ((RequestTaskFactory)primary);
				task.result = emitter;
				// Each request takes the next number from the task's manager for its CSeq header.
				int headerNum = task.manager.nextSequence();
				DefaultFullHttpRequest request = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.SETUP, "rtsp://" + ((RequestTaskFactory)primary).state.ipAddress + "/" + ((RequestTaskFactory)primary).state.sessionUuid);
				request.headers().add("CSeq", headerNum);
				SessionState agentSession = ((RequestTaskFactory)primary).state;
				request.headers().add("User-Agent", "AirPlay/420.5");
				SessionState typeSession = ((RequestTaskFactory)primary).state;
				request.headers().add("Content-Type", "application/x-apple-binary-plist");
				// The plist is serialized once, and the same byte array supplies both
				// Content-Length and the body, so the two always agree.
				byte[] res = BinaryPropertyListWriter.writeToArray(plist);
				request.headers().add("Content-Length", res.length);
				request.content().writeBytes(res);
				task.request = request;
				// The request is only queued here; sending happens wherever sendQueue is drained.
				task.manager.sendQueue.offer(task);
				break;
			}
			case 15: {
				// The slots are the reverse of type 16: the task is in secondary and the prebuilt
				// body bytes are in primary.
				BaseStep requestTask =  ((RequestTaskFactory)secondary);
				requestTask.result = emitter;
				int headerNum_ = requestTask.manager.nextSequence();
				DefaultFullHttpRequest req = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, HttpMethod.POST, "/command");
				req.headers().add("CSeq", headerNum_);
				SessionState agentSession = ((RequestTaskFactory)secondary).state;
				req.headers().add("User-Agent", "AirPlay/420.5");
				SessionState typeSession = ((RequestTaskFactory)secondary).state;
				req.headers().add("Content-Type", "application/x-apple-binary-plist");
				req.headers().add("Content-Length", ((byte[])primary).length);
				req.content().writeBytes((byte[])primary);
				requestTask.request = req;
				requestTask.manager.sendQueue.offer(requestTask);
				break;
			}
			default: {
				// Primary is the AdItem and secondary the cache mapper whose parent context is
				// used for the download.
				String url = ((AdItem)primary).url;
				// The start time comes from elapsedRealtime, a monotonic clock that wall-clock
				// changes do not move.
				TaskHolder taskHolder = new TaskHolder(url, ((AdItemCacheMapper)secondary).parent.context, new long[]{SystemClock.elapsedRealtime()}, 2000, 5);
				Observable observable = Observable.create(taskHolder);
				// Results go to AdDownloadConsumer together with this holder, the item and the
				// emitter; errors go to ApiCallbackDispatcher with code 6 and the same emitter.
				observable.subscribe(new AdDownloadConsumer(this, (AdItem)primary, emitter), new ApiCallbackDispatcher(emitter, 6));
			}
		}
	}

	@Override
	public final void possibleResultPoints(List list) {
		Iterator it = list.iterator();
		while (it.hasNext()) {
			DecoratedBarcodeView barcodeView = (DecoratedBarcodeView)secondary;
			ResultPoint point = (ResultPoint)it.next();
			ViewfinderView viewfinderView = barcodeView.getViewFinder();
			viewfinderView.addPossibleResultPoint(point);
		}
		((BarcodeCallback) primary).possibleResultPoints(list);
	}

	@Override
	public final void onFailure(Call call, IOException e) {
		// A transport failure reported by OkHttp reaches the Retrofit callback through
		// reportError.
		reportError(e);
	}

	@Override
	public final void barcodeResult(BarcodeResult result) {
		((BarcodeCallback) primary).barcodeResult(result);
	}

	/**
	 * Primary is the Retrofit callback and secondary the call it belongs to. Fatal errors thrown
	 * by the callback are rethrown by throwIfFatal; all others are printed and dropped, so they
	 * never propagate back into the OkHttp callback.
	 */
	public final void reportError(Throwable error) {
		try {
			((retrofit2.Callback) primary).onFailure((ParsingCall) secondary, error);
		} catch (Throwable callbackError) {
			Exceptions.throwIfFatal(callbackError);
			callbackError.printStackTrace();
		}
	}

	public final void registerConstructor(PrimitiveConstructor constructor) throws GeneralSecurityException {
		// Arrays.asList lists compare element by element, so the key-class and primitive-class
		// pair works as a map key.
		List index = java.util.Arrays.asList(constructor.getKeyClass(), constructor.getPrimitiveClass());
		if (!((Map) primary).containsKey(index)) {
			((Map) primary).put(index, constructor);
			return;
		}
		PrimitiveConstructor existing = (PrimitiveConstructor)((Map) primary).get(index);
		// Registering a constructor that is equal in both directions is a no-op. A different
		// constructor for the same pair throws and leaves the stored one in place.
		if (!existing.equals(constructor) || !constructor.equals(existing)) {
			throw new GeneralSecurityException("Attempt to register non-equal PrimitiveConstructor object for already existing object of type: " + index);
		}
	}

	public final BitMatrix getBlackMatrix() throws NotFoundException {
		// Built on first use and cached; if getBlackMatrix() throws, nothing is stored and the next call tries
		// again.
		if ((BitMatrix) secondary == null) {
			secondary = ((Binarizer) primary).getBlackMatrix();
		}
		return (BitMatrix) secondary;
	}

	@Override
	public final Object apply(Object obj) {
		Integer value = (Integer)obj;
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
		String body;
		try {
			body = ((ResponseBody)res).string();
			try {
				Type responseType = (Type)primary;
				Feature[] features = new Feature[] {Feature.DisableSpecialKeyDetect};
				TimeZone timeZone = JSON.defaultTimeZone;
				return JSON.parseObject(body, responseType, ParserConfig.global, JSON.DEFAULT_PARSER_FEATURE, features);
			} catch (Throwable e) {
				// Any parse failure becomes ApiError with key res.parse.failed. The outer catch
				// then rethrows that ApiError unchanged.
				throw new ApiError("res.parse.failed", null);
			}
		} catch (Throwable e) {
			// Read errors such as IOException leave as they are, unchecked, through rethrow,
			// because convert declares no checked exceptions.
			throw rethrow(e);
		}
	}

	public final void registerWrapper(PrimitiveWrapper wrapper) throws GeneralSecurityException {
		// Wrappers are stored in secondary under the class returned by getPrimitiveClass.
		if (wrapper == null) {
			throw new NullPointerException("wrapper must be non-null");
		}
		Class primitiveClass = wrapper.getPrimitiveClass();
		if (!((Map) secondary).containsKey(primitiveClass)) {
			((Map) secondary).put(primitiveClass, wrapper);
			return;
		}
		PrimitiveWrapper existing = (PrimitiveWrapper)((Map) secondary).get(primitiveClass);
		// Same rule as registerConstructor, keyed by the class the wrapper returns from getPrimitiveClass().
		if (!existing.equals(wrapper) || !wrapper.equals(existing)) {
			throw new GeneralSecurityException("Attempt to register non-equal PrimitiveWrapper object or input class object for already existing object of type" + primitiveClass);
		}
	}

	/**
	 * Appends to both lists at the same index, so the range at position i belongs to the id at
	 * position i. Duplicate ids are kept.
	 */
	public final void addEntry(String id, int[] range) {
		((List) primary).add(range);
		((List) secondary).add(id);
	}

	public final Object createPrimitive(MessageLite key) throws GeneralSecurityException {
		// Void is refused before any key check. For other classes, validateKey runs first, so an
		// invalid key throws before getPrimitive builds anything.
		if (Void.class.equals((Class) secondary)) {
			throw new GeneralSecurityException("Cannot create a primitive for Void");
		}
		((KeyTypeManager) primary).validateKey(key);
		return ((KeyTypeManager) primary).getPrimitive(key, (Class) secondary);
	}

	@Override
	public final void onResponse(Call call, Response rawResponse) {
		retrofit2.Response response = null;
		try {
			response = ((ParsingCall) secondary).parseResponse(rawResponse);
		} catch (Throwable error) {
			Exceptions.throwIfFatal(error);
			reportError(error);
			return;
		}
		try {
			((retrofit2.Callback) primary).onResponse((ParsingCall) secondary, response);
		} catch (Throwable callbackError) {
			Exceptions.throwIfFatal(callbackError);
			callbackError.printStackTrace();
		}
	}

	// Looks up the entry for the row, or the closest filled one within four rows.
	public final Codeword findNearestEntry(int imageRow) {
		if (((Codeword[]) secondary)[toIndex(imageRow)] != null) {
			return ((Codeword[]) secondary)[toIndex(imageRow)];
		}
		// Looks below before above at each distance. With the row's slot at 10 and slots 8 and 12
		// both filled, distance 2 returns slot 8.
		for (int distance = 1; distance < 5; distance++) {
			if (toIndex(imageRow) - distance >= 0 && ((Codeword[]) secondary)[toIndex(imageRow) - distance] != null) {
				return ((Codeword[]) secondary)[toIndex(imageRow) - distance];
			}
			if (toIndex(imageRow) + distance < ((Codeword[]) secondary).length && ((Codeword[]) secondary)[toIndex(imageRow) + distance] != null) {
				return ((Codeword[]) secondary)[toIndex(imageRow) + distance];
			}
		}
		return null;
	}

	@Override
	public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
		Object listener = primary;
		ViewUtils.RelativePadding initialPadding = (ViewUtils.RelativePadding)secondary;
		final int initialStart = initialPadding.start;
		final int initialEnd = initialPadding.end;
		final int initialBottom = initialPadding.bottom;
        final InsetsCallback callback = (InsetsCallback) listener;
        // Throws NullPointerException if the callback is null, before any view or behavior state
        // changes.
        callback.getClass();
		final Insets systemInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
		final Insets gestureInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures());
		final InsetsCallback.Behavior bottomSheetBehavior = callback.behavior;
		bottomSheetBehavior.insetTop = systemInsets.top;
		final boolean isRtl = ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
		// Starts from the current padding, so any side whose flag is off keeps its present value.
		int paddingBottom = view.getPaddingBottom();
		int paddingStart = view.getPaddingLeft();
		int paddingEnd = view.getPaddingRight();
		final boolean applyBottomPadding = bottomSheetBehavior.paddingBottomSystemWindowInsets;
		if (applyBottomPadding) {
			final int bottom = windowInsetsCompat.getSystemWindowInsetBottom();
			bottomSheetBehavior.insetBottom = bottom;
			paddingBottom = bottom + initialBottom;
		}
		if (bottomSheetBehavior.paddingLeftSystemWindowInsets) {
			// In right-to-left layouts the saved left and right paddings swap sides; with initialStart=16,
			// initialEnd=8 and no left inset, RTL gives a left padding of 8.
			paddingStart = systemInsets.left + (isRtl ? initialEnd : initialStart);
		}
		if (bottomSheetBehavior.paddingRightSystemWindowInsets) {
			// With initialStart 16, initialEnd 8 and a right inset of 24, LTR gives 32 and RTL
			// gives 40.
			paddingEnd = (isRtl ? initialStart : initialEnd) + systemInsets.right;
		}
		final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		boolean marginsChanged = false;
		// Each margin is written only when it differs from the inset, and setLayoutParams runs
		// once, only if something changed.
		if (bottomSheetBehavior.marginLeftSystemWindowInsets && marginLayoutParams.leftMargin != systemInsets.left) {
			marginLayoutParams.leftMargin = systemInsets.left;
			marginsChanged = true;
		}
		if (bottomSheetBehavior.marginRightSystemWindowInsets && marginLayoutParams.rightMargin != systemInsets.right) {
			marginLayoutParams.rightMargin = systemInsets.right;
			marginsChanged = true;
		}
		if (bottomSheetBehavior.marginTopSystemWindowInsets && marginLayoutParams.topMargin != systemInsets.top) {
			marginLayoutParams.topMargin = systemInsets.top;
			marginsChanged = true;
		}
		if (marginsChanged) {
			view.setLayoutParams(marginLayoutParams);
		}
		// Top padding is kept as it is; the top inset goes to insetTop and, if flagged, to the top
		// margin.
		view.setPadding(paddingStart, view.getPaddingTop(), paddingEnd, paddingBottom);
		final boolean applyGestureInsets = callback.shouldHandleGestureInsets;
		if (applyGestureInsets) {
			bottomSheetBehavior.gestureInsetBottom = gestureInsets.bottom;
		}
		// Peek height is recomputed only when the bottom inset or the gesture inset was updated.
		if (applyBottomPadding || applyGestureInsets) {
			bottomSheetBehavior.updatePeekHeight();
		}
		// The insets are returned unchanged; nothing is consumed here.
		return windowInsetsCompat;
	}

	public final synchronized void enqueue(PendingPost pendingPost) {
		// Appends at the tail of a singly linked FIFO. An empty tail with a non-null head breaks
		// the head-and-tail invariant and throws. notifyAll wakes any thread blocked in
		// dequeueWait.
		if ((PendingPost) secondary != null) {
			((PendingPost) secondary).next = pendingPost;
			secondary = pendingPost;
		} else {
			if ((PendingPost) primary != null) {
				throw new IllegalStateException("Head present, but no tail");
			}
			secondary = pendingPost;
			primary = pendingPost;
		}
		notifyAll();
	}

	public final KeyData newKeyData(ByteString serialized) throws GeneralSecurityException {
		// Parses the serialized format, validates it, creates a key, and builds KeyData from the
		// key's type URL, its serialized bytes and the material type. A parse error becomes
		// GeneralSecurityException.
		try {
		    final KeyTypeManager.KeyFactory keyFactory = ((KeyTypeManager)primary).keyFactory();
		    // The key format passes the helper's validateKeyFormat check before createKey builds a key from it.
		    final MessageLite keyFormat = keyFactory.parseKeyFormat(serialized);
		    keyFactory.validateKeyFormat(keyFormat);
			final MessageLite key = keyFactory.createKey(keyFormat);
		    final KeyData.Builder builder = KeyData.newBuilder();
		    final String typeUrl = ((KeyTypeManager)primary).getKeyType();
			builder.setTypeUrl(typeUrl);
            // Throws NullPointerException if createKey returned null.
            key.getClass();
			final ByteString value;
			try {
				// The buffer is sized to getSerializedSize, and a written length that differs from
				// that size throws.
				final java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream(key.getSerializedSize());
				key.writeTo(output);
				if (output.size() != key.getSerializedSize()) {
					throw new IllegalStateException("Did not write as much data as expected.");
				}
				value = ByteString.copyFrom(output.toByteArray());
			}
			catch (IOException ioException) {
				throw new RuntimeException("Serializing " + key.getClass().getName() + " to a ByteString threw an IOException (should never happen).", ioException);
			}
		    builder.setValue(value);
		    final KeyData.KeyMaterialType materialType = ((KeyTypeManager)primary).keyMaterialType();
		    builder.setKeyMaterialType(materialType);
			return builder.build();
		}
		catch (InvalidProtocolBufferException e) {
			throw new GeneralSecurityException("Unexpected proto", e);
		}
	}

	/**
	 * With minY 3, row 5 maps to slot 2; a row below minY gives a negative index.
	 */
	public final int toIndex(int imageRow) {
		// Shifts so that row minY maps to slot 0.
		return imageRow - ((BoundingBox) primary).minY;
	}

	/**
	 * Returns null when the queue is empty. Removing the last entry also clears the tail, which
	 * keeps enqueue's invariant.
	 */
	public final synchronized PendingPost dequeue() {
		PendingPost head;
		head = (PendingPost) primary;
		if (head != null && (primary = head.next) == null) {
			secondary = null;
		}
		return head;
	}

	/**
	 * When empty, waits once for at most 1000 ms; wait releases the monitor, so enqueue can run
	 * meanwhile. After a timeout or a spurious wakeup, the result may still be null.
	 */
	public final synchronized PendingPost dequeueWait() throws InterruptedException {
		if ((PendingPost) primary == null) {
			wait(1000);
		}
		return dequeue();
	}

	@Override
	public String toString() {
		String tmp = "";
		switch (type) {
			case 9:
				// The Formatter is read before try-with-resources closes it.
				try (Formatter format = new Formatter()) {
					final Codeword[] codewords = ((Codeword[])secondary);
					final int length = codewords.length;
					int n = 0;
					int row = 0;
					// Rows are numbered by slot from 0, not offset by minY; empty slots print blank
					// columns.
					while (n < length) {
						final Codeword codeword = codewords[n];
						if (codeword == null) {
							format.format("%3d:    |   %n", new Object[] { row });
							++row;
						}
						else {
							// A slot holding rowNumber 2 and value 17 at position 0 prints "  0:
							// 2| 17".
							format.format("%3d: %3d|%3d%n", new Object[] { row, codeword.rowNumber, codeword.value });
							++row;
						}
						++n;
					}
					tmp = format.toString();
				}
				return tmp;
			case 6:
                try {
                    return getBlackMatrix().toString();
                }
                catch (NotFoundException e) {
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
