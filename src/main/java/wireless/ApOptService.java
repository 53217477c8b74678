/*
 * Lets a client start and stop a Wi-Fi access point in a service over Binder and hand that service
 * a callback for its events. asInterface returns the same-process implementation or a Proxy; the
 * Proxy writes the interface token and arguments, makes a blocking two-way call and discards the
 * reply after checking it for an exception. The stub checks the token, dispatches by transaction
 * code and answers each handled call with a no-exception status, as no method returns a value.
 * registerCallback sends a binder, which the receiving side turns into an ApCallback.
 */
package wireless;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder API of APService, which opens the Wi-Fi access point for wireless CarPlay.
 */
public interface ApOptService extends android.os.IInterface {

    void startAp() throws RemoteException;

    void stopAp() throws RemoteException;

    void registerCallback(ApCallback cb) throws RemoteException;

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

    /**
     * Service implementations extend this class; attachInterface lets a same-process asInterface
     * hand back the object instead of a proxy.
     */
    abstract class ApOptServiceStub extends android.os.Binder implements ApOptService {
        static final String DESCRIPTOR = "wireless.ApOptService";

        public ApOptServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ApOptService asInterface(IBinder iBinder) {
            if (iBinder == null)
                return null;
            android.os.IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof ApOptService)
                return (ApOptService) iInterface;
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
            // Only the consecutive codes from TRANSACTION_startAp to TRANSACTION_basicTypes are
            // handled here; others go to Binder's default handling.
            if (code < TRANSACTION_startAp || code > TRANSACTION_basicTypes)
                return super.onTransact(code, data, reply, flags);
            // Rejects a parcel that does not begin with this descriptor's token.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_startAp:
                    startAp();
                    break;
                case TRANSACTION_stopAp:
                    stopAp();
                    break;
                case TRANSACTION_registerCallback:
                    // The binder is wrapped through ApCallbackStub.asInterface, so a null binder
                    // arrives as a null callback and a same-process callback arrives as the object
                    // itself.
                    registerCallback(ApCallback.ApCallbackStub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_basicTypes:
                    basicTypes(data.readInt(), data.readLong(), data.readInt() != 0, data.readFloat(),
                            data.readDouble(), data.readString());
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ApOptService {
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
             * Flag 0 makes this a two-way call that blocks until the service returns; any
             * exception it reported is rethrown by readException, and both parcels are recycled
             * either way.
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
            public void startAp() throws RemoteException {
                call(TRANSACTION_startAp, obtain());
            }

            @Override
            public void stopAp() throws RemoteException {
                call(TRANSACTION_stopAp, obtain());
            }

            @Override
            public void registerCallback(ApCallback cb) throws RemoteException {
                Parcel data = obtain();
                // A null callback is sent as a null binder rather than failing on asBinder.
                data.writeStrongBinder(cb == null ? null : cb.asBinder());
                call(TRANSACTION_registerCallback, data);
            }

            @Override
            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(anInt);
                data.writeLong(aLong);
                data.writeInt(aBoolean ? 1 : 0);
                data.writeFloat(aFloat);
                data.writeDouble(aDouble);
                data.writeString(aString);
                call(TRANSACTION_basicTypes, data);
            }
        }

        /**
         * Codes are FIRST_CALL_TRANSACTION plus the method's position; changing the order on one
         * side alone would route calls to the wrong method.
         */
        static final int TRANSACTION_startAp = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stopAp = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_basicTypes = IBinder.FIRST_CALL_TRANSACTION + 3;
    }
}
