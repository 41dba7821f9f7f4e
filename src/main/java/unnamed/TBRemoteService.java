/*
 * Defines a Binder IPC contract for registering and unregistering callback objects, and for
 * sending a query that returns a flag plus an array of strings. Callers obtain an implementation
 * through the stub's asInterface. It yields either the in-process object or a proxy that marshals
 * each call into a Parcel. The proxy writes the interface token first, then the arguments;
 * onTransact on the receiving stub reads them back in the same order before calling the abstract
 * methods a subclass supplies. Reply parcels carry the exception status first, then any results.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TBRemoteService extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class RemoteServiceStub extends Binder implements
			TBRemoteService {
		private static final String DESCRIPTOR = "com.torvedor.talkbox.service.ITBRemoteService";
		/**
		 * Transaction codes are offsets from FIRST_CALL_TRANSACTION; proxy and stub must agree on
		 * them, so reordering would route calls to the wrong method.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_query = (IBinder.FIRST_CALL_TRANSACTION + 2);

		/**
		 * Construct the stub and attach it to the interface.
		 */
		public RemoteServiceStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into a TBRemoteService interface,
		 * generating a proxy if needed.
		 */
		public static TBRemoteService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface returns the attached object only when the binder lives in this
			// process, letting calls skip Parcel marshalling.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof TBRemoteService))) {
				return ((TBRemoteService) iin);
			}
			return new RemoteServiceProxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/** Proxy class to access the methods of the TBRemoteService interface. */
		static class RemoteServiceProxy implements TBRemoteService {
			private IBinder remote;

			RemoteServiceProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void registerCallback(TBRemoteServiceCallback session)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A null session is sent as a null binder, which the stub's asInterface turns
					// back into null.
					data.writeStrongBinder((session != null) ? session
							.asBinder() : null);
					this.remote.transact(
							RemoteServiceStub.TRANSACTION_registerCallback,
							data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void unregisterCallback(TBRemoteServiceCallback session)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder((session != null) ? session
							.asBinder() : null);
					this.remote.transact(
							RemoteServiceStub.TRANSACTION_unregisterCallback,
							data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean query(String msg, String uuid, String[] feedback)
					throws RemoteException {
				boolean res = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(msg);
					data.writeString(uuid);
					// Only the array length travels outbound, with -1 meaning null; the contents
					// are filled by the remote side and returned in the reply.
					if ((feedback == null)) {
						data.writeInt(-1);
					} else {
						data.writeInt(feedback.length);
					}

					this.remote
							.transact(RemoteServiceStub.TRANSACTION_query,
									data, reply, 0);
					reply.readException();
					// Reads follow the stub's write order: exception status, then the boolean as
					// an int (nonzero is true), then the string array copied into the caller's
					// feedback array.
					res = (0 != reply.readInt());
					reply.readStringArray(feedback);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				this.registerCallback(TBRemoteServiceCallback.CallbackStub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				this.unregisterCallback(TBRemoteServiceCallback.CallbackStub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_query: {
				data.enforceInterface(DESCRIPTOR);
				String msg = data.readString();
				String uuid = data.readString();
				int feedbackLength = data.readInt();
				// Recreates an empty array of the requested length so the implementation can fill
				// it; for example a length of 3 yields three null slots, and -1 yields null.
				String[] feedback = ((feedbackLength < 0) ? null : new String[feedbackLength]);
				boolean result = this.query(msg, uuid, feedback);
				reply.writeNoException();
				reply.writeInt((result ? 1 : 0));
				reply.writeStringArray(feedback);
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	public void registerCallback(TBRemoteServiceCallback session)
			throws RemoteException;

	public void unregisterCallback(TBRemoteServiceCallback session)
			throws RemoteException;

	public boolean query(String msg, String uuid, String[] feedback)
			throws RemoteException;
}
