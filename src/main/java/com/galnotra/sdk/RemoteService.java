/*
 * Binder interface shared by the game process and the SDK service: a caller wraps the service's
 * IBinder with asInterface, each proxy method packs its arguments into one array through call, and
 * the stub's onTransact unpacks that array while dispatch routes it by transaction code to the
 * matching method. Callback arguments cross as binders and are rewrapped on the far side, and
 * every call, even a void one, waits for the reply. Both sides must agree on the descriptor, the
 * codes and each method's argument order.
 */
package com.galnotra.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * Binder interface of the SDK service (process :lilith_sdk), implemented by SdkRemoteProxy. The
 * game process's LilithSDK calls it under these names: killSDKProcess = setTimestamp,
 * setInitConfig = setConfig, setLocale = putString, setOrientation = setMode,
 * queryCurrentUser = getInfo, queryCurrentUserInfo = getStatus, isCurrentUserNewReg = isReady,
 * clearAutoLogin = reset, report = setStringArray / setArrayWithId, reportInit = stop,
 * reportGetVersion = pause, reportBeginLogin = setName, reportEndLogin = configure,
 * reportDownload = configureRemote, reportPaySuccess = resume, reportPayFailed = start2,
 * reportPrePay = release, reportErrorLog = setTag, reportWithRevenue = reportEvent /
 * reportEventWithId, onStart = updateConfig, refreshUnHandledPurchase = destroy, onStop =
 * applyConfig, onActivityCreate = loadBundle, onNewIntent = sendRequest, logException =
 * scheduleEvent, log = putMap, generateQRCode = setRange, getUnHandledTransactions = getItems,
 * httpGeeTest = performAction, onKeyUp = queryLong, addDiagnoseUrl = notifyBundle,
 * consumeGoods = setPairs, closeSDKUI = flush.
 */
