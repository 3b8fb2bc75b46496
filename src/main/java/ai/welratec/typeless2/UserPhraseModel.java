/*
 * Keeps per-user phrase preferences, each keyed by reading, a tab and the word, with a score that
 * halves every 30 days, block and demote flags, a size cap and a binary file format. Input-type
 * checks decide whether phrases may be used or learned. learn adds score, acceptReview tops a
 * phrase up to a fixed score, and reject blocks or demotes it. Each change bumps revision so
 * readers can compare it to notice updates, and every instance method synchronizes on the model.
 */
package ai.welratec.typeless2;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.LongSupplier;

final class UserPhraseModel
{
	static final int LIMIT = 5000;
	// File format versions; the second one also stores the block/demote preferences.
	private static final int MAGIC = 0x544B5031;
	private static final int MIGRATED_MAGIC = 0x544B5032;
	/**
	 * 30 days in milliseconds; decayedScore multiplies the score by 0.5 for each elapsed
	 * half-life.
	 */
	static final long HALF_LIFE = 30 * 24 * 60 * 60 * 1000L;
	/**
	 * learn treats an amount exactly equal to PICK as a pick: it resets the streaks of other words
	 * with the same reading and moves a blocked phrase toward release.
	 */
	static final double PICK = 1.0;
	static final double ACCEPT = 0.25;
	static final double PENALTY = -0.50;

	public static final class Phrase
	{
		final String reading;
		final String word;
		double score;
		long updated;
		/**
		 * Sequence number taken from lastSequence, giving an order of updates.
		 */
		long last;
		boolean blocked;
		boolean demoted;
		/**
		 * Consecutive picks counted while blocked; read accepts only 0 to 2, since the third pick
		 * resets it.
		 */
		int streak;

		public Phrase( String reading, String word, double score, long updated, long last )
		{
			this.reading = reading;
			this.word = word;
			this.score = score;
			this.updated = updated;
			this.last = last;
		}
	}

	public final HashMap< String, Phrase > phrases = new HashMap<>();
	public final LongSupplier clock;
	public final int limit;
	public long lastSequence;
	public long revision;

	public UserPhraseModel()
	{
		this( new CurrentTimeSupplier(), LIMIT );
	}

	public UserPhraseModel( LongSupplier clock, int limit )
	{
		this.clock = clock;
		this.limit = limit;
	}

	// Refuses password fields of text and number inputs.
	public static boolean permitsUse( int inputType )
	{
		// Input classes other than text and number are always permitted; for example, a
		// phone-class field is allowed whatever its variation.
		int inputClass = inputType & InputType.TYPE_MASK_CLASS;
		int variation = inputType & InputType.TYPE_MASK_VARIATION;
		if ( inputClass == InputType.TYPE_CLASS_NUMBER )
			return variation != InputType.TYPE_NUMBER_VARIATION_PASSWORD;
		return inputClass != InputType.TYPE_CLASS_TEXT
				|| variation != InputType.TYPE_TEXT_VARIATION_PASSWORD
				&& variation != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				&& variation != InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
	}

	public static boolean permitsLearning( int inputType, int imeOptions )
	{
		return permitsUse( inputType ) && ( imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING ) == 0;
	}

	// The reading holds one "keys:tone" syllable per code point of the word.
	public static boolean valid( String reading, String word )
	{
		if ( reading == null || word == null )
			return false;
		int length = word.codePointCount( 0, word.length() );
		if ( length < 1 || length > 12 || reading.length() > 96 || !word.codePoints().allMatch( new CharClassPredicate( 5 ) ) )
			return false;
		// The split only happens at commas right after a colon and tone digit, so a comma used as
		// a key stays inside its syllable: "ru:4,,k:1" splits into "ru:4" and ",k:1".
		String[] syllables = reading.split( "(?<=:[1-5]),", -1 );
		if ( syllables.length != length )
			return false;
		for ( String syllable : syllables )
		{
			int colon = syllable.indexOf( ':' );
			// Each syllable needs 1 to 4 key characters, a colon, and exactly one tone digit from
			// 1 to 5 as its last character.
			if ( colon < 1 || colon > 4 || colon + 2 != syllable.length()
					|| syllable.charAt( colon + 1 ) < '1' || syllable.charAt( colon + 1 ) > '5' )
				return false;
			for ( int index = 0; index < colon; index++ )
				if ( "1qaz2wsxedcrfv5tgbyhnujm8ik,9ol.0p;/-".indexOf( syllable.charAt( index ) ) < 0 )
					return false;
		}
		return true;
	}

