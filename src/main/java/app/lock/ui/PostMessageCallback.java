/*
 * Binder plumbing that turns an IBinder received from a client into a PostMessageCallback. Stub
 * registers itself under the descriptor, so a lookup in the same process finds the stub itself. In
 * any other case asInterface wraps the remote binder in a Proxy. The interface declares no calls
 * of its own, so both sides only carry the binder.
 */
package app.lock.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Client callback binder of the custom-tabs services (TabsService, PostMessageService), under the
 * descriptor "android.support.customtabs.ICustomTabsCallback". The services only pass it along.
 */
public interface PostMessageCallback extends IInterface {

    public abstract static class Stub extends Binder implements PostMessageCallback {
        private static final String DESCRIPTOR = "android.support.customtabs.ICustomTabsCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR, which lets queryLocalInterface return it
            // when the caller and the stub share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the object itself when it lives in this process, else a Proxy
         * holding the binder.
         */
        public static PostMessageCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof PostMessageCallback) {
                return (PostMessageCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements PostMessageCallback {
            /**
             * The remote binder, returned by asBinder so the callback can be passed on or
             * compared.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