public interface RemoteService extends IInterface {
	/**
	 * Every method is one two-way transaction; only the TRANSACTION codes and argument order
	 * matter on the wire, not the order of these declarations.
	 */
	public void setTimestamp(long base) throws RemoteException;
	public void setConfig(Bundle config) throws RemoteException;
	/**
	 * language then countryCode, in slots 0 and 1; a null for either arrives as null.
	 */
	public void putString(String language, String countryCode) throws RemoteException;
	public void setMode(int code) throws RemoteException;
	public void removeKey(String notifyUrl) throws RemoteException;
	/**
	 * Bundle results come back through readValue, so a null Bundle from the service arrives as
	 * null.
	 */
	public Bundle getInfo() throws RemoteException;
	public Bundle getStatus() throws RemoteException;
	public boolean isReady() throws RemoteException;
	public void reset() throws RemoteException;
	/**
	 * String arrays travel whole inside the argument array; a null array arrives as null.
	 */
	public void setStringArray(String id, String value, String[] extras) throws RemoteException;
	public void setArrayWithId(int id, String sessionId, String value, String[] extras) throws RemoteException;
	public void stop() throws RemoteException;
	public void pause() throws RemoteException;
	public void setName(int level, String applicationId) throws RemoteException;
	/**
	 * The boolean travels as a Boolean in the last slot.
	 */
	public void configure(int level, String text, String sessionId, boolean exclusive) throws RemoteException;
	public void configureRemote(String text, int level, String sessionId, String state, boolean exclusive) throws RemoteException;
	public void resume() throws RemoteException;
	public void start2() throws RemoteException;
	public void release() throws RemoteException;
	public void setTag(String serverId) throws RemoteException;
	/**
	 * The double travels as a Double, so no precision is lost on the way.
	 */
	public void reportEvent(String category, String action, String label, double value, String[] extras) throws RemoteException;
	/**
	 * Same as reportEvent with an int id in front, which moves every other argument one slot up.
	 */
	public void reportEventWithId(int id, String category, String action, String label, double value, String[] extras) throws RemoteException;
	public void updateConfig(Bundle config) throws RemoteException;
	public void destroy() throws RemoteException;
	public void applyConfig(Bundle config) throws RemoteException;
	public void sendBundle(Bundle intentData) throws RemoteException;
	public void saveBundle(Bundle intentData) throws RemoteException;
	public void loadBundle(Bundle intentData) throws RemoteException;
	public void sendRequest(Bundle intentData) throws RemoteException;
	/**
	 * long time, String key and Bundle data take slots 0 to 2.
	 */
	public void scheduleEvent(long time, String key, Bundle data) throws RemoteException;
	/**
	 * The Map is written with writeValue as part of the argument array, so its keys and values
	 * must be types a Parcel can write.
	 */
	public void putMap(String key, String data, Map extra) throws RemoteException;
	public void setPriority(int resId) throws RemoteException;
	public void setRange(int reqId, int feeType) throws RemoteException;
	/**
	 * Methods taking a RemoteCallback send its binder, so the service calls back into the caller's
	 * callback object through it.
	 */
	public void releaseCallback(RemoteCallback listener) throws RemoteException;
	/**
	 * Items are read with RemoteService's class loader, so custom Parcelable items must be
	 * loadable by it.
	 */
	public List getItems() throws RemoteException;
	public boolean hasPermission(String permission) throws RemoteException;
	/**
	 * The only six-argument method; its callback sits in slot 5.
	 */
	public void request(int action, String url, String path, String data, String extra, RemoteCallback listener) throws RemoteException;
	public void performAction(int action, Bundle params, RemoteCallback listener) throws RemoteException;
	public void requestWith(int itemValue, String desc, RemoteCallback listener) throws RemoteException;
	public long queryLong(int keyCode, Bundle event) throws RemoteException;
	public void notifyBundle(Bundle intentData) throws RemoteException;
	public boolean isActive() throws RemoteException;
	/**
	 * Event names go as one String array, followed by the callback binder.
	 */
	public void registerListeners(String[] eventsParams, RemoteCallback listener) throws RemoteException;
	public void bindCallback(String text, int index, RemoteCallback listener) throws RemoteException;
	public void startWithCallback(Bundle extra, RemoteCallback listener) throws RemoteException;
	public void addCallback(RemoteCallback listener) throws RemoteException;
	/**
	 * Sends a callback binder and also returns a String in the reply.
	 */
	public String fetchToken(RemoteCallback listener) throws RemoteException;
	public void registerListener(String event, RemoteCallback listener) throws RemoteException;
	public boolean isConnected() throws RemoteException;
	public void removeCallback(RemoteCallback listener) throws RemoteException;
	public void unregisterListener(String event, RemoteCallback listener) throws RemoteException;
	/**
	 * subscribe and unsubscribe both take the callback last; unsubscribe has no event string, so
	 * its id sits in slot 1 rather than 2.
	 */
	public void subscribe(String token, String event, int id, RemoteCallback listener) throws RemoteException;
	public void unsubscribe(String token, int id, RemoteCallback listener) throws RemoteException;
	public void setPairs(String[] tabList, String[] positionList) throws RemoteException;
	public void flush() throws RemoteException;

	/**
	 * Service-side base: a subclass implements the interface methods, and onTransact feeds each
	 * incoming transaction to them through dispatch; asBinder returns the stub itself, so the same
	 * object can be returned from a Service's onBind.
	 */
	public static abstract class RemoteServiceStub extends Binder implements RemoteService {
		/**
		 * Both sides must use this same descriptor; it is written as the interface token and
		 * checked by enforceInterface.
		 */
		private static final String DESCRIPTOR = "com.galnotra.sdk.base.service.RemoteService";

