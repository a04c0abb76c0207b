import java.io.IOException;

public final class SequenceController {
   private static GameScreen3 renderer;
   public static int type2;
   private static int type;
   private static boolean active;
   private static boolean finished;
   private static int index;
   private static int remaining;
   private static int hold;
   private static int pause;
   private static int delay;
   private static int stage;
   private static int stageLeft;
   private static int actionCount;
   private static int bonusCount;
   private static int[] keys = new int[20];
   private static int[] values = new int[20];
   private static int[] picks;
   private static final int[] DIRECTION = {-1, -1, -1, 1, 0, 1, 0, 1};
   private static final int[] SPEED_TABLE = Actor2.directionSigns;
   private static final int[] BASE_DELAY = {30, 5, 25, 10, 0, 30};
   private static final int[] DELAY_RANGE = {25, 0, 15, 10, 0, 15};
   private static final int[] STAGE_LENGTH = {3, 1, 2, 3, 1, 2};
   private static final int[] STAGE_RESET = {4, 4, 4, 4, 0, 4};
   private static final int[] CHARGES = {6, 4, 5, 3, 2, 4};
   private static final int[] COUNT_BY_ITEM = {1, 2, 3, 4, 4};
   private static final int[] MODE = {-1, 1, 2, 1, 2};
   private static final int[] PAIR_A = {5, 6};
   private static final int[][] SLOTS_A = {{5, 0}, {5, 1}, {6, 2}, {5, 3}, {4, 4}};
   private static final int[] PAIR_B = {5, 6};
   private static final int[][] SLOTS_B = {{4, 1}, {4, 2}, {3, 3}, {2, 4}, {1, 5}};
   private static final int[] ORDER = {4, 0, 1, 2};
   private static final int[][] PARAMS = {{2, 4, 0, 0}, {2, 3, 2, 0}, {2, 4, 3, 1}, {1, 1, 2, 1}, {1, 1, 3, 3}};
   private static final int[] RESET_DELAY = {0, 10, 0, 0, 0, 45};
   private static final boolean[] REPEATABLE = {true, true, true, false, true, false};
   private static final int[] BONUS_ONE = {0, 0, 50, 10, 0, 45};
   private static final int[] BONUS_TWO = {500, 600, 400, 250, 150, 400};
   private static final int[][] SUB_LISTS = {{6, 12, 15, 20, 15}, {5, 6, 7, 8, 8}, new int[0], new int[0], {6, 8, 11, 12, 12}, new int[0]};
   private static final int[][] ALT_TARGETS = {{1, 3, 6, 8}, {2, 3, 4, 5, 6, 7}, {1, 2, 3, 4, 5, 6, 7, 8}, {0}, new int[0], {2, 3, 4, 5, 6, 7}};
   private static final int[][] TARGETS = {{5, 6, 7, 8}, {3, 4, 5, 6, 7, 8}, {0}, {3, 4, 5, 6, 7}, new int[0], {0}};
   private static final int[][][] PATTERNS = {
      {{4, 4}, {0}},
      {{4, 4, 4}, {1}},
      {{4, 0, 4, 4}, {1, 4}, {0, 0}},
      {{4, 0, 4, 4, 4}, {1, 4, 0}, {0, 0, 4}},
      {{4, 0, 4, 4, 0}, {1, 4, 0}, {0, 0, 4, 4}}
   };
   private static final byte[][] BUFFERS = new byte[5][48];
   public static final int[] STATE_MAP = {0, 2, 3, 1, 4, 5};

   public static void start(int typeIndex, int variant, boolean limited) {
      type = typeIndex;
      pause = 0;
      hold = 0;
      active = true;
      finished = typeIndex < 0;
      if (typeIndex < 0) {
         return;
      }

      type = STATE_MAP[type];
      type2 = variant;
      actionCount = 0;
      bonusCount = 0;
      pause = 10;
      delay = 0;
      stage = 0;
      stageLeft = STAGE_LENGTH[type];
      index = -1;
      if (limited) {
         hold = CHARGES[type];
      }

      renderer.setClock(60);
   }

   public static void update() {
      if (type < 0) {
         return;
      }

      if (pause > 0) {
         --pause;
         return;
      }

      int furthestY = Actor2.getFurthestY();
      int waiting = Actor2.countWaiting();
      if (active) {
         if (!finished) {
            boolean repeatable = REPEATABLE[type];
            if (waiting == 0 || !repeatable) {
               if (index >= 0) {
                  recordHit(true);
               }

               advance();
            }
         }

         return;
      }

      if (delay > 0 && --delay > 0) {
         return;
      }

      if (type == 4) {
         if (furthestY >= 1300) {
            active = !renderer.spawnPatternRow(1);
         }

         return;
      }

      if (--remaining < 0) {
         active = true;
         return;
      }

      buildCommand();
      delay = BASE_DELAY[type] + GameScreen.randomInt(DELAY_RANGE[type]);
   }

