/*
 * Debug-only panel that renders TypingCorrectionBuffer contents into a caller-supplied
 * LinearLayout, either one correction review at a time or one field's observation log at a time.
 * show binds the container, resets the paging state, acknowledges buffer activity and renders, and
 * refresh re-renders later. render builds a text key from what it would draw and compares it with
 * lastKey, rebuilding the views only when they differ. The pager and JSON buttons change the
 * index, review id or payload toggle, clear lastKey to force a rebuild and call render again.
 */
package ai.welratec.typeless2;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

final class TypingReviewPanel
{
	public final MainActivity activity;
	public final TypingCorrectionBuffer buffer;

	/**
	 * Stays null until show binds it; render returns at once while it is null, and addScroll needs
	 * it set.
	 */
	public LinearLayout container;
	public boolean logMode;
	public boolean showPayload;
	/**
	 * The review on screen is remembered by id rather than by position, so it stays selected when
	 * the history list changes; if the id is no longer present, render falls back to position 0.
	 */
	public long lastReviewId;
	public int logIndex;
	/**
	 * Key of what is currently drawn; setting it to the empty string makes the next render
	 * rebuild.
	 */
	public String lastKey = "";

	public TypingReviewPanel( MainActivity activity )
	{
		this.activity = activity;
		buffer = TypingCorrectionStore.get( activity );
	}

