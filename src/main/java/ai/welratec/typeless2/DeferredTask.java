/*
 * Runs one of two deferred jobs selected by kind. Kind 0 hands a final dictation transcript to
 * DictationSession. Kind 1 asks a remote endpoint to revise the stored profile summary. That path
 * checks that the store is enabled and that its snapshot generation still matches the one captured
 * at construction, and it skips uploading private text. While it runs, it publishes its
 * Network.Request in the shared ProfileClient.request field. It checks that the reply echoes the
 * snapshot's event id and version, then applies the new profile or records a status message.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.view.inputmethod.InputConnection;

import java.io.IOException;
import java.util.TimeZone;

import org.json.JSONObject;

/** Either finishes a dictation transcript or sends one profile update and records its outcome. */
public final class DeferredTask implements Runnable {
    /**
     * The fields are shared by both kinds. For kind 0, eventId holds the TranscriptionClient.Call
     * and source holds the event id string. For kind 1, source is the old profile, sentence is the
     * final text and generation is the expected snapshot generation.
     */
    public final int kind; public final Object target; public final long generation; public final Object context; public final Object eventId; public final long observedAt;
    public final String source, sentence;
    public DeferredTask(DictationSession dictation, long revision, InputConnection current, TranscriptionClient.Call call, long elapsed, String eventId, String text) { kind=0; target=dictation; generation=revision; context=current; this.eventId=call; observedAt=elapsed; source=eventId; sentence=text; }
    public DeferredTask(ProfileStore store, long firstSnapshot, Context appContext, String oldProfile, String finalText, String finalEventId, long requestTime) { kind=1; target=store; generation=firstSnapshot; context=appContext; source=oldProfile; sentence=finalText; eventId=finalEventId; observedAt=requestTime; }
    @Override
    public void run() {
        if (kind == 0) DictationSession.handleFinalTranscript((DictationSession) target, generation, (InputConnection) context, (TranscriptionClient.Call) eventId, observedAt, source, sentence);
        else {
            ProfileStore store=(ProfileStore) target; Context appContext=(Context) context;
            ProfileStore.Snapshot first=store.snapshot();
            // Stale work is dropped with no status message when updates are off or the store has
            // moved to another generation since this task was built.
            if (!store.enabled() || first.generation!=generation) return;
            // Stored text flagged as private is never uploaded. Instead, a status message is
            // written against this snapshot.
            if (!first.text.isEmpty() && ProfileClient.privateText(first.text)) {
                store.status(first,"\u6458\u8981\u542b\u654f\u611f\u5167\u5bb9\uff0c\u5df2\u7565\u904e\u4e0a\u50b3\uff1b\u8acb\u5148\u7de8\u8f2f\u79fb\u9664\u3002"); return;
            }
            Network.Request network=new Network.Request(appContext);
            // The finally block clears this shared field only while it still holds this request,
            // so a newer task that replaced it keeps its own.
            ProfileClient.request=network;
            try {
                // The snapshot is checked again after the request is published, in case the store
                // changed in between.
                if (!store.current(first)) return;
                JSONObject input=new JSONObject().put("operation","profile").put("source",source).put("sentence",sentence)
                    .put("profile_text",first.text).put("base_version",first.version).put("event_id",eventId).put("observed_at",observedAt)
                    .put("timezone_minutes",TimeZone.getDefault().getOffset(observedAt)/60000).put("consent_version",2);
                store.status(first,"AI \u6b63\u5728\u66f4\u65b0\u500b\u4eba\u6458\u8981\u3002");
                Network.Response reply=SpeechEndpoints.route(network,new LexiconReviewRequest(network,input));
                // A non-200 reply or one without JSON throws, and the catch then records a failure
                // status while the old profile is kept.
                if (reply.status!=200 || reply.json==null) throw new IOException("unavailable");
                JSONObject result=reply.json;
                // The reply must echo this event id and the snapshot's base version (missing
                // counts as -1), and it must carry profile_text as a string; anything else is
                // treated as a mismatched or stale answer.
                if (!eventId.equals(result.optString("event_id")) || result.optLong("base_version",-1)!=first.version || !(result.opt("profile_text") instanceof String)) throw new IOException("invalid result");
                String profile=result.getString("profile_text"), state=result.optString("status");
                // Only the states updated, unchanged and excluded are accepted, each mapped below
                // to its own status message.
                if (!ProfileStore.valid(profile) || ProfileClient.privateText(profile) || !(state.equals("updated") || state.equals("unchanged") || state.equals("excluded"))) throw new IOException("invalid profile");
                store.apply(first,(String) eventId,profile,
                    state.equals("updated") ? "\u500b\u4eba\u6458\u8981\u5df2\u66f4\u65b0\u3002"
                    : state.equals("excluded") ? "\u672c\u6b21\u5167\u5bb9\u4e0d\u53c3\u8207\u500b\u4eba\u6458\u8981\u6574\u7406\u3002"
                    : "\u5df2\u5206\u6790\uff1b\u6c92\u6709\u53ef\u65b0\u589e\u6216\u66f4\u6b63\u7684\u500b\u4eba\u8cc7\u8a0a\u3002");
            } catch (Exception ignored) {
                // Any exception lands here, including a JSONException from building the input, and
                // the store is left unchanged apart from the status.
                store.status(first,"\u672c\u6b21\u6458\u8981\u66f4\u65b0\u672a\u5b8c\u6210\uff1b\u820a\u6458\u8981\u8207\u8f38\u5165\u6587\u5b57\u5747\u4fdd\u7559\u3002");
            } finally {
                if (ProfileClient.request==network) ProfileClient.request=null;
            }
        }
    }
}
