/*
 * Lets a client drive a Bluetooth service over Binder: register a callback, ask for the connected
 * phone, make the adapter discoverable, open an RFCOMM link to an address, call stopConnect or
 * disconnect, send bytes, and read or set the adapter's address, state and name. asInterface
 * returns the same-process implementation or a Proxy that writes the interface token and
 * arguments, makes a blocking two-way call and reads any result after checking the reply for an
 * exception. The stub checks the token and dispatches by transaction code; calls with a result
 * write the status and value themselves and return, while void calls fall through to one shared
 * status write. Booleans travel as ints, 1 or 0, on both sides.
 */
package wireless;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder API of a BT backend service (bound by WirelessManager, action chosen by channel).
 */
public interface BtOptService extends android.os.IInterface {

    void registerCallback(BtCallback cb) throws RemoteException;

    /**
     * Reports the currently connected phone, if any, through the callback.
     */
    void scanNow() throws RemoteException;

    int makeDiscoverable() throws RemoteException;

    boolean stopConnect() throws RemoteException;

    boolean disconnect(String mac) throws RemoteException;

    boolean connectRfcomm(String mac, String uuid) throws RemoteException;

    boolean sendData(byte[] data) throws RemoteException;

    String getLocalBtMac() throws RemoteException;

    boolean getIfBtEnable() throws RemoteException;

    void enableAdapter() throws RemoteException;

    void setBtName(String name) throws RemoteException;

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

    /**
     * Service implementations extend this class; registering under DESCRIPTOR in the constructor
     * is what makes a same-process asInterface return the object itself.
     */
    abstract class ApiStub extends android.os.Binder implements BtOptService {
        static final String DESCRIPTOR = "wireless.BtOptService";

        public ApiStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and otherwise the local object or a proxy.
         */
        public static BtOptService asInterface(IBinder iBinder) {
            if (iBinder == null)
                return null;
            android.os.IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof BtOptService)
                return (BtOptService) iInterface;
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Lets a caller ask which interface this binder serves by replying with the
            // descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the unbroken run from TRANSACTION_registerCallback to
            // TRANSACTION_basicTypes go to Binder's default handling; a new method must extend
            // this bound.
            if (code < TRANSACTION_registerCallback || code > TRANSACTION_basicTypes)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_registerCallback:
                    // The binder is wrapped through BtOptCallbackStub.asInterface, so a null
                    // binder reaches registerCallback as null and a same-process callback as the
                    // object itself.
                    registerCallback(BtCallback.BtOptCallbackStub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_scanNow:
                    scanNow();
                    break;
                case TRANSACTION_makeDiscoverable: {
                    int result = makeDiscoverable();
                    reply.writeNoException();
                    reply.writeInt(result);
                    // Returning here, instead of breaking, keeps the shared status write after the
                    // switch from adding a second status behind the result.
                    return true;
                }
                case TRANSACTION_stopConnect:
                    // Each boolean case returns the true from writeBoolean, so the status and
                    // result are written once and the trailing write is skipped.
                    return writeBoolean(reply, stopConnect());
                case TRANSACTION_disconnect:
                    return writeBoolean(reply, disconnect(data.readString()));
                case TRANSACTION_connectRfcomm:
                    // Strings are read left to right, so mac comes first and uuid second, as the
                    // proxy writes them.
                    return writeBoolean(reply, connectRfcomm(data.readString(), data.readString()));
                case TRANSACTION_sendData:
                    // createByteArray returns a new array with the bytes the proxy wrote through
                    // writeByteArray.
                    return writeBoolean(reply, sendData(data.createByteArray()));
                case TRANSACTION_getLocalBtMac: {
                    String result = getLocalBtMac();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getIfBtEnable:
                    return writeBoolean(reply, getIfBtEnable());
                case TRANSACTION_enableAdapter:
                    enableAdapter();
                    break;
                case TRANSACTION_setBtName:
                    setBtName(data.readString());
                    break;
                case TRANSACTION_basicTypes:
                    basicTypes(data.readInt(), data.readLong(), data.readInt() != 0, data.readFloat(),
                            data.readDouble(), data.readString());
                    break;
            }
            // Reached only by the void cases, which break out of the switch.
            reply.writeNoException();
            return true;
        }

        /**
         * Encodes the result as 1 or 0 after the status; callBoolean on the proxy side decodes it
         * with readInt() != 0.
         */
        private static boolean writeBoolean(Parcel reply, boolean result) {
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        /**
         * Cross-process side of the interface; each method builds its parcel, goes through call or
         * callBoolean, and reads results in the order the stub wrote them.
         */
        private static class Proxy implements BtOptService {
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
                // Each request starts with this token for the stub's enforceInterface check.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Makes the blocking two-way call and recycles data; the caller reads and recycles the
             * returned reply.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // If the transaction or readException throws, no caller receives the reply, so
                    // it is recycled here; the finally block recycles data on every path.
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Two-way call for methods returning boolean: reads the int the stub's writeBoolean
             * put after the status, treating any nonzero value as true, then recycles the reply.
             */
            private boolean callBoolean(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void registerCallback(BtCallback cb) throws RemoteException {
                Parcel data = obtain();
                // A null callback is sent as a null binder.
                data.writeStrongBinder(cb == null ? null : cb.asBinder());
                // Void calls still receive a reply from call and must recycle it.
                call(TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public void scanNow() throws RemoteException {
                call(TRANSACTION_scanNow, obtain()).recycle();
            }

            @Override
            public int makeDiscoverable() throws RemoteException {
                Parcel reply = call(TRANSACTION_makeDiscoverable, obtain());
                // The int follows the status in the reply, so it is read only after call's
                // readException has passed.
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override
            public boolean stopConnect() throws RemoteException {
                return callBoolean(TRANSACTION_stopConnect, obtain());
            }

            @Override
            public boolean disconnect(String mac) throws RemoteException {
                Parcel data = obtain();
                data.writeString(mac);
                return callBoolean(TRANSACTION_disconnect, data);
            }

            @Override
            public boolean connectRfcomm(String mac, String uuid) throws RemoteException {
                Parcel data = obtain();
                data.writeString(mac);
                data.writeString(uuid);
                return callBoolean(TRANSACTION_connectRfcomm, data);
            }

            @Override
            public boolean sendData(byte[] buf) throws RemoteException {
                Parcel data = obtain();
                data.writeByteArray(buf);
                return callBoolean(TRANSACTION_sendData, data);
            }

            @Override
            public String getLocalBtMac() throws RemoteException {
                Parcel reply = call(TRANSACTION_getLocalBtMac, obtain());
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public boolean getIfBtEnable() throws RemoteException {
                return callBoolean(TRANSACTION_getIfBtEnable, obtain());
            }

            @Override
            public void enableAdapter() throws RemoteException {
                call(TRANSACTION_enableAdapter, obtain()).recycle();
            }

            @Override
            public void setBtName(String name) throws RemoteException {
                Parcel data = obtain();
                data.writeString(name);
                call(TRANSACTION_setBtName, data).recycle();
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
                call(TRANSACTION_basicTypes, data).recycle();
            }
        }

        /**
         * Codes are FIRST_CALL_TRANSACTION plus each method's position; the stub's range check and
         * dispatch, and any process talking to this service, depend on this exact numbering.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_scanNow = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_makeDiscoverable = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stopConnect = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_connectRfcomm = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_sendData = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getLocalBtMac = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getIfBtEnable = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_enableAdapter = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setBtName = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_basicTypes = IBinder.FIRST_CALL_TRANSACTION + 11;
    }
}