		/** Construct the stub at attach it to the interface. */
		public RemoteServiceStub() {
			// Registering the descriptor lets queryLocalInterface find this object, which
			// asInterface's same-process shortcut relies on.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into a RemoteService interface, generating a proxy if needed.
		 */
		public static RemoteService asInterface(IBinder obj) {
			// A null binder gives null rather than a proxy, so callers must check the result.
			if ((obj == null)) {
				return null;
			}
			// A binder in the same process returns the local object, so calls skip parcelling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof RemoteService))) {
				return ((RemoteService) iin);
			}
			// Otherwise every call goes through a proxy transacting on the binder; each
			// asInterface call makes a fresh one.
			return new RemoteServiceProxy(obj);
		}

		/**
		 * Must match on proxy and stub; renumbering breaks calls between processes built from
		 * different code.
		 */
		static final int TRANSACTION_setTimestamp = IBinder.FIRST_CALL_TRANSACTION + 0;
		/**
		 * FIRST_CALL_TRANSACTION is 1, so setTimestamp is code 1, setConfig code 2 and flush code
		 * 55; the codes run without gaps, which lets onTransact range-check against only the first
		 * and last.
		 */
		static final int TRANSACTION_setConfig = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_putString = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_setMode = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_removeKey = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_getInfo = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_isReady = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_setStringArray = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_setArrayWithId = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_setName = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_configure = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_configureRemote = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 16;
		static final int TRANSACTION_start2 = IBinder.FIRST_CALL_TRANSACTION + 17;
		static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 18;
		static final int TRANSACTION_setTag = IBinder.FIRST_CALL_TRANSACTION + 19;
		static final int TRANSACTION_reportEvent = IBinder.FIRST_CALL_TRANSACTION + 20;
		static final int TRANSACTION_reportEventWithId = IBinder.FIRST_CALL_TRANSACTION + 21;
		static final int TRANSACTION_updateConfig = IBinder.FIRST_CALL_TRANSACTION + 22;
		static final int TRANSACTION_destroy = IBinder.FIRST_CALL_TRANSACTION + 23;
		static final int TRANSACTION_applyConfig = IBinder.FIRST_CALL_TRANSACTION + 24;
		static final int TRANSACTION_sendBundle = IBinder.FIRST_CALL_TRANSACTION + 25;
		static final int TRANSACTION_saveBundle = IBinder.FIRST_CALL_TRANSACTION + 26;
		static final int TRANSACTION_loadBundle = IBinder.FIRST_CALL_TRANSACTION + 27;
		static final int TRANSACTION_sendRequest = IBinder.FIRST_CALL_TRANSACTION + 28;
		static final int TRANSACTION_scheduleEvent = IBinder.FIRST_CALL_TRANSACTION + 29;
		static final int TRANSACTION_putMap = IBinder.FIRST_CALL_TRANSACTION + 30;
		static final int TRANSACTION_setPriority = IBinder.FIRST_CALL_TRANSACTION + 31;
		static final int TRANSACTION_setRange = IBinder.FIRST_CALL_TRANSACTION + 32;
		static final int TRANSACTION_releaseCallback = IBinder.FIRST_CALL_TRANSACTION + 33;
		static final int TRANSACTION_getItems = IBinder.FIRST_CALL_TRANSACTION + 34;
		static final int TRANSACTION_hasPermission = IBinder.FIRST_CALL_TRANSACTION + 35;
		static final int TRANSACTION_request = IBinder.FIRST_CALL_TRANSACTION + 36;
		static final int TRANSACTION_performAction = IBinder.FIRST_CALL_TRANSACTION + 37;
		static final int TRANSACTION_requestWith = IBinder.FIRST_CALL_TRANSACTION + 38;
		static final int TRANSACTION_queryLong = IBinder.FIRST_CALL_TRANSACTION + 39;
		static final int TRANSACTION_notifyBundle = IBinder.FIRST_CALL_TRANSACTION + 40;
		static final int TRANSACTION_isActive = IBinder.FIRST_CALL_TRANSACTION + 41;
		static final int TRANSACTION_registerListeners = IBinder.FIRST_CALL_TRANSACTION + 42;
		static final int TRANSACTION_bindCallback = IBinder.FIRST_CALL_TRANSACTION + 43;
		static final int TRANSACTION_startWithCallback = IBinder.FIRST_CALL_TRANSACTION + 44;
		static final int TRANSACTION_addCallback = IBinder.FIRST_CALL_TRANSACTION + 45;
		static final int TRANSACTION_fetchToken = IBinder.FIRST_CALL_TRANSACTION + 46;
		static final int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 47;
		static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 48;
		static final int TRANSACTION_removeCallback = IBinder.FIRST_CALL_TRANSACTION + 49;
		static final int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 50;
		static final int TRANSACTION_subscribe = IBinder.FIRST_CALL_TRANSACTION + 51;
		static final int TRANSACTION_unsubscribe = IBinder.FIRST_CALL_TRANSACTION + 52;
		static final int TRANSACTION_setPairs = IBinder.FIRST_CALL_TRANSACTION + 53;
		/**
		 * flush must stay the highest code; a method added after it needs the upper bound in
		 * onTransact moved to its code, or its calls fall to Binder's default handling.
		 */
		static final int TRANSACTION_flush = IBinder.FIRST_CALL_TRANSACTION + 54;

