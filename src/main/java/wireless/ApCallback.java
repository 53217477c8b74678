/*
 * Carries access point events between processes over Binder: the access point's name and password,
 * its stop, and a failed open. asInterface gives either the same-process implementation or a Proxy
 * that writes the interface token, the arguments in parameter order and a transaction code, then
 * blocks on a two-way call. The stub checks the token, reads the arguments back in the same order,
 * calls the matching method and answers with a no-exception status; no method returns a value.
 */
package wireless;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Events APService reports to WirelessManager.
 */
public interface ApCallback extends android.os.IInterface {

    void onApInfo(String ssid, String pwd) throws RemoteException;

    void onApStopped() throws RemoteException;

    void onApOpenFailed() throws RemoteException;

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

    /**
     * Implementations extend this class; the constructor registers the object under DESCRIPTOR so
     * a same-process asInterface returns it directly.
     */
    abstract class ApCallbackStub extends android.os.Binder implements ApCallback {
        static final String DESCRIPTOR = "wireless.ApCallback";

        public ApCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ApCallback asInterface(IBinder iBinder) {
            if (iBinder == null)
                return null;
            android.os.IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof ApCallback)
                return (ApCallback) iInterface;
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the contiguous block from TRANSACTION_onApInfo to
            // TRANSACTION_basicTypes are left to Binder's default handling.
            if (code < TRANSACTION_onApInfo || code > TRANSACTION_basicTypes)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onApInfo:
                    // Java evaluates arguments left to right, so the first string read is ssid and
                    // the second pwd, matching the proxy's write order.
                    onApInfo(data.readString(), data.readString());
                    break;
                case TRANSACTION_onApStopped:
                    onApStopped();
                    break;
                case TRANSACTION_onApOpenFailed:
                    onApOpenFailed();
                    break;
                case TRANSACTION_basicTypes:
                    // The boolean travels as an int, 1 or 0, and any nonzero value reads as true;
                    // the reads follow the proxy's write order exactly.
                    basicTypes(data.readInt(), data.readLong(), data.readInt() != 0, data.readFloat(),
                            data.readDouble(), data.readString());
                    break;
            }
            // Written once after the switch, since every method here returns void.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ApCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Flag 0 makes the call two-way, so the caller waits until the receiver's method has
             * run; readException rethrows an error it reported, and both parcels are recycled
             * whether or not that happens.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onApInfo(String ssid, String pwd) throws RemoteException {
                Parcel data = obtain();
                data.writeString(ssid);
                data.writeString(pwd);
                call(TRANSACTION_onApInfo, data);
            }

            @Override
            public void onApStopped() throws RemoteException {
                call(TRANSACTION_onApStopped, obtain());
            }

            @Override
            public void onApOpenFailed() throws RemoteException {
                call(TRANSACTION_onApOpenFailed, obtain());
            }

            @Override
            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(anInt);
                data.writeLong(aLong);
                // Booleans are sent as 1 or 0 because the stub decodes them with readInt() != 0.
                data.writeInt(aBoolean ? 1 : 0);
                data.writeFloat(aFloat);
                data.writeDouble(aDouble);
                data.writeString(aString);
                call(TRANSACTION_basicTypes, data);
            }
        }

        /**
         * Transaction codes follow method order from FIRST_CALL_TRANSACTION; the stub's range
         * check depends on them staying consecutive.
         */
        static final int TRANSACTION_onApInfo = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onApStopped = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onApOpenFailed = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_basicTypes = IBinder.FIRST_CALL_TRANSACTION + 3;
    }
}
