// Stand-in for the Market billing service: its AIDL interface (com.android.vending, in-app billing v2), minimal, as aidl would generate it.
package com.android.vending.billing;

public interface IMarketBillingService extends android.os.IInterface {
	public static abstract class Stub extends android.os.Binder implements IMarketBillingService {
		private static final java.lang.String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(android.os.IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IMarketBillingService) obj.queryLocalInterface(DESCRIPTOR);
		}

		public android.os.IBinder asBinder() {
			return this;
		}
	}

	public android.os.Bundle sendBillingRequest(android.os.Bundle bundle) throws android.os.RemoteException;
}