	/**
	 * Adds a selectable, 5dp-padded, full-width text view to parent and returns it, so callers can
	 * still set a typeface or content description.
	 */
	public final TextView addText( LinearLayout parent, String value, int size, int color )
	{
		TextView view = activity.text( value, size, color );
		view.setPadding( activity.dp( 5 ), activity.dp( 5 ), activity.dp( 5 ), activity.dp( 5 ) );
		view.setTextIsSelectable( true );
		parent.addView( view, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
		return view;
	}

	/**
	 * Buttons get a 48dp minimum height; render gives every button it creates its own click
	 * listener afterwards.
	 */
	public final Button addButton( String label )
	{
		Button button = activity.button( label, new ModelReleaseTask( 1 ) );
		button.setMinHeight( activity.dp( 48 ) );
		button.setMinimumHeight( activity.dp( 48 ) );
		button.setPadding( activity.dp( 8 ), 0, activity.dp( 8 ), 0 );
		return button;
	}

	/**
	 * Appends a ScrollView holding a new column to container and returns the column, so content
	 * added to it scrolls below the pager.
	 */
	public final LinearLayout addScroll()
	{
		ScrollView scroll = new ScrollView( activity );
		scroll.setTag( "typing-review-scroll" );
		scroll.setClipToPadding( true );
		scroll.setPadding( 0, activity.dp( 6 ), 0, 0 );
		LinearLayout target = activity.column();
		scroll.addView( target );
		container.addView( scroll, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
		return target;
	}

	public final void render()
	{
		if ( container == null )
			return;

		List< TypingCorrectionBuffer.Review > history = buffer.history();
		if ( logMode )
		{
			List< TypingCorrectionBuffer.FieldLog > logs = buffer.logs();
			// Clamps logIndex into the list: with 3 logs an index of 5 becomes 2, and with no logs
			// min gives -1 and max lifts it back to 0.
			logIndex = Math.max( 0, Math.min( logIndex, logs.size() - 1 ) );
			TypingCorrectionBuffer.FieldLog visible = logs.isEmpty() ? null : logs.get( logIndex );
			// Including the visible log's events in the key makes new events on that log trigger a
			// redraw, while events added to other logs do not.
			String logKey =
					"logs/" + logIndex + "/" + logs.size() + "/" + ( visible == null ? "" : visible.events.toString() );
			if ( logKey.equals( lastKey ) )
				return;
			lastKey = logKey;
			container.removeAllViews();
			LinearLayout pager = activity.row();
			Button newer = addButton( "‹" );
			Button older = addButton( "›" );
			newer.setContentDescription( activity.getString( R.string.typing_review_newer ) );
			older.setContentDescription( activity.getString( R.string.typing_review_older ) );
			// Each arrow is enabled only when a log exists on its side, so the click handlers do
			// not push logIndex outside the list; render clamps it regardless.
			newer.setEnabled( logIndex > 0 );
			older.setEnabled( logIndex + 1 < logs.size() );
			newer.setOnClickListener( view -> {
				logIndex--;
				lastKey = "";
				render();
			} );
			older.setOnClickListener( view -> {
				logIndex++;
				lastKey = "";
				render();
			} );
			pager.addView( newer, new LinearLayout.LayoutParams( activity.dp( 48 ), activity.dp( 48 ) ) );
			TextView position =
					activity.text(
							logs.isEmpty() ? "0 / 0" : ( logIndex + 1 ) + " / " + logs.size(), 13, activity.foreground );
			position.setGravity( Gravity.CENTER );
			pager.addView( position, new LinearLayout.LayoutParams( 0, activity.dp( 48 ), 1f ) );
			pager.addView( older, new LinearLayout.LayoutParams( activity.dp( 48 ), activity.dp( 48 ) ) );
			pager.setTag( "typing-review-pager" );
			container.addView( pager, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, activity.dp( 48 ) ) );
			LinearLayout target = addScroll();
			addText(
					target,
					activity.getString( R.string.typing_review_log_private ),
					12,
					activity.secondary );
			if ( visible == null )
			{
				addText(
						target,
						activity.getString( R.string.typing_review_log_empty ),
						14,
						activity.foreground );
				return;
			}
			addText( target, visible.key.replace( '\n', ' ' ), 12, activity.secondary );
			// Walks the events from the end of the list to the start, so the last event in the
			// list is shown first.
			for ( int index = visible.events.size() - 1; index >= 0; index-- )
			{
				TypingCorrectionBuffer.ObservationEvent event = visible.events.get( index );
				String code = event.code;
				String label =
						switch ( code )
						{
							case "shown" -> activity.getString( R.string.typing_log_shown );
							case "hidden" -> activity.getString( R.string.typing_log_hidden );
							case "failed" -> activity.getString( R.string.typing_log_failed );
							case "reply" -> activity.getString( R.string.typing_log_reply );
							case "sent" -> activity.getString( R.string.typing_log_sent );
							case "excluded" -> activity.getString( R.string.typing_log_excluded );
							case "complete" -> activity.getString( R.string.typing_log_complete );
							case "nothing" -> activity.getString( R.string.typing_log_nothing );
							case "correction" -> activity.getString( R.string.typing_log_correction );
							case "restart" -> activity.getString( R.string.typing_log_restart );
							case "commit" -> activity.getString( R.string.typing_log_commit );
							case "length" -> activity.getString( R.string.typing_log_length );
							case "opened" -> activity.getString( R.string.typing_log_opened );
							// Unrecognised codes are shown as the raw code string.
							default -> code;
						};
				addText(
						target,
						DateFormat.getTimeInstance( DateFormat.MEDIUM ).format( new Date( event.time ) )
								+ " · "
								+ label
								+ "\n"
								+ event.detail,
						13,
						activity.foreground );
			}
			return;
		}
		if ( history.isEmpty() )
		{
			if ( lastKey.equals( "empty" ) )
				return;
			lastKey = "empty";
			container.removeAllViews();
			addText(
					addScroll(),
					activity.getString( R.string.typing_review_empty ),
					14,
					activity.foreground );
			return;
		}
		// Finds the position of lastReviewId; it stays 0 when the id is absent, and if several
		// reviews share the id the last match wins.
		int index = 0;
		for ( int offset = 0; offset < history.size(); offset++ )
		{
			if ( history.get( offset ).id == lastReviewId )
				index = offset;
		}
		TypingCorrectionBuffer.Review review = history.get( index );
		lastReviewId = review.id;
		// Only these fields are compared: a new verdict arriving changes results.size() and forces
		// a redraw, and toggling JSON changes showPayload, but other changes to the same review
		// leave the key equal.
		String key =
				review.id
						+ "/"
						+ review.state
						+ "/"
						+ review.route
						+ "/"
						+ review.results.size()
						+ "/"
						+ showPayload
						+ "/"
						+ history.size();
		if ( key.equals( lastKey ) )
			return;
		lastKey = key;
		container.removeAllViews();

		LinearLayout pager = activity.row();
		Button newer = addButton( "‹" );
		Button older = addButton( "›" );
		Button json = addButton( activity.getString( R.string.typing_review_json ) );
		newer.setContentDescription( activity.getString( R.string.typing_review_newer ) );
		older.setContentDescription( activity.getString( R.string.typing_review_older ) );
		newer.setEnabled( index > 0 );
		older.setEnabled( index + 1 < history.size() );
		// Effectively final copy for the lambdas; the listeners step from this index within the
		// history list captured by this render, clamped to its bounds.
		int current = index;
		newer.setOnClickListener(
				view -> {
					lastReviewId = history.get( Math.max( 0, current - 1 ) ).id;
					lastKey = "";
					render();
				} );
		older.setOnClickListener(
				view -> {
					lastReviewId = history.get( Math.min( history.size() - 1, current + 1 ) ).id;
					lastKey = "";
					render();
				} );
		pager.addView( newer, new LinearLayout.LayoutParams( activity.dp( 48 ), activity.dp( 48 ) ) );
		TextView position =
				activity.text(
						( index + 1 ) + " / " + history.size(), 13, activity.foreground );
		position.setGravity( Gravity.CENTER );
		pager.addView( position, new LinearLayout.LayoutParams( 0, activity.dp( 48 ), 1f ) );
		pager.addView( older, new LinearLayout.LayoutParams( activity.dp( 48 ), activity.dp( 48 ) ) );
		json.setOnClickListener( view -> {
			showPayload = !showPayload;
			lastKey = "";
			render();
		} );
		pager.addView( json, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, activity.dp( 48 ) ) );
		pager.setTag( "typing-review-pager" );
		container.addView( pager, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, activity.dp( 48 ) ) );

