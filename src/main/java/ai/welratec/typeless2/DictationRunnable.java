/*
 * Wraps one call into DictationSession as a Runnable so it can be handed to another thread. The
 * constructor used sets variant, and run() passes every stored value on unchanged: variant 0 goes
 * to startPreparation and any other variant goes to runCaptureWorker.
 */
package ai.welratec.typeless2;

import android.view.inputmethod.InputConnection;

import java.util.List;

public final class DictationRunnable implements Runnable{
    public final int variant;
        public final DictationSession session;
    public final PcmRecorder recorder;
    public final RecordingPreparation preparation;
        public final InputConnection speechEditor;
public final String fieldNamespace;
public final boolean liveUpload;
public final List vocabularyWords;
public final long epoch;
    public final InputConnection connection;
/**
 * Takes the recorder as the second argument and sets variant 1, so run() starts the capture
 * worker.
 */
public DictationRunnable(DictationSession session, PcmRecorder recorder,RecordingPreparation preparation,InputConnection speechEditor,String fieldNamespace,boolean liveUpload,List vocabularyWords,long epoch,InputConnection connection){variant=1;this.session=session;this.recorder=recorder;this.preparation=preparation;this.speechEditor=speechEditor;this.fieldNamespace=fieldNamespace;this.liveUpload=liveUpload;this.vocabularyWords=vocabularyWords;this.epoch=epoch;this.connection=connection;}
/**
 * Takes the recorder as the last argument and sets variant 0, so run() starts preparation. The two
 * signatures differ only in where the recorder sits, so argument order picks the path.
 */
public DictationRunnable(DictationSession session, RecordingPreparation preparation,InputConnection speechEditor,String fieldNamespace,boolean liveUpload,List vocabularyWords,long epoch,InputConnection connection,PcmRecorder recorder){variant=0;this.session=session;this.preparation=preparation;this.speechEditor=speechEditor;this.fieldNamespace=fieldNamespace;this.liveUpload=liveUpload;this.vocabularyWords=vocabularyWords;this.epoch=epoch;this.connection=connection;this.recorder=recorder;}
@Override public void run(){
                if(variant==0)
                DictationSession.startPreparation(session,recorder,preparation,speechEditor,fieldNamespace,liveUpload,vocabularyWords,epoch,connection);
                else
                DictationSession.runCaptureWorker(session,recorder,preparation,speechEditor,fieldNamespace,liveUpload,vocabularyWords,epoch,connection);
            }
}
