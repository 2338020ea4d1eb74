/*
 * Holds a constant public table of ten rows of three bytes.
 */
package unnamed;

public final class EventScript {

	public static final byte[][] pairTable = new byte[][]{

			{0, 1, 1},
			{0, 1, 2},
			{0, 1, 3},
			{0, 1, 4},
			{0, 2, 1},
			{0, 7, 1},
			{0, 7, 2},
			{0, 7, 4},
			{0, 1, 5},
			{0, 1, 6}
	};
}
