/*
 * Lets a client call a remote Bluetooth service over Binder, and lets a local object serve the
 * same calls. A caller turns the service binder into a BtRemoteService with asInterface, which
 * gives either the same-process object itself or a Proxy. The Proxy packs each call into a Parcel
 * behind the interface token and sends it under a transaction code. The stub's onTransact checks
 * the token, picks the method by code and writes a no-exception status followed by any result.
 * Both sides must write and read each call's values in the same order and agree on the codes at
 * the bottom of the stub.
 */
package vendor.bt.remote;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The Microntek head unit's BT service (android.microntek.mtcser/.BlueToothService), as the
 * Microntek backend BtOptService uses it.
 */
public interface BtRemoteService extends android.os.IInterface {

    void sendRequest(String request) throws RemoteException;

    void refreshState() throws RemoteException;

    /**
     * 1 or more while a phone is connected.
     */
    byte getConnectState() throws RemoteException;

    String getNowDeviceName() throws RemoteException;

    /**
     * The phone's 48-bit MAC address as a number.
     */
    long getNowDeviceAddress() throws RemoteException;

    List<String> getNowDeviceUuids() throws RemoteException;

    /**
     * Base for a local implementation; attaching the descriptor in the constructor is what lets
     * asInterface in the same process return the object itself instead of a proxy.
     */
    abstract class BtRemoteServiceStub extends android.os.Binder implements BtRemoteService {
        static final String DESCRIPTOR = "vendor.bt.remote.BtRemoteService";

        public BtRemoteServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; otherwise queryLocalInterface finds an object registered
         * under DESCRIPTOR in this process, and any other binder, such as one from another
         * process, is wrapped in a new Proxy.
         */
        public static BtRemoteService asInterface(IBinder iBinder) {
            if (iBinder == null)
                return null;
            android.os.IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof BtRemoteService)
                return (BtRemoteService) iInterface;
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered with the descriptor so callers can ask which
            // interface this binder implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // The range test works only because the codes run in one unbroken block from
            // TRANSACTION_sendRequest to TRANSACTION_getNowDeviceUuids; a method added at the end
            // must become the new upper bound.
            if (code < TRANSACTION_sendRequest || code > TRANSACTION_getNowDeviceUuids)
                return super.onTransact(code, data, reply, flags);
            // Rejects a call whose parcel does not start with the token Proxy.obtain writes.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_sendRequest:
                    sendRequest(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_refreshState:
                    refreshState();
                    reply.writeNoException();
                    break;
                case TRANSACTION_getConnectState: {
                    byte result = getConnectState();
                    // The status goes before the result, since the proxy calls readException
                    // before reading any value.
                    reply.writeNoException();
                    reply.writeByte(result);
                    break;
                }
                case TRANSACTION_getNowDeviceName: {
                    String result = getNowDeviceName();
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_getNowDeviceAddress: {
                    long result = getNowDeviceAddress();
                    reply.writeNoException();
                    reply.writeLong(result);
                    break;
                }
                case TRANSACTION_getNowDeviceUuids: {
                    List<String> result = getNowDeviceUuids();
                    reply.writeNoException();
                    // The list comes back on the proxy side as a new ArrayList built by
                    // createStringArrayList.
                    reply.writeStringList(result);
                    break;
                }
            }
            return true;
        }

        /**
         * Client side for a binder in another process; each method builds a parcel, makes a
         * blocking call, reads the result in the order the stub wrote it, then recycles the reply.
         */
        private static class Proxy implements BtRemoteService {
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
                // Every request starts with this token so the stub's enforceInterface accepts it.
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
                    // readException rethrows an exception the service reported in the reply.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here because no caller will receive it;
                    // data is recycled on every path by the finally block.
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void sendRequest(String request) throws RemoteException {
                Parcel data = obtain();
                data.writeString(request);
                call(TRANSACTION_sendRequest, data).recycle();
            }

            @Override
            public void refreshState() throws RemoteException {
                call(TRANSACTION_refreshState, obtain()).recycle();
            }

            @Override
            public byte getConnectState() throws RemoteException {
                Parcel reply = call(TRANSACTION_getConnectState, obtain());
                byte result = reply.readByte();
                reply.recycle();
                return result;
            }

            @Override
            public String getNowDeviceName() throws RemoteException {
                Parcel reply = call(TRANSACTION_getNowDeviceName, obtain());
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public long getNowDeviceAddress() throws RemoteException {
                Parcel reply = call(TRANSACTION_getNowDeviceAddress, obtain());
                long result = reply.readLong();
                reply.recycle();
                return result;
            }

            @Override
            public List<String> getNowDeviceUuids() throws RemoteException {
                Parcel reply = call(TRANSACTION_getNowDeviceUuids, obtain());
                List<String> result = reply.createStringArrayList();
                reply.recycle();
                return result;
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and go up by one in method order; both processes
         * must use the same numbers, so reordering them changes which method a call reaches.
         */
        static final int TRANSACTION_sendRequest = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_refreshState = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getConnectState = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getNowDeviceName = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getNowDeviceAddress = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getNowDeviceUuids = IBinder.FIRST_CALL_TRANSACTION + 5;
    }
}
