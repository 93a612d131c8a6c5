/*
 * Declares a Binder interface with seven calls and its hand-written marshalling: Stub receives
 * transactions in the serving process and dispatches them to abstract methods, and Stub.Proxy
 * packs the same calls into Parcels on the calling side. Both sides must agree on each transaction
 * code and on the order in which fields are written: the interface token, then the arguments, with
 * each nullable Bundle or Uri preceded by an int flag, 1 when present and 0 when null. Replies
 * carry the exception header first and then the result, with booleans sent as ints. asInterface
 * gives a caller either the local object or a Proxy.
 */
package app.lock.ui;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Each method may throw RemoteException when the call crosses processes.
 */
public interface TabsService extends IInterface {
    int postMessage(PostMessageCallback callback, String message, Bundle extras) throws RemoteException;

    boolean newSession(PostMessageCallback callback) throws RemoteException;

    boolean requestPostMessageChannel(PostMessageCallback callback, Uri sourceOrigin) throws RemoteException;

    boolean mayLaunchUrl(PostMessageCallback callback, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) throws RemoteException;

    boolean updateVisuals(PostMessageCallback callback, Bundle bundle) throws RemoteException;

    Bundle extraCommand(String commandName, Bundle args) throws RemoteException;

    boolean warmup(long flags) throws RemoteException;

    /**
     * Serving side: subclasses implement the seven methods, and the constructor registers this
     * object under the descriptor so queryLocalInterface finds it from the same process.
     */
    public abstract static class Stub extends Binder implements TabsService {
        public Stub() {
            this.attachInterface(this, "android.support.customtabs.ICustomTabsService");
        }

        /**
         * A null binder gives null. A binder living in this process yields the Stub itself, so
         * calls skip parceling; any other binder is wrapped in a Proxy that sends transactions.
         */
        public static TabsService asInterface(IBinder binder) {
            TabsService service;
            if (binder == null) {
                service = null;
            } else {
                IInterface local = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
                if ((local == null) || !(local instanceof TabsService)) {
                    service = new TabsService.Stub.Proxy(binder);
                } else {
                    service = ((TabsService) local);
                }
            }

            return service;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled = true;
            switch (code) {
                case 2: {
                    // enforceInterface throws a SecurityException when the token at the head of
                    // the parcel does not match the descriptor, so a call meant for another
                    // interface is refused.
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    boolean result = this.warmup(data.readLong());
                    reply.writeNoException();
                    // Booleans go back as 1 or 0; the Proxy treats any nonzero int as true.
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case 3: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    // The callback arrives as a binder and is turned into a PostMessageCallback by
                    // that type's own Stub.asInterface.
                    boolean result = this.newSession(PostMessageCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case 4: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    PostMessageCallback callback = PostMessageCallback.Stub.asInterface(data.readStrongBinder());
                    // Each nullable Parcelable is read only after its presence flag; a 0 flag
                    // yields null and consumes nothing more.
                    Uri url = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;

                    // The list is read last because the Proxy writes it last, with writeTypedList.
                    boolean result = this.mayLaunchUrl(callback, url, extras, data.createTypedArrayList(Bundle.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case 5: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    Bundle result = this.extraCommand(data.readString(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    // A null Bundle result is sent as flag 0 alone; otherwise flag 1 is followed
                    // by the Bundle, written with the return-value flag.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }

                    break;
                }
                case 6: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    PostMessageCallback callback = PostMessageCallback.Stub.asInterface(data.readStrongBinder());
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    boolean result = this.updateVisuals(callback, bundle);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case 7: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    PostMessageCallback callback = PostMessageCallback.Stub.asInterface(data.readStrongBinder());
                    Uri origin = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    boolean result = this.requestPostMessageChannel(callback, origin);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case 8: {
                    data.enforceInterface("android.support.customtabs.ICustomTabsService");
                    PostMessageCallback callback = PostMessageCallback.Stub.asInterface(data.readStrongBinder());
                    String message = data.readString();
                    Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    int result = this.postMessage(callback, message, extras);
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
                // Answers the standard descriptor query with the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("android.support.customtabs.ICustomTabsService");
                    break;
                }
                default: {
                    // Codes not listed go to Binder's own handling, whose result tells the caller
                    // whether the code was understood.
                    handled = super.onTransact(code, data, reply, flags);
                    break;
                }
            }

            return handled;
        }

        /**
         * Client side: holds the remote binder and turns each method into a transact with the
         * matching code.
         */
        static class Proxy implements TabsService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public int postMessage(PostMessageCallback callback, String message, Bundle extras) throws RemoteException {
                int result = 0;
                // Parcels come from the pool and are recycled in finally, so they are returned
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // A null callback is sent as a null binder.
                    IBinder binder = callback != null ? callback.asBinder() : null;
                    data.writeStrongBinder(binder);
                    data.writeString(message);
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.mRemote.transact(8, data, reply, 0);
                    // readException rethrows an exception that the remote side reported, before
                    // any result is read.
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public boolean mayLaunchUrl(PostMessageCallback callback, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) throws RemoteException {
                // The starting true is replaced by the reply: a 0 int makes the result false, any
                // other value keeps it true.
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    IBinder binder = callback == null ? null : callback.asBinder();
                    data.writeStrongBinder(binder);
                    if (url != null) {
                        data.writeInt(1);
                        url.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // writeTypedList writes a count, -1 for a null list, then each Bundle;
                    // onTransact rebuilds it with createTypedArrayList.
                    data.writeTypedList(otherLikelyBundles);
                    // Flag 0 makes the call synchronous, so transact waits for the reply before it
                    // is read.
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public Bundle extraCommand(String commandName, Bundle args) throws RemoteException {
                Bundle result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeString(commandName);
                    if (args != null) {
                        data.writeInt(1);
                        args.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    // A 1 flag means a Bundle follows in the reply; 0 gives null.
                    result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public boolean updateVisuals(PostMessageCallback callback, Bundle bundle) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    IBinder binder = callback == null ? null : callback.asBinder();
                    data.writeStrongBinder(binder);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public boolean requestPostMessageChannel(PostMessageCallback callback, Uri sourceOrigin) throws RemoteException {
                boolean result = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    IBinder binder = callback == null ? null : callback.asBinder();
                    data.writeStrongBinder(binder);
                    if (sourceOrigin != null) {
                        data.writeInt(1);
                        sourceOrigin.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() == 0) {
                        result = false;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public boolean newSession(PostMessageCallback callback) throws RemoteException {
                // Starts false and turns true only on a nonzero reply.
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    IBinder binder = callback == null ? null : callback.asBinder();
                    data.writeStrongBinder(binder);
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public boolean warmup(long flags) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeLong(flags);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