		/**
		 * Returns the stub itself, as it is the Binder the service hands out.
		 */
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// INTERFACE_TRANSACTION is the system's descriptor query; answering with DESCRIPTOR
			// lets the other side learn the interface name.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside this interface's range, such as the system's dump request, go to
			// Binder's default handling.
			if (code < TRANSACTION_setTimestamp || code > TRANSACTION_flush) {
				return super.onTransact(code, data, reply, flags);
			}
			// Throws SecurityException when the caller wrote a different interface token, before
			// any argument is read.
			data.enforceInterface(DESCRIPTOR);
			// The proxy writes the arguments as one array of values, callbacks as their binders.
			Object result = dispatch(code, data.readArray(RemoteService.class.getClassLoader()));
			// The proxy's readException expects this header first, then readValue takes the
			// result; a void method's null is written too.
			reply.writeNoException();
			reply.writeValue(result);
			return true;
		}

		/**
		 * Rewraps a binder that call sent in place of a RemoteCallback, through RemoteCallback's
		 * own stub.
		 */
		private static RemoteCallback callback(Object binder) {
			return RemoteCallback.RemoteCallbackStub.asInterface((IBinder) binder);
		}

		/**
		 * Maps each code to its method, casting array slots back to the types the proxy boxed them
		 * as; slot order must match the proxy's argument order exactly, or the casts throw
		 * ClassCastException. Methods with results return them boxed for writeValue, void ones
		 * return null.
		 */
		private Object dispatch(int code, Object[] a) throws RemoteException {
			switch (code) {
				case TRANSACTION_setTimestamp:
					// Primitives arrive boxed, long as Long, int as Integer, double as Double,
					// boolean as Boolean, and are unboxed by the call.
					setTimestamp((Long) a[0]);
					return null;
				case TRANSACTION_setConfig:
					setConfig((Bundle) a[0]);
					return null;
				case TRANSACTION_putString:
					putString((String) a[0], (String) a[1]);
					return null;
				case TRANSACTION_setMode:
					setMode((Integer) a[0]);
					return null;
				case TRANSACTION_removeKey:
					removeKey((String) a[0]);
					return null;
				case TRANSACTION_getInfo:
					return getInfo();
				case TRANSACTION_getStatus:
					return getStatus();
				case TRANSACTION_isReady:
					return isReady();
				case TRANSACTION_reset:
					reset();
					return null;
				case TRANSACTION_setStringArray:
					setStringArray((String) a[0], (String) a[1], (String[]) a[2]);
					return null;
				case TRANSACTION_setArrayWithId:
					// Slot 0 is the int id here, unlike setStringArray where slot 0 is a String.
					setArrayWithId((Integer) a[0], (String) a[1], (String) a[2], (String[]) a[3]);
					return null;
				case TRANSACTION_stop:
					stop();
					return null;
				case TRANSACTION_pause:
					pause();
					return null;
				case TRANSACTION_setName:
					setName((Integer) a[0], (String) a[1]);
					return null;
				case TRANSACTION_configure:
					configure((Integer) a[0], (String) a[1], (String) a[2], (Boolean) a[3]);
					return null;
				case TRANSACTION_configureRemote:
					// configureRemote puts the String first and the int second, the reverse of
					// configure, so slots 0 and 1 cast to String and Integer here.
					configureRemote((String) a[0], (Integer) a[1], (String) a[2], (String) a[3], (Boolean) a[4]);
					return null;
				case TRANSACTION_resume:
					resume();
					return null;
				case TRANSACTION_start2:
					start2();
					return null;
				case TRANSACTION_release:
					release();
					return null;
				case TRANSACTION_setTag:
					setTag((String) a[0]);
					return null;
				case TRANSACTION_reportEvent:
					// Slot 3 is the double value, unboxed from Double.
					reportEvent((String) a[0], (String) a[1], (String) a[2], (Double) a[3], (String[]) a[4]);
					return null;
				case TRANSACTION_reportEventWithId:
					// Every slot moves by one against reportEvent, with the id in slot 0.
					reportEventWithId((Integer) a[0], (String) a[1], (String) a[2], (String) a[3], (Double) a[4], (String[]) a[5]);
					return null;
				case TRANSACTION_updateConfig:
					updateConfig((Bundle) a[0]);
					return null;
				case TRANSACTION_destroy:
					destroy();
					return null;
				case TRANSACTION_applyConfig:
					applyConfig((Bundle) a[0]);
					return null;
				case TRANSACTION_sendBundle:
					sendBundle((Bundle) a[0]);
					return null;
				case TRANSACTION_saveBundle:
					saveBundle((Bundle) a[0]);
					return null;
				case TRANSACTION_loadBundle:
					loadBundle((Bundle) a[0]);
					return null;
				case TRANSACTION_sendRequest:
					sendRequest((Bundle) a[0]);
					return null;
				case TRANSACTION_scheduleEvent:
					// A long sits in slot 0, so the cast is to Long, not Integer; a mismatch here
					// throws ClassCastException.
					scheduleEvent((Long) a[0], (String) a[1], (Bundle) a[2]);
					return null;
				case TRANSACTION_putMap:
					// The raw Map comes back from readArray as a HashMap.
					putMap((String) a[0], (String) a[1], (Map) a[2]);
					return null;
				case TRANSACTION_setPriority:
					setPriority((Integer) a[0]);
					return null;
				case TRANSACTION_setRange:
					setRange((Integer) a[0], (Integer) a[1]);
					return null;
				case TRANSACTION_releaseCallback:
					releaseCallback(callback(a[0]));
					return null;
				case TRANSACTION_getItems:
					return getItems();
				case TRANSACTION_hasPermission:
					return hasPermission((String) a[0]);
				case TRANSACTION_request:
					// The callback is the last slot for every method that takes one; here slot 5,
					// after the five other arguments.
					request((Integer) a[0], (String) a[1], (String) a[2], (String) a[3], (String) a[4], callback(a[5]));
					return null;
				case TRANSACTION_performAction:
					performAction((Integer) a[0], (Bundle) a[1], callback(a[2]));
					return null;
				case TRANSACTION_requestWith:
					requestWith((Integer) a[0], (String) a[1], callback(a[2]));
					return null;
				case TRANSACTION_queryLong:
					// Returns a primitive long, boxed to Long here for writeValue.
					return queryLong((Integer) a[0], (Bundle) a[1]);
				case TRANSACTION_notifyBundle:
					notifyBundle((Bundle) a[0]);
					return null;
				case TRANSACTION_isActive:
					return isActive();
				case TRANSACTION_registerListeners:
					registerListeners((String[]) a[0], callback(a[1]));
					return null;
				case TRANSACTION_bindCallback:
					bindCallback((String) a[0], (Integer) a[1], callback(a[2]));
					return null;
				case TRANSACTION_startWithCallback:
					startWithCallback((Bundle) a[0], callback(a[1]));
					return null;
				case TRANSACTION_addCallback:
					addCallback(callback(a[0]));
					return null;
				case TRANSACTION_fetchToken:
					// Returns the String and still wraps the callback from the same transaction.
					return fetchToken(callback(a[0]));
				case TRANSACTION_registerListener:
					registerListener((String) a[0], callback(a[1]));
					return null;
				case TRANSACTION_isConnected:
					return isConnected();
				case TRANSACTION_removeCallback:
					removeCallback(callback(a[0]));
					return null;
				case TRANSACTION_unregisterListener:
					unregisterListener((String) a[0], callback(a[1]));
					return null;
				case TRANSACTION_subscribe:
					// Four slots: token, event, id, and the callback binder last.
					subscribe((String) a[0], (String) a[1], (Integer) a[2], callback(a[3]));
					return null;
				case TRANSACTION_unsubscribe:
					unsubscribe((String) a[0], (Integer) a[1], callback(a[2]));
					return null;
				case TRANSACTION_setPairs:
					setPairs((String[]) a[0], (String[]) a[1]);
					return null;
				case TRANSACTION_flush:
					flush();
					return null;
				// Not reached while onTransact range-checks the code first, since every code in
				// range has a case.
				default:
					return null;
			}
		}

