/*
 * Compile stand-in: the phone's framework IPowerManager has setHardBacklightBrightness, the
 * android-all one does not. Only what PortalService calls; at run time Robolectric loads
 * android-all's IPowerManager in its place.
 */
package android.os;

public interface IPowerManager extends IInterface {
    void setHardBacklightBrightness(boolean userid, int brightness) throws RemoteException;

    abstract class Stub extends Binder implements IPowerManager {
        public static IPowerManager asInterface(IBinder obj) {
            // Gives null for a remote binder; AIDL's version returns a Proxy.
            return obj == null ? null
                    : (IPowerManager) obj.queryLocalInterface("android.os.IPowerManager");
        }
    }
}
