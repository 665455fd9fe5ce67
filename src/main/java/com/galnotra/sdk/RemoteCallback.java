/*
 * Binder IPC contract that carries one result callback made of a success flag, a return code and
 * an optional Bundle. The stub unpacks incoming transactions into onResult, and the proxy packs
 * the same fields in the same order. The wire order is interface token, success as 0 or 1,
 * retCode, a presence int, then the Bundle only if that int is non-zero. asInterface returns the
 * local object when the binder lives in this process, and otherwise wraps it in a proxy.
 */
package com.galnotra.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteCallback extends IInterface {
	public void onResult(boolean success, int retCode, Bundle data) throws RemoteException;

	public static abstract class RemoteCallbackStub extends Binder implements RemoteCallback {
		private static final String DESCRIPTOR = "com.galnotra.sdk.base.service.RemoteCallback";

		/** Construct the stub at attach it to the interface. */
		public RemoteCallbackStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.galnotra.sdk.base.service.RemoteCallback interface,
		 * generating a proxy if needed.
		 */
		public static RemoteCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A local match means the caller shares this process, so calls go straight to the
			// object without parceling.
			if (((iin != null) && (iin instanceof RemoteCallback))) {
				return ((RemoteCallback) iin);
			}
			return new RemoteCallbackProxy(obj);
		}

		static final int TRANSACTION_onResult = 1;

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onResult: {
					data.enforceInterface(DESCRIPTOR);
					boolean success = (0 != data.readInt());
					int retCode = data.readInt();
					Bundle b = null;
					// Mirrors the proxy's presence flag, so a null Bundle on the sending side
					// arrives here as null.
					if ((0 != data.readInt())) {
						b = Bundle.CREATOR.createFromParcel(data);
					}
					this.onResult(success, retCode, b);
					reply.writeNoException();
					return true;
				}
			}

			return super.onTransact(code, data, reply, flags);
		}

		static class RemoteCallbackProxy implements RemoteCallback {
			private IBinder remote;

			RemoteCallbackProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onResult(boolean success, int retCode, Bundle data) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(success ? 1 : 0);
					_data.writeInt(retCode);
					if (data != null) {
						_data.writeInt(1);
						data.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(TRANSACTION_onResult, _data, _reply, 0);
					// Rethrows on the caller's side any exception that the remote side wrote into
					// the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
