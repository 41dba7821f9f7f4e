/*
 * Defines a Binder IPC callback with a single one-way onEvent notification, used as the argument
 * type of the remote service's register and unregister calls. The stub's asInterface hands back
 * the in-process object directly or wraps a remote binder in a proxy. The proxy sends onEvent as a
 * transaction with no reply, and onTransact on the receiving side checks the interface token
 * before invoking the subclass's onEvent.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TBRemoteServiceCallback extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class CallbackStub extends Binder implements TBRemoteServiceCallback {
        private static final String DESCRIPTOR = "com.torvedor.talkbox.service.ITBRemoteServiceCallback";
        /**
         * The single transaction code; it must match on both proxy and stub.
         */
        static final int TRANSACTION_onEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub and attach it to the interface.
         */
        public CallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a TBRemoteServiceCallback
         * interface, generating a proxy if needed.
         */
        public static TBRemoteServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof TBRemoteServiceCallback))) {
                return ((TBRemoteServiceCallback) iin);
            }
            return new CallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Proxy class to access the methods of the TBRemoteServiceCallback interface. */
        static class CallbackProxy implements TBRemoteServiceCallback {
            private IBinder remote;

            CallbackProxy(IBinder remote) {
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
            public void onEvent() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply parcel is needed and remote exceptions are not reported back.
                    this.remote.transact(CallbackStub.TRANSACTION_onEvent, data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onEvent: {
                    // enforceInterface rejects parcels whose leading token is not this descriptor,
                    // so a mismatched caller cannot reach onEvent.
                    data.enforceInterface(DESCRIPTOR);
                    // No reply is written, matching the proxy's one-way call that passes a null
                    // reply parcel.
                    this.onEvent();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    public void onEvent() throws RemoteException;
}
