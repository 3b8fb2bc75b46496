/*
 * Dispatches one deferred call chosen by the integer kind, casting the stored owner, request and
 * argument fields to the types that kind expects. Kinds 0, 2 and 3 forward to review,
 * result-application and status handlers, kind 1 drains a commit queue, and every other kind
 * reports a failure.
 */
package ai.welratec.typeless2;

import java.util.ArrayDeque;

/** Runs one of several deferred actions, chosen by kind. */
public final class ActionRunnable implements Runnable {
    /**
     * Fields are reused per kind. The second constructor takes argument before request.
     */
    public final int kind; public final Object owner, request, argument;
    public ActionRunnable(TextEditController controller, Network.Request request, Object argument, int kind) { this.kind=kind; owner=controller; this.request=request; this.argument=argument; }
    public ActionRunnable(Object owner, Object argument, Object request, int kind) { this.kind=kind; this.owner=owner; this.argument=argument; this.request=request; }
    @Override
    public void run() {
        // Kind 1 clears the pending state and runs the flush. It then runs the latest runnable and
        // each queued one with bypassNext set, resetting it in finally even on a throw. Draining
        // stops once waiting() turns true, which leaves the rest queued. The default branch casts
        // argument to Exception.
        switch(kind){case 0:LexiconReviewCoordinator.runVoiceReview((LexiconReviewCoordinator)owner,(LexiconReviewCoordinator.VoiceReviewSubmission)argument,(Network.Request)request);return;case 1:{LingxiCommitQueue commitQueue=(LingxiCommitQueue)owner;Runnable flushOp=(Runnable)argument,latest=(Runnable)request;ArrayDeque<Runnable> queue=commitQueue.queue;commitQueue.pending=null;commitQueue.pendingTask=null;flushOp.run();commitQueue.bypassNext=true;try{latest.run();}finally{commitQueue.bypassNext=false;}while(!commitQueue.waiting()&&!queue.isEmpty()){Runnable next=queue.removeFirst();commitQueue.bypassNext=true;try{next.run();}finally{commitQueue.bypassNext=false;}}return;}case 2:((LingxiController)owner).applyResult((LingxiController.Work)argument,(LingxiNative.Result)request,false);return;case 3:TextEditController.onAiStatusChanged((TextEditController)owner,(Network.Request)request,(RemoteSpeechStatus)argument);return;default:TextEditController.handleAiFailure((TextEditController)owner,(Network.Request)request,(Exception)argument);}
    }
}
