/*
 * Binder IPC contract with a single call that sends a path and an int to another component.
 * Stub.asInterface hands back the local implementation when one is registered under the descriptor
 * in this process. Otherwise it returns a Proxy that marshals the arguments into a Parcel and
 * transacts.
 */
package savedata.ipc;

import android.os.RemoteException;

public interface SaveDataService extends android.os.IInterface {

    void saveValue(String path, int value) throws RemoteException;

    abstract class Stub extends android.os.Binder implements SaveDataService {

        public static SaveDataService asInterface(android.os.IBinder iBinder) {
            // A null binder gives a null interface rather than a proxy.
            if (iBinder == null)
                return null;
            android.os.IInterface iInterface = iBinder.queryLocalInterface("com.selvero.savedata.ISaveDataService");
            if (((iInterface) != null) && (iInterface instanceof SaveDataService))
                return ((SaveDataService) (iInterface));
            return new SaveDataService.Stub.Proxy(iBinder);
        }

        private static class Proxy implements savedata.ipc.SaveDataService {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder iBinder) {
                mRemote = iBinder;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void saveValue(java.lang.String path, int value) throws android.os.RemoteException {
                // Both parcels come from the pool and go back in finally, even when transact or
                // readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.selvero.savedata.ISaveDataService");
                    _data.writeString(path);
                    // The order is token, then path, then value, and the receiving side must read
                    // them in this order.
                    _data.writeInt(value);
                    mRemote.transact(Stub.TRANSACTION_saveValue, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        static final int TRANSACTION_saveValue = (android.os.IBinder.FIRST_CALL_TRANSACTION + 58);

    }

}
