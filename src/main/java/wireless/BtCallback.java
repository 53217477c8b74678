/*
 * Carries Bluetooth events from a service back to its client over Binder: a phone's connection and
 * disconnection with its address, name and UUIDs, RFCOMM link changes, received bytes, a
 * discoverable period and a generic event. asInterface gives the same-process implementation or a
 * Proxy, which writes the interface token and the arguments in parameter order and makes a
 * blocking two-way call. The stub checks the token, reads the arguments back in that order, runs
 * the matching method and replies with a no-exception status, as none of them returns a value.
 * Both sides rely on the same transaction codes.
 */
package wireless;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Events a BT backend service reports to WirelessManager.
 */
public interface BtCallback extends android.os.IInterface {

    void onBtEvent() throws RemoteException;

    void onBtDisconnected(String btMac, String name) throws RemoteException;

    void onGetData(byte[] recvData) throws RemoteException;

    void onRfcommConnected(String mac, String name, boolean conned) throws RemoteException;

    void onBtConnected(String btMac, String btName, String[] uuids, boolean justNow) throws RemoteException;

    void onDiscoverable(int timeOutSec) throws RemoteException;

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

    /**
     * Receivers extend this class; the constructor's attachInterface lets asInterface in the same
     * process return the receiver itself.
     */
    abstract class BtOptCallbackStub extends android.os.Binder implements BtCallback {
        static final String DESCRIPTOR = "wireless.BtCallback";

        public BtOptCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static BtCallback asInterface(IBinder iBinder) {
            if (iBinder == null)
                return null;
            android.os.IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof BtCallback)
                return (BtCallback) iInterface;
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
            // The range test assumes the codes form one unbroken run from TRANSACTION_onBtEvent to
            // TRANSACTION_basicTypes; codes outside it go to Binder's default handling.
            if (code < TRANSACTION_onBtEvent || code > TRANSACTION_basicTypes)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onBtEvent:
                    onBtEvent();
                    break;
                case TRANSACTION_onBtDisconnected:
                    // Arguments are evaluated left to right, so the first string read is btMac and
                    // the second name.
                    onBtDisconnected(data.readString(), data.readString());
                    break;
                case TRANSACTION_onGetData:
                    // createByteArray returns a new array holding the bytes the proxy wrote with
                    // writeByteArray.
                    onGetData(data.createByteArray());
                    break;
                case TRANSACTION_onRfcommConnected:
                    // The boolean is read as an int, nonzero meaning true, matching the 1 or 0 the
                    // proxy writes after the two strings.
                    onRfcommConnected(data.readString(), data.readString(), data.readInt() != 0);
                    break;
                case TRANSACTION_onBtConnected:
                    // Reads mirror the proxy's writes: address, name, the UUID array, then justNow
                    // as an int.
                    onBtConnected(data.readString(), data.readString(), data.createStringArray(), data.readInt() != 0);
                    break;
                case TRANSACTION_onDiscoverable:
                    onDiscoverable(data.readInt());
                    break;
                case TRANSACTION_basicTypes:
                    basicTypes(data.readInt(), data.readLong(), data.readInt() != 0, data.readFloat(),
                            data.readDouble(), data.readString());
                    break;
            }
            // A single status reply serves every case, since all the methods are void.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements BtCallback {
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
             * Flag 0 makes the call two-way, so the sender waits until the receiver's method has
             * run; readException rethrows a reported error and the finally block recycles both
             * parcels either way.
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
            public void onBtEvent() throws RemoteException {
                call(TRANSACTION_onBtEvent, obtain());
            }

            @Override
            public void onBtDisconnected(String btMac, String name) throws RemoteException {
                Parcel data = obtain();
                data.writeString(btMac);
                data.writeString(name);
                call(TRANSACTION_onBtDisconnected, data);
            }

            @Override
            public void onGetData(byte[] recvData) throws RemoteException {
                Parcel data = obtain();
                data.writeByteArray(recvData);
                call(TRANSACTION_onGetData, data);
            }

            @Override
            public void onRfcommConnected(String mac, String name, boolean conned) throws RemoteException {
                Parcel data = obtain();
                data.writeString(mac);
                data.writeString(name);
                // conned goes out as 1 or 0 for the stub's readInt() != 0.
                data.writeInt(conned ? 1 : 0);
                call(TRANSACTION_onRfcommConnected, data);
            }

            @Override
            public void onBtConnected(String btMac, String btName, String[] uuids, boolean justNow) throws RemoteException {
                Parcel data = obtain();
                data.writeString(btMac);
                data.writeString(btName);
                // writeStringArray sends the array with its length so createStringArray on the
                // stub side can rebuild it.
                data.writeStringArray(uuids);
                data.writeInt(justNow ? 1 : 0);
                call(TRANSACTION_onBtConnected, data);
            }

            @Override
            public void onDiscoverable(int timeOutSec) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(timeOutSec);
                call(TRANSACTION_onDiscoverable, data);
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
         * Each code is FIRST_CALL_TRANSACTION plus the method's position in the list; sender and
         * receiver must be built with the same numbering.
         */
        static final int TRANSACTION_onBtEvent = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onBtDisconnected = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onGetData = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onRfcommConnected = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onBtConnected = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onDiscoverable = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_basicTypes = IBinder.FIRST_CALL_TRANSACTION + 6;
    }
}