		/**
		 * Client side: every method forwards to call with its transaction code and arguments in
		 * declared order, and casts the reply's value back to its return type.
		 */
		static class RemoteServiceProxy implements RemoteService {
			/**
			 * The remote binder is the only state; the proxy keeps no cache, so each method is
			 * exactly one transaction.
			 */
			private IBinder remote;

			RemoteServiceProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			/**
			 * Not part of RemoteService; it only reports the descriptor this proxy writes as its
			 * token.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/** Blocking call: writes the arguments, waits for the reply and returns its value. */
			private Object call(int code, Object... args) throws RemoteException {
				Parcel _data = Parcel.obtain();
				// Both parcels come from the system pool, which is why finally must recycle them.
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Callbacks are swapped for their binders in the varargs array before writing,
					// because writeArray can write an IBinder but not a RemoteCallback object.
					for (int i = 0; i < args.length; i++) {
						if (args[i] instanceof RemoteCallback) {
							args[i] = ((RemoteCallback) args[i]).asBinder();
						}
					}
					_data.writeArray(args);
					// Flags 0 makes this a two-way transaction, so the thread blocks until the
					// service replies; on the main thread that holds it for the whole call.
					remote.transact(code, _data, _reply, 0);
					// Rethrows an exception the remote side wrote into the reply.
					_reply.readException();
					// readValue uses RemoteService's class loader, needed for any Parcelable or
					// Serializable result it must load.
					return _reply.readValue(RemoteService.class.getClassLoader());
				} finally {
					// Both parcels are recycled even when the transaction throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setTimestamp(long base) throws RemoteException {
				// The long is autoboxed to Long by varargs, matching dispatch's Long cast on slot
				// 0.
				call(TRANSACTION_setTimestamp, base);
			}