	public synchronized boolean blocked( String reading, String word )
	{
		Phrase phrase = phrases.get( reading + "\t" + word );
		return phrase != null && phrase.blocked;
	}

	public synchronized boolean excluded( String word )
	{
		return phrases.values().stream().anyMatch( new MatchPredicate( word, 2 ) );
	}

	public static double decayedScore( Phrase phrase, long now )
	{
		// Elapsed time is floored at zero, so an updated time in the future never raises the
		// score; a score of 4 last updated 60 days ago decays to 1.
		long elapsed = Math.max( 0, now - phrase.updated );
		return phrase.score * Math.pow( 0.5, elapsed / (double) HALF_LIFE );
	}

	public synchronized double score( String reading, String word )
	{
		Phrase phrase = phrases.get( reading + "\t" + word );
		return phrase == null ? 0 : phrase.blocked || phrase.demoted ? -64 : decayedScore( phrase, clock.getAsLong() );
	}

	public synchronized long revision()
	{
		return revision;
	}

	public synchronized List< Phrase > entries()
	{
		long now = clock.getAsLong();
		ArrayList< Phrase > values = new ArrayList<>();
		for ( Phrase phrase : phrases.values() )
		{
			// Returns copies carrying the current decayed score (or -64) with updated set to now,
			// sorted by descending score.
			Phrase copy = new Phrase( phrase.reading, phrase.word, phrase.blocked || phrase.demoted ? -64 : decayedScore( phrase, now ), now, phrase.last );
			copy.blocked = phrase.blocked;
			copy.demoted = phrase.demoted;
			copy.streak = phrase.streak;
			values.add( copy );
		}
		values.sort( Comparator.comparingDouble( new PhraseScoreExtractor() ).reversed().thenComparingLong( new PhraseLastFunction( 1 ) ) );
		return values;
	}

	public synchronized void clear()
	{
		phrases.clear();
		revision++;
	}

	public synchronized void learn( String reading, String word, double amount, boolean allowed )
	{
		if ( !allowed || !valid( reading, word ) || !Double.isFinite( amount ) )
			return;
		String key = reading + "\t" + word;
		long now = clock.getAsLong();
		Phrase phrase = phrases.get( key );
		if ( phrase == null )
		{
			// A zero or negative amount never creates a new entry.
			if ( amount <= 0 )
				return;
			phrase = new Phrase( reading, word, 0, now, 0 );
			phrases.put( key, phrase );
		}
		// Picking this phrase breaks the pick streak of every other word with the same reading.
		if ( amount == PICK )
			for ( Phrase other : phrases.values() )
				if ( other.reading.equals( reading ) && other != phrase )
					other.streak = 0;
		if ( phrase.blocked )
		{
			// A blocked phrase is only released after three picks in a row.
			if ( amount == PICK && ++phrase.streak == 3 )
			{
				phrase.blocked = false;
				phrase.streak = 0;
			}
			else
			{
				// Non-pick amounts and the first two picks leave the score unchanged here;
				// revision still advances.
				revision++;
				return;
			}
		}
		// Decay is applied before adding, and the result is floored at 0: a score of 2 updated 30
		// days ago plus PICK gives 1 + 1 = 2.
		phrase.score = Math.max( 0, decayedScore( phrase, now ) + amount );
		phrase.updated = now;
		phrase.last = ++lastSequence;
		// Entries that fall to zero are dropped unless demoted, because a demoted entry exists to
		// hold the preference.
		if ( phrase.score == 0 && !phrase.demoted )
			phrases.remove( key );
		// Each call adds at most one entry, so removing one entry restores the cap.
		if ( phrases.size() > limit )
		{
			Phrase weakest = (Phrase) phrases.values().stream().min(
					Comparator.comparingDouble( new PhraseScoreFunction( this, now ) )
							.thenComparingLong( new PhraseLastFunction( 0 ) ) ).get();
			phrases.remove( weakest.reading + "\t" + weakest.word );
		}
		revision++;
	}