   private static void advance() {
      if (hold > 0) {
         if (--hold <= 0) {
            finished = true;
         }
      }

      active = false;
      if (index >= 0) {
         delay = RESET_DELAY[type];
      }

      boolean nextStage = true;
      int[][] pattern = null;
      if (type == 1) {
         pattern = PATTERNS[stage];
         if (++index >= pattern.length) {
            nextStage = true;
         } else {
            nextStage = false;
         }
      }

      if (nextStage) {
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
      boolean uniqueKeys = false;
      boolean uniqueValues = false;
      switch (type) {
         case 0:
            remaining = COUNT_BY_ITEM[stage];
            uniqueKeys = true;
            break;
         case 1:
            remaining = PATTERNS[stage][index].length;
            uniqueKeys = true;
            uniqueValues = true;
            break;
         case 2:
            fillSequence(PAIR_A, SLOTS_A[stage]);
            uniqueKeys = true;
            break;
         case 3:
            fillSequence(ORDER, PARAMS[stage]);
            break;
         case 4:
            renderer.loadPattern(BUFFERS[stage], 2, 1, 6, 8);
            return;
         case 5:
            fillSequence(PAIR_B, SLOTS_B[stage]);
            uniqueKeys = true;
      }

      int[] keyChoices = ALT_TARGETS[type];
      int[] valueChoices = TARGETS[type];
      int[] usedKeys = new int[keyChoices.length];
      int[] usedValues = new int[valueChoices.length];

      // pick a key/value pair for each slot, without repeats where required
      for(int slot = remaining; --slot >= 0; ) {
         int keyPick;
         do {
            keyPick = GameScreen.randomInt(keyChoices.length);
         } while(uniqueKeys && usedKeys[keyPick] > 0);

         int valuePick;
         do {
            valuePick = GameScreen.randomInt(valueChoices.length);
         } while(uniqueValues && usedValues[valuePick] > 0);

         int key = keyChoices[keyPick];
         int value = valueChoices[valuePick];
         usedKeys[keyPick] = 1;
         usedValues[valuePick] = 1;
         keys[slot] = key;
         values[slot] = value;
      }

   }

   private static void fillSequence(int[] items, int[] counts) {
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

   private static Actor2 buildCommand() {
      Actor2 actor = null;
      int key = keys[remaining];
      int value = values[remaining];
      int kind;
      int speed;
      int side;
      switch (type) {
         case 0:
            actor = Actor2.allocate(3);
            actor.init(3, 0, 0, 1);
            actor.placeOnLane(key, value);
            actor.placeAtEdge(-1, true);
            actor.frameTimer = 2;
            return actor;
         case 1:
            kind = PATTERNS[stage][index][remaining];
            actor = Actor2.allocate(2);
            actor.init(2, kind, 0, -1);
            actor.placeOnLane(key, value);
            int mode;
            if ((mode = MODE[stage]) == -1) {
               actor.startRetreat();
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
               actor.setVelocity(20 * SPEED_TABLE[edge], 0);
            }

            return actor;
         case 2:
         case 5:
            kind = picks[remaining];
            actor = Actor2.allocate(2);
            actor.init(2, kind, 2, -1);
            actor.placeOnLane(key, value);
            actor.placeAtEdge(-1, false);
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
            actor.placeOnLane(key, value);
            side = DIRECTION[value];
            actor.placeAtEdge(side, false);
            actor.setVelocity(38 * SPEED_TABLE[side], 0);
      }

      return actor;
   }

   public static boolean isDone() {
      return finished && active;
   }

   private static void recordHit(boolean award) {
      if (type < 0) {
         return;
      }

      ++bonusCount;
      int[] levels;
      if (award && (levels = SUB_LISTS[type]).length > 0) {
         renderer.addSeconds(levels[stage]);
      }

   }

   public static void registerHit(boolean award) {
      if (type < 0) {
         return;
      }

      ++actionCount;
      int amount;
      if (award && (amount = BONUS_ONE[type]) > 0) {
         renderer.addTime(amount);
      }

      if ((amount = BONUS_TWO[type]) > 0) {
         renderer.addScore(amount);
      }

   }

   public static int getCount() {
      int count = actionCount;
      if (type == 4) {
         count = bonusCount;
      }

      return count;
   }

   public static void load(GameScreen3 screen) throws IOException {
      renderer = screen;

      for(int i = 0; i < 5; ++i) {
         screen.resourceStream.readInt();
         screen.readFully(BUFFERS[i]);
      }

   }
}