			@Override
			public void setConfig(Bundle config) throws RemoteException {
				call(TRANSACTION_setConfig, config);
			}

			@Override
			public void putString(String language, String countryCode) throws RemoteException {
				call(TRANSACTION_putString, language, countryCode);
			}

			@Override
			public void setMode(int code) throws RemoteException {
				// Autoboxed to Integer, matching the Integer cast in dispatch.
				call(TRANSACTION_setMode, code);
			}

			@Override
			public void removeKey(String notifyUrl) throws RemoteException {
				call(TRANSACTION_removeKey, notifyUrl);
			}

			@Override
			public Bundle getInfo() throws RemoteException {
				// A null reply value comes back as null, which the cast passes through.
				return (Bundle) call(TRANSACTION_getInfo);
			}

			@Override
			public Bundle getStatus() throws RemoteException {
				return (Bundle) call(TRANSACTION_getStatus);
			}

			@Override
			public boolean isReady() throws RemoteException {
				// Unboxes the reply's Boolean; the stub always writes one for isReady, boxed from
				// its primitive result.
				return (Boolean) call(TRANSACTION_isReady);
			}

			@Override
			public void reset() throws RemoteException {
				call(TRANSACTION_reset);
			}

			@Override
			public void setStringArray(String id, String value, String[] extras) throws RemoteException {
				// Because there are several arguments, extras stays one element of the varargs
				// array rather than being spread into it.
				call(TRANSACTION_setStringArray, id, value, extras);
			}

