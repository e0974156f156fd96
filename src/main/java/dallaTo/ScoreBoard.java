/*
 * Parallel arrays in which names[i] holds the raw name bytes for scores[i].
 */
package dallaTo;

public final class ScoreBoard {
	public byte[][] names;
	public int[] scores;
}
