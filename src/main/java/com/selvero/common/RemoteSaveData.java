/*
 * Forwards integer saves to a system service looked up once by name when the class loads.
 */
package com.selvero.common;

import android.os.RemoteException;
import android.os.ServiceManager;

import savedata.ipc.SaveDataService;

public class RemoteSaveData {
	private static SaveDataService service = null;
	static
	{
		if(service == null)
		{
			service = SaveDataService.Stub.asInterface(ServiceManager.getService("savedataservice"));
		}
	}
	
	public static void save(String key, int value)
	{
		try {
			// If the lookup returned null, saves are dropped. RemoteException is only printed.
			if(service != null) service.saveValue(key, value);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