			@Override
			public void setArrayWithId(int id, String sessionId, String value, String[] extras) throws RemoteException {
				call(TRANSACTION_setArrayWithId, id, sessionId, value, extras);
			}

			@Override
			public void stop() throws RemoteException {
				call(TRANSACTION_stop);
			}

			@Override
			public void pause() throws RemoteException {
				call(TRANSACTION_pause);
			}

			@Override
			public void setName(int level, String applicationId) throws RemoteException {
				call(TRANSACTION_setName, level, applicationId);
			}

			@Override
			public void configure(int level, String text, String sessionId, boolean exclusive) throws RemoteException {
				call(TRANSACTION_configure, level, text, sessionId, exclusive);
			}

			@Override
			public void configureRemote(String text, int level, String sessionId, String state, boolean exclusive) throws RemoteException {
				// Arguments go in declared order, String before int, matching dispatch's casts for
				// configureRemote.
				call(TRANSACTION_configureRemote, text, level, sessionId, state, exclusive);
			}

			@Override
			public void resume() throws RemoteException {
				call(TRANSACTION_resume);
			}

			@Override
			public void start2() throws RemoteException {
				call(TRANSACTION_start2);
			}

			@Override
			public void release() throws RemoteException {
				call(TRANSACTION_release);
			}

			@Override
			public void setTag(String serverId) throws RemoteException {
				call(TRANSACTION_setTag, serverId);
			}

			@Override
			public void reportEvent(String category, String action, String label, double value, String[] extras) throws RemoteException {
				call(TRANSACTION_reportEvent, category, action, label, value, extras);
			}

			@Override
			public void reportEventWithId(int id, String category, String action, String label, double value, String[] extras) throws RemoteException {
				call(TRANSACTION_reportEventWithId, id, category, action, label, value, extras);
			}

			@Override
			public void updateConfig(Bundle config) throws RemoteException {
				call(TRANSACTION_updateConfig, config);
			}

			@Override
			public void destroy() throws RemoteException {
				call(TRANSACTION_destroy);
			}

			@Override
			public void applyConfig(Bundle config) throws RemoteException {
				call(TRANSACTION_applyConfig, config);
			}

			@Override
			public void sendBundle(Bundle intentData) throws RemoteException {
				call(TRANSACTION_sendBundle, intentData);
			}

			@Override
			public void saveBundle(Bundle intentData) throws RemoteException {
				call(TRANSACTION_saveBundle, intentData);
			}

			@Override
			public void loadBundle(Bundle intentData) throws RemoteException {
				call(TRANSACTION_loadBundle, intentData);
			}

			@Override
			public void sendRequest(Bundle intentData) throws RemoteException {
				call(TRANSACTION_sendRequest, intentData);
			}

			@Override
			public void scheduleEvent(long time, String key, Bundle data) throws RemoteException {
				call(TRANSACTION_scheduleEvent, time, key, data);
			}

			@Override
			public void putMap(String key, String data, Map extra) throws RemoteException {
				call(TRANSACTION_putMap, key, data, extra);
			}

			@Override
			public void setPriority(int resId) throws RemoteException {
				call(TRANSACTION_setPriority, resId);
			}

			@Override
			public void setRange(int reqId, int feeType) throws RemoteException {
				call(TRANSACTION_setRange, reqId, feeType);
			}

