package ai.welratec.typeless2;

import android.view.inputmethod.InputConnection;

import java.util.List;

/**
 * One runnable serves two jobs with the same arguments. Variant 0 calls startPreparation and
 * variant 1 calls runCaptureWorker.
 */
public final class DictationRunnable implements Runnable{
    public final int variant;
        public final DictationSession session;
    public final PcmRecorder recorder;
    public final RecordingPreparation preparation;
        public final InputConnection ic;
public final String base;
public final boolean commit;
public final List segments;
public final long preparedSet;
    public final InputConnection fallbackConnection;
/**
 * The constructors differ only in where the recorder parameter sits. That position alone selects
 * variant 1 here and variant 0 below.
 */
public DictationRunnable(DictationSession session, PcmRecorder recorder,RecordingPreparation p,InputConnection ic,String base,boolean commit,List segments,long preparedSet,InputConnection fallbackIc){variant=1;this.session=session;this.recorder=recorder;preparation=p;this.ic=ic;this.base=base;this.commit=commit;this.segments=segments;this.preparedSet=preparedSet;fallbackConnection=fallbackIc;}
public DictationRunnable(DictationSession session, RecordingPreparation p,InputConnection ic,String base,boolean commit,List segments,long preparedSet,InputConnection fallbackIc,PcmRecorder r){variant=0;this.session=session;preparation=p;this.ic=ic;this.base=base;this.commit=commit;this.segments=segments;this.preparedSet=preparedSet;fallbackConnection=fallbackIc;recorder=r;}
@Override public void run(){
                if(variant==0)
                DictationSession.startPreparation(session,recorder,preparation,ic,base,commit,segments,preparedSet,fallbackConnection);
                else
                DictationSession.runCaptureWorker(session,recorder,preparation,ic,base,commit,segments,preparedSet,fallbackConnection);
            }
}
