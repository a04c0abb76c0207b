/*
 * Runs the waves of a timed bonus mode, keeping all state in static fields that every method
 * shares. load must run first, since it stores the host screen that start and the award methods
 * call, and it fills five 48-byte pattern boards. start then picks an internal wave type and
 * resets the counters, and update is called once per tick. update switches between a spawning
 * phase, which places one actor per delay from the slots that advance prepared, and a waiting
 * phase (active true). The waiting phase ends when countBricksLeft returns zero, or at once for
 * non-repeatable types; it then closes the round and prepares the next. registerHit and
 * finishRound pass score and time back to the host.
 */
import java.io.IOException;

public final class SequenceController {
   private static GameScreen3 host;
   public static int bonusStage;
   private static int type;
   private static boolean active;
   private static boolean finished;
   private static int index;
   private static int remaining;
   private static int roundsLeft;
   private static int pause;
   private static int delay;
   private static int stage;
   private static int stageLeft;
   private static int hitCount;
   private static int roundsDone;
   /**
    * advance fills slots from index remaining-1 down to 0, and spawnNext reads them in the same
    * order after update has decremented remaining.
    */
   private static int[] columns = new int[20];
   private static int[] rows = new int[20];
   /**
    * Holds the shuffled actor kinds for types 2, 3 and 5, read at the same index as the column and
    * row slots.
    */
   private static int[] picks;
   /**
    * Indexed by grid row; type 3 rows 3 to 7 give the sides 1, 0, 1, 0, 1.
    */
   private static final int[] ENTRY_SIDE = {-1, -1, -1, 1, 0, 1, 0, 1};
   private static final int[] DIRECTION_SIGNS = Actor2.directionSigns;
   private static final int[] BASE_DELAY = {30, 5, 25, 10, 0, 30};
   private static final int[] DELAY_RANGE = {25, 0, 15, 10, 0, 15};
   private static final int[] STAGE_LENGTH = {3, 1, 2, 3, 1, 2};
   /**
    * Once stage passes 4, type 4 wraps back to its first board and every other type stays on stage
    * 4.
    */
   private static final int[] STAGE_RESET = {4, 4, 4, 4, 0, 4};
   private static final int[] ROUNDS = {6, 4, 5, 3, 2, 4};
   private static final int[] COUNT_BY_STAGE = {1, 2, 3, 4, 4};
   private static final int[] ENTRANCE = {-1, 1, 2, 1, 2};
   private static final int[] DROP_KINDS = {5, 6};
   private static final int[][] DROP_COUNTS = {{5, 0}, {5, 1}, {6, 2}, {5, 3}, {4, 4}};
   private static final int[] SLOW_DROP_KINDS = {5, 6};
   private static final int[][] SLOW_DROP_COUNTS = {{4, 1}, {4, 2}, {3, 3}, {2, 4}, {1, 5}};
   private static final int[] SIDE_KINDS = {4, 0, 1, 2};
   private static final int[][] SIDE_COUNTS = {{2, 4, 0, 0}, {2, 3, 2, 0}, {2, 4, 3, 1}, {1, 1, 2, 1}, {1, 1, 3, 3}};
   private static final int[] ROUND_DELAY = {0, 10, 0, 0, 0, 45};
   private static final boolean[] REPEATABLE = {true, true, true, false, true, false};
   private static final int[] HIT_TIME = {0, 0, 50, 10, 0, 45};
   private static final int[] HIT_SCORE = {500, 600, 400, 250, 150, 400};
   private static final int[][] ROUND_SECONDS = {{6, 12, 15, 20, 15}, {5, 6, 7, 8, 8}, new int[0], new int[0], {6, 8, 11, 12, 12}, new int[0]};
   private static final int[][] COLUMN_CHOICES = {{1, 3, 6, 8}, {2, 3, 4, 5, 6, 7}, {1, 2, 3, 4, 5, 6, 7, 8}, {0}, new int[0], {2, 3, 4, 5, 6, 7}};
   private static final int[][] ROW_CHOICES = {{5, 6, 7, 8}, {3, 4, 5, 6, 7, 8}, {0}, {3, 4, 5, 6, 7}, new int[0], {0}};
   private static final int[][][] PATTERNS = {
      {{4, 4}, {0}},
      {{4, 4, 4}, {1}},
      {{4, 0, 4, 4}, {1, 4}, {0, 0}},
      {{4, 0, 4, 4, 4}, {1, 4, 0}, {0, 0, 4}},
      {{4, 0, 4, 4, 0}, {1, 4, 0}, {0, 0, 4, 4}}
   };
   private static final byte[][] PATTERN_BOARDS = new byte[5][48];
   /**
    * Maps start's typeIndex to the internal type used by every table; for example, typeIndex 1
    * selects type 2.
    */
   public static final int[] SLOT_TYPES = {0, 2, 3, 1, 4, 5};

