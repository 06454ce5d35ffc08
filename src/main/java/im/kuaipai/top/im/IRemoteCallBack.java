/*
 * Defines the binder interface through which the IM service calls back into the app. Stub is the
 * receiving side: onTransact reads each call's arguments from the Parcel and calls the matching
 * method. Proxy is the sending side: it writes the interface token and the arguments and makes a
 * blocking transact. Both sides must agree on the descriptor, the transaction codes and the order
 * of the arguments.
 */
package im.kuaipai.top.im;

/**
 * The IM service's callback into the app process, registered through IPushService.
 */
public interface IRemoteCallBack extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements
			IRemoteCallBack {
		/**
		 * Written as the first item of every request and checked by enforceInterface; the two
		 * processes must use the same text.
		 */
		private static final java.lang.String DESCRIPTOR = "im.kuaipai.top.im.IRemoteCallBack";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an im.kuaipai.top.im.IRemoteCallBack
		 * interface, generating a proxy if needed.
		 */
		public static IRemoteCallBack asInterface(android.os.IBinder obj) {
			// A null binder gives null, not a proxy.
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = (android.os.IInterface) obj
					.queryLocalInterface(DESCRIPTOR);
			// When the binder lives in this process, the local object is returned, so calls are
			// direct and nothing is parcelled.
			if (((iin != null) && (iin instanceof IRemoteCallBack))) {
				return ((IRemoteCallBack) iin);
			}
			// Otherwise every call goes through a Proxy across the process boundary.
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
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onRemoteMessage: {
				// Throws SecurityException when the Parcel does not begin with this descriptor.
				data.enforceInterface(DESCRIPTOR);
				this.onRemoteMessage(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onOpen: {
				data.enforceInterface(DESCRIPTOR);
				this.onOpen();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onKickout: {
				data.enforceInterface(DESCRIPTOR);
				this.onKickout();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onImConnectFail: {
				data.enforceInterface(DESCRIPTOR);
				this.onImConnectFail();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onClose: {
				data.enforceInterface(DESCRIPTOR);
				// Reads the int first and then the string, the order Proxy.onClose writes them;
				// swapping either side corrupts both values.
				int _arg0 = data.readInt();
				java.lang.String _arg1 = data.readString();
				this.onClose(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not listed here go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * The codes are fixed offsets in this order. Reordering or inserting a method changes the
		 * numbers and breaks calls from a process built with the old order.
		 */
		static final int TRANSACTION_onRemoteMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onOpen = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onKickout = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onImConnectFail = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onClose = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);

		private static class Proxy implements im.kuaipai.top.im.IRemoteCallBack {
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

			/**
			 * Flag 0 makes the transact a blocking two-way call. readException rethrows an
			 * exception the remote side wrote into the reply. The finally block recycles both
			 * Parcels, so a caller must not touch _data afterwards.
			 */
			private void call(int code, android.os.Parcel _data)
					throws android.os.RemoteException {
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * Puts the interface token first, which the receiving Stub's enforceInterface checks
			 * before it reads any argument.
			 */
			private android.os.Parcel start() {
				android.os.Parcel _data = android.os.Parcel.obtain();
				_data.writeInterfaceToken(DESCRIPTOR);
				return _data;
			}

			@Override
			public void onRemoteMessage(java.lang.String message)
					throws android.os.RemoteException {
				android.os.Parcel _data = start();
				_data.writeString(message);
				call(Stub.TRANSACTION_onRemoteMessage, _data);
			}

			@Override
			public void onOpen() throws android.os.RemoteException {
				call(Stub.TRANSACTION_onOpen, start());
			}

			@Override
			public void onKickout() throws android.os.RemoteException {
				call(Stub.TRANSACTION_onKickout, start());
			}

			@Override
			public void onImConnectFail() throws android.os.RemoteException {
				call(Stub.TRANSACTION_onImConnectFail, start());
			}

			@Override
			public void onClose(int code, java.lang.String msg)
					throws android.os.RemoteException {
				// Writes the int and then the string, matching the read order in onTransact.
				android.os.Parcel _data = start();
				_data.writeInt(code);
				_data.writeString(msg);
				call(Stub.TRANSACTION_onClose, _data);
			}
		}
	}

	public void onRemoteMessage(java.lang.String message)
			throws android.os.RemoteException;

	public void onOpen() throws android.os.RemoteException;

	public void onKickout() throws android.os.RemoteException;

	public void onImConnectFail() throws android.os.RemoteException;

	public void onClose(int code, java.lang.String msg)
			throws android.os.RemoteException;
}
