/*
 * Runs the playfield of a brick-and-ball game: seven fixed pools of Actor2 objects for balls,
 * paddles, bricks, enemies, items, shots and sparks, plus one stand-alone floor actor, all sharing
 * static game state. initialize builds the pools and sets the host, loadResources reads angle
 * tables and sprites through that host, and startGame resets the board for a chapter and stage.
 * Each frame the host reports input through move and launch, then calls tick, which updates the
 * pools in updateOrder with swept-box collision measured in 256ths of a step; paintAll then draws
 * them in drawOrder. Live actors sit at the front of each pool, counted by poolCounts, and
 * finished ones are swapped behind them. One-shot inputs and flags are cleared at the end of each
 * tick.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor2 implements ConstantTables
{
    /**
     * Count of sprite sheets loadResources reads for each kind 0 to 6; init and setPaddleType
     * index spriteSheets[kind] within these counts, so paddles get one sheet per paddle variant.
     */
    private static final int[] sheetsPerKind = { 1, 4, 5, 3, 1, 1, 3 };
    /**
     * Paddle box sizes indexed by paddle variant, chosen per stage through paddleTypes. The box
     * runs from x minus the half width to that point plus the full width, so variant 0 spans x-292
     * to x+308.
     */
    private static final int[] paddleWidths = { 600, 480, 400, 300 };
    private static final int[] paddleHalfWidths = { 292, 232, 192, 142 };
    private static final int[] enemyHalfWidths = { 120, 120, 152 };
    /**
     * Frame offset added in paintSprite per brick size and variant, so each variant draws from its
     * own frame range of the shared sheet; the entrance (phase 8) skips it because it uses another
     * sheet.
     */
    private static final int[][] brickFrameOffsets = { { 0, 2, 5, 8, 13, 0, 0 }, { 0, 2, 5, 8, 13, 0, 0 }, { 0, 0, 0, 0, 0, 0, 4 } };
    private static final byte[] idleFrames = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3 };
    private static final byte[] hitFrames = { 4 };
    /**
     * Maps dirIndex 0 and 1 to -1 and +1; walk velocity and enemy patrol corrections are
     * multiplied by it, so dirIndex must be 0 or 1 wherever it is read.
     */
    public static final int[] directionSigns = { -1, 1 };
    /**
     * Capacity of each pool; allocate returns null once a pool's live count reaches this size.
     */
    private static final int[] poolSizes = { 5, 2, 64, 5, 6, 8, 24 };
    /**
     * Order in which tick updates the pools: paddles first, balls last. Enemies run before bricks,
     * so a boss hit raises breakBricks in time for bricks to break that same tick, and
     * highestBallY is reset just before the ball pool runs.
     */
    private static final int[] updateOrder = { 1, 6, 4, 3, 2, 5, 0 };
    /**
     * Back-to-front order for paintAll: 7 is the floor bar, 8 the sweep banner, other values are
     * pool kinds.
     */
    private static final int[] drawOrder = { 7, 2, 1, 0, 3, 5, 4, 6, 8 };
    /**
     * Kinds whose full image (paint) is drawn under every sprite layer.
     */
    private static final int[] actorDrawLayers = { 3 };
    /**
     * Damage per ball variant. Where piercing is set, damage left after a brick breaks carries the
     * ball on through instead of bouncing; variant 1 deals 9.
     */
    private static final int[] ballDamage = { 1, 9, 3 };
    private static final boolean[] piercing = { false, true, false };
    private static final int[] baseSpeeds = { 40, 48, 50 };
    private static final int[] speedBonuses = { 0, 0, 0 };
    private static final byte[][] ballFrames = { { 0 }, { 1 }, { 2 } };
    private static final byte[] ballSpawnFrames = { 3, 4, 5, 6 };
    private static final byte[] ballLostFrames = { 7, 8, 9, 10, 11 };
    private static final int[] paddleHeights = { 200, 180, 180, 150 };
    /**
     * X offset of each paddle slot from paddleX, indexed by paddle count minus one: a lone paddle
     * sits on paddleX, a pair sits 250 either side.
     */
    private static final int[][] paddleOffsets = { { 0 }, { -250, 250 } };
    /**
     * Paddle speed for each magnitude of paddleDrive 0 to 5; the row is chosen per stage by
     * paddleSpeedRows.
     */
    private static final int[][] paddleSpeeds = { { 0, 10, 20, 50, 100, 150 }, { 0, 10, 20, 60, 120, 180 } };
    private static final byte[] paddleFrames = { 0, 0, 0, 0, 1, 1, 2, 2, 2, 1, 1 };
    /**
     * Brick codes 0 to 9 map through brickKinds and brickSizes to a variant and size; codes 5 to 9
     * are size-1 copies of variants 0 to 4, so code 7 gives variant 2, size 1.
     */
    private static final int[] brickKinds = { 0, 1, 2, 3, 4, 0, 1, 2, 3, 4 };
    private static final int[] brickSizes = { 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
    private static final int[] brickWidths = { 240, 240, 160 };
    private static final int[] brickHeights = { 120, 240, 160 };
    private static final int[] brickHalfWidths = { 120, 120, 80 };
    private static final int[] brickHalfHeights = { 60, 120, 80 };
    private static final int[] brickSheets = { 0, 1, 2 };
    private static final int[] brickEntranceSheets = { 3, 4, 2 };
    /**
     * Starting hit points by size and variant, also used to restore a large variant-4 brick after
     * its flinch.
     */
    private static final int[][] brickHitPoints = { { 2, 3, 0, 2, 1, 0, 0 }, { 2, 3, 0, 2, 2, 0, 0 }, { 0, 0, 0, 0, 0, 1, 0 } };
    private static final byte[] pauseFrames = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
    private static final byte[] waitFrames = { 1, 2 };
    private static final byte[] flinchFrames = { 1, 1, 2, 2 };
    private static final byte[] entranceFrames = { 0, 0, 1, 2 };
    private static final byte[] deathFrames = { 0, 1, 2, 3 };
    private static final int[] shotDamage = { 0, 0, 0, 1, 1 };
    private static final int[] shotSpeeds = { 80, 80, 80, -80, -100 };
    private static final int[] shotSpeedFalloff = { 50, 50, 0, 0, 0 };
    private static final byte[][] shotFrames = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 4, 5 }, { 6, 7 } };
    private static final int[] enemyWidths = { 240, 240, 320 };
    private static final int[] enemyHeights = { 240, 240, 400 };
    private static final int[] enemyHalfHeights = { 120, 120, 280 };
    /**
     * X added to an enemy's grid lane in placeOnGrid, per variant and direction; the boss (variant
     * 2) has one entry because its direction is -1.
     */
    private static final int[][] enemyStartOffsets = { { 240, 240 }, { 360, 120 }, { 240 } };
    private static final int[] enemySpeedX = { 0, 12 };
    private static final int[] enemySpeedY = { 10, 0 };
    private static final int[] attackDelays = { 60, 50 };
    private static final int[] attackDelayRanges = { 60, 70 };
    private static final int[] attackShotOffsets = { -200, -80 };
    private static final int[] attackRanges = { 300, 300 };
    private static final int[] enemyHitPoints = { 4, 3 };
    private static final int[] bossHitPoints = { 10, 15, 25 };
    private static final int[] enemyStartPhases = { 1, 1, 0 };
    /**
     * Enemy codes map to a variant and a direction index; code 4 is the boss with direction -1,
     * which the boss paths never use to index directionSigns or the walk tables.
     */
    private static final int[] enemyVariants = { 0, 0, 1, 1, 2 };
    private static final int[] enemyDirections = { 0, 1, 0, 1, -1 };
    private static final byte[][][] enemyWalkFrames = { { { 0, 0, 1, 1, 2, 2, 1, 1 }, { 3, 3, 4, 4, 5, 5, 4, 4 } },
            { { 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3 }, { 4, 4, 4, 4, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7 } } };
    private static final byte[][][] enemyHurtFrames = { { { 7, 6, 6, 6, 6, 6 }, { 9, 8, 8, 8, 8, 8 } },
            { { 9, 8, 8, 8, 8, 8 }, { 11, 10, 10, 10, 10 } } };
    private static final byte[][] enemyAttackFrames = { { 4, 4, 4, 4, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 4, 4, 4, 4, 4, 4 },
            { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 } };
    private static final int[] attackShots = { 0, 1 };
    private static final int[] bossFlightSpeeds = { 30, 40, 40 };
    /**
     * World positions of the boss stops; bossStop indexes both arrays.
     */
    private static final int[] bossStopsX = { 1200, 400, 2000, 700, 1700, 1200 };
    private static final int[] bossStopsY = { 600, 600, 600, 750, 750, 900 };
    /**
     * For each chapter and current stop, the stops the boss may fly to next; startFlight picks one
     * at random. Starting from stop 0, where startGame puts bossStop, each chapter only reaches
     * stops whose own list is non-empty.
     */
    private static final int[][][] bossRoutes = { { { 3, 4, 5 }, new int[0], new int[0], { 0, 5 }, { 0, 5 }, { 0 } },
            { { 1, 2 }, { 0, 2 }, { 0, 1 }, new int[0], new int[0], new int[0] },
            { { 3, 4 }, { 3 }, { 4 }, { 0, 1 }, { 0, 2 }, new int[0] } };
    private static final byte[] bossFrames = { 0, 0, 0, 0, 1, 2, 2, 1 };
    private static final byte[] bossFlyFrames = { 0, 0, 3, 3, 4, 4, 5, 5 };
    private static final byte[] bossHurtFrames = { 7, 6, 6, 6, 6 };
    private static final byte[] bossDefeatFrames = { 6, 8, 9, 10, 10, 10, 10, 10, 10 };
    private static final byte[] bossDefeatedFrames = { 10, 11, 10, 10, 11 };
    private static final byte[] bossWarnFrames = { 12 };
    private static final int[] bossVolleys = { 3, 3, 1 };
    private static final byte[] itemLostFrames = { 10, 11, 12, 13 };
    /**
     * Spark sequences; the last one opens with -1, which paintSprite skips, so that spark shows
     * one blank frame first.
     */
    private static final byte[][] sparkFrames = { { 0, 1 }, { 2, 3 }, { 0, 1, 2, 3, 4 }, { -1, 0 } };
    private static final int[] sparkSheets = { 0, 0, 1, 2 };
    /**
     * Per-stage tables from here through stageShotTypes are indexed by stage.
     */
    private static final int[] ballsPerStage = { 1, 1, 2, 1, 2, 1, 1 };
    private static final int[] stageBallTypes = { 0, 2, 0, 1, 0, 0, 0 };
    private static final int[] paddleBoosts = { 0, 30, 0, 0, 0, 8, 16 };
    private static final int[] paddlesPerStage = { 1, 1, 2, 1, 1, 1, 1 };
    private static final int[] paddleTypes = { 2, 0, 3, 1, 2, 1, 1 };
    private static final int[] paddleYs = { 1880, 1800, 1950, 1840, 1880, 1800, 1800 };
    private static final int[] paddleSpeedRows = { 0, 0, 1, 0, 1, 0, 0 };
    /**
     * Per-stage paddle weapon: -1 means no firing, otherwise an index into the paddle shot, burst,
     * cooldown and delay tables below.
     */
    private static final int[] stageShotTypes = { -1, -1, -1, -1, -1, 0, 1 };
    private static final int[] paddleShotTypes = { 3, 4 };
    private static final int[] paddleShotOffsets = { -50, -50 };
    private static final int[] burstSizes = { 1, 2 };
    private static final int[] shotCooldowns = { 8, 12 };
    private static final int[] burstDelays = { 0, 4 };
    private static final int[] firstShotDelays = { 0, 0 };
    private static final int[] bossVolleyDelays = { 16, 16, 20 };
    /**
     * Taken in turn through sweepIndex, so successive pieces crossed by one sweep take 1, 2, 1, 2
     * and so on.
     */
    private static final int[] sweepDamage = { 1, 2 };
    private static GameScreen3 host;
    private static short[] sinTable;
    private static short[] cosTable;
    /**
     * Number of live actors at the front of each pool; slots from this index up are spare and are
     * handed out by allocate.
     */
    public static int[] poolCounts = new int[7];
    private static Actor2[][] actorPools = new Actor2[7][];
    private static Sprite[][] spriteSheets = new Sprite[7][];
    private static Image[] enemyImages;
    private static Sprite sweepSprite;
    private static Image floorImage;
    private static Image floorFlashImage;
    /**
     * Animation objects for paddle slots 0 and 1, kept in the same slot order as actorPools[1];
     * dropPaddle swaps both arrays together.
     */
    private static Actor[] paddleAvatars = new Actor[2];
    private static int stage;
    private static int ballType;
    /**
     * Paddle that launchBall aims balls at; setupPaddles sets it to the last paddle allocated
     * while it was null and reuses its y for later paddle rebuilds.
     */
    private static Actor2 firstPaddle;
    /**
     * Floor actor kept outside the pools; it blocks only downward movers, and only while its width
     * is above zero.
     */
    private static Actor2 floor = new Actor2();
    /**
     * Smallest y among balls updated in the last full tick, reset to 2400 just before the ball
     * pool runs.
     */
    private static int highestBallY;
    /**
     * Set to 1 when a ball hits the floor and decremented each tick; selects the flash image and
     * FLASH_OFFSETS entry.
     */
    private static int floorFlash;
    private static boolean floorRaised;
    private static boolean sweeping;
    private static int sweepDelay;
    private static int sweepY;
    private static int sweepSpeed;
    private static int sweepIndex;
    private static int sweepFrame;
    private static int chapter;
    private static boolean bonusMode;
    /**
     * Largest bottom edge of bricks placed by placeOnGrid; the boss spawns new rows only while no
     * ball has a smaller y than this.
     */
    private static int wallBottom;
    private static boolean paused;
    private static boolean ballInPlay;
    private static boolean inputLocked;
    private static boolean breakBricks;
    private static boolean gameOver;
    private static boolean cleared;
    private static boolean blinkRequested;
    /**
     * Live variant-2 bricks, which hits never destroy; countBricksLeft subtracts them so they
     * never block a clear.
     */
    private static int wallBricks;
    /**
     * Ticks until a free item drops; damage dealt and ball launches reset it to 400.
     */
    private static int itemTimer;
    /**
     * Set to 12 by switchStage and decremented by tick: the ball type changes at 10, paddle input
     * is ignored above 5, and only paddles update while it is above zero.
     */
    private static int stageChangeTimer;
    private static int stunTimer;
    /**
     * Shared rotation of waiting balls in 256ths of a turn, advanced 12 per tick by the ball in
     * slot 0.
     */
    private static int orbit;
    private static int paddleX;
    /**
     * Signed input ramp from -5 to 5; its magnitude indexes paddleSpeeds and its sign sets the
     * direction.
     */
    private static int paddleDrive;
    private static int paddleSpeed;
    private static int paddleSpeedLimit;
    /**
     * Scratch result of the current collision search, cleared by resetCollision; it is meaningful
     * only inside the update of the actor that searched.
     */
    private static Actor2 hitActor;
    private static int pendingBalls;
    /**
     * Set by init for enemy variant 2 and cleared only by startGame, so it stays set through the
     * defeat sequence.
     */
    private static Actor2 boss;
    /**
     * Boss route state: bossStop is the current stop, and phase 1 interpolates from routeStart by
     * routeDelta over routeSteps steps; routeSteps 0 marks that no flight is under way.
     */
    private static int bossStop;
    private static int routeStartX;
    private static int routeStartY;
    private static int routeDeltaX;
    private static int routeDeltaY;
    private static int routeSteps;
    private static int routeStep;
    /**
     * Boss idle countdown between row spawns.
     */
    private static int waitTimer;
    private static int defeatSparks;
    private static int volleysLeft;
    /**
     * Last move input: 0 drives the paddle toward negative x, 1 toward positive x, anything else
     * stops it; tick resets it to -1, so move must be called each tick the input is held.
     */
    private static int moveInput;
    private static boolean launchRequested;
    public Sprite sprite;
    public int kind, variant, size, phase;
    public boolean finished;
    /**
     * homeX and homeY are set along with x and y by setPosition; enemies patrol relative to home,
     * and placeAtEdge measures a brick's slide from its previous home.
     */
    public int x, y, homeX, homeY;
    /**
     * Signed distance measured as dx plus dy, since these movers travel along one axis: sliding
     * bricks count it down to stop on their grid spot, and enemies keep their patrol span in it.
     */
    public int pendingDist;
    public int screenX, screenY;
    public int width, height;
    public int hitHalfW, hitHalfH;
    public int velX, velY;
    public int maxSpeed, boost, boostDecay;
    public int dirIndex;
    /**
     * hitType holds the type argument of the search that found the hit (2 wall or floor, 3 brick,
     * 4 paddle, 5 enemy, 0 none); impactScale is the share of the current step, in 256ths, at
     * which the earliest hit so far happens, 256 meaning none.
     */
    public int hitType, impactScale;
    /**
     * Penetration along the face that was crossed, signed like the relative velocity on that axis;
     * the other axis is zero. hitWithin writes it on the target, checkWalls on the mover.
     */
    public int hitSideX, hitSideY;
    /**
     * Relative velocity at the last accepted hit, mover minus target; moveWith copies it into the
     * mover before rewinding.
     */
    public int hitVelX, hitVelY;
    public int timer;
    public int counter;
    /**
     * Ticks until a brick caught in a neighbour's blast takes 2 damage.
     */
    public int blastTimer;
    public int speedBoost;
    public int hitPoints, damage;
    /**
     * justHit and fleeAfterHit are set by every hitEnemy call; updateBoss reads them to break
     * bricks and fly off, and clears justHit on each update.
     */
    public boolean justHit;
    public boolean fleeAfterHit;
    /**
     * Marks a piece already hit by the current sweep; cleared while the sweep delay runs.
     */
    public boolean swept;
    public byte[] frames;
    public int frameIndex;

    /**
     * Clears box, motion, timers and animation, but keeps hitPoints, sprite, variant, swept and
     * speedBoost for the caller to set.
     */
    private void resetState()
    {
        width = height = 0;
        hitHalfW = hitHalfH = 0;
        pendingDist = velY = velX = counter = timer = blastTimer = 0;
        fleeAfterHit = false;
        justHit = false;
        setFrames( null );
        phase = 0;
        finished = false;
    }

    /**
     * Decodes brick and enemy codes before init; other kinds pass the variant through with size 0
     * and direction -1. Brick code 6 becomes variant 1, size 1; enemy code 1 becomes variant 0
     * with direction index 1.
     */
    public final void setState( int newKind, int newVariant )
    {
        int newSize = 0;
        int newDir = -1;
        if ( newKind == 2 ) {
            newSize = brickSizes[newVariant];
            newVariant = brickKinds[newVariant];
        } else if ( newKind == 3 ) {
            newDir = enemyDirections[newVariant];
            newVariant = enemyVariants[newVariant];
        }
        init( newKind, newVariant, newSize, newDir );
    }

    /**
     * Sets up an actor for its kind: box size and offsets, hit points, animation sequence, start
     * phase and sprite sheet. resetState runs after kind, variant, size and direction are stored,
     * so those survive it; the floor kind returns before a sprite is assigned.
     */
    public final void init( int newKind, int newVariant, int newSize, int newDir )
    {
        kind = newKind;
        variant = newVariant;
        size = newSize;
        dirIndex = newDir;
        resetState();
        int spriteIdx = 0;
        byte[] newFrames = null;
        switch ( newKind ) {
            case 0:
                // Ball box: 90 square, offset 38 from x and y.
                width = ( height = 90 );
                hitHalfW = ( hitHalfH = 38 );

                break;
            case 1:
                newFrames =
                        Actor2.paddleFrames;
                break;
            case 2:
                width = Actor2.brickWidths[size];
                height = Actor2.brickHeights[size];
                hitHalfW = Actor2.brickHalfWidths[size];
                hitHalfH = Actor2.brickHalfHeights[size];
                switch ( newVariant ) {
                    case 2:
                        // Every init of a variant-2 brick counts it, including the re-init at the
                        // end of an entrance, which is why updateBrick decrements first there.
                        Actor2.wallBricks++;
                        break;
                    case 3:
                        newFrames =
                                Actor2.idleFrames;
                        break;
                    case 4:

                        if ( size == 1 ) {
                            newFrames =
                                    Actor2.pauseFrames;
                        }
                        break;
                    case 5:
                    case 6:
                        newFrames =
                                Actor2.deathFrames;
                        break;
                    default:
                        break;
                }

                // A brick's sheet follows its size; the variant picks frames through
                // brickFrameOffsets instead.
                spriteIdx += Actor2.brickSheets[size];
                hitPoints = Actor2.brickHitPoints[size][newVariant];
                break;
            case 3:
                width = Actor2.enemyWidths[newVariant];
                height = Actor2.enemyHeights[newVariant];
                hitHalfW = Actor2.enemyHalfWidths[newVariant];
                hitHalfH = Actor2.enemyHalfHeights[newVariant];
                spriteIdx = newVariant;
                if ( newVariant == 2 ) {
                    // Registers the boss globally; its hit points come from the chapter rather
                    // than the variant.
                    Actor2.boss = this;
                    hitPoints = Actor2.bossHitPoints[Actor2.chapter];
                } else {
                    hitPoints = Actor2.enemyHitPoints[newVariant];
                }
                if ( newVariant == 2 ) {
                    newFrames =
                            Actor2.bossFrames;
                } else {
                    newFrames =
                            Actor2.enemyWalkFrames[newVariant][dirIndex];
                }

                // Sets the walk velocity from the direction; for the boss it zeros velocity
                // instead, so direction -1 is never used as an index.
                resetWalk();
                phase = Actor2.enemyStartPhases[newVariant];
                break;
            case 4:
                width = ( height = 200 );
                hitHalfW = ( hitHalfH = 92 );
                // Items have no sequence; the variant itself is the frame number.
                frameIndex = newVariant;
                phase = 1;
                break;
            case 5:
                width = 100;
                height = 200;
                hitHalfW = 42;
                hitHalfH = 92;
                newFrames =
                        Actor2.shotFrames[newVariant];
                phase = 1;
                break;
            case 6:
                newFrames =
                        Actor2.sparkFrames[newVariant];
                spriteIdx += Actor2.sparkSheets[newVariant];
                break;
            // Floor: the early return leaves sprite unset, and frameIndex -1 with no sequence
            // means paintSprite never draws a sprite frame for it, only the bar.
            case 7:
                width = 0;
                height = 80;
                hitHalfW = 0;
                hitHalfH = 40;
                frameIndex = -1;
                return;
        }
        if ( newFrames != null ) {
            setFrames( newFrames );
        }
        // For paddles, setPaddleType later replaces this with the sheet of the stage's paddle
        // variant.
        sprite =
                Actor2.spriteSheets[newKind][spriteIdx];
    }

    /**
     * Overlap test that counts touching edges: each difference is one box's far edge minus the
     * other's near edge, so bricks sharing an edge collide. blastNeighbours uses it to find pieces
     * next to an exploding brick.
     */
    private boolean collidesWith( Actor2 other )
    {
        int dx1 = x + width + other.hitHalfW - ( other.x + hitHalfW );
        int dx2 = other.x + other.width + hitHalfW - ( x + other.hitHalfW );
        int dy1 = y + height + other.hitHalfH - ( other.y + hitHalfH );
        int dy2 = other.y + other.height + hitHalfH - ( y + other.hitHalfH );
        if ( dx1 >= 0 && dx2 >= 0 && dy1 >= 0 && dy2 >= 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Per-tick step for the pooled actor at index slot: clears collision scratch, advances the
     * animation, runs the kind's update with the wrapped flag, then refreshes the screen position.
     */
    private void update( int slot )
    {
        resetCollision();
        impactScale = 256;
        boolean animate = true;
        // Bricks and enemies hold their animation during a sweep or pause, except bricks in their
        // entrance phase 8.
        boolean boardPiece = ( kind == 3 || kind == 2 ) && phase != 8;
        if ( boardPiece && ( Actor2.sweeping || Actor2.paused ) ) {
            animate = false;
        }
        boolean wrapped = false;
        if ( animate && frames != null ) {
            frameIndex++;
            // wrapped tells the kind updates that a sequence just completed, which ends sparks and
            // one-shot animations.
            if ( frameIndex >= frames.length ) {
                frameIndex = 0;
                wrapped = true;
            }
        }
        switch ( kind ) {
            case 0:
                updateBall( slot, wrapped );
                break;
            case 1:
                updatePaddle( slot );
                break;
            case 2:
                updateBrick( wrapped );
                break;
            case 3:
                if ( this == boss ) {
                    updateBoss( wrapped );
                } else {
                    updateEnemy( wrapped );
                }
                break;
            case 4:
                updateItem( wrapped );
                break;
            case 5:
                updateShot();
                break;
            case 6:
                // Sparks live exactly one pass of their sequence.
                finished = wrapped;
                break;
        }
        syncScreen();
    }

    private void setFrames( byte[] newFrames )
    {
        frames = newFrames;
        frameIndex = 0;
    }

    private void updateBall( int slot, boolean wrapped )
    {
        // A ball still in play turns into the lost sequence once the game is over or the level
        // cleared; phase 15 then finishes it.
        if ( phase < 10 && ( Actor2.gameOver || Actor2.cleared ) ) {
            setFrames( Actor2.ballLostFrames );
            phase = 15;
            return;
        }
        // Balls follow the global ballType: a change re-reads damage and speed and rescales the
        // velocity at once.
        if ( variant != Actor2.ballType ) {
            variant = Actor2.ballType;
            damage = Actor2.ballDamage[variant];
            maxSpeed = computeSpeed();
            clampVelocity();
            setFrames( Actor2.ballFrames[variant] );
        }
        switch ( phase ) {
            case 1:
                // Phase 1 is normal flight; it holds still while the sweep runs.
                if ( Actor2.sweeping ) {
                    break;
                }
                moveBall();
                // Splits into pendingBalls balls: this ball counts as one, and the rest get
                // velocities of length maxSpeed at angles stepped by spacing from three quarters
                // of a turn plus one spacing. A candidate is used unless the ball is rising and
                // the candidate lies within minDist of its current velocity. A null allocate still
                // uses up one pending ball.
                if ( Actor2.pendingBalls > 0 ) {
                    // With pendingBalls 2, a rising ball uses 128/3 = 42 and a falling one 128/2 =
                    // 64.
                    int spacing =
                            velY > 0 ? 128 / Actor2.pendingBalls : 128 / ( Actor2.pendingBalls + 1 );
                    int minDist = cosScaled( spacing >> 1, maxSpeed );
                    Actor2.pendingBalls--;
                    int angle = 192 + spacing;
                    // Fan extra balls out around the current direction
                    while ( Actor2.pendingBalls > 0 ) {
                        if ( angle >= 256 ) {
                            angle -= 256;
                        }
                        int sx =
                                cosScaled( angle, maxSpeed );
                        int sy =
                                -sinScaled( angle, maxSpeed );
                        if ( velY >= 0 || approxLength( velX - sx, velY - sy ) > minDist ) {
                            Actor2 extra = allocate( 0 );
                            if ( extra != null ) {
                                extra.spawnAt( x, y, sx, sy );
                            }
                            Actor2.pendingBalls--;
                        }
                        angle += spacing;
                    }
                }
                // Bounces leave boost above zero; it drops by boostDecay each tick and
                // clampVelocity keeps the speed at maxSpeed plus boost.
                if ( boost > 0 ) {
                    boost -= boostDecay;
                    if ( boost < 0 ) {
                        boost = 0;
                    }
                    clampVelocity();
                    break;
                }
                break;
            // Phase 4 waits before launch: a launch request sends each waiting ball at the first
            // paddle; otherwise several balls circle (1200,1500) at radius 100, spaced evenly,
            // while a single ball stays put.
            case 4:
                {
                    if ( slot == 0 ) {
                        Actor2.orbit += 12;
                        if ( Actor2.orbit >= 256 ) {
                            Actor2.orbit -= 256;
                        }
                    }
                    int ballCount = Actor2.poolCounts[0];
                    if ( Actor2.launchRequested ) {
                        launchBall();
                    } else if ( ballCount > 1 ) {
                        // With three balls and orbit 0 the slots sit at angles 0, 85 and 170.
                        int angle = slot * 256 / ballCount + Actor2.orbit;
                        x = 1200 + cosScaled( angle, 100 );
                        y =
                                1500 - sinScaled( angle, 100 );
                        setPosition( x, y );
                    }
                    break;
                }
            case 8:
                // Phase 8 plays the spawn sequence once, then the ball waits in phase 4.
                if ( wrapped ) {
                    setFrames( Actor2.ballFrames[variant] );
                    phase = 4;
                }
                break;
            // Phase 11: the ball has passed the bottom limit and keeps falling without collisions
            // until y 2300, then plays its lost sequence.
            case 11:
                if ( Actor2.sweeping ) {
                    break;
                }
                if ( y >= 2300 ) {
                    Actor2.host.queueBeep();
                    setFrames( Actor2.ballLostFrames );
                    phase = 15;
                    break;
                }
                applyVelocity();
                break;
            case 15:
                if ( wrapped ) {
                    finished = true;
                }
                break;
        }
        // Tracks the top-most ball for the boss's row spawning.
        if ( y < Actor2.highestBallY ) {
            Actor2.highestBallY = y;
        }
    }

    /**
     * Drives one paddle slot from the shared paddleX and paddleSpeed and from its avatar, and
     * fires the stage's paddle shots while the paddle stands still.
     */
    private void updatePaddle( int slot )
    {
        Actor avatar = paddleAvatars[slot];
        // A blink request pauses each paddle's avatar for this tick before it updates.
        if ( Actor2.blinkRequested ) {
            avatar.pause();
        }
        avatar.update();
        boolean fire = false;
        int shotType = Actor2.stageShotTypes[Actor2.stage];
        int count = Actor2.poolCounts[1];
        // velX mirrors paddleSpeed so collision tests see the paddle's motion in the relative
        // velocity.
        velX = Actor2.paddleSpeed;
        // The slot follows paddleX plus the offset for the current paddle count; this also resets
        // home.
        setPosition( Actor2.paddleX + Actor2.paddleOffsets[count - 1][slot], y );
        switch ( phase ) {
            case 0:
                if ( Actor2.paddleSpeed != 0 ) {
                    phase = 1;
                    avatar.playSequence( 2, Actor2.paddleSpeed );
                }
                // Firing counts down only while the paddle is idle and the stage has a shot type.
                if ( shotType >= 0 && --timer <= 0 ) {
                    timer = 0;
                    fire = true;
                }
                break;
            case 1:
                // Moving the paddle reloads the first-shot delay and burst counter each tick, so
                // firing waits until it stands still.
                if ( Actor2.paddleSpeed == 0 ) {
                    phase = 0;
                    avatar.playSequence( 0, 0 );
                } else {
                    avatar.playSequence( 2, Actor2.paddleSpeed );
                    if ( shotType >= 0 ) {
                        timer = Actor2.firstShotDelays[shotType];
                        counter =
                                0;
                    }
                }
                break;
            case 5:
                // Phase 5 is the stun set by hitPaddle; it ends when stunTimer has run out.
                if ( Actor2.stunTimer <= 0 ) {
                    avatar.setStage( Actor2.stage, 1 );
                    phase = 0;
                    break;
                }
                break;
            case 7:
                // Phase 7 follows stageChangeTimer: at 10 the paddle takes the new stage's size
                // and sheet, and at 5 or below it returns to idle with the shot cooldown loaded.
                // On stage 2 with a ball in play that also queues a split into two balls.
                if ( Actor2.stageChangeTimer == 10 ) {
                    setPaddleType( Actor2.stage );
                    avatar.setStage( Actor2.stage, 6 );
                } else if ( Actor2.stageChangeTimer <= 5 ) {
                    avatar.playSequence( 1, 0 );
                    if ( shotType >= 0 ) {
                        timer = Actor2.shotCooldowns[shotType];
                        counter =
                                0;
                    }
                    if ( Actor2.stage == 2 && Actor2.ballInPlay ) {
                        Actor2.pendingBalls = 2;
                    }
                    phase = 0;
                }
                break;
            case 15:
                if ( !avatar.active ) {
                    // Phase 15 waits for the avatar to stop, then removes this paddle from the
                    // live slots.
                    dropPaddle( slot, avatar );
                    break;
                }
                break;
        }
        // A burst fires burstSizes shots burstDelays apart, then waits shotCooldowns. For weapon 1
        // that is a shot, 4 ticks, a second shot, then 12 ticks; nothing fires unless a ball is in
        // play.
        if ( fire && Actor2.ballInPlay ) {
            if ( counter == 0 ) {
                counter =
                        Actor2.burstSizes[shotType];
            }
            int shotOffset =
                    Actor2.paddleShotOffsets[shotType];
            fireShot( Actor2.paddleShotTypes[shotType], 0, shotOffset );
            avatar.playSequence( 4, 0 );
            if ( --counter <= 0 ) {
                timer = Actor2.shotCooldowns[shotType];
                return;
            }
            timer = Actor2.burstDelays[shotType];
        }
    }

    /**
     * Shrinks to one paddle. When slot 0 drops, slot 1's paddle and avatar move into slot 0 and
     * the dropped pair goes to slot 1, past the new count. paddleX takes the survivor's x, which
     * with one paddle has zero offset, so the survivor does not jump.
     */
    private void dropPaddle( int slot, Actor avatar )
    {
        if ( slot == 0 ) {
            Actor2.actorPools[1][0] = Actor2.actorPools[1][1];
            Actor2.paddleAvatars[0] = Actor2.paddleAvatars[1];
            Actor2.actorPools[1][1] = this;
            Actor2.paddleAvatars[1] = avatar;
        }
        Actor2.paddleX = Actor2.actorPools[1][0].x;
        Actor2.poolCounts[1] = 1;
    }

    /**
     * Per-tick brick logic: sweep damage, forced breaking, sliding into place, short animations,
     * flinch recovery, entrance end and delayed blast damage.
     */
    private void updateBrick( boolean wrapped )
    {
        if ( Actor2.sweeping ) {
            if ( Actor2.sweepDelay > 0 ) {
                swept = false;
            } else if ( !swept && y + height - hitHalfH > Actor2.sweepY ) {
                int sweepHit = Actor2.sweepDamage[Actor2.sweepIndex];
                Actor2.sweepIndex++;
                if ( Actor2.sweepIndex >= Actor2.sweepDamage.length ) {
                    Actor2.sweepIndex = 0;
                }
                hitBrick( sweepHit );
                swept = true;
            }
        }
        // inputLocked, breakBricks and cleared break every brick on each tick they are set;
        // breakBrick keeps variant-2 bricks unless the level is cleared.
        if ( Actor2.inputLocked || Actor2.breakBricks || Actor2.cleared ) {
            breakBrick();
            return;
        }
        switch ( phase ) {
            // Phase 1 slides the brick toward its grid spot; it stops when pendingDist is used up.
            case 1:
                if ( Actor2.paused ) {
                    break;
                }
                applyVelocity();
                // A brick that leaves the field finishes without a spark.
                if ( y >= 2400 || x + width - hitHalfW < 0 || x - hitHalfW >= 2400 ) {
                    finished = true;
                    break;
                }
                // A sliding brick that reaches a paddle finishes. On stage 6 it only sparks;
                // elsewhere a variant-6 brick ends the game, and others shake the paddle by the
                // contact offset and spark.
                findClosestHit( 1, 4 );
                if ( hitType == 4 ) {
                    if ( Actor2.stage == 6 ) {
                        spawnSpark( 0 );
                    } else if ( variant != 6 ) {
                        hitActor.getAvatar().playSequence( 3, x - hitActor.x );
                        spawnSpark( 0 );
                    } else {
                        Actor2.gameOver = true;
                    }
                    finished = true;
                    break;
                }
                if ( pendingDist == 0 ) {
                    break;
                }
                // step is the signed distance moved this tick. With pendingDist 100 and step 40 it
                // goes 60, 20, then -20, and the nudge of -20 puts the brick exactly on its spot;
                // the second branch mirrors this for negative travel.
                int step = velX + velY;
                pendingDist -= step;
                if ( pendingDist <= 0 && step > 0 ) {
                    if ( velX != 0 ) {
                        nudge( pendingDist, 0 );
                    } else {
                        nudge( 0, pendingDist );
                    }
                    phase = 0;
                    break;
                }
                if ( pendingDist >= 0 && step < 0 ) {
                    if ( velX != 0 ) {
                        nudge( -pendingDist, 0 );
                    } else {
                        nudge( 0, -pendingDist );
                    }
                    phase = 0;
                    break;
                }
                break;
            case 2:
                // Phase 2 plays the wobble set by hitAndShakeBrick once and then idles.
                if ( wrapped ) {
                    setFrames( null );
                    phase = 0;
                    break;
                }
                break;
            case 3:
                // Phase 3 is the flinch of a large variant-4 brick; after 120 ticks its hit points
                // are restored.
                if ( --timer <= 0 ) {
                    hitPoints = Actor2.brickHitPoints[size][variant];
                    frames = Actor2.pauseFrames;
                    phase = 0;
                    break;
                }
                break;
            case 8:
                // Phase 8 ends the entrance: init restores the normal sheet and state, and the
                // wall count is lowered first because init counts variant-2 bricks again.
                if ( wrapped ) {
                    if ( variant == 2 ) {
                        Actor2.wallBricks--;
                    }
                    init( kind, variant, size, -1 );
                    phase = 0;
                    break;
                }
                break;
        }
        // Blast damage lands blastTimer ticks after a neighbour exploded, so chains spread a few
        // ticks apart.
        if ( blastTimer > 0 && --blastTimer <= 0 ) {
            hitBrick( 2 );
        }
    }

    /**
     * Enemy walking, patrol turning, attacks and hurt recovery; during a sweep it only takes sweep
     * damage, and while paused it does nothing.
     */
    private void updateEnemy( boolean wrapped )
    {
        if ( Actor2.sweeping ) {
            if ( Actor2.sweepDelay > 0 ) {
                swept = false;
                return;
            }
            if ( !swept && y + height - hitHalfH > Actor2.sweepY ) {
                int sweepHit = Actor2.sweepDamage[Actor2.sweepIndex];
                Actor2.sweepIndex++;
                if ( Actor2.sweepIndex >= Actor2.sweepDamage.length ) {
                    Actor2.sweepIndex = 0;
                }
                hitEnemy( sweepHit );
                swept = true;
            }
            return;
        }
        if ( Actor2.paused ) {
            return;
        }
        switch ( phase ) {
            case 1:
                // Phase 1 walks, then checks walls and bricks; any hit, or rising above y 480,
                // turns it round.
                applyVelocity();
                checkWalls();
                findClosestHit( 2, 3 );
                boolean moved = false;
                if ( hitType != 0 ) {
                    // Rewinds to the contact point; the first turn records the span from home to
                    // here as pendingDist, which later turns keep using.
                    moveWith( null );
                    if ( pendingDist == 0 ) {
                        pendingDist = x - homeX + ( y - homeY );
                    }
                    moved = true;
                } else if ( velY < 0 && y < 480 ) {
                    y = 480;
                    if ( pendingDist == 0 ) {
                        pendingDist = y - homeY;
                    }
                    moved = true;
                } else if ( pendingDist != 0 ) {
                    int dxA = x - homeX;
                    int dyA = y - homeY;
                    int sum = dxA + dyA;
                    // Gone past home on the wrong side: snap back to home.
                    if ( ( pendingDist < 0 && sum > 0 ) || ( pendingDist > 0 && sum < 0 ) ) {
                        x -= dxA;
                        y -= dyA;
                        moved = true;
                    } else if ( pendingDist < 0 && sum < pendingDist ) {
                        if ( dxA != 0 ) {
                            x -= ( pendingDist - dxA ) * Actor2.directionSigns[dirIndex];
                        }
                        if ( dyA != 0 ) {
                            y -= ( pendingDist - dyA ) * Actor2.directionSigns[dirIndex];
                        }
                        moved = true;
                    } else if ( pendingDist > 0 && sum > pendingDist ) {
                        if ( dxA != 0 ) {
                            x -= ( dxA - pendingDist ) * Actor2.directionSigns[dirIndex];
                        }
                        if ( dyA != 0 ) {
                            y -= ( dyA - pendingDist ) * Actor2.directionSigns[dirIndex];
                        }
                        moved = true;
                    }
                }
                // Any turn flips dirIndex and restarts the walk sequence and velocity for the new
                // direction.
                if ( moved ) {
                    dirIndex = 1 - dirIndex;
                    setFrames( Actor2.enemyWalkFrames[variant][dirIndex] );
                    resetWalk();
                }
                // With no attack pending, one is scheduled only while a ball is in play and
                // paddleX is within attackRanges of the enemy: attackDelays plus a random part
                // from GameScreen.randomInt.
                if ( timer == 0 ) {
                    if ( !Actor2.ballInPlay ) {
                        return;
                    }
                    int dist;
                    int absDist;
                    if ( ( absDist = ( dist = Actor2.paddleX - x ) ) < 0 ) {
                        absDist = -dist;
                    }
                    if ( absDist <= Actor2.attackRanges[variant] ) {
                        timer =
                                Actor2.attackDelays[variant] + GameScreen.randomInt( Actor2.attackDelayRanges[variant] );
                    }
                    return;
                }
                // When the countdown ends, the attack sequence plays for its full length as phase
                // 6.
                if ( --timer <= 0 ) {
                    if ( !Actor2.ballInPlay ) {
                        return;
                    }
                    byte[] seq =
                            Actor2.enemyAttackFrames[variant];
                    timer = seq.length;
                    setFrames( seq );
                    phase = 6;
                    return;
                }
                break;
            case 5:
                // Phase 5 is the hurt sequence from hitEnemy; afterwards the enemy walks again
                // with no attack pending.
                if ( wrapped ) {
                    timer = 0;
                    setFrames( Actor2.enemyWalkFrames[variant][dirIndex] );
                    phase = 1;
                    return;
                }
                break;
            case 6:
                // The shot leaves 8 ticks before the attack sequence ends, offset in y by
                // attackShotOffsets.
                if ( timer == 8 ) {
                    fireShot( Actor2.attackShots[variant], 0, Actor2.attackShotOffsets[variant] );
                }
                if ( --timer <= 0 ) {
                    setFrames( Actor2.enemyWalkFrames[variant][dirIndex] );
                    phase = 1;
                    return;
                }
                break;
        }
    }

    /**
     * Boss behaviour: sweep damage, idle row spawning, flights between stops, shot volleys, hurt
     * recovery and the defeat sequence.
     */
    private void updateBoss( boolean wrapped )
    {
        if ( Actor2.sweeping ) {
            if ( Actor2.sweepDelay > 0 ) {
                swept = false;
                return;
            }
            if ( !swept && y + height - hitHalfH > Actor2.sweepY ) {
                // The sweep deals 5 to the boss, once per sweep.
                hitEnemy( 5 );
                swept = true;
            }
            return;
        }
        // A hit from the previous tick breaks the bricks this tick, since enemies update before
        // bricks.
        if ( justHit ) {
            Actor2.breakBricks = true;
        }
        switch ( phase ) {
            case 0:
                velY = ( velX = 0 );
                // Being hit sends the boss to a new stop; waitTimer 3 then runs after it lands.
                if ( fleeAfterHit ) {
                    startFlight();
                    waitTimer = 3;
                    break;
                }
                // When waitTimer runs out and no ball is above wallBottom, the host spawns a
                // pattern row; success waits 3 more ticks and tries again, failure ends the
                // waiting, and balls still above the wall retry next tick.
                if ( waitTimer > 0 ) {
                    if ( --waitTimer <= 0 ) {
                        if ( Actor2.highestBallY >= Actor2.wallBottom ) {
                            if ( Actor2.host.spawnPatternRow( 0 ) ) {
                                waitTimer = 3;
                            }
                            break;
                        }
                        waitTimer = 1;
                    }
                    break;
                }
                // A loaded volley timer turns into phase 6 once a ball is in play; without one the
                // timer is dropped.
                if ( timer > 0 ) {
                    if ( !Actor2.ballInPlay ) {
                        timer = 0;
                        break;
                    }
                    phase = 6;
                    break;
                }
                // In chapters above 0 an idle boss with a ball in play flies on at once.
                if ( Actor2.ballInPlay && Actor2.chapter > 0 ) {
                    startFlight();
                    break;
                }
                break;
            case 1:
                // Phase 1 uses integer interpolation, so the last step lands exactly on the stop.
                // From (1200,600) to stop 3 at (700,750) in chapter 0, approxLength is 546 and
                // 546/30 gives 18 steps; step 9 is at (950,675). velX and velY hold each step's
                // motion for collisions.
                int oldX = x;
                int oldY = y;
                routeStep++;
                x = routeStartX + ( ( routeDeltaX * routeStep ) / routeSteps );
                y = routeStartY + ( ( routeDeltaY * routeStep ) / routeSteps );
                setPosition( x, y );
                velX = x - oldX;
                velY = y - oldY;
                // Arrival loads the first volley: bossVolleyDelays ticks, three shots per volley
                // and bossVolleys volleys; chapter 1 away from stop 0 fires a single volley after
                // 5 ticks.
                if ( routeStep >= routeSteps ) {
                    timer = Actor2.bossVolleyDelays[Actor2.chapter];
                    counter = 3;
                    Actor2.volleysLeft = Actor2.bossVolleys[Actor2.chapter];
                    routeSteps = 0;
                    if ( Actor2.chapter == 1 && Actor2.bossStop != 0 ) {
                        Actor2.volleysLeft = 1;
                        timer = 5;
                    }
                    setFrames( Actor2.bossFrames );
                    phase = 0;
                }
                break;
            case 5:
                // Phase 5 is the hurt sequence; afterwards the boss resumes an unfinished flight
                // or idles.
                if ( wrapped ) {
                    if ( routeSteps > 0 ) {
                        setFrames( Actor2.bossFlyFrames );
                        phase = 1;
                        break;
                    }
                    setFrames( Actor2.bossFrames );
                    phase = 0;
                    break;
                }
                break;
            case 6:
                // Phase 6 fires volleys; no ball in play cancels them.
                if ( !Actor2.ballInPlay ) {
                    timer = 0;
                    setFrames( Actor2.bossFrames );
                    phase = 0;
                    break;
                }
                // The warning frame shows for the last five ticks before each shot.
                if ( timer <= 5 ) {
                    setFrames( Actor2.bossWarnFrames );
                }
                // Three shots 4 ticks apart form a volley, volleys are 60 ticks apart, and after
                // the last one the boss flies on.
                if ( --timer <= 0 ) {
                    fireShot( 2, 0, -200 );
                    if ( --counter > 0 ) {
                        timer = 4;
                        break;
                    }
                    if ( --Actor2.volleysLeft <= 0 ) {
                        startFlight();
                        break;
                    }
                    timer = 60;
                    counter = 3;
                    setFrames( Actor2.bossFrames );
                    break;
                }
                break;
            case 12:
                // Phase 12: the defeat sequence plays once and the defeated sequence then loops,
                // while each tick spends one of defeatSparks on a spark at a random point in the
                // box; when they run out the boss finishes.
                if ( frames == Actor2.bossDefeatFrames ) {
                    if ( wrapped ) {
                        setFrames( Actor2.bossDefeatedFrames );
                        break;
                    }
                    break;
                } else if ( --defeatSparks >= 0 ) {
                    int px = x - hitHalfW + GameScreen.randomInt( width );
                    int py = y - hitHalfH + GameScreen.randomInt( height );
                    Actor2 spark = allocate( 6 );
                    spark.setState( 6, 1 );
                    spark.setPosition( px, py );
                    break;
                } else {
                    finished = true;
                    break;
                }
        }
        justHit = false;
    }

    /**
     * Items fall with growing speed until caught by a paddle or past y 2300; a game over or clear
     * turns any in play into the lost sequence.
     */
    private void updateItem( boolean wrapped )
    {
        if ( phase < 10 && ( Actor2.gameOver || Actor2.cleared ) ) {
            setFrames( Actor2.itemLostFrames );
            phase = 15;
            return;
        }
        switch ( phase ) {
            case 1:
                applyVelocity();
                findClosestHit( 1, 4 );
                if ( hitType == 0 ) {
                    // Gravity: velY grows by 1 each tick from the 5 given by dropItem.
                    velY++;
                    if ( y < 2300 ) {
                        break;
                    } else {
                        finished = true;
                        return;
                    }
                }
                // Passes the item variant and that variant minus 3 to the host.
                Actor2.host.applyItem( variant, 1 + variant - 4 );
                finished = true;
                return;
            case 15:
                if ( wrapped ) {
                    finished = true;
                    return;
                }
                break;
        }
    }

    /**
     * Moves a shot one step. Rising shots hit walls, bricks and enemies; falling shots only hit
     * paddles. Any hit rewinds it to the contact point and leaves a spark.
     */
    private void updateShot()
    {
        if ( Actor2.sweeping || Actor2.gameOver || Actor2.cleared ) {
            finished = true;
            return;
        }
        applyVelocity();
        if ( velY < 0 ) {
            checkWalls();
            findClosestHit( 2, 3 );
            findClosestHit( 3, 5 );
            switch ( hitType ) {
                case 3:
                    int otherVariant = hitActor.variant;
                    // A variant-4 shot turns a variant-6 brick into variant 5 and gives it a
                    // downward velocity of 8; variant-5 bricks take no shot damage.
                    if ( variant == 4 && otherVariant == 6 ) {
                        hitActor.variant = 5;
                        hitActor.setVelocity( 0, 8 );
                    } else if ( otherVariant != 5 ) {
                        hitActor.hitAndShakeBrick( Actor2.shotDamage[variant] );
                    }
                    finished = true;
                    break;
                case 5:
                    hitActor.hitEnemy( Actor2.shotDamage[variant] );
                    finished = true;
                    break;
                case 2:
                    finished = true;
                    break;
            }
        } else {
            findClosestHit( 1, 4 );
            if ( hitType == 4 ) {
                hitActor.hitPaddle();
                finished = true;
            }
        }
        if ( finished ) {
            // Rewinds using the hit's relative velocity, or the shot's own velocity when no actor
            // was hit.
            moveWith( hitActor );
            spawnSpark( 2 );
        }
        // Falling shots finish past y 2300.
        if ( y >= 2300 ) {
            finished = true;
        }
    }

    /**
     * Opens the floor on stage 4 and closes it on stages other than 0, where it keeps its state;
     * width moves 200 per tick, so opening fully takes 12 ticks.
     */
    private void updateFloor()
    {
        if ( Actor2.stage == 4 ) {
            Actor2.floorRaised = true;
        } else if ( Actor2.stage != 0 ) {
            Actor2.floorRaised = false;
        }
        if ( Actor2.floorRaised ) {
            width += 200;
            if ( width > 2400 ) {
                width = 2400;
            }
        } else {
            width -= 200;
            if ( width < 0 ) {
                width = 0;
            }
        }
        hitHalfW = width >> 1;
    }

    /**
     * Draws an enemy's full image centred on its screen position, shifted by the variant's
     * ENEMY_IMAGE_OFFSETS, clipped to the 180-pixel square at (65,44).
     */
    private void paint( Graphics g )
    {
        if ( kind == 3 ) {
            Image img = Actor2.enemyImages[variant];
            int ix = screenX - ( img.getWidth() >> 1 );
            int iy =
                    screenY + ConstantTables.ENEMY_IMAGE_OFFSETS[variant]
                            - ( img.getHeight() >> 1 );
            setClipArea( g );
            g.drawImage( img, ix, iy, 20 );
        }
    }

    /**
     * Draws the sweep banner as 16-pixel tiles across 180 pixels at the sweep's screen y; the
     * right half uses frames 5 higher.
     */
    private static void paintSweep( Graphics g )
    {
        if ( !Actor2.sweeping ) {
            return;
        }
        int bannerY = toScreenY( Actor2.sweepY );
        for ( int offset = 0; offset < 180; offset += 16 ) {
            int frame = Actor2.sweepFrame;
            if ( offset >= 90 ) {
                frame += 5;
            }
            Actor2.sweepSprite.draw( g, 65 + offset, bannerY - 3, frame );
        }
    }

    /**
     * Draws the current frame: a sequence entry when a sequence is set, else frameIndex itself;
     * negative frames are skipped.
     */
    private void paintSprite( Graphics g, int slot )
    {
        int frame = frameIndex;
        if ( frames != null ) {
            frame = frames[frame];
        }
        if ( kind == 2 ) {
            if ( phase != 8 ) {
                // Bricks add their variant's frame range, except during the entrance, which has
                // its own sheet.
                frame += Actor2.brickFrameOffsets[size][variant];
            }
        } else if ( kind == 1 ) {
            // Paddles hide their base sprite until the avatar reports done, and always draw the
            // avatar over it.
            if ( !paddleAvatars[slot].isDone() ) {
                frame = -1;
            }
        }
        if ( frame >= 0 ) {
            sprite.draw( g, screenX, screenY, frame );
        }
        if ( kind == 1 ) {
            paddleAvatars[slot].paint( g, screenX, screenY );
            return;
        }
        // The floor bar is width/13 pixels wide, centred at screen x 155: the clip trims a row of
        // 20-pixel tiles to that width, shifted by FLASH_OFFSETS during a flash.
        if ( kind == 7 && width > 0 ) {
            Image barImage = Actor2.floorImage;
            if ( Actor2.floorFlash > 0 ) {
                barImage = Actor2.floorFlashImage;
            }
            int barW = width / 13;
            int barX = 155 - ( barW >> 1 );
            int barY = toScreenY( y - hitHalfH ) - 2 + ConstantTables.FLASH_OFFSETS[Actor2.floorFlash];
            g.setClip( barX, barY, barW, 8 );
            for ( int i = 0; i < 180; i += 20 ) {
                g.drawImage( barImage, 65 + i, barY, 20 );
            }
        }
    }

    private void syncScreen()
    {
        screenX = toScreenX( x );
        screenY = toScreenY( y );
    }

    /**
     * Maps world x to screen pixels at 13 units per pixel from left edge 65; the -12 shift makes
     * negative values round down, so -1 gives 64 rather than 65.
     */
    private static int toScreenX( int worldX )
    {
        if ( worldX < 0 ) {
            worldX -= 12;
        }
        return 65 + ( worldX / 13 );
    }

    /**
     * Same mapping for y, from top edge 44.
     */
    private static int toScreenY( int worldY )
    {
        if ( worldY < 0 ) {
            worldY -= 12;
        }
        return 44 + ( worldY / 13 );
    }

    private void applyVelocity()
    {
        x += velX;
        y += velY;
    }

    private void nudge( int dx, int dy )
    {
        x += dx;
        y += dy;
    }

    /**
     * Undoes the part of the last step after the impact: with velX 40 and impactScale 192 it moves
     * back 10, leaving the actor at 192/256 of its step. Given an actor, the step is first taken
     * as that hit's relative velocity.
     */
    private void moveWith( Actor2 other )
    {
        if ( other != null ) {
            velX = other.hitVelX;
            velY = other.hitVelY;
        }
        x += ( ( impactScale * velX ) >> 8 ) - velX;
        y += ( ( impactScale * velY ) >> 8 ) - velY;
    }

    /**
     * Moves the actor and also makes the spot its new home.
     */
    private void setPosition( int newX, int newY )
    {
        homeY = y = newY;
        homeX = x = newX;
        syncScreen();
    }

    /**
     * Places a piece on the 240-by-120 grid. Bricks are positioned by their box offsets and raise
     * wallBottom to their bottom edge; enemies get their start offset and sit 480 lower. A size-1
     * brick in lane 2, row 3 starts from (480,360), lifts wallBottom to at least 600 and lands at
     * (600,480).
     */
    public final void placeOnGrid( int lane, int row )
    {
        int baseX = lane * 240;
        int baseY = row * 120;
        if ( kind == 2 ) {
            int candidate;
            if ( ( candidate = baseY + height ) > Actor2.wallBottom ) {
                Actor2.wallBottom = candidate;
            }
            baseX += hitHalfW;
            baseY += hitHalfH;
        } else if ( kind == 3 ) {
            if ( variant == 2 ) {
                baseX += Actor2.enemyStartOffsets[variant][0];
            } else {
                baseX += Actor2.enemyStartOffsets[variant][dirIndex];
            }
            baseY += 480;
        }
        setPosition( baseX, baseY );
    }

    /**
     * Points the velocity at an angle in 256ths of a turn with length maxSpeed plus boost; y is
     * negated.
     */
    private void steer( int angle )
    {
        velX =
                cosScaled( angle, maxSpeed + boost );
        velY =
                -sinScaled( angle, maxSpeed + boost );
    }

    public final void setVelocity( int vx, int vy )
    {
        velX = vx;
        velY = vy;
    }

    /**
     * Rescales the velocity to length maxSpeed plus boost, measured with approxLength; a zero
     * velocity is left alone. Example: (30,40) measures 49, so a target of 40 gives (24,32).
     */
    private void clampVelocity()
    {
        int speed = approxLength( velX, velY );
        if ( speed == 0 ) {
            return;
        }
        velX = velX
                * ( maxSpeed + boost )
                / speed;
        velY = velY
                * ( maxSpeed + boost )
                / speed;
    }

    /**
     * Starts a collision search from the actor's own velocity; impactScale is not reset here,
     * since update and moveBall manage it.
     */
    private void resetCollision()
    {
        hitSideY = ( hitSideX = 0 );
        hitVelX = velX;
        hitVelY = velY;
        hitActor = null;
        hitType = 0;
    }

    /**
     * Called on a target with the mover as other: tests whether the mover's box after its step
     * overlaps this one, and if so works out which face it crossed and when. The hit counts only
     * if impactScale is within limit; finished targets and those in phase 10 or above never hit.
     */
    private boolean hitWithin( Actor2 other, int limit )
    {
        if ( finished || phase >= 10 ) {
            return false;
        }
        int myX = x - hitHalfW;
        int myY = y - hitHalfH;
        int otherX = other.x - other.hitHalfW;
        int otherY = other.y - other.hitHalfH;
        boolean hit;
        // Strict overlap: unlike collidesWith, touching edges do not count.
        if ( hit =
                myX + width > otherX && myX < otherX + other.width && myY + height > otherY && myY < otherY + other.height ) {
            int dvx = other.velX - velX;
            int dvy = other.velY - velY;
            // Penetration on each axis from the face the relative motion enters through; its sign
            // follows the relative velocity, and 1 is added on the positive side.
            if ( dvx < 0 ) {
                hitSideX = otherX - ( myX + width );
            } else if ( dvx > 0 ) {
                hitSideX = otherX + other.width + 1 - myX;
            } else {
                hitSideX = 0;
            }
            if ( dvy < 0 ) {
                hitSideY = otherY - ( myY + height );
            } else if ( dvy > 0 ) {
                hitSideY = otherY + other.height + 1 - myY;
            } else {
                hitSideY = 0;
            }
            // For diagonal motion only the face crossed last is kept: the one with the smaller
            // penetration over speed. The ratios are compared cross-multiplied, so the comparison
            // flips when the two speeds differ in sign.
            if ( dvx != 0 && dvy != 0 ) {
                if ( ( dvx > 0 && dvy > 0 ) || ( dvx < 0 && dvy < 0 ) ) {
                    if ( ( dvx * hitSideY ) < ( dvy * hitSideX ) ) {
                        hitSideX = 0;
                    } else {
                        hitSideY = 0;
                    }
                } else if ( ( dvx * hitSideY ) > ( dvy * hitSideX ) ) {
                    hitSideX = 0;
                } else {
                    hitSideY = 0;
                }
            }
            // impactScale is the share of the step before contact: with dvx 40 and penetration 10
            // it is 256 - 64 = 192.
            if ( hitSideX == 0 ) {
                impactScale =
                        256 - ( ( 256 * hitSideY ) / dvy );
                hit = impactScale <= limit;
            } else {
                impactScale =
                        256 - ( ( 256 * hitSideX ) / dvx );
                hit = impactScale <= limit;
            }
            if ( hit ) {
                // Stored for moveWith and bounce.
                hitVelX = dvx;
                hitVelY = dvy;
            }
        }
        return hit;
    }

    /**
     * Checks the left, right and top edges of the 2400-wide field and then the floor, keeping any
     * hit earlier than impactScale. A box left edge at -10 after a step of -40 gives 256 - 64 =
     * 192.
     */
    private void checkWalls()
    {
        int myX = x - hitHalfW;
        int myY = y - hitHalfH;
        int leftImpact;
        if ( myX < 0 && velX < 0 && ( leftImpact = 256 - ( 256 * myX ) / velX ) < impactScale ) {
            hitSideX = myX;
            hitSideY = 0;
            impactScale = leftImpact;
            hitType = 2;
        }
        int rightX;
        int rightImpact;
        if ( ( rightX = myX + width - 2400 ) >= 0 && velX > 0 && ( rightImpact = 256 - ( 256 * rightX ) / velX ) < impactScale ) {
            hitSideX = rightX;
            hitSideY = 0;
            impactScale = rightImpact;
            hitType = 2;
        }
        int topImpact;
        if ( myY < 0 && velY < 0 && ( topImpact = 256 - ( 256 * myY ) / velY ) < impactScale ) {
            hitSideX = 0;
            hitSideY = myY;
            impactScale = topImpact;
            hitType = 2;
        }
        // The floor is only tested against downward motion and only while open.
        if ( velY > 0 && Actor2.floor.width > 0 ) {
            if ( Actor2.floor.hitWithin( this, impactScale ) ) {
                hitSideX = Actor2.floor.hitSideX;
                hitSideY = Actor2.floor.hitSideY;
                impactScale = Actor2.floor.impactScale;
                hitType = 2;
                hitActor = Actor2.floor;
            }
        }
    }

    /**
     * Searches one pool's live actors for the earliest hit within impactScale and records it with
     * the given type. Each accepted hit lowers impactScale, so later targets and later searches
     * must hit no later; between equal times the contact nearest the target's middle wins.
     */
    private void findClosestHit( int targetKind, int type )
    {
        Actor2[] targets = Actor2.actorPools[targetKind];
        int count = Actor2.poolCounts[targetKind];
        int bestDist = 0;
        Actor2 best = null;
        int i = count;
        while ( --i >= 0 ) {
            Actor2 other = targets[i];
            if ( !other.hitWithin( this, impactScale ) ) {
                continue;
            }
            // Distance from the other actor'i centre along the side that was hit
            int dist;
            // dist is how far the contact point lies outside the target's face along the other
            // axis: negative inside it, more negative nearer the middle.
            if ( other.hitSideX == 0 ) {
                int pos = x + ( ( other.impactScale * velX ) >> 8 ) - velX;
                int half = other.width >> 1;
                int center = other.x + half - other.hitHalfW;
                if ( pos > center ) {
                    dist = pos - ( center + half );
                } else {
                    dist = center - ( half + pos );
                }
            } else {
                int pos = y + ( ( other.impactScale * velY ) >> 8 ) - velY;
                int half = other.height >> 1;
                int center = other.y + half - other.hitHalfH;
                if ( pos > center ) {
                    dist = pos - ( center + half );
                } else {
                    dist = center - ( half + pos );
                }
            }
            // Equal impact times keep the earlier best unless this contact is more central.
            if ( best != null && impactScale == other.impactScale && dist > bestDist ) {
                continue;
            }
            bestDist = dist;
            impactScale = other.impactScale;
            best = other;
        }
        // hitType and hitActor change only when this search found something, so an earlier wall
        // hit survives a search with no result.
        if ( best != null ) {
            hitType = type;
            hitActor = best;
        }
    }

    /**
     * Ball speed is the variant's base plus twice speedBoost capped at 12, plus the chapter's
     * bonus. Variant 2 with speedBoost 10 gives 50 + 12 + 0 = 62.
     */
    private int computeSpeed()
    {
        int speed;
        if ( ( speed = speedBoost << 1 ) > 12 ) {
            speed = 12;
        }
        int routeBonus = 0;
        if ( Actor2.chapter >= 0 ) {
            routeBonus = Actor2.speedBonuses[Actor2.chapter];
        }
        return Actor2.baseSpeeds[variant] + speed + routeBonus;
    }

    /**
     * Puts the stage's balls into their spawn sequence around (1200,1500), spread on a radius-100
     * circle when there are several, and resets the orbit and paddle state for a new serve.
     */
    public static void spawnBalls()
    {
        int total;
        int n = total = Actor2.ballsPerStage[Actor2.stage];
        while ( --n >= 0 ) {
            Actor2 ball = allocate( 0 );
            ball.setState( 0, Actor2.ballType );
            int px = 1200;
            int py = 1500;
            if ( total > 1 ) {
                int angle = n * 256 / total;
                px = 1200 + cosScaled( angle, 100 );
                py = 1500 - sinScaled( angle, 100 );
            }
            ball.setPosition( px, py );
            ball.phase = 8;
            ball.setFrames( Actor2.ballSpawnFrames );
        }
        Actor2.orbit = 0;
        setPaddleState( 0, Actor2.stage );
        Actor2.gameOver = false;
    }

    /**
     * Launches a waiting ball at the first paddle's position at speed 40, which holds until
     * computeSpeed next runs on a paddle bounce or ball type change, and starts the item timer.
     */
    private void launchBall()
    {
        speedBoost = 0;
        velX = Actor2.firstPaddle.x - x;
        velY = Actor2.firstPaddle.y - y;
        maxSpeed = 40;
        boostDecay = 0;
        boost = 0;
        clampVelocity();
        phase = 1;
        Actor2.itemTimer = 400;
        Actor2.ballInPlay = true;
    }

    /**
     * Sets angle and speed from where the ball met the paddle. The offset from paddle.x is clamped
     * to half the width; the angle runs to 32 (an eighth of a turn) and the extra speed to 8 at
     * the ends. On a 600-wide paddle, 150 to the right gives angle 16 and extra 4.
     */
    private void bounceOffPaddle( Actor2 paddle )
    {
        moveWith( paddle );
        int half = paddle.width >> 1;
        int offset;
        if ( ( offset = x - paddle.x ) > half ) {
            offset = half;
        } else if ( -offset > half ) {
            offset = -half;
        }
        // Hits further from the centre come off faster and at a steeper angle
        int extra = 8 * ( offset < 0 ? -offset : offset ) / half;
        int angle = 32 * offset / half;
        maxSpeed = computeSpeed() + extra;
        // Each paddle bounce adds a boost of 18 plus the stage bonus, decaying 3 per tick.
        boost = 18 + Actor2.paddleBoosts[Actor2.stage];
        boostDecay = 3;
        steer( angle );
        paddle.getAvatar().playSequence( 3, offset );
        Actor2.host.queueChime();
        damage = Actor2.ballDamage[variant];
        phase = 1;
    }

    /**
     * Reflects the velocity on the crossed axis after rewinding to the contact point; sides come
     * from the target when one is given, else from checkWalls.
     */
    private void bounce( Actor2 other )
    {
        moveWith( other );
        if ( other != null ) {
            hitSideX = other.hitSideX;
            hitSideY = other.hitSideY;
        }
        if ( hitSideX != 0 ) {
            velX = -velX;
        }
        if ( hitSideY != 0 ) {
            velY = -velY;
        }
        int absX = velX > 0 ? velX : -velX;
        int absY = velY > 0 ? velY : -velY;
        // Keep the ball from moving almost purely horizontally or vertically
        if ( hitSideX != 0 && absX > absY * 5 ) {
            // Example: velX 48 and velY 4 after a side hit: 48 exceeds 20, so velY grows by 6 plus
            // GameScreen.randomInt(3).
            absX = ( absX >> 3 ) + GameScreen.randomInt( absX >> 4 );
            int sign = GameScreen.coinFlip() ? -1 : 1;
            if ( velY < 0 ) {
                velY -= absX;
            } else if ( velY > 0 ) {
                velY += absX;
            } else {
                velY += absX * sign;
            }
        }
        if ( hitSideY != 0 && absY > absX * 5 ) {
            int push = ( absY >> 3 ) + GameScreen.randomInt( absY >> 4 );
            int sign = GameScreen.coinFlip() ? -1 : 1;
            if ( velX < 0 ) {
                velX -= push;
            } else if ( velX > 0 ) {
                velX += push;
            } else {
                velX += push * sign;
            }
        }
        // Length gained by the nudge becomes boost, capped at 20, so it fades at 3 per tick rather
        // than staying.
        boost = approxLength( velX, velY ) - maxSpeed;
        if ( boost > 20 ) {
            boost = 20;
        } else if ( boost < 0 ) {
            boost = 0;
        }
        boostDecay = 3;
        clampVelocity();
        if ( !Actor2.paused ) {
            spawnSpark( 3 );
        }
    }

    public static int getHighestBallY()
    {
        return Actor2.highestBallY;
    }

    /**
     * Moves a ball through one tick in sub-steps. Each pass takes a full step, finds the earliest
     * hit within the remaining share, rewinds to it, reacts and adds the share used, until 256 is
     * used. A wall at 100/256 leaves 156, and a clear second pass then moves 156/256 of the new
     * velocity.
     */
    private void moveBall()
    {
        int used = 0;
        while ( used < 256 ) {
            applyVelocity();
            resetCollision();
            checkWalls();
            if ( velY > 0 ) {
                findClosestHit( 1, 4 );
            }
            findClosestHit( 2, 3 );
            findClosestHit( 3, 5 );
            switch ( hitType ) {
                case 0:
                    {
                        // With the floor open the ball may fall to 2300 before it is out,
                        // otherwise 2200.
                        int limit = Actor2.floor.width > 0 ? 2300 : 2200;
                        if ( y >= limit ) {
                            phase = 11;
                        }
                        moveWith( null );
                        break;
                    }
                case 2:
                    Actor2.host.queueSound( 8 );
                    // Hitting the floor flashes it and closes it.
                    if ( hitActor == Actor2.floor ) {
                        Actor2.floorFlash = 1;
                        Actor2.floorRaised = false;
                    }
                    bounce( null );
                    break;
                case 3:
                    // hitAndShakeBrick returns the damage left over. A piercing ball with damage
                    // left passes on through; once spent it bounces and carries damage 1 until a
                    // paddle bounce restores it.
                    damage = hitActor.hitAndShakeBrick( damage );
                    if ( Actor2.piercing[variant] ) {
                        if ( damage > 0 ) {
                            moveWith( hitActor );
                            break;
                        }
                        damage = 1;
                    } else {
                        damage = Actor2.ballDamage[variant];
                    }
                    bounce( hitActor );
                    break;
                case 4:
                    bounceOffPaddle( hitActor );
                    // A paddle hit ends the ball's movement for this tick: impactScale becomes the
                    // remaining share, so used reaches 256.
                    impactScale = 256 - used;
                    break;
                case 5:
                    {
                        hitActor.hitEnemy( damage );
                        bounce( hitActor );
                        break;
                    }
                default:
                    break;
            }
            used += impactScale;
            impactScale = 256 - used;
        }
    }

    /**
     * Sets an extra ball in flight at the given point and velocity, with speed from computeSpeed
     * and no boost.
     */
    private void spawnAt( int px, int py, int vx, int vy )
    {
        setState( 0, Actor2.ballType );
        setPosition( px, py );
        setVelocity( vx, vy );
        maxSpeed = computeSpeed();
        boostDecay = 0;
        boost = 0;
        damage = Actor2.ballDamage[variant];
        setFrames( Actor2.ballFrames[Actor2.ballType] );
        phase = 1;
    }

    /**
     * Queues a split for the first ball in flight to update next.
     */
    public static void addBalls( int count )
    {
        Actor2.pendingBalls = count;
    }

    /**
     * Pauses paddle avatars on the next tick only.
     */
    public static void requestBlink()
    {
        Actor2.blinkRequested = true;
    }

    /**
     * Sets the phase of every live paddle and starts the matching avatar sequence; phase 0 with
     * newStage -1 plays the plain sequence without changing the paddle type.
     */
    private static void setPaddleState( int newPhase, int newStage )
    {
        int count = Actor2.poolCounts[1];
        Actor2[] paddles = Actor2.actorPools[1];
        int slot = count;
        while ( --slot >= 0 ) {
            Actor2 paddle = paddles[slot];
            Actor avatar = Actor2.paddleAvatars[slot];
            paddle.phase = newPhase;
            switch ( newPhase ) {
                case 0:
                    if ( newStage >= 0 ) {
                        avatar.setStage( newStage, 1 );
                        paddle.setPaddleType( newStage );
                        break;
                    }
                    avatar.playSequence( 1, 0 );
                    break;
                case 5:
                    avatar.playSequence( 7, 0 );
                    break;
                case 7:
                    avatar.startOverlay();
                    break;
                case 13:
                    avatar.playSequence( 8, 0 );
                    break;
                case 14:
                    avatar.playSequence( 9, 0 );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Grows or shrinks the live paddle count to the stage's need, doing nothing if it already
     * matches, and lines the paddles up on paddleX at the first paddle's y, or the stage's y if
     * none exists yet. With animate set each avatar restarts its change animation.
     */
    private static void setupPaddles( boolean animate )
    {
        int wanted = Actor2.paddlesPerStage[Actor2.stage];
        int count = Actor2.poolCounts[1];
        if ( wanted == count ) {
            return;
        }
        int slotY;
        if ( Actor2.firstPaddle == null ) {
            slotY = Actor2.paddleYs[Actor2.stage];
        } else {
            slotY = Actor2.firstPaddle.y;
        }
        int n = wanted - count;
        while ( --n >= 0 ) {
            Actor2 paddle = allocate( 1 );
            paddle.setState( 1, Actor2.stage );
            if ( Actor2.firstPaddle == null && n == 0 ) {
                Actor2.firstPaddle = paddle;
            }
        }
        Actor2.poolCounts[1] = wanted;
        int slot = wanted;
        while ( --slot >= 0 ) {
            Actor2 paddle = Actor2.actorPools[1][slot];
            if ( animate ) {
                Actor2.paddleAvatars[slot].setStage( -1, 6 );
            }
            paddle.setPosition( Actor2.paddleX + Actor2.paddleOffsets[wanted - 1][slot], slotY );
        }
    }

    /**
     * Sets a stage at once, without animation, including its ball type.
     */
    private static void initStage( int newStage )
    {
        Actor2.stage = newStage;
        setupPaddles( false );
        setPaddleState( 0, newStage );
        Actor2.ballType = Actor2.stageBallTypes[newStage];
    }

    /**
     * Starts an animated stage change: paddles enter phase 7, tick runs the 12-tick
     * stageChangeTimer, and the ball type changes when it reaches 10.
     */
    public static void switchStage( int newStage )
    {
        Actor2.stage = newStage;
        setupPaddles( true );
        setPaddleState( 7, newStage );
        Actor2.stageChangeTimer = 12;
        Actor2.stunTimer = 0;
    }

    /**
     * Resizes the paddle for the stage's paddle variant and moves it to that stage's y.
     */
    private void setPaddleType( int newStage )
    {
        variant = Actor2.paddleTypes[newStage];
        width = Actor2.paddleWidths[variant];
        height = Actor2.paddleHeights[variant];
        setPosition( x, Actor2.paddleYs[newStage] );
        hitHalfW = Actor2.paddleHalfWidths[variant];
        hitHalfH = 50;
        sprite = Actor2.spriteSheets[kind][variant];
    }

    /**
     * Finds this paddle's avatar by its live slot; returns null for a paddle that is not among the
     * live ones.
     */
    private Actor getAvatar()
    {
        Actor avatar = null;
        int count = Actor2.poolCounts[1];
        Actor2[] paddles = Actor2.actorPools[1];
        int slot = count;
        while ( --slot >= 0 ) {
            if ( paddles[slot] == this ) {
                avatar = Actor2.paddleAvatars[slot];
            }
        }
        return avatar;
    }

    /**
     * Applies damage and returns what is left over. dealt is capped at the hit points: a brick
     * with 3 left hit for 9 deals 3, breaks and returns 6.
     */
    private int hitBrick( int amount )
    {
        if ( finished ) {
            return amount;
        }
        boolean destroyed = false;
        int dealt = amount;
        hitPoints -= dealt;
        if ( hitPoints <= 0 ) {
            dealt += hitPoints;
            destroyed = true;
        }
        int remaining = amount - dealt;
        switch ( variant ) {
            case 0:
            case 1:
            case 5:
                if ( !destroyed ) {
                    // Damage shows by frame: each point dealt moves frameIndex on by one.
                    frameIndex += dealt;
                }
                break;
            case 2:
            // These variants absorb hits: nothing is dealt, nothing is left over, and they never
            // break this way.
            case 6:
                hitPoints = 0;
                dealt = 0;
                remaining = 0;
                destroyed = false;
                break;
            case 3:
                if ( destroyed ) {
                    // A break drops an item chosen by pickItem at the brick's position; otherwise
                    // the hit frame plays.
                    dropItem( pickItem(), x, y );
                    break;
                }
                setFrames( Actor2.hitFrames );
                break;
            case 4:
                // An exploding brick marks touching bricks for blast damage and hits touching
                // enemies for 2; a surviving large one flinches for 120 ticks and then regains its
                // hit points.
                if ( destroyed ) {
                    blastNeighbours( 2 );
                    blastNeighbours( 3 );
                    break;
                }
                if ( size == 1 ) {
                    timer = 120;
                    setFrames( Actor2.flinchFrames );
                    phase = 3;
                }
                break;
            default:
                break;
        }
        // Dealt damage restarts the item countdown.
        if ( dealt != 0 ) {
            Actor2.itemTimer = 400;
        }
        if ( destroyed ) {
            breakBrick();
        }
        // Scoring is reported on every call, even when nothing was dealt.
        Actor2.host.scoreHit( size, variant, dealt, destroyed );
        return remaining;
    }

    /**
     * Damages an enemy and returns the leftover, capped as in hitBrick. Defeating the boss starts
     * its defeat sequence, ends play and returns to stage 0; other enemies spark and finish;
     * survivors play their hurt sequence.
     */
    private int hitEnemy( int amount )
    {
        if ( finished ) {
            return amount;
        }
        boolean destroyed = false;
        int dealt = amount;
        hitPoints -= dealt;
        if ( hitPoints <= 0 ) {
            dealt += hitPoints;
            destroyed = true;
        }
        int remaining = amount - dealt;
        if ( destroyed ) {
            if ( this == Actor2.boss ) {
                Actor2.defeatSparks = 80;
                setFrames( Actor2.bossDefeatFrames );
                phase = 12;
                Actor2.gameOver = true;
                Actor2.ballInPlay = false;
                if ( Actor2.stage != 0 ) {
                    Actor2.host.setStage( 0, false );
                }
            } else {
                spawnSpark( 1 );
                finished = true;
            }
        } else {
            if ( variant == 2 ) {
                setFrames( Actor2.bossHurtFrames );
            } else {
                setFrames( Actor2.enemyHurtFrames[variant][dirIndex] );
            }
            phase = 5;
        }
        if ( dealt > 0 ) {
            Actor2.host.scoreBonus( variant, dealt, destroyed );
        }
        // Set on every hit, including a killing one; updateBoss acts on them.
        fleeAfterHit = true;
        justHit = true;
        if ( dealt > 0 ) {
            Actor2.itemTimer = 400;
        }
        return remaining;
    }

    /**
     * Reaction when a falling shot hits this paddle. Stages 5 and 6 ignore it; with several live
     * paddles this one plays its loss animation and leaves; otherwise stage 0 stuns every live
     * paddle for 25 ticks and other stages return to stage 0. In bonus mode the game ends.
     */
    private void hitPaddle()
    {
        int alive = countPaddlesLeft();
        if ( Actor2.stage == 5 ) {
            return;
        }
        if ( Actor2.stage == 6 ) {
            return;
        }
        if ( alive > 1 ) {
            Actor anim = getAvatar();
            anim.setStage( -1, 6 );
            anim.startOverlay();
            phase = 15;
            return;
        }
        if ( !Actor2.bonusMode ) {
            if ( Actor2.stage == 0 ) {
                Actor2.stunTimer = 25;
                setPaddleState( 5, 0 );
                return;
            }
            Actor2.host.setStage( 0, false );
            return;
        }
        // ballInPlay stays set so tick's lost-ball check fires once the balls finish their lost
        // sequence.
        Actor2.ballInPlay = true;
        Actor2.gameOver = true;
        Actor2.host.queueBeep();
    }

    /**
     * Live paddles not yet in phase 10 or above.
     */
    private static int countPaddlesLeft()
    {
        int alive = Actor2.poolCounts[1];
        Actor2[] paddles = Actor2.actorPools[1];
        int slot = alive;
        while ( --slot >= 0 ) {
            if ( paddles[slot].phase >= 10 ) {
                alive--;
            }
        }
        return alive;
    }

    /**
     * Starts a brick's entrance sequence on its size's entrance sheet; updateBrick restores it
     * when the sequence wraps.
     */
    public final void startEntrance()
    {
        sprite =
                Actor2.spriteSheets[2][Actor2.brickEntranceSheets[size]];
        setFrames( Actor2.entranceFrames );
        phase = 8;
    }

    /**
     * Moves a brick just outside the right, left or top edge and sets it sliding in phase 1. With
     * record, pendingDist holds the signed distance back to the old home, while the new home is
     * the edge spot. Edge 0 with old home x 1320 and hitHalfW 120 starts at 2520 with pendingDist
     * -1200.
     */
    public final void placeAtEdge( int edge, boolean record )
    {
        if ( edge == 0 ) {
            x = 2400 + hitHalfW;
        } else if ( edge == 1 ) {
            x = hitHalfW - width;
        } else {
            y = hitHalfH - height;
        }
        if ( record ) {
            pendingDist = homeX - x + ( homeY - y );
        }
        setPosition( x, y );
        phase = 1;
    }

    /**
     * Hits like hitBrick; an idle variant-2 brick also plays its wobble sequence.
     */
    private int hitAndShakeBrick( int amount )
    {
        int remaining = hitBrick( amount );
        switch ( variant ) {
            case 2:
                if ( phase == 0 ) {
                    setFrames( Actor2.waitFrames );
                    phase = 2;
                    return remaining;
                }
                break;
        }
        return remaining;
    }

    /**
     * Ends a brick with a spark; a finished brick is left alone, and variant-2 bricks survive
     * unless the level is cleared.
     */
    private void breakBrick()
    {
        if ( finished ) {
            return;
        }
        if ( variant == 2 ) {
            if ( !cleared ) {
                return;
            }
        }
        if ( variant == 4 ) {
            spawnSpark( 1 );
        } else {
            spawnSpark( 0 );
        }
        finished = true;
    }

    /**
     * Applies blast effects to the live pieces of one pool, not finished and below phase 10, whose
     * boxes touch or overlap this one.
     */
    private void blastNeighbours( int targetKind )
    {
        Actor2[] targets = Actor2.actorPools[targetKind];
        int i = Actor2.poolCounts[targetKind];
        while ( --i >= 0 ) {
            Actor2 other;
            if ( ( other = targets[i] ) == this
                    || other.finished || other.phase >= 10 || !other.collidesWith( this ) ) {
                continue;
            }
            if ( targetKind == 2 ) {
                other.blastTimer = 3;
            } else if ( targetKind == 3 ) {
                other.hitEnemy( 2 );
            }
        }
    }

    /**
     * Sets the walk velocity for the variant and direction: variant 0 moves in y, variant 1 in x.
     */
    private void resetWalk()
    {
        if ( variant == 2 ) {
            velY = ( velX = 0 );
            return;
        }
        setWalkVelocity( Actor2.enemySpeedX[variant],
                Actor2.enemySpeedY[variant] );
    }

    private void setWalkVelocity( int dx, int dy )
    {
        velX = dx
                * Actor2.directionSigns[dirIndex];
        velY = dy
                * Actor2.directionSigns[dirIndex];
    }

    /**
     * Picks the boss's next stop at random from the route table and plans a straight flight there
     * in approxLength / bossFlightSpeeds steps.
     */
    private void startFlight()
    {
        int[] choices =
                Actor2.bossRoutes[Actor2.chapter][Actor2.bossStop];
        Actor2.bossStop =
                choices[GameScreen.randomInt( choices.length )];
        Actor2.routeStartY = y;
        Actor2.routeStartX = x;
        Actor2.routeDeltaX =
                (Actor2.bossStopsX[Actor2.bossStop] - x);
        Actor2.routeDeltaY =
                (Actor2.bossStopsY[Actor2.bossStop] - y);
        Actor2.routeStep = 0;
        Actor2.routeSteps =
                approxLength( Actor2.routeDeltaX, Actor2.routeDeltaY )
                        / Actor2.bossFlightSpeeds[Actor2.chapter];
        fleeAfterHit = false;
        setFrames( Actor2.bossFlyFrames );
        phase = 1;
    }

    /**
     * Spawns a shot at an offset from this actor; nothing happens when the shot pool is full.
     * Falling shots slow lower down: type 0 fired at y 720 gets 80 - 50*720/1440 = 55, while
     * rising shots keep their speed.
     */
    private void fireShot( int type, int dx, int dy )
    {
        Actor2 shot;
        if ( ( shot = allocate( 5 ) ) == null ) {
            return;
        }
        shot.setState( 5, type );
        shot.setPosition( x + dx, y + dy );
        int speed;
        if ( ( speed = Actor2.shotSpeeds[type] ) > 0 ) {
            speed -= Actor2.shotSpeedFalloff[type] * y / 1440;
        }
        shot.setVelocity( 0, speed );
    }

    /**
     * Chooses an item for a broken brick. A stage item (4 plus the host's pick) wins on stage 0
     * when none of variants 4 to 10 is falling; next a randomInt(8) of 0 gives 2 if the host
     * allows a life; then, unless randomInt(4) is 0, 0 or 1 when at most one ball exists, none of
     * those is falling, a ball is in play and there is no boss; otherwise 3.
     */
    private static int pickItem()
    {
        int ballCount = Actor2.poolCounts[0];
        boolean stageItemFalling = hasItemInRange( 4, 4, 7 );
        boolean ballItemFalling = hasItemInRange( 4, 0, 2 );
        boolean stageBusy = stageItemFalling || Actor2.stage != 0;
        boolean ballsBusy = ballItemFalling || ballCount > 1;
        boolean lifeRoll =
                GameScreen.randomInt( 8 ) == 0;
        boolean chargeRoll =
                GameScreen.randomInt( 4 ) == 0;
        int stageItem = Actor2.host.pickItemStage();
        if ( !stageBusy && stageItem >= 0 ) {
            return 4 + stageItem;
        } else if ( lifeRoll && Actor2.host.canAddLife() ) {
            return 2;
        } else if ( !chargeRoll && !ballsBusy && Actor2.ballInPlay && Actor2.boss == null ) {
            return GameScreen.randomInt( 2 );
        } else {
            return 3;
        }
    }

    private void spawnSpark( int eventType )
    {
        Actor2 spark;
        if ( ( spark = allocate( 6 ) ) != null ) {
            spark.setState( 6, eventType );
            spark.setPosition( x, y );
        }
    }

    /**
     * Sets the host and builds every pool and both paddle avatars; it must run before
     * loadResources and startGame, which use both.
     */
    public static void initialize( GameScreen3 screen )
    {
        Actor2.host = screen;
        int kind = 7;
        while ( --kind >= 0 ) {
            Actor2[] pool = new Actor2[Actor2.poolSizes[kind]];
            int i = pool.length;
            while ( --i >= 0 ) {
                pool[i] = new Actor2();
            }
            Actor2.actorPools[kind] = pool;
        }
        for ( int paddle = 2; --paddle >= 0; ) {
            Actor2.paddleAvatars[paddle] = new Actor();
        }
    }

    public static boolean hasBoss()
    {
        // Stays true after the boss's defeat until startGame clears it.
        if ( boss != null ) {
            return true;
        }
        return false;
    }

    /**
     * Needs hasBoss to be true; boss is dereferenced directly.
     */
    public static int getBossHitPoints()
    {
        return boss.hitPoints;
    }

    /**
     * Hands out the first spare slot of a pool and counts it live, or returns null when full. The
     * actor keeps its old state, so callers set it up through setState or init.
     */
    public static Actor2 allocate( int kind )
    {
        Actor2 actor = null;
        int count = Actor2.poolCounts[kind];
        Actor2[] pool = Actor2.actorPools[kind];
        if ( count < pool.length ) {
            actor = pool[count];
            Actor2.poolCounts[kind]++;
        }
        return actor;
    }

    /**
     * True if a live actor of the pool has a variant in [start, start + count).
     */
    private static boolean hasItemInRange( int kind, int start, int count )
    {
        Actor2[] pool = Actor2.actorPools[kind];
        int i = Actor2.poolCounts[kind];
        boolean found = false;
        while ( --i >= 0 ) {
            int itemVariant;
            if ( ( itemVariant = pool[i].variant ) >= start && itemVariant < start + count ) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Finds the brick placed by placeOnGrid at a grid cell for a brick code, by exact centre
     * match.
     */
    public static Actor2 findBrickAt( int kind, int code, int cellX, int cellY )
    {
        int px = cellX * 240;
        int py = cellY * 120;
        int size = Actor2.brickSizes[code];
        return findActorAt( kind, px + Actor2.brickHalfWidths[size], py
                + Actor2.brickHalfHeights[size] );
    }

    private static Actor2 findActorAt( int kind, int px, int py )
    {
        Actor2 found = null;
        Actor2[] pool = Actor2.actorPools[kind];
        int i = Actor2.poolCounts[kind];
        while ( --i >= 0 ) {
            Actor2 other;
            if ( ( other = pool[i] ).x == px && other.y == py ) {
                found = other;
                break;
            }
        }
        return found;
    }

    /**
     * Live bricks and enemies, minus wall bricks.
     */
    public static int countBricksLeft()
    {
        return Actor2.poolCounts[2] + Actor2.poolCounts[3]
                - Actor2.wallBricks;
    }

    /**
     * Drops an item of a type at a point, falling from speed 5; does nothing when the item pool is
     * full.
     */
    private static void dropItem( int type, int x, int y )
    {
        Actor2 item;
        if ( ( item = allocate( 4 ) ) == null ) {
            return;
        }
        item.setState( 4, type );
        item.setPosition( x, y );
        item.setVelocity( 0, 5 );
    }

    /**
     * Advances the game one frame: moves the sweep, turns input into paddle motion, runs the
     * stage-change countdown, updates the pools, then checks for a cleared board or lost balls and
     * drops timed items.
     */
    public static void tick()
    {
        if ( Actor2.floorFlash > 0 ) {
            Actor2.floorFlash--;
        }
        if ( Actor2.sweeping ) {
            // The sweep waits 16 ticks, then rises with its speed growing by 6 each tick until it
            // reaches -400 or above.
            if ( Actor2.sweepDelay > 0 ) {
                Actor2.sweepDelay--;
            } else if ( Actor2.sweepY <= -400 ) {
                Actor2.sweeping = false;
            } else {
                Actor2.sweepY += Actor2.sweepSpeed;
                Actor2.sweepSpeed -= 6;
            }
            Actor2.sweepFrame++;
            if ( Actor2.sweepFrame >= 5 ) {
                Actor2.sweepFrame = 0;
            }
        }
        boolean changingStage = Actor2.stageChangeTimer > 5;
        // Paddle input is ignored during a stage change above 5, a sweep, a pause, game over or a
        // stun.
        if ( changingStage
                || Actor2.sweeping
                || Actor2.paused
                || Actor2.gameOver
                || Actor2.stunTimer > 0 ) {
            Actor2.paddleDrive = 0;
        } else if ( Actor2.moveInput == 0 ) {
            // Holding one way ramps paddleDrive by one per tick up to 5, and reversing jumps
            // straight to 1 the other way; on row 0 four ticks give speeds 10, 20, 50, 100.
            if ( Actor2.paddleDrive >= 0 ) {
                Actor2.paddleDrive = -1;
            } else if ( --Actor2.paddleDrive < -5 ) {
                Actor2.paddleDrive = -5;
            }
        } else if ( Actor2.moveInput == 1 ) {
            if ( Actor2.paddleDrive <= 0 ) {
                Actor2.paddleDrive = 1;
            } else if ( ++Actor2.paddleDrive > 5 ) {
                Actor2.paddleDrive = 5;
            }
        } else {
            Actor2.paddleDrive = 0;
        }
        int brakeRow = Actor2.paddleSpeedRows[Actor2.stage];
        if ( Actor2.paddleDrive > 0 ) {
            Actor2.paddleSpeed =
                    Actor2.paddleSpeeds[brakeRow][Actor2.paddleDrive];
        } else if ( Actor2.paddleDrive < 0 ) {
            Actor2.paddleSpeed =
                    -Actor2.paddleSpeeds[brakeRow][-Actor2.paddleDrive];
        } else {
            Actor2.paddleSpeed = 0;
        }
        // A non-zero paddleSpeedLimit caps speed on its own side only; it is cleared every tick.
        if ( Actor2.paddleSpeedLimit > 0 ) {
            if ( Actor2.paddleSpeed > Actor2.paddleSpeedLimit ) {
                Actor2.paddleSpeed = Actor2.paddleSpeedLimit;
            }
        } else if ( Actor2.paddleSpeedLimit < 0 ) {
            if ( Actor2.paddleSpeed < Actor2.paddleSpeedLimit ) {
                Actor2.paddleSpeed = Actor2.paddleSpeedLimit;
            }
        }
        // Keeps the outer edges of all paddles inside 0 to 2400 by cutting the move and dropping
        // the ramp: a right edge at 2380 moving at 50 moves only 20.
        int leftEdge = 2400;
        int rightEdge = 0;
        int n = Actor2.poolCounts[1];
        while ( --n >= 0 ) {
            Actor2 paddle = Actor2.actorPools[1][n];
            int leftOfActor;
            int rightOfActor =
                    ( leftOfActor = paddle.x - paddle.hitHalfW ) + paddle.width;
            if ( leftOfActor < leftEdge ) {
                leftEdge = leftOfActor;
            }
            if ( rightOfActor > rightEdge ) {
                rightEdge = rightOfActor;
            }
        }
        int leftWithTilt = leftEdge + Actor2.paddleSpeed;
        int rightWithTilt = rightEdge + Actor2.paddleSpeed;
        if ( leftWithTilt < 0 ) {
            Actor2.paddleSpeed += -leftWithTilt;
            Actor2.paddleDrive = 0;
        } else if ( rightWithTilt >= 2400 ) {
            Actor2.paddleSpeed += 2400 - rightWithTilt;
            Actor2.paddleDrive = 0;
        }
        Actor2.paddleX += Actor2.paddleSpeed;
        int ballCount = Actor2.poolCounts[0];
        // During a stage change the ball type switches at 10, and once below 6 the wait ends early
        // if no balls are left.
        if ( Actor2.stageChangeTimer > 0 ) {
            Actor2.stageChangeTimer--;
            if ( Actor2.stageChangeTimer == 10 ) {
                Actor2.ballType = Actor2.stageBallTypes[Actor2.stage];
            } else if ( Actor2.stageChangeTimer <= 5 ) {
                if ( ballCount == 0 ) {
                    Actor2.stageChangeTimer = 0;
                }
            }
        }
        // While the change runs, only paddles update.
        if ( Actor2.stageChangeTimer > 0 ) {
            updatePool( 1, Actor2.actorPools[1] );
            return;
        }
        if ( Actor2.stunTimer > 0 ) {
            Actor2.stunTimer--;
        }
        Actor2.floor.updateFloor();
        for ( int order = 0; order < 7; order++ ) {
            int poolIdx;
            if ( ( poolIdx = Actor2.updateOrder[order] ) == 0 ) {
                Actor2.highestBallY = 2400;
            }
            updatePool( poolIdx, Actor2.actorPools[poolIdx] );
        }
        ballCount = Actor2.poolCounts[0];
        // Checks run only outside pause and sweep; off stage 0, a cleared board or lost balls only
        // returns to stage 0.
        if ( !Actor2.paused && !Actor2.sweeping ) {
            boolean ballsLost =
                    Actor2.ballInPlay && ballCount <= 0;
            boolean boardCleared =
                    countBricksLeft() <= 0 && SequenceController.isDone();
            if ( Actor2.stage != 0 ) {
                if ( boardCleared || ballsLost ) {
                    Actor2.host.setStage( 0, false );
                    ballsLost = false;
                    boardCleared = false;
                }
            }
            // A cleared board also needs the sequence controller to be done.
            if ( boardCleared ) {
                setPaddleState( 13, -1 );
                Actor2.host.onLevelCleared();
                Actor2.paused = true;
                Actor2.cleared = true;
                Actor2.floorRaised = false;
            } else if ( ballsLost ) {
                setPaddleState( 14, -1 );
                Actor2.paused = Actor2.host.loseLife();
                Actor2.ballInPlay = false;
                Actor2.gameOver = true;
                Actor2.floorRaised = false;
                Actor2.itemTimer = 0;
            }
            // A free item falls after 400 ticks without damage, delayed 200 more at a time while
            // several balls are live.
            if ( !Actor2.bonusMode && Actor2.itemTimer > 0 ) {
                if ( --Actor2.itemTimer <= 0 ) {
                    if ( ballCount > 1 ) {
                        Actor2.itemTimer = 200;
                    } else {
                        dropItem( 0, 400 + GameScreen.randomInt( 1600 ),
                                150 );
                        Actor2.itemTimer = 400;
                    }
                }
            }
        }
        // One-shot inputs and flags are cleared, so callers set them again on each tick they
        // apply.
        Actor2.inputLocked = false;
        Actor2.breakBricks = false;
        Actor2.moveInput = -1;
        Actor2.launchRequested = false;
        Actor2.paddleSpeedLimit = 0;
        Actor2.blinkRequested = false;
    }

    /**
     * True when balls exist but have not been launched.
     */
    public static boolean isWaiting()
    {
        if ( Actor2.poolCounts[0] > 0
                && !Actor2.ballInPlay ) {
            return true;
        }
        return false;
    }

    /**
     * Updates live actors from the top index down. A finished actor swaps with the last live one
     * and the count drops; the actor moved into slot i was already updated this pass or was
     * allocated during it.
     */
    private static void updatePool( int kind, Actor2[] pool )
    {
        int i = Actor2.poolCounts[kind];
        while ( --i >= 0 ) {
            Actor2 actor = pool[i];
            actor.update( i );
            int tail = Actor2.poolCounts[kind];
            if ( actor.finished ) {
                tail--;
                pool[i] = pool[tail];
                pool[tail] = actor;
                Actor2.poolCounts[kind]--;
                if ( actor.kind == 2 ) {
                    if ( actor.variant == 2 ) {
                        Actor2.wallBricks--;
                    }
                }
            }
        }
    }

    /**
     * Draws enemy images first, then sprites in drawOrder, each pool from its top index down.
     */
    public static void paintAll( Graphics g )
    {
        for ( int layer = 0; layer < Actor2.actorDrawLayers.length; layer++ ) {
            int kind = Actor2.actorDrawLayers[layer];
            Actor2[] pool = Actor2.actorPools[kind];
            int i = Actor2.poolCounts[kind];
            while ( --i >= 0 ) {
                pool[i].paint( g );
            }
        }
        for ( int order = 0; order < Actor2.drawOrder.length; order++ ) {
            int kind;
            if ( ( kind = Actor2.drawOrder[order] ) == 7 ) {
                Actor2.floor.paintSprite( g, 0 );
            } else if ( kind == 8 ) {
                paintSweep( g );
            } else {
                Actor2[] pool = Actor2.actorPools[kind];
                int i = Actor2.poolCounts[kind];
                while ( --i >= 0 ) {
                    pool[i].paintSprite( g, i );
                }
            }
        }
    }

    private static void setClipArea( Graphics g )
    {
        g.setClip( 65, 44, 180, 180 );
    }

    /**
     * Resets all pools and shared state for a new game in a chapter and stage: paddle at 1200,
     * floor closed at (1200,2300), no boss, and the stage's paddles and ball type set at once.
     * Balls are not spawned here.
     */
    public static void startGame( int newChapter, int newStage, boolean newBonusMode )
    {
        Actor2.chapter = newChapter;
        Actor2.bonusMode = newBonusMode;
        int kind = 7;
        while ( --kind >= 0 ) {
            Actor2.poolCounts[kind] = 0;
        }
        Actor2.paddleX = 1200;
        Actor2.paddleSpeed = 0;
        Actor2.paddleSpeedLimit = 0;
        Actor2.paddleDrive = 0;
        Actor2.highestBallY = 2400;
        Actor2.pendingBalls = 0;
        Actor2.wallBricks = 0;
        Actor2.wallBottom = 0;
        Actor2.sweeping = false;
        Actor2.floorRaised = false;
        Actor2.floorFlash = 0;
        Actor2.waitTimer = 0;
        Actor2.bossStop = 0;
        Actor2.routeSteps = 0;
        Actor2.inputLocked = false;
        Actor2.breakBricks = false;
        Actor2.gameOver = false;
        Actor2.cleared = false;
        Actor2.blinkRequested = false;
        Actor2.moveInput = -1;
        Actor2.launchRequested = false;
        Actor2.firstPaddle = null;
        Actor2.boss = null;
        Actor2.floor.setState( 7, 0 );
        Actor2.floor.setPosition( 1200, 2300 );
        Actor2.initStage( newStage );
        Actor2.itemTimer = 0;
        Actor2.stageChangeTimer = 0;
        Actor2.stunTimer = 0;
        Actor2.paused = false;
        Actor2.ballInPlay = false;
    }

    public static void startSweep()
    {
        Actor2.sweeping = true;
        // After the delay the line moves 2500, 2460, 2414, 2362, speeding up by 6 each tick.
        Actor2.sweepDelay = 16;
        Actor2.sweepY = 2500;
        Actor2.sweepSpeed = -40;
        Actor2.sweepFrame = 0;
        Actor2.sweepIndex = 0;
    }

    public static void endGame()
    {
        Actor2.gameOver = true;
    }

    /**
     * Reads through the host, in this order: the angle tables, each kind's sprite sheets with size
     * and negated offset from ConstantTables, the enemy images, the sweep sheet and the two floor
     * images.
     */
    public static void loadResources() throws IOException
    {
        Actor2.sinTable = Actor2.host.readShortArray();
        Actor2.cosTable = Actor2.host.readShortArray();
        for ( int kind = 0; kind < 7; kind++ ) {
            int count = Actor2.sheetsPerKind[kind];
            Actor2.spriteSheets[kind] = new Sprite[count];
            for ( int i = 0; i < count; i++ ) {
                Actor2.spriteSheets[kind][i] = Actor2.host.readAnimation( ConstantTables.PIECE_WIDTHS[kind][i], ConstantTables.PIECE_HEIGHTS[kind][i] );
                Actor2.spriteSheets[kind][i].offsetX =
                        -ConstantTables.PIECE_OFFSETS_X[kind][i];
                Actor2.spriteSheets[kind][i].offsetY =
                        -ConstantTables.PIECE_OFFSETS_Y[kind][i];
            }
        }
        Actor2.enemyImages = new Image[3];
        for ( int i = 0; i < 3; i++ ) {
            Actor2.enemyImages[i] = Actor2.host.readImage();
        }
        Actor2.sweepSprite =
                Actor2.host.readAnimation( 16, 18 );
        Actor2.floorImage = Actor2.host.readImage();
        Actor2.floorFlashImage = Actor2.host.readImage();
    }

    /**
     * Sends every waiting ball off on the next tick only.
     */
    public static void launch()
    {
        Actor2.launchRequested = true;
    }

    public static void move( int i )
    {
        Actor2.moveInput = i;
    }

    // Angles are in 1/256 of a turn; table values are 14-bit fixed point
    private static int cosScaled( int angle, int length )
    {
        // Wraps the angle into 0 to 255 before the lookup; a table value of 16384 scales length by
        // exactly one.
        while ( angle < 0 ) {
            angle += 256;
        }
        while ( angle >= 256 ) {
            angle -= 256;
        }
        return ( Actor2.cosTable[angle] * length ) >> 14;
    }

    /**
     * Same as cosScaled, using the sine table.
     */
    private static int sinScaled( int angle, int length )
    {
        while ( angle < 0 ) {
            angle += 256;
        }
        while ( angle >= 256 ) {
            angle -= 256;
        }
        return ( Actor2.sinTable[angle] * length ) >> 14;
    }

    // Cheap approximation of the length of (dx, dy)
    private static int approxLength( int dx, int dy )
    {
        if ( dx < 0 ) {
            dx = -dx;
        }
        if ( dy < 0 ) {
            dy = -dy;
        }
        if ( dy < dx ) {
            int t = dx;
            dx = dy;
            dy = t;
        }
        // Longer side plus 5/16 of the shorter: (30,40) gives 49 against a true 50.
        return dy + ( ( dx * 5 ) >> 4 );
    }
}