   public static void start(int typeIndex, int variant, boolean limited) {
      type = typeIndex;
      pause = 0;
      roundsLeft = 0;
      active = true;
      // A negative typeIndex leaves finished and active both true, so isDone reports true at once,
      // and type stays negative so update does nothing.
      finished = typeIndex < 0;
      if (typeIndex < 0) {
         return;
      }

      type = SLOT_TYPES[type];
      bonusStage = variant;
      hitCount = 0;
      roundsDone = 0;
      pause = 10;
      delay = 0;
      stage = 0;
      stageLeft = STAGE_LENGTH[type];
      // An index of -1 marks that no round has run yet, so the first advance skips finishRound,
      // ROUND_DELAY and the stage countdown.
      index = -1;
      if (limited) {
         roundsLeft = ROUNDS[type];
      }

      host.setClock(60);
   }

   public static void update() {
      if (type < 0) {
         return;
      }

      if (pause > 0) {
         --pause;
         return;
      }

      int furthestY = Actor2.getHighestBallY();
      int waiting = Actor2.countBricksLeft();
      if (active) {
         if (!finished) {
            boolean repeatable = REPEATABLE[type];
            // Non-repeatable types (3 and 5) do not wait for the bricks to clear; they start the
            // next round as soon as the last actor has spawned.
            if (waiting == 0 || !repeatable) {
               if (index >= 0) {
                  finishRound(true);
               }

               advance();
            }
         }

         return;
      }

      // The spawn happens on the tick where delay reaches 0, or on the first tick if delay was
      // already 0.
      if (delay > 0 && --delay > 0) {
         return;
      }

      // Type 4 has no slots; it asks the host for a pattern row once the highest ball is at Y 1300
      // or more, and returns to waiting when the host reports true.
      if (type == 4) {
         if (furthestY >= 1300) {
            active = !host.spawnPatternRow(1);
         }

         return;
      }

      // With N pieces, the first decrement yields N-1, which spawnNext uses; once remaining falls
      // below 0, all N pieces have spawned and the waiting phase begins.
      if (--remaining < 0) {
         active = true;
         return;
      }

      spawnNext();
      // For type 0, this gives 30 plus randomInt(25) ticks before the next piece.
      delay = BASE_DELAY[type] + GameScreen.randomInt(DELAY_RANGE[type]);
   }

   private static void advance() {
      if (roundsLeft > 0) {
         // A roundsLeft of 0 means no limit. When the limit runs out, this last round still
         // spawns, and isDone turns true only after that round has spawned and active is set
         // again.
         if (--roundsLeft <= 0) {
            finished = true;
         }
      }

      active = false;
      if (index >= 0) {
         delay = ROUND_DELAY[type];
      }

      boolean nextStage = true;
      int[][] pattern = null;
      // Type 1 steps through the rows of the current stage's pattern, one row per round, and moves
      // to a new stage only after its last row.
      if (type == 1) {
         pattern = PATTERNS[stage];
         if (++index >= pattern.length) {
            nextStage = true;
         } else {
            nextStage = false;
         }
      }

      if (nextStage) {
         // With STAGE_LENGTH 3, the first round does not count, so stage 0 covers three rounds and
         // stage 1 begins on the fourth.
         if (index >= 0 && --stageLeft <= 0) {
            ++stage;
            stageLeft = STAGE_LENGTH[type];
         }

         if (stage > 4) {
            stage = STAGE_RESET[type];
         }

         index = 0;
      }

      remaining = 0;
      boolean uniqueColumns = false;
      boolean uniqueRows = false;
      switch (type) {
         case 0:
            remaining = COUNT_BY_STAGE[stage];
            uniqueColumns = true;
            break;
         case 1:
            remaining = PATTERNS[stage][index].length;
            uniqueColumns = true;
            uniqueRows = true;
            break;
         case 2:
            fillPicks(DROP_KINDS, DROP_COUNTS[stage]);
            uniqueColumns = true;
            break;
         case 3:
            fillPicks(SIDE_KINDS, SIDE_COUNTS[stage]);
            break;
         case 4:
            // Loads the stage's board into the host and returns before any slots are picked.
            host.loadPattern(PATTERN_BOARDS[stage], 2, 1, 6, 8);
            return;
         case 5:
            fillPicks(SLOW_DROP_KINDS, SLOW_DROP_COUNTS[stage]);
            uniqueColumns = true;
      }

      int[] columnChoices = COLUMN_CHOICES[type];
      int[] rowChoices = ROW_CHOICES[type];
      int[] usedColumns = new int[columnChoices.length];
      int[] usedRows = new int[rowChoices.length];

      // pick a column and a row for each piece, without repeats where required
      for(int slot = remaining; --slot >= 0; ) {
         int columnPick;
         do {
            columnPick = GameScreen.randomInt(columnChoices.length);
         } while(uniqueColumns && usedColumns[columnPick] > 0);

         int rowPick;
         do {
            rowPick = GameScreen.randomInt(rowChoices.length);
         } while(uniqueRows && usedRows[rowPick] > 0);

         int column = columnChoices[columnPick];
         int row = rowChoices[rowPick];
         usedColumns[columnPick] = 1;
         usedRows[rowPick] = 1;
         columns[slot] = column;
         rows[slot] = row;
      }

   }

