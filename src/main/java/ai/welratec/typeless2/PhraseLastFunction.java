/*
 * Turns a phrase's last value into a long sort key. Mode 1 negates it to reverse an ascending
 * order, and mode 0 or any other mode returns it as is.
 */
package ai.welratec.typeless2;

import java.util.function.ToLongFunction;

public final class PhraseLastFunction implements ToLongFunction<UserPhraseModel.Phrase>{
public final int mode;
public PhraseLastFunction(int mode){this.mode=mode;}
@Override public long applyAsLong(UserPhraseModel.Phrase phrase){
                if(mode==0){return phrase.last;}
                if(mode==1){return-phrase.last;}
                
                return phrase.last;
            }}
