/*
 * Packages one suggestion request (controller, request id, text, composing flag, revision) as a
 * Runnable that calls one of two static controller methods when run. The constructor used picks
 * the call: the one taking the request id second sets kind 1 and schedules, while the one taking
 * it fourth sets kind 0 and computes.
 */
package ai.welratec.typeless2;

public final class SuggestionRunnable implements Runnable
{
	public final int kind;
	public final EnglishSuggestionController controller;
	public final long requestId;
	public final String text;
	public final boolean composing;
	public final long focusVersion;

	public SuggestionRunnable(
			EnglishSuggestionController controller,
			long requestId,
			String text,
			boolean composing,
			long sourceRevision )
	{
		this.kind = 1;
		this.controller = controller;
		this.requestId = requestId;
		this.text = text;
		this.composing = composing;
		this.focusVersion = sourceRevision;
	}

	public SuggestionRunnable(
			EnglishSuggestionController controller,
			String text,
			boolean composing,
			long requestId,
			long sourceRevision )
	{
		this.kind = 0;
		this.controller = controller;
		this.text = text;
		this.composing = composing;
		this.requestId = requestId;
		this.focusVersion = sourceRevision;
	}

	@Override
	public final void run()
	{
		// Any kind other than 0 takes the scheduling path.
		switch ( kind )
		{
			case 0 -> EnglishSuggestionController.computeSuggestions(
					controller, this.requestId, this.text, this.composing, this.focusVersion );
			default -> EnglishSuggestionController.scheduleSuggestions(
					controller, this.requestId, this.text, this.composing, this.focusVersion );
		}
	}
}
