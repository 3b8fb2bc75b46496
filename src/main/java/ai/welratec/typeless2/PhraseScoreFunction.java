/*
 * Scores each phrase with UserPhraseModel.decayedScore at one fixed now, so every phrase in a
 * single ranking is judged at the same time.
 */
package ai.welratec.typeless2;

import java.util.function.ToDoubleFunction;

public final class PhraseScoreFunction implements ToDoubleFunction<UserPhraseModel.Phrase>{
public final long now;
/**
 * The model argument is not kept; only now is stored.
 */
public PhraseScoreFunction(UserPhraseModel model,long now){this.now=now;}
@Override public double applyAsDouble(UserPhraseModel.Phrase phrase){return UserPhraseModel.decayedScore(phrase,now);} }
