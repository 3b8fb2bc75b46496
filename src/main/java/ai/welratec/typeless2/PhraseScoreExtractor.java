/*
 * Gives a phrase's stored score, with no time decay, as a double key.
 */
package ai.welratec.typeless2;

import java.util.function.ToDoubleFunction;

public final class PhraseScoreExtractor implements ToDoubleFunction<UserPhraseModel.Phrase>{
public PhraseScoreExtractor(){}
@Override public double applyAsDouble(UserPhraseModel.Phrase phrase){return phrase.score;} }
