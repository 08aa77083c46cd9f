/*
 * Wraps a service in a Binder through a WeakReference. Clients read serviceRef.get() and get null
 * once the service has been collected.
 */
package ma.music.aghani.AlanWalker;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to bound clients; holds its service weakly so a leaked connection does not keep it. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