   /**
    * Expands counts into a shuffled list and sets remaining to its length; DROP_COUNTS[2], {6, 2},
    * gives 6 actors of kind 5 and 2 of kind 6, 8 picks in all.
    */
   private static void fillPicks(int[] items, int[] counts) {
      int length = items.length;
      remaining = 0;

      for(int i = length; --i >= 0; ) {
         remaining += counts[i];
      }

      picks = new int[remaining];
      int pos = 0;

      for(int i = length; --i >= 0; ) {
         for(int n = counts[i]; --n >= 0; ) {
            picks[pos++] = items[i];
         }
      }

      GameScreen.shuffle(picks, remaining << 3);
   }

   private static Actor2 spawnNext() {
      Actor2 actor = null;
      // update has already decremented remaining, so it points at the slot to spawn now.
      int column = columns[remaining];
      int row = rows[remaining];
      int kind;
      int speed;
      int side;
      switch (type) {
         case 0:
            actor = Actor2.allocate(3);
            actor.init(3, 0, 0, 1);
            actor.placeOnGrid(column, row);
            actor.placeAtEdge(-1, true);
            actor.hitPoints = 2;
            return actor;
         case 1:
            kind = PATTERNS[stage][index][remaining];
            actor = Actor2.allocate(2);
            actor.init(2, kind, 0, -1);
            actor.placeOnGrid(column, row);
            int mode;
            // ENTRANCE per stage: -1 uses the actor's own entrance, 1 enters from edge -1 moving
            // at (0, 20), and 2 enters from a random side edge moving horizontally at 20.
            if ((mode = ENTRANCE[stage]) == -1) {
               actor.startEntrance();
               return actor;
            }

            if (mode == 1) {
               actor.placeAtEdge(-1, true);
               actor.setVelocity(0, 20);
            } else if (mode == 2) {
               int edge;
               if (GameScreen.coinFlip()) {
                  edge = 0;
               } else {
                  edge = 1;
               }

               actor.placeAtEdge(edge, true);
               actor.setVelocity(20 * DIRECTION_SIGNS[edge], 0);
            }

            return actor;
         case 2:
         case 5:
            kind = picks[remaining];
            actor = Actor2.allocate(2);
            actor.init(2, kind, 2, -1);
            actor.placeOnGrid(column, row);
            actor.placeAtEdge(-1, false);
            // Kind 5 falls slower than kind 6: 12 against 38 in type 2, and 8 against 16 in type
            // 5.
            if (type == 2) {
               speed = kind == 5 ? 12 : 38;
            } else {
               speed = kind == 5 ? 8 : 16;
            }

            actor.setVelocity(0, speed);
            actor.phase = 1;
            return actor;
         case 3:
            kind = picks[remaining];
            actor = Actor2.allocate(2);
            actor.init(2, kind, 0, -1);
            actor.placeOnGrid(column, row);
            side = ENTRY_SIDE[row];
            actor.placeAtEdge(side, false);
            actor.setVelocity(38 * DIRECTION_SIGNS[side], 0);
      }

      return actor;
   }

   /**
    * True only after the round limit is used up and the final round has finished spawning.
    */
   public static boolean isDone() {
      return finished && active;
   }

   private static void finishRound(boolean award) {
      if (type < 0) {
         return;
      }

      ++roundsDone;
      int[] seconds;
      // Seconds depend on the stage; types 2, 3 and 5 have empty tables and award none.
      if (award && (seconds = ROUND_SECONDS[type]).length > 0) {
         host.addSeconds(seconds[stage]);
      }

   }

   public static void registerHit(boolean award) {
      if (type < 0) {
         return;
      }

      ++hitCount;
      int amount;
      if (award && (amount = HIT_TIME[type]) > 0) {
         host.addTime(amount);
      }

      // Score is added even when award is false; only the time bonus depends on award.
      if ((amount = HIT_SCORE[type]) > 0) {
         host.addScore(amount);
      }

   }

   public static int getCount() {
      int count = hitCount;
      // Type 4 counts completed rounds rather than hits.
      if (type == 4) {
         count = roundsDone;
      }

      return count;
   }

   public static void load(GameScreen3 screen) throws IOException {
      host = screen;

      for(int i = 0; i < 5; ++i) {
         // Each board is preceded by an int that is read and discarded.
         screen.resourceStream.readInt();
         screen.readFully(PATTERN_BOARDS[i]);
      }

   }
}
