/*
 * Tracks in-flight Network.Request objects so that cancel can cancel them all at once; create,
 * done and cancel share the instance lock.
 */
package ai.welratec.typeless2;

import android.content.Context;

import java.util.HashSet;

final class ReviewRequests {
    public final HashSet<Network.Request> requests = new HashSet<>();
    public synchronized Network.Request create(Context context) {
        Network.Request request = new Network.Request(context);
        requests.add(request);
        return request;
    }
    public synchronized void done(Network.Request request) {
        requests.remove(request);
    }
    /**
     * The set is emptied afterwards, so a later done for a cancelled request does nothing.
     */
    public synchronized void cancel() {
        for (Network.Request request : requests) request.cancel();
        requests.clear();
    }
}