			@Override
			public void releaseCallback(RemoteCallback listener) throws RemoteException {
				// The listener becomes its binder inside call, so the service receives a binder,
				// not this object.
				call(TRANSACTION_releaseCallback, listener);
			}

			@Override
			public List getItems() throws RemoteException {
				// A raw List as readValue builds it, with items loaded through RemoteService's
				// class loader.
				return (List) call(TRANSACTION_getItems);
			}

			@Override
			public boolean hasPermission(String permission) throws RemoteException {
				return (Boolean) call(TRANSACTION_hasPermission, permission);
			}

			@Override
			public void request(int action, String url, String path, String data, String extra, RemoteCallback listener) throws RemoteException {
				// Six arguments become a six-slot array with the listener's binder last.
				call(TRANSACTION_request, action, url, path, data, extra, listener);
			}

			@Override
			public void performAction(int action, Bundle params, RemoteCallback listener) throws RemoteException {
				call(TRANSACTION_performAction, action, params, listener);
			}

			@Override
			public void requestWith(int itemValue, String desc, RemoteCallback listener) throws RemoteException {
				call(TRANSACTION_requestWith, itemValue, desc, listener);
			}

			@Override
			public long queryLong(int keyCode, Bundle event) throws RemoteException {
				// The reply value is a Long boxed by the stub and unboxed here.
				return (Long) call(TRANSACTION_queryLong, keyCode, event);
			}

			@Override
			public void notifyBundle(Bundle intentData) throws RemoteException {
				call(TRANSACTION_notifyBundle, intentData);
			}

			@Override
			public boolean isActive() throws RemoteException {
				return (Boolean) call(TRANSACTION_isActive);
			}

			@Override
			public void registerListeners(String[] eventsParams, RemoteCallback listener) throws RemoteException {
				call(TRANSACTION_registerListeners, eventsParams, listener);
			}

			@Override
			public void bindCallback(String text, int index, RemoteCallback listener) throws RemoteException {
				// Slot order String, int, callback must match the bindCallback case in dispatch.
				call(TRANSACTION_bindCallback, text, index, listener);
			}

			@Override
			public void startWithCallback(Bundle extra, RemoteCallback listener) throws RemoteException {
				call(TRANSACTION_startWithCallback, extra, listener);
			}

			@Override
			public void addCallback(RemoteCallback listener) throws RemoteException {
				call(TRANSACTION_addCallback, listener);
			}

			@Override
			public String fetchToken(RemoteCallback listener) throws RemoteException {
				// Returns the String the service wrote; the listener binder travels in the same
				// transaction.
				return (String) call(TRANSACTION_fetchToken, listener);
			}

			@Override
			public void registerListener(String event, RemoteCallback listener) throws RemoteException {
				call(TRANSACTION_registerListener, event, listener);
			}

			@Override
			public boolean isConnected() throws RemoteException {
				return (Boolean) call(TRANSACTION_isConnected);
			}

			@Override
			public void removeCallback(RemoteCallback listener) throws RemoteException {
				call(TRANSACTION_removeCallback, listener);
			}

			@Override
			public void unregisterListener(String event, RemoteCallback listener) throws RemoteException {
				call(TRANSACTION_unregisterListener, event, listener);
			}

			@Override
			public void subscribe(String token, String event, int id, RemoteCallback listener) throws RemoteException {
				call(TRANSACTION_subscribe, token, event, id, listener);
			}

			@Override
			public void unsubscribe(String token, int id, RemoteCallback listener) throws RemoteException {
				call(TRANSACTION_unsubscribe, token, id, listener);
			}

			@Override
			public void setPairs(String[] tabList, String[] positionList) throws RemoteException {
				call(TRANSACTION_setPairs, tabList, positionList);
			}

			@Override
			public void flush() throws RemoteException {
				// No arguments, so call writes only the token and an empty array.
				call(TRANSACTION_flush);
			}
		}
	}
}
