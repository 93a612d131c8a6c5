/*
 * Declares a Binder interface with two message calls and an abstract Stub that unpacks incoming
 * transactions into them. The Stub registers itself under a fixed descriptor string, and each
 * message transaction checks that the caller wrote the same descriptor first. Transaction 2
 * carries a callback binder and an optional Bundle. Transaction 3 also carries a channel string
 * between those two. Subclasses provide postMessage and postMessageWithOrigin, and onTransact
 * calls them on the Binder thread that receives the transaction.
 */
package app.lock.ui;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PostMessageService extends IInterface {
    void postMessage(PostMessageCallback callback, Bundle extras) throws RemoteException;

    void postMessageWithOrigin(PostMessageCallback callback, String channel, Bundle extras) throws RemoteException;

    public abstract static class PostMessageStub extends Binder implements
            PostMessageService {

        public PostMessageStub() {
            // attachInterface makes queryLocalInterface return this object for the descriptor, so
            // callers in the same process get it directly instead of through a proxy.
            attachInterface(this, "android.support.customtabs.IPostMessageService");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean ret;
            switch (code) {
                case 2:  {
                    // enforceInterface throws SecurityException when the token at the head of the
                    // parcel does not match, before any argument is read.
                    data.enforceInterface("android.support.customtabs.IPostMessageService");
                    PostMessageCallback callback = PostMessageCallback.Stub.asInterface(data.readStrongBinder());
                    Bundle extras;
                    // A leading int acts as a presence flag: 0 means the caller sent null, and any
                    // other value means a parceled Bundle follows.
                    if (0 != data.readInt()) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extras = null;
                    }
                    postMessage(callback, extras);
                    // Writes an empty exception header, so the caller's readException returns
                    // normally.
                    reply.writeNoException();
                    ret = true;
                    break;
                }
                case 3: {
                    data.enforceInterface("android.support.customtabs.IPostMessageService");
                    PostMessageCallback callback = PostMessageCallback.Stub.asInterface(data.readStrongBinder());
                    // Reads must follow the order the caller wrote them: binder, string, presence
                    // flag, then Bundle.
                    String channel = data.readString();
                    Bundle extras;
                    if (0 != data.readInt()) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        extras = null;
                    }
                    postMessageWithOrigin(callback, channel, extras);
                    reply.writeNoException();
                    ret = true;
                    break;
                }
                // The standard descriptor query is answered without enforceInterface, because no
                // descriptor token precedes it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("android.support.customtabs.IPostMessageService");
                    ret = true;
                    break;
                }
                // Codes not handled here go to Binder's own onTransact, whose result is returned
                // unchanged.
                default:
                    ret = super.onTransact(code, data, reply, flags);
            }
            return ret;
        }
    }
}