		LinearLayout target = addScroll();
		TextView route =
				addText(
						target,
						( review.route.equals( "relay" )
										? activity.getString( R.string.typing_review_relay )
										: activity.getString( R.string.typing_review_tunnel ) )
								+ " · "
								+ DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM )
								.format( new Date( review.time ) ),
						12,
						activity.secondary );
		route.setTag( "typing-review-route" );
		// Payload mode shows the raw request, then the response only when it is non-empty, and
		// returns before the per-pair rows.
		if ( showPayload )
		{
			TextView requestPayload = addText( target, review.payload, 12, activity.foreground );
			requestPayload.setTypeface( Typeface.MONOSPACE );
			requestPayload.setContentDescription( activity.getString( R.string.typing_review_json_payload ) );
			if ( !review.response.isEmpty() )
			{
				addText(
						target,
						activity.getString( R.string.typing_review_json_response ),
						13,
						activity.secondary );
				TextView responsePayload = addText( target, review.response, 12, activity.foreground );
				responsePayload.setTypeface( Typeface.MONOSPACE );
				responsePayload.setContentDescription( activity.getString( R.string.typing_review_json_response ) );
			}
			return;
		}
		TextView body =
				addText( target, review.text, 15, activity.foreground );
		body.setContentDescription( activity.getString( R.string.typing_review_message ) );
		for ( TypingCorrectionBuffer.Pair pair : review.pairs )
		{
			// A stored phonetic string takes priority; otherwise the reading is formatted through
			// LexiconReviewClient.displayReading.
			String reading =
					pair.phonetic.isEmpty()
							? LexiconReviewClient.displayReading( pair.reading )
							: pair.phonetic;
			TypingCorrectionBuffer.Verdict result = review.results.get( pair.key() );
			// A failed review marks every pair failed whatever its verdict; otherwise a pair with
			// no verdict yet shows waiting, and one with a verdict shows accepted or rejected.
			String state =
					review.state.equals( "failed" )
							? activity.getString( R.string.typing_review_failed )
							: result == null
							? activity.getString( R.string.typing_review_waiting )
							: result.accepted
							? activity.getString( R.string.typing_review_accepted )
							: activity.getString( R.string.typing_review_rejected );
			String note = result == null ? "" : result.note;
			// For accepted verdicts whose category is person, thing or term, the localized
			// category label replaces the verdict note; any other category keeps the note.
			if ( result != null && result.accepted )
			{
				if ( result.category.equals( "person" ) )
					note = activity.getString( R.string.typing_review_person );
				else if ( result.category.equals( "thing" ) )
					note = activity.getString( R.string.typing_review_thing );
				else if ( result.category.equals( "term" ) )
					note = activity.getString( R.string.typing_review_term );
			}
			TextView row =
					addText(
							target,
							reading
									+ "\n"
									+ pair.before
									+ " → "
									+ pair.after
									+ "\n"
									+ state
									+ ( note.isEmpty() ? "" : "：" + note ),
							14,
							activity.foreground );
			row.setContentDescription(
					reading + " / " + pair.before + " / " + pair.after + " / " + state );
			// An accepted verdict can add a full-name line and a given-name line, each shown only
			// when its text is non-empty.
			if ( result != null && result.accepted && !result.fullText.isEmpty() )
			{
				TextView full =
						addText(
								target,
								activity.getString(
										R.string.typing_review_full_name,
										result.fullText,
										LexiconReviewClient.spacedReading( result.fullReading ) ),
								14,
								activity.foreground );
				full.setContentDescription( full.getText() );
			}
			if ( result != null && result.accepted && !result.givenText.isEmpty() )
			{
				TextView given =
						addText(
								target,
								activity.getString(
										R.string.typing_review_given_name,
										result.givenText,
										LexiconReviewClient.spacedReading( result.givenReading ) ),
								14,
								activity.foreground );
				given.setContentDescription( given.getText() );
			}
		}
	}

	/**
	 * Does nothing unless debug mode is enabled. Each opening starts at the first log and, when
	 * history exists, at the first review.
	 */
	public void show( LinearLayout panel, boolean openLogs )
	{
		if ( !DebugMode.enabled( activity ) )
			return;
		container = panel;
		logMode = openLogs;
		logIndex = 0;
		lastKey = "";
		List< TypingCorrectionBuffer.Review > history = buffer.history();
		if ( !history.isEmpty() )
			lastReviewId = history.get( 0 ).id;
		buffer.acknowledgeActivity();
		render();
	}

	/**
	 * Re-renders with the current buffer contents; the lastKey check makes this return early when
	 * nothing visible changed.
	 */
	public void refresh()
	{
		if ( DebugMode.enabled( activity ) )
			render();
	}
}