	public synchronized void acceptReview( String reading, String word, boolean allowed )
	{
		if ( !allowed || !valid( reading, word ) || excluded( word ) )
			return;
		// The amount is the gap to 2.01: a phrase at 0.5 gets 1.51. score reports -64 for blocked
		// or demoted phrases, so those receive 66.01, which learn ignores for a blocked phrase
		// because it is not a pick.
		double current = score( reading, word );
		if ( current < 2.01 )
			learn( reading, word, 2.01 - current, true );
	}

	public synchronized void reject( String reading, String word, boolean allowed )
	{
		if ( !allowed || !valid( reading, word ) )
			return;
		String key = reading + "\t" + word;
		Phrase phrase = phrases.get( key );
		// A phrase that had earned a positive score becomes blocked; otherwise it is demoted, and
		// an existing block is kept. Because demoted is always the opposite of blocked, the two
		// flags never end up both set, which read checks for.
		boolean earned = phrase != null && phrase.score > 0 && !phrase.demoted;
		if ( phrase == null )
		{
			phrase = new Phrase( reading, word, 0, clock.getAsLong(), ++lastSequence );
			phrases.put( key, phrase );
		}
		phrase.blocked = phrase.blocked || earned;
		phrase.demoted = !phrase.blocked;
		phrase.score = 0;
		phrase.streak = 0;
		if ( phrases.size() > limit )
		{
			// One entry that passes the filter is evicted; Optional.get throws
			// NoSuchElementException if none pass.
			Phrase weakest = (Phrase) phrases.values().stream().filter( new CandidateMatchPredicate( this, key ) )
					.min( Comparator.comparingLong( new PhraseLastFunction( 2 ) ) ).get();
			phrases.remove( weakest.reading + "\t" + weakest.word );
		}
		revision++;
	}

	public synchronized void write( DataOutputStream output ) throws IOException
	{
		// Writes always use the newer format: header, sequence and count, then for each phrase its
		// reading, word, score, times and the three preference fields.
		output.writeInt( MIGRATED_MAGIC );
		output.writeLong( lastSequence );
		output.writeInt( phrases.size() );
		for ( Phrase phrase : phrases.values() )
		{
			output.writeUTF( phrase.reading );
			output.writeUTF( phrase.word );
			output.writeDouble( phrase.score );
			output.writeLong( phrase.updated );
			output.writeLong( phrase.last );
			output.writeBoolean( phrase.blocked );
			output.writeBoolean( phrase.demoted );
			output.writeInt( phrase.streak );
		}
	}

	public synchronized void read( DataInputStream input ) throws IOException
	{
		int magic = input.readInt();
		// Both formats are read; the older one has no preference fields, so those stay false,
		// false and 0.
		if ( magic != MAGIC && magic != MIGRATED_MAGIC )
			throw new IOException( "Invalid typing model" );
		long sequenceRead = input.readLong();
		int count = input.readInt();
		if ( count < 0 || count > limit )
			throw new IOException( "Oversized typing model" );
		// Phrases are parsed into a separate map, so an IOException partway through leaves the
		// current model unchanged.
		HashMap< String, Phrase > loaded = new HashMap<>();
		for ( int index = 0; index < count; index++ )
		{
			String reading = input.readUTF();
			String word = input.readUTF();
			double scoreRead = input.readDouble();
			long updated = input.readLong();
			long last = input.readLong();
			if ( !valid( reading, word ) || !Double.isFinite( scoreRead ) || scoreRead < 0 || updated < 0 || last < 0 )
				throw new IOException( "Invalid typing phrase" );
			Phrase phrase = new Phrase( reading, word, scoreRead, updated, last );
			if ( magic == MIGRATED_MAGIC )
			{
				phrase.blocked = input.readBoolean();
				phrase.demoted = input.readBoolean();
				phrase.streak = input.readInt();
				if ( phrase.streak < 0 || phrase.streak > 2 || phrase.blocked && phrase.demoted )
					throw new IOException( "Invalid typing preference" );
			}
			loaded.put( reading + "\t" + word, phrase );
		}
		// Duplicate keys in the file collapse, with the later record kept.
		phrases.clear();
		phrases.putAll( loaded );
		lastSequence = sequenceRead;
		revision++;
	}
}
