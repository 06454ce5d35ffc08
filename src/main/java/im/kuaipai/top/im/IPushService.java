/*
 * Defines a Binder IPC contract for registering and removing an IRemoteCallBack with a push
 * service. Stub runs on the service side: onTransact reads the interface token, rebuilds the
 * callback from its binder and calls the abstract methods by transaction code. asInterface hands a
 * client the local object when it lives in the same process, and otherwise wraps the binder in
 * Proxy. Proxy writes the token and the callback binder, transacts, and rethrows any exception the
 * remote side recorded in the reply. DESCRIPTOR and the transaction codes must match on both
 * sides.
 */
package im.kuaipai.top.im;

/** 
 * 自定义Service
 */
public interface IPushService extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements
			IPushService {
		private static final java.lang.String DESCRIPTOR = "im.kuaipai.top.im.IPushService";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface return this object, so
			// same-process callers skip parceling.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an im.kuaipai.top.im.IPushService
		 * interface, generating a proxy if needed.
		 */
		public static IPushService asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = (android.os.IInterface) obj
					.queryLocalInterface(DESCRIPTOR);
			// A local match is returned directly; any other binder is treated as remote and
			// wrapped in Proxy.
			if (((iin != null) && (iin instanceof IPushService))) {
				return ((IPushService) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
                                  android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
			// Answers the framework's descriptor query with DESCRIPTOR.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerPushCallback: {
				// Checks that the token written by Proxy's writeInterfaceToken matches DESCRIPTOR
				// before reading any arguments.
				data.enforceInterface(DESCRIPTOR);
				IRemoteCallBack _arg0;
				// The callback arrives as a binder and is turned back into an IRemoteCallBack; a
				// null binder yields a null callback.
				_arg0 = (im.kuaipai.top.im.IRemoteCallBack.Stub
						.asInterface(data.readStrongBinder()));
				this.registerPushCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_removePushCallback: {
				data.enforceInterface(DESCRIPTOR);
				IRemoteCallBack _arg0;
				_arg0 = (im.kuaipai.top.im.IRemoteCallBack.Stub
						.asInterface(data.readStrongBinder()));
				this.removePushCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The Proxy sends these exact codes, so their values must stay in step with the switch in
		 * onTransact.
		 */
		static final int TRANSACTION_registerPushCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_removePushCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

		private static class Proxy implements im.kuaipai.top.im.IPushService {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void registerPushCallback(IRemoteCallBack callback)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder, which the Stub side reads back as
					// null.
					_data.writeStrongBinder((((callback != null)) ? (callback
							.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_registerPushCallback,
							_data, _reply, 0);
					// Rethrows any exception the service wrote with writeNoException's
					// counterpart; the finally block always returns both parcels to the pool.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void removePushCallback(IRemoteCallBack callback)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((callback != null)) ? (callback
							.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_removePushCallback,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	public void registerPushCallback(IRemoteCallBack callback)
			throws android.os.RemoteException;

	public void removePushCallback(IRemoteCallBack callback)
			throws android.os.RemoteException;
}
