/**
 * Each KEY_SEQUENCES step is 1 << key digit, for example key 7 gives 128.
 */
public interface InputTables {
   // for each soft-key command 0..5, an index into GameScreen.softKeySides: 0 = left soft key, 1 = right
   int[] COMMAND_SOFT_KEYS = {1, 1, 2, 2, 2, 1};
   // typed in order (keys 1, 3, 7, 9), it unlocks everything
   int[][] KEY_SEQUENCES = {{2, 8, 128, 512}};
}
