import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor2 implements ConstantTables
{
    private static final int[] poolCapacities = { 1, 4, 5, 3, 1, 1, 3 };
    private static final int[] slotWidths = { 600, 480, 400, 300 };
    private static final int[] slotHalfWidths = { 292, 232, 192, 142 };
    private static final int[] bodyRadii = { 120, 120, 152 };
    private static final int[][] spriteFrameOffsets = { { 0, 2, 5, 8, 13, 0, 0 }, { 0, 2, 5, 8, 13, 0, 0 }, { 0, 0, 0, 0, 0, 0, 4 } };
    private static final byte[] idleFrames = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3 };
    private static final byte[] hitFrames = { 4 };
    public static final int[] directionSigns = { -1, 1 };
    private static final int[] poolSizes = { 5, 2, 64, 5, 6, 8, 24 };
    private static final int[] updateOrder = { 1, 6, 4, 3, 2, 5, 0 };
    private static final int[] drawOrder = { 7, 2, 1, 0, 3, 5, 4, 6, 8 };
    private static final int[] actorDrawLayers = { 3 };
    private static final int[] frameDelays = { 1, 9, 3 };
    private static final boolean[] piercing = { false, true, false };
    private static final int[] baseSpeeds = { 40, 48, 50 };
    private static final int[] speedBonuses = { 0, 0, 0 };
    private static final byte[][] stateFrames = { { 0 }, { 1 }, { 2 } };
    private static final byte[] spawnFrames = { 3, 4, 5, 6 };
    private static final byte[] crashFrames = { 7, 8, 9, 10, 11 };
    private static final int[] slotHeights = { 200, 180, 180, 150 };
    private static final int[][] laneOffsets = { { 0 }, { -250, 250 } };
    private static final int[][] brakeCurves = { { 0, 10, 20, 50, 100, 150 }, { 0, 10, 20, 60, 120, 180 } };
    private static final byte[] trainFrames = { 0, 0, 0, 0, 1, 1, 2, 2, 2, 1, 1 };
    private static final int[] laneIndices = { 0, 1, 2, 3, 4, 0, 1, 2, 3, 4 };
    private static final int[] laneOfSlot = { 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
    private static final int[] spriteWidths = { 240, 240, 160 };
    private static final int[] spriteHeights = { 120, 240, 160 };
    private static final int[] hitWidths = { 120, 120, 80 };
    private static final int[] hitHeights = { 60, 120, 80 };
    private static final int[] frameBaseIndex = { 0, 1, 2 };
    private static final int[] retreatSlots = { 3, 4, 2 };
    private static final int[][] jumpDelays = { { 2, 3, 0, 2, 1, 0, 0 }, { 2, 3, 0, 2, 2, 0, 0 }, { 0, 0, 0, 0, 0, 1, 0 } };
    private static final byte[] pauseFrames = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
    private static final byte[] waitFrames = { 1, 2 };
    private static final byte[] flinchFrames = { 1, 1, 2, 2 };
    private static final byte[] retreatFrames = { 0, 0, 1, 2 };
    private static final byte[] deathFrames = { 0, 1, 2, 3 };
    private static final int[] scoreValues = { 0, 0, 0, 1, 1 };
    private static final int[] spawnYBase = { 80, 80, 80, -80, -100 };
    private static final int[] spawnYStep = { 50, 50, 0, 0, 0 };
    private static final byte[][] animFrameSets = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 4, 5 }, { 6, 7 } };
    private static final int[] bodyWidths = { 240, 240, 320 };
    private static final int[] bodyHeights = { 240, 240, 400 };
    private static final int[] bodyDepths = { 120, 120, 280 };
    private static final int[][] anchorOffsets = { { 240, 240 }, { 360, 120 }, { 240 } };
    private static final int[] offsetX = { 0, 12 };
    private static final int[] offsetY = { 10, 0 };
    private static final int[] cooldownBase = { 60, 50 };
    private static final int[] cooldownRange = { 60, 70 };
    private static final int[] knockbackOffsets = { -200, -80 };
    private static final int[] thresholds = { 300, 300 };
    private static final int[] poolTypeCounts = { 4, 3 };
    private static final int[] trainLengths = { 10, 15, 25 };
    private static final int[] sizeFlags = { 1, 1, 0 };
    private static final int[] laneGroups = { 0, 0, 1, 1, 2 };
    private static final int[] laneDirections = { 0, 1, 0, 1, -1 };
    private static final byte[][][] sequenceFrames = { { { 0, 0, 1, 1, 2, 2, 1, 1 }, { 3, 3, 4, 4, 5, 5, 4, 4 } },
            { { 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3 }, { 4, 4, 4, 4, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7 } } };
    private static final byte[][][] hurtFrames = { { { 7, 6, 6, 6, 6, 6 }, { 9, 8, 8, 8, 8, 8 } },
            { { 9, 8, 8, 8, 8, 8 }, { 11, 10, 10, 10, 10 } } };
    private static final byte[][] restFrames = { { 4, 4, 4, 4, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 4, 4, 4, 4, 4, 4 },
            { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 } };
    private static final int[] attackSlots = { 0, 1 };
    private static final int[] damageTimes = { 30, 40, 40 };
    private static final int[] targetXs = { 1200, 400, 2000, 700, 1700, 1200 };
    private static final int[] targetYs = { 600, 600, 600, 750, 750, 900 };
    private static final int[][][] spawnTargets = { { { 3, 4, 5 }, new int[0], new int[0], { 0, 5 }, { 0, 5 }, { 0 } },
            { { 1, 2 }, { 0, 2 }, { 0, 1 }, new int[0], new int[0], new int[0] },
            { { 3, 4 }, { 3 }, { 4 }, { 0, 1 }, { 0, 2 }, new int[0] } };
    private static final byte[] normalFrames = { 0, 0, 0, 0, 1, 2, 2, 1 };
    private static final byte[] enterFrames = { 0, 0, 3, 3, 4, 4, 5, 5 };
    private static final byte[] trainHurtFrames = { 7, 6, 6, 6, 6 };
    private static final byte[] exitFrames = { 6, 8, 9, 10, 10, 10, 10, 10, 10 };
    private static final byte[] celebrateFrames = { 10, 11, 10, 10, 11 };
    private static final byte[] warnFrames = { 12 };
    private static final int[] moveSpeeds = { 3, 3, 1 };
    private static final byte[] dieFrames = { 10, 11, 12, 13 };
    private static final byte[][] hopFrames = { { 0, 1 }, { 2, 3 }, { 0, 1, 2, 3, 4 }, { -1, 0 } };
    private static final int[] framesByType = { 0, 0, 1, 2 };
    private static final int[] playersPerLevel = { 1, 1, 2, 1, 2, 1, 1 };
    private static final int[] levelTimers = { 0, 2, 0, 1, 0, 0, 0 };
    private static final int[] paddleBoosts = { 0, 30, 0, 0, 0, 8, 16 };
    private static final int[] slotsPerLevel = { 1, 1, 2, 1, 1, 1, 1 };
    private static final int[] slotTypes = { 2, 0, 3, 1, 2, 1, 1 };
    private static final int[] slotYs = { 1880, 1800, 1950, 1840, 1880, 1800, 1800 };
    private static final int[] brakeTable = { 0, 0, 1, 0, 1, 0, 0 };
    private static final int[] dirTable = { -1, -1, -1, -1, -1, 0, 1 };
    private static final int[] spawnTypes = { 3, 4 };
    private static final int[] spawnYOffsets = { -50, -50 };
    private static final int[] burstTimes = { 1, 2 };
    private static final int[] cooldowns = { 8, 12 };
    private static final int[] burstCooldowns = { 0, 4 };
    private static final int[] fireDelays = { 0, 0 };
    private static final int[] finishTimes = { 16, 16, 20 };
    private static final int[] cycleIndices = { 1, 2 };
    private static GameScreen3 host;
    private static short[] sinTable;
    private static short[] cosTable;
    public static int[] poolCounts = new int[7];
    private static Actor2[][] actorPools = new Actor2[7][];
    private static Sprite[][] spriteSheets = new Sprite[7][];
    private static Image[] trainImages;
    private static Sprite gaugeSprite;
    private static Image flashImage;
    private static Image flashImageAlt;
    private static Actor[] animators = new Actor[2];
    private static int level;
    private static int trackType;
    private static Actor2 leader;
    private static Actor2 player = new Actor2();
    private static int furthestY;
    private static int flashTimer;
    private static boolean boosting;
    private static boolean introActive;
    private static int introDelay;
    private static int introY;
    private static int introSpeed;
    private static int introIndex;
    private static int introFrame;
    private static int mode;
    private static boolean endless;
    private static int bestY;
    private static boolean paused;
    private static boolean playerActive;
    private static boolean inputLocked;
    private static boolean stallRequested;
    private static boolean gameOver;
    private static boolean dying;
    private static boolean shakeRequested;
    private static int hopCount;
    private static int idleTimer;
    private static int cheerTimer;
    private static int pauseTimer;
    private static int bgOffset;
    private static int cameraX;
    private static int tiltLevel;
    private static int tiltSpeed;
    private static int tiltTarget;
    private static Actor2 hitActor;
    private static int pendingSpawns;
    private static Actor2 trainActor;
    private static int routeIndex;
    private static int routeStartX;
    private static int routeStartY;
    private static int routeDeltaX;
    private static int routeDeltaY;
    private static int routeSteps;
    private static int routeStep;
    private static int waitTimer;
    private static int fleeTimer;
    private static int hopsLeft;
    private static int tiltInput;
    private static boolean quitRequested;
    public Sprite sprite;
    public int kind, variant, stage, phase;
    public boolean finished;
    public int x, y, homeX, homeY;
    public int pendingDist;
    public int screenX, screenY;
    public int width, height;
    public int hitHalfW, hitHalfH;
    public int velX, velY;
    public int maxSpeed, slowdownTimer, slowdownRate;
    public int dirIndex;
    public int hitType, impactScale;
    public int hitSideX, hitSideY;
    public int hitVelX, hitVelY;
    public int timer;
    public int counter;
    public int blinkTimer;
    public int speedBoost;
    public int frameTimer, frameDelay;
    public boolean hopRequested;
    public boolean waitingReset;
    public boolean introHeld;
    public byte[] frames;
    public int frameIndex;

    private void resetState()
    {
        width = height = 0;
        hitHalfW = hitHalfH = 0;
        pendingDist = velY = velX = counter = timer = blinkTimer = 0;
        waitingReset = false;
        hopRequested = false;
        setFrames( null );
        phase = 0;
        finished = false;
    }

    public final void setState( int newKind, int newVariant )
    {
        int newStage = 0;
        int newDir = -1;
        if ( newKind == 2 ) {
            newStage = laneOfSlot[newVariant];
            newVariant = laneIndices[newVariant];
        } else if ( newKind == 3 ) {
            newDir = laneDirections[newVariant];
            newVariant = laneGroups[newVariant];
        }
        init( newKind, newVariant, newStage, newDir );
    }

    public final void init( int newKind, int newVariant, int newStage, int newDir )
    {
        kind = newKind;
        variant = newVariant;
        stage = newStage;
        dirIndex = newDir;
        resetState();
        int spriteIdx = 0;
        byte[] newFrames = null;
        switch ( newKind ) {
            case 0:
                width = ( height = 90 );
                hitHalfW = ( hitHalfH = 38 );

                break;
            case 1:
                newFrames =
                        Actor2.trainFrames;
                break;
            case 2:
                width = Actor2.spriteWidths[stage];
                height = Actor2.spriteHeights[stage];
                hitHalfW = Actor2.hitWidths[stage];
                hitHalfH = Actor2.hitHeights[stage];
                switch ( newVariant ) {
                    case 2:
                        Actor2.hopCount++;
                        break;
                    case 3:
                        newFrames =
                                Actor2.idleFrames;
                        break;
                    case 4:

                        if ( stage == 1 ) {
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

                spriteIdx += Actor2.frameBaseIndex[stage];
                frameTimer = Actor2.jumpDelays[stage][newVariant];
                break;
            case 3:
                width = Actor2.bodyWidths[newVariant];
                height = Actor2.bodyHeights[newVariant];
                hitHalfW = Actor2.bodyRadii[newVariant];
                hitHalfH = Actor2.bodyDepths[newVariant];
                spriteIdx = newVariant;
                if ( newVariant == 2 ) {
                    Actor2.trainActor = this;
                    frameTimer = Actor2.trainLengths[Actor2.mode];
                } else {
                    frameTimer = Actor2.poolTypeCounts[newVariant];
                }
                if ( newVariant == 2 ) {
                    newFrames =
                            Actor2.normalFrames;
                } else {
                    newFrames =
                            Actor2.sequenceFrames[newVariant][dirIndex];
                }

                resetWalk();
                phase = Actor2.sizeFlags[newVariant];
                break;
            case 4:
                width = ( height = 200 );
                hitHalfW = ( hitHalfH = 92 );
                frameIndex = newVariant;
                phase = 1;
                break;
            case 5:
                width = 100;
                height = 200;
                hitHalfW = 42;
                hitHalfH = 92;
                newFrames =
                        Actor2.animFrameSets[newVariant];
                phase = 1;
                break;
            case 6:
                newFrames =
                        Actor2.hopFrames[newVariant];
                spriteIdx += Actor2.framesByType[newVariant];
                break;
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
        sprite =
                Actor2.spriteSheets[newKind][spriteIdx];
    }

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

    private void update( int slot )
    {
        resetCollision();
        impactScale = 256;
        boolean advance = true;
        boolean crew = ( kind == 3 || kind == 2 ) && phase != 8;
        if ( crew && ( Actor2.introActive || Actor2.paused ) ) {
            advance = false;
        }
        boolean wrapped = false;
        if ( advance && frames != null ) {
            frameIndex++;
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
                if ( this == trainActor ) {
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
        if ( phase < 10 && ( Actor2.gameOver || Actor2.dying ) ) {
            setFrames( Actor2.crashFrames );
            phase = 15;
            return;
        }
        if ( variant != Actor2.trackType ) {
            variant = Actor2.trackType;
            frameDelay = Actor2.frameDelays[variant];
            maxSpeed = computeSpeed();
            clampVelocity();
            setFrames( Actor2.stateFrames[variant] );
        }
        switch ( phase ) {
            case 1:
                if ( Actor2.introActive ) {
                    break;
                }
                moveBall();
                if ( Actor2.pendingSpawns > 0 ) {
                    int spacing =
                            velY > 0 ? 128 / Actor2.pendingSpawns : 128 / ( Actor2.pendingSpawns + 1 );
                    int minDist = cosScaled( spacing >> 1, maxSpeed );
                    Actor2.pendingSpawns--;
                    int angle = 192 + spacing;
                    // Fan extra balls out around the current direction
                    while ( Actor2.pendingSpawns > 0 ) {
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
                            Actor2.pendingSpawns--;
                        }
                        angle += spacing;
                    }
                }
                if ( slowdownTimer > 0 ) {
                    slowdownTimer -= slowdownRate;
                    if ( slowdownTimer < 0 ) {
                        slowdownTimer = 0;
                    }
                    clampVelocity();
                    break;
                }
                break;
            case 4:
                {
                    if ( slot == 0 ) {
                        Actor2.bgOffset += 12;
                        if ( Actor2.bgOffset >= 256 ) {
                            Actor2.bgOffset -= 256;
                        }
                    }
                    int playerCount = Actor2.poolCounts[0];
                    if ( Actor2.quitRequested ) {
                        launchBall();
                    } else if ( playerCount > 1 ) {
                        int angle = slot * 256 / playerCount + Actor2.bgOffset;
                        x = 1200 + cosScaled( angle, 100 );
                        y =
                                1500 - sinScaled( angle, 100 );
                        setPosition( x, y );
                    }
                    break;
                }
            case 8:
                if ( wrapped ) {
                    setFrames( Actor2.stateFrames[variant] );
                    phase = 4;
                }
                break;
            case 11:
                if ( Actor2.introActive ) {
                    break;
                }
                if ( y >= 2300 ) {
                    Actor2.host.queueBeep();
                    setFrames( Actor2.crashFrames );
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
        if ( y < Actor2.furthestY ) {
            Actor2.furthestY = y;
        }
    }

    private void updatePaddle( int slot )
    {
        Actor a2 = animators[slot];
        if ( Actor2.shakeRequested ) {
            a2.pause();
        }
        a2.update();
        boolean fire = false;
        int dirType = Actor2.dirTable[Actor2.level];
        int count = Actor2.poolCounts[1];
        velX = Actor2.tiltSpeed;
        setPosition( Actor2.cameraX + Actor2.laneOffsets[count - 1][slot], y );
        switch ( phase ) {
            case 0:
                if ( Actor2.tiltSpeed != 0 ) {
                    phase = 1;
                    a2.playSequence( 2, Actor2.tiltSpeed );
                }
                if ( dirType >= 0 && --timer <= 0 ) {
                    timer = 0;
                    fire = true;
                }
                break;
            case 1:
                if ( Actor2.tiltSpeed == 0 ) {
                    phase = 0;
                    a2.playSequence( 0, 0 );
                } else {
                    a2.playSequence( 2, Actor2.tiltSpeed );
                    if ( dirType >= 0 ) {
                        timer = Actor2.fireDelays[dirType];
                        counter =
                                0;
                    }
                }
                break;
            case 5:
                if ( Actor2.pauseTimer <= 0 ) {
                    a2.setStage( Actor2.level, 1 );
                    phase = 0;
                    break;
                }
                break;
            case 7:
                if ( Actor2.cheerTimer == 10 ) {
                    setPaddleType( Actor2.level );
                    a2.setStage( Actor2.level, 6 );
                } else if ( Actor2.cheerTimer <= 5 ) {
                    a2.playSequence( 1, 0 );
                    if ( dirType >= 0 ) {
                        timer = Actor2.cooldowns[dirType];
                        counter =
                                0;
                    }
                    if ( Actor2.level == 2 && Actor2.playerActive ) {
                        Actor2.pendingSpawns = 2;
                    }
                    phase = 0;
                }
                break;
            case 15:
                if ( !a2.active ) {
                    dropPaddle( slot, a2 );
                    break;
                }
                break;
        }
        if ( fire && Actor2.playerActive ) {
            if ( counter == 0 ) {
                counter =
                        Actor2.burstTimes[dirType];
            }
            int spawnY =
                    Actor2.spawnYOffsets[dirType];
            fireShot( Actor2.spawnTypes[dirType], 0, spawnY );
            a2.playSequence( 4, 0 );
            if ( --counter <= 0 ) {
                timer = Actor2.cooldowns[dirType];
                return;
            }
            timer = Actor2.burstCooldowns[dirType];
        }
    }

    private void dropPaddle( int slot, Actor a2 )
    {
        if ( slot == 0 ) {
            Actor2.actorPools[1][0] = Actor2.actorPools[1][1];
            Actor2.animators[0] = Actor2.animators[1];
            Actor2.actorPools[1][1] = this;
            Actor2.animators[1] = a2;
        }
        Actor2.cameraX = Actor2.actorPools[1][0].x;
        Actor2.poolCounts[1] = 1;
    }

    private void updateBrick( boolean wrapped )
    {
        if ( Actor2.introActive ) {
            if ( Actor2.introDelay > 0 ) {
                introHeld = false;
            } else if ( !introHeld && y + height - hitHalfH > Actor2.introY ) {
                int idx = Actor2.cycleIndices[Actor2.introIndex];
                Actor2.introIndex++;
                if ( Actor2.introIndex >= Actor2.cycleIndices.length ) {
                    Actor2.introIndex = 0;
                }
                hitBrick( idx );
                introHeld = true;
            }
        }
        if ( Actor2.inputLocked || Actor2.stallRequested || Actor2.dying ) {
            breakBrick();
            return;
        }
        switch ( phase ) {
            case 1:
                if ( Actor2.paused ) {
                    break;
                }
                applyVelocity();
                if ( y >= 2400 || x + width - hitHalfW < 0 || x - hitHalfW >= 2400 ) {
                    finished = true;
                    break;
                }
                findClosestHit( 1, 4 );
                if ( hitType == 4 ) {
                    if ( Actor2.level == 6 ) {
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
                if ( wrapped ) {
                    setFrames( null );
                    phase = 0;
                    break;
                }
                break;
            case 3:
                if ( --timer <= 0 ) {
                    frameTimer = Actor2.jumpDelays[stage][variant];
                    frames = Actor2.pauseFrames;
                    phase = 0;
                    break;
                }
                break;
            case 8:
                if ( wrapped ) {
                    if ( variant == 2 ) {
                        Actor2.hopCount--;
                    }
                    init( kind, variant, stage, -1 );
                    phase = 0;
                    break;
                }
                break;
        }
        if ( blinkTimer > 0 && --blinkTimer <= 0 ) {
            hitBrick( 2 );
        }
    }

    private void updateEnemy( boolean wrapped )
    {
        if ( Actor2.introActive ) {
            if ( Actor2.introDelay > 0 ) {
                introHeld = false;
                return;
            }
            if ( !introHeld && y + height - hitHalfH > Actor2.introY ) {
                int idx = Actor2.cycleIndices[Actor2.introIndex];
                Actor2.introIndex++;
                if ( Actor2.introIndex >= Actor2.cycleIndices.length ) {
                    Actor2.introIndex = 0;
                }
                hitEnemy( idx );
                introHeld = true;
            }
            return;
        }
        if ( Actor2.paused ) {
            return;
        }
        switch ( phase ) {
            case 1:
                applyVelocity();
                checkWalls();
                findClosestHit( 2, 3 );
                boolean moved = false;
                if ( hitType != 0 ) {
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
                if ( moved ) {
                    dirIndex = 1 - dirIndex;
                    setFrames( Actor2.sequenceFrames[variant][dirIndex] );
                    resetWalk();
                }
                if ( timer == 0 ) {
                    if ( !Actor2.playerActive ) {
                        return;
                    }
                    int dist;
                    int absDist;
                    if ( ( absDist = ( dist = Actor2.cameraX - x ) ) < 0 ) {
                        absDist = -dist;
                    }
                    if ( absDist <= Actor2.thresholds[variant] ) {
                        timer =
                                Actor2.cooldownBase[variant] + GameScreen.randomInt( Actor2.cooldownRange[variant] );
                    }
                    return;
                }
                if ( --timer <= 0 ) {
                    if ( !Actor2.playerActive ) {
                        return;
                    }
                    byte[] seq =
                            Actor2.restFrames[variant];
                    timer = seq.length;
                    setFrames( seq );
                    phase = 6;
                    return;
                }
                break;
            case 5:
                if ( wrapped ) {
                    timer = 0;
                    setFrames( Actor2.sequenceFrames[variant][dirIndex] );
                    phase = 1;
                    return;
                }
                break;
            case 6:
                if ( timer == 8 ) {
                    fireShot( Actor2.attackSlots[variant], 0, Actor2.knockbackOffsets[variant] );
                }
                if ( --timer <= 0 ) {
                    setFrames( Actor2.sequenceFrames[variant][dirIndex] );
                    phase = 1;
                    return;
                }
                break;
        }
    }

    private void updateBoss( boolean wrapped )
    {
        if ( Actor2.introActive ) {
            if ( Actor2.introDelay > 0 ) {
                introHeld = false;
                return;
            }
            if ( !introHeld && y + height - hitHalfH > Actor2.introY ) {
                hitEnemy( 5 );
                introHeld = true;
            }
            return;
        }
        if ( hopRequested ) {
            Actor2.stallRequested = true;
        }
        switch ( phase ) {
            case 0:
                velY = ( velX = 0 );
                if ( waitingReset ) {
                    startFlight();
                    waitTimer = 3;
                    break;
                }
                if ( waitTimer > 0 ) {
                    if ( --waitTimer <= 0 ) {
                        if ( Actor2.furthestY >= Actor2.bestY ) {
                            if ( Actor2.host.spawnPatternRow( 0 ) ) {
                                waitTimer = 3;
                            }
                            break;
                        }
                        waitTimer = 1;
                    }
                    break;
                }
                if ( timer > 0 ) {
                    if ( !Actor2.playerActive ) {
                        timer = 0;
                        break;
                    }
                    phase = 6;
                    break;
                }
                if ( Actor2.playerActive && Actor2.mode > 0 ) {
                    startFlight();
                    break;
                }
                break;
            case 1:
                int oldX = x;
                int oldY = y;
                routeStep++;
                x = routeStartX + ( ( routeDeltaX * routeStep ) / routeSteps );
                y = routeStartY + ( ( routeDeltaY * routeStep ) / routeSteps );
                setPosition( x, y );
                velX = x - oldX;
                velY = y - oldY;
                if ( routeStep >= routeSteps ) {
                    timer = Actor2.finishTimes[Actor2.mode];
                    counter = 3;
                    Actor2.hopsLeft = Actor2.moveSpeeds[Actor2.mode];
                    routeSteps = 0;
                    if ( Actor2.mode == 1 && Actor2.routeIndex != 0 ) {
                        Actor2.hopsLeft = 1;
                        timer = 5;
                    }
                    setFrames( Actor2.normalFrames );
                    phase = 0;
                }
                break;
            case 5:
                if ( wrapped ) {
                    if ( routeSteps > 0 ) {
                        setFrames( Actor2.enterFrames );
                        phase = 1;
                        break;
                    }
                    setFrames( Actor2.normalFrames );
                    phase = 0;
                    break;
                }
                break;
            case 6:
                if ( !Actor2.playerActive ) {
                    timer = 0;
                    setFrames( Actor2.normalFrames );
                    phase = 0;
                    break;
                }
                if ( timer <= 5 ) {
                    setFrames( Actor2.warnFrames );
                }
                if ( --timer <= 0 ) {
                    fireShot( 2, 0, -200 );
                    if ( --counter > 0 ) {
                        timer = 4;
                        break;
                    }
                    if ( --Actor2.hopsLeft <= 0 ) {
                        startFlight();
                        break;
                    }
                    timer = 60;
                    counter = 3;
                    setFrames( Actor2.normalFrames );
                    break;
                }
                break;
            case 12:
                if ( frames == Actor2.exitFrames ) {
                    if ( wrapped ) {
                        setFrames( Actor2.celebrateFrames );
                        break;
                    }
                    break;
                } else if ( --fleeTimer >= 0 ) {
                    int px = x - hitHalfW + GameScreen.randomInt( width );
                    int py = y - hitHalfH + GameScreen.randomInt( height );
                    Actor2 route = allocate( 6 );
                    route.setState( 6, 1 );
                    route.setPosition( px, py );
                    break;
                } else {
                    finished = true;
                    break;
                }
        }
        hopRequested = false;
    }

    private void updateItem( boolean wrapped )
    {
        if ( phase < 10 && ( Actor2.gameOver || Actor2.dying ) ) {
            setFrames( Actor2.dieFrames );
            phase = 15;
            return;
        }
        switch ( phase ) {
            case 1:
                applyVelocity();
                findClosestHit( 1, 4 );
                if ( hitType == 0 ) {
                    velY++;
                    if ( y < 2300 ) {
                        break;
                    } else {
                        finished = true;
                        return;
                    }
                }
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

    private void updateShot()
    {
        if ( Actor2.introActive || Actor2.gameOver || Actor2.dying ) {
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
                    if ( variant == 4 && otherVariant == 6 ) {
                        hitActor.variant = 5;
                        hitActor.setVelocity( 0, 8 );
                    } else if ( otherVariant != 5 ) {
                        hitActor.hitAndShakeBrick( Actor2.scoreValues[variant] );
                    }
                    finished = true;
                    break;
                case 5:
                    hitActor.hitEnemy( Actor2.scoreValues[variant] );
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
            moveWith( hitActor );
            spawnSpark( 2 );
        }
        if ( y >= 2300 ) {
            finished = true;
        }
    }

    private void updateFloor()
    {
        if ( Actor2.level == 4 ) {
            Actor2.boosting = true;
        } else if ( Actor2.level != 0 ) {
            Actor2.boosting = false;
        }
        if ( Actor2.boosting ) {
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

    private void paint( Graphics g )
    {
        if ( kind == 3 ) {
            Image img = Actor2.trainImages[variant];
            int ix = screenX - ( img.getWidth() >> 1 );
            int iy =
                    screenY + ConstantTables.ENEMY_IMAGE_OFFSETS[variant]
                            - ( img.getHeight() >> 1 );
            setClipArea( g );
            g.drawImage( img, ix, iy, 20 );
        }
    }

    private static void paintSweep( Graphics g )
    {
        if ( !Actor2.introActive ) {
            return;
        }
        int bannerY = toScreenY( Actor2.introY );
        for ( int x2 = 0; x2 < 180; x2 += 16 ) {
            int frame = Actor2.introFrame;
            if ( x2 >= 90 ) {
                frame += 5;
            }
            Actor2.gaugeSprite.draw( g, 65 + x2, bannerY - 3, frame );
        }
    }

    private void paintSprite( Graphics g, int slot )
    {
        int stl = frameIndex;
        if ( frames != null ) {
            stl = frames[stl];
        }
        if ( kind == 2 ) {
            if ( phase != 8 ) {
                stl += Actor2.spriteFrameOffsets[stage][variant];
            }
        } else if ( kind == 1 ) {
            if ( !animators[slot].isDone() ) {
                stl = -1;
            }
        }
        if ( stl >= 0 ) {
            sprite.draw( g, screenX, screenY, stl );
        }
        if ( kind == 1 ) {
            animators[slot].paint( g, screenX, screenY );
            return;
        }
        if ( kind == 7 && width > 0 ) {
            Image barImage = Actor2.flashImage;
            if ( Actor2.flashTimer > 0 ) {
                barImage = Actor2.flashImageAlt;
            }
            int barW = width / 13;
            int barX = 155 - ( barW >> 1 );
            int barY = toScreenY( y - hitHalfH ) - 2 + ConstantTables.FLASH_OFFSETS[Actor2.flashTimer];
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

    private static int toScreenX( int worldX )
    {
        if ( worldX < 0 ) {
            worldX -= 12;
        }
        return 65 + ( worldX / 13 );
    }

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

    private void moveWith( Actor2 other )
    {
        if ( other != null ) {
            velX = other.hitVelX;
            velY = other.hitVelY;
        }
        x += ( ( impactScale * velX ) >> 8 ) - velX;
        y += ( ( impactScale * velY ) >> 8 ) - velY;
    }

    private void setPosition( int newX, int newY )
    {
        homeY = y = newY;
        homeX = x = newX;
        syncScreen();
    }

    public final void placeOnGrid( int lane, int row )
    {
        int baseX = lane * 240;
        int baseY = row * 120;
        if ( kind == 2 ) {
            int candidate;
            if ( ( candidate = baseY + height ) > Actor2.bestY ) {
                Actor2.bestY = candidate;
            }
            baseX += hitHalfW;
            baseY += hitHalfH;
        } else if ( kind == 3 ) {
            if ( variant == 2 ) {
                baseX += Actor2.anchorOffsets[variant][0];
            } else {
                baseX += Actor2.anchorOffsets[variant][dirIndex];
            }
            baseY += 480;
        }
        setPosition( baseX, baseY );
    }

    private void steer( int angle )
    {
        velX =
                cosScaled( angle, maxSpeed + slowdownTimer );
        velY =
                -sinScaled( angle, maxSpeed + slowdownTimer );
    }

    public final void setVelocity( int vx, int vy )
    {
        velX = vx;
        velY = vy;
    }

    private void clampVelocity()
    {
        int speed = approxLength( velX, velY );
        if ( speed == 0 ) {
            return;
        }
        velX = velX
                * ( maxSpeed + slowdownTimer )
                / speed;
        velY = velY
                * ( maxSpeed + slowdownTimer )
                / speed;
    }

    private void resetCollision()
    {
        hitSideY = ( hitSideX = 0 );
        hitVelX = velX;
        hitVelY = velY;
        hitActor = null;
        hitType = 0;
    }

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
        if ( hit =
                myX + width > otherX && myX < otherX + other.width && myY + height > otherY && myY < otherY + other.height ) {
            int dvx = other.velX - velX;
            int dvy = other.velY - velY;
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
                hitVelX = dvx;
                hitVelY = dvy;
            }
        }
        return hit;
    }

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
        if ( velY > 0 && Actor2.player.width > 0 ) {
            if ( Actor2.player.hitWithin( this, impactScale ) ) {
                hitSideX = Actor2.player.hitSideX;
                hitSideY = Actor2.player.hitSideY;
                impactScale = Actor2.player.impactScale;
                hitType = 2;
                hitActor = Actor2.player;
            }
        }
    }

    private void findClosestHit( int k, int type )
    {
        Actor2[] p = Actor2.actorPools[k];
        int count = Actor2.poolCounts[k];
        int bestDist = 0;
        Actor2 best = null;
        int s = count;
        while ( --s >= 0 ) {
            Actor2 other = p[s];
            if ( !other.hitWithin( this, impactScale ) ) {
                continue;
            }
            // Distance from the other actor's centre along the side that was hit
            int dist;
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
            if ( best != null && impactScale == other.impactScale && dist > bestDist ) {
                continue;
            }
            bestDist = dist;
            impactScale = other.impactScale;
            best = other;
        }
        if ( best != null ) {
            hitType = type;
            hitActor = best;
        }
    }

    private int computeSpeed()
    {
        int speed;
        if ( ( speed = speedBoost << 1 ) > 12 ) {
            speed = 12;
        }
        int routeBonus = 0;
        if ( Actor2.mode >= 0 ) {
            routeBonus = Actor2.speedBonuses[Actor2.mode];
        }
        return Actor2.baseSpeeds[variant] + speed + routeBonus;
    }

    public static void spawnBalls()
    {
        int total;
        int n = total = Actor2.playersPerLevel[Actor2.level];
        while ( --n >= 0 ) {
            Actor2 ball = allocate( 0 );
            ball.setState( 0, Actor2.trackType );
            int px = 1200;
            int py = 1500;
            if ( total > 1 ) {
                int angle = n * 256 / total;
                px = 1200 + cosScaled( angle, 100 );
                py = 1500 - sinScaled( angle, 100 );
            }
            ball.setPosition( px, py );
            ball.phase = 8;
            ball.setFrames( Actor2.spawnFrames );
        }
        Actor2.bgOffset = 0;
        setPaddleState( 0, Actor2.level );
        Actor2.gameOver = false;
    }

    private void launchBall()
    {
        speedBoost = 0;
        velX = Actor2.leader.x - x;
        velY = Actor2.leader.y - y;
        maxSpeed = 40;
        slowdownRate = 0;
        slowdownTimer = 0;
        clampVelocity();
        phase = 1;
        Actor2.idleTimer = 400;
        Actor2.playerActive = true;
    }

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
        slowdownTimer = 18 + Actor2.paddleBoosts[Actor2.level];
        slowdownRate = 3;
        steer( angle );
        paddle.getAvatar().playSequence( 3, offset );
        Actor2.host.queueChime();
        frameDelay = Actor2.frameDelays[variant];
        phase = 1;
    }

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
        slowdownTimer = approxLength( velX, velY ) - maxSpeed;
        if ( slowdownTimer > 20 ) {
            slowdownTimer = 20;
        } else if ( slowdownTimer < 0 ) {
            slowdownTimer = 0;
        }
        slowdownRate = 3;
        clampVelocity();
        if ( !Actor2.paused ) {
            spawnSpark( 3 );
        }
    }

    public static int getHighestBallY()
    {
        return Actor2.furthestY;
    }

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
                        int limit = Actor2.player.width > 0 ? 2300 : 2200;
                        if ( y >= limit ) {
                            phase = 11;
                        }
                        moveWith( null );
                        break;
                    }
                case 2:
                    Actor2.host.queueSound( 8 );
                    if ( hitActor == Actor2.player ) {
                        Actor2.flashTimer = 1;
                        Actor2.boosting = false;
                    }
                    bounce( null );
                    break;
                case 3:
                    frameDelay = hitActor.hitAndShakeBrick( frameDelay );
                    if ( Actor2.piercing[variant] ) {
                        if ( frameDelay > 0 ) {
                            moveWith( hitActor );
                            break;
                        }
                        frameDelay = 1;
                    } else {
                        frameDelay = Actor2.frameDelays[variant];
                    }
                    bounce( hitActor );
                    break;
                case 4:
                    bounceOffPaddle( hitActor );
                    impactScale = 256 - used;
                    break;
                case 5:
                    {
                        hitActor.hitEnemy( frameDelay );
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

    private void spawnAt( int px, int py, int vx, int vy )
    {
        setState( 0, Actor2.trackType );
        setPosition( px, py );
        setVelocity( vx, vy );
        maxSpeed = computeSpeed();
        slowdownRate = 0;
        slowdownTimer = 0;
        frameDelay = Actor2.frameDelays[variant];
        setFrames( Actor2.stateFrames[Actor2.trackType] );
        phase = 1;
    }

    public static void addBalls( int count )
    {
        Actor2.pendingSpawns = count;
    }

    public static void requestBlink()
    {
        Actor2.shakeRequested = true;
    }

    private static void setPaddleState( int newPhase, int newLevel )
    {
        int count = Actor2.poolCounts[1];
        Actor2[] p = Actor2.actorPools[1];
        int s = count;
        while ( --s >= 0 ) {
            Actor2 a2 = p[s];
            Actor anim = Actor2.animators[s];
            a2.phase = newPhase;
            switch ( newPhase ) {
                case 0:
                    if ( newLevel >= 0 ) {
                        anim.setStage( newLevel, 1 );
                        a2.setPaddleType( newLevel );
                        break;
                    }
                    anim.playSequence( 1, 0 );
                    break;
                case 5:
                    anim.playSequence( 7, 0 );
                    break;
                case 7:
                    anim.startOverlay();
                    break;
                case 13:
                    anim.playSequence( 8, 0 );
                    break;
                case 14:
                    anim.playSequence( 9, 0 );
                    break;
                default:
                    break;
            }
        }
    }

    private static void setupPaddles( boolean animate )
    {
        int wanted = Actor2.slotsPerLevel[Actor2.level];
        int count = Actor2.poolCounts[1];
        if ( wanted == count ) {
            return;
        }
        int slotY;
        if ( Actor2.leader == null ) {
            slotY = Actor2.slotYs[Actor2.level];
        } else {
            slotY = Actor2.leader.y;
        }
        int n = wanted - count;
        while ( --n >= 0 ) {
            Actor2 a2 = allocate( 1 );
            a2.setState( 1, Actor2.level );
            if ( Actor2.leader == null && n == 0 ) {
                Actor2.leader = a2;
            }
        }
        Actor2.poolCounts[1] = wanted;
        int s = wanted;
        while ( --s >= 0 ) {
            Actor2 a2 = Actor2.actorPools[1][s];
            if ( animate ) {
                Actor2.animators[s].setStage( -1, 6 );
            }
            a2.setPosition( Actor2.cameraX + Actor2.laneOffsets[wanted - 1][s], slotY );
        }
    }

    private static void initStage( int newLevel )
    {
        Actor2.level = newLevel;
        setupPaddles( false );
        setPaddleState( 0, newLevel );
        Actor2.trackType = Actor2.levelTimers[newLevel];
    }

    public static void switchStage( int newLevel )
    {
        Actor2.level = newLevel;
        setupPaddles( true );
        setPaddleState( 7, newLevel );
        Actor2.cheerTimer = 12;
        Actor2.pauseTimer = 0;
    }

    private void setPaddleType( int newLevel )
    {
        variant = Actor2.slotTypes[newLevel];
        width = Actor2.slotWidths[variant];
        height = Actor2.slotHeights[variant];
        setPosition( x, Actor2.slotYs[newLevel] );
        hitHalfW = Actor2.slotHalfWidths[variant];
        hitHalfH = 50;
        sprite = Actor2.spriteSheets[kind][variant];
    }

    private Actor getAvatar()
    {
        Actor anim = null;
        int count = Actor2.poolCounts[1];
        Actor2[] p = Actor2.actorPools[1];
        int s = count;
        while ( --s >= 0 ) {
            if ( p[s] == this ) {
                anim = Actor2.animators[s];
            }
        }
        return anim;
    }

    private int hitBrick( int amount )
    {
        if ( finished ) {
            return amount;
        }
        boolean destroyed = false;
        int dealt = amount;
        frameTimer -= dealt;
        if ( frameTimer <= 0 ) {
            dealt += frameTimer;
            destroyed = true;
        }
        int remaining = amount - dealt;
        switch ( variant ) {
            case 0:
            case 1:
            case 5:
                if ( !destroyed ) {
                    frameIndex += dealt;
                }
                break;
            case 2:
            case 6:
                frameTimer = 0;
                dealt = 0;
                remaining = 0;
                destroyed = false;
                break;
            case 3:
                if ( destroyed ) {
                    dropItem( pickItem(), x, y );
                    break;
                }
                setFrames( Actor2.hitFrames );
                break;
            case 4:
                if ( destroyed ) {
                    blastNeighbours( 2 );
                    blastNeighbours( 3 );
                    break;
                }
                if ( stage == 1 ) {
                    timer = 120;
                    setFrames( Actor2.flinchFrames );
                    phase = 3;
                }
                break;
            default:
                break;
        }
        if ( dealt != 0 ) {
            Actor2.idleTimer = 400;
        }
        if ( destroyed ) {
            breakBrick();
        }
        Actor2.host.scoreHit( stage, variant, dealt, destroyed );
        return remaining;
    }

    private int hitEnemy( int amount )
    {
        if ( finished ) {
            return amount;
        }
        boolean destroyed = false;
        int dealt = amount;
        frameTimer -= dealt;
        if ( frameTimer <= 0 ) {
            dealt += frameTimer;
            destroyed = true;
        }
        int remaining = amount - dealt;
        if ( destroyed ) {
            if ( this == Actor2.trainActor ) {
                Actor2.fleeTimer = 80;
                setFrames( Actor2.exitFrames );
                phase = 12;
                Actor2.gameOver = true;
                Actor2.playerActive = false;
                if ( Actor2.level != 0 ) {
                    Actor2.host.setStage( 0, false );
                }
            } else {
                spawnSpark( 1 );
                finished = true;
            }
        } else {
            if ( variant == 2 ) {
                setFrames( Actor2.trainHurtFrames );
            } else {
                setFrames( Actor2.hurtFrames[variant][dirIndex] );
            }
            phase = 5;
        }
        if ( dealt > 0 ) {
            Actor2.host.scoreBonus( variant, dealt, destroyed );
        }
        waitingReset = true;
        hopRequested = true;
        if ( dealt > 0 ) {
            Actor2.idleTimer = 400;
        }
        return remaining;
    }

    private void hitPaddle()
    {
        int alive = countPaddlesLeft();
        if ( Actor2.level == 5 ) {
            return;
        }
        if ( Actor2.level == 6 ) {
            return;
        }
        if ( alive > 1 ) {
            Actor anim = getAvatar();
            anim.setStage( -1, 6 );
            anim.startOverlay();
            phase = 15;
            return;
        }
        if ( !Actor2.endless ) {
            if ( Actor2.level == 0 ) {
                Actor2.pauseTimer = 25;
                setPaddleState( 5, 0 );
                return;
            }
            Actor2.host.setStage( 0, false );
            return;
        }
        Actor2.playerActive = true;
        Actor2.gameOver = true;
        Actor2.host.queueBeep();
    }

    private static int countPaddlesLeft()
    {
        int alive = Actor2.poolCounts[1];
        Actor2[] p = Actor2.actorPools[1];
        int s = alive;
        while ( --s >= 0 ) {
            if ( p[s].phase >= 10 ) {
                alive--;
            }
        }
        return alive;
    }

    public final void startEntrance()
    {
        sprite =
                Actor2.spriteSheets[2][Actor2.retreatSlots[stage]];
        setFrames( Actor2.retreatFrames );
        phase = 8;
    }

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

    private void breakBrick()
    {
        if ( finished ) {
            return;
        }
        if ( variant == 2 ) {
            if ( !dying ) {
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

    private void blastNeighbours( int k )
    {
        Actor2[] p = Actor2.actorPools[k];
        int s = Actor2.poolCounts[k];
        while ( --s >= 0 ) {
            Actor2 a2;
            if ( ( a2 = p[s] ) == this
                    || a2.finished || a2.phase >= 10 || !a2.collidesWith( this ) ) {
                continue;
            }
            if ( k == 2 ) {
                a2.blinkTimer = 3;
            } else if ( k == 3 ) {
                a2.hitEnemy( 2 );
            }
        }
    }

    private void resetWalk()
    {
        if ( variant == 2 ) {
            velY = ( velX = 0 );
            return;
        }
        setWalkVelocity( Actor2.offsetX[variant],
                Actor2.offsetY[variant] );
    }

    private void setWalkVelocity( int dx, int dy )
    {
        velX = dx
                * Actor2.directionSigns[dirIndex];
        velY = dy
                * Actor2.directionSigns[dirIndex];
    }

    private void startFlight()
    {
        int[] choices =
                Actor2.spawnTargets[Actor2.mode][Actor2.routeIndex];
        Actor2.routeIndex =
                choices[GameScreen.randomInt( choices.length )];
        Actor2.routeStartY = y;
        Actor2.routeStartX = x;
        Actor2.routeDeltaX =
                (Actor2.targetXs[Actor2.routeIndex] - x);
        Actor2.routeDeltaY =
                (Actor2.targetYs[Actor2.routeIndex] - y);
        Actor2.routeStep = 0;
        Actor2.routeSteps =
                approxLength( Actor2.routeDeltaX, Actor2.routeDeltaY )
                        / Actor2.damageTimes[Actor2.mode];
        waitingReset = false;
        setFrames( Actor2.enterFrames );
        phase = 1;
    }

    private void fireShot( int type, int dx, int dy )
    {
        Actor2 effect;
        if ( ( effect = allocate( 5 ) ) == null ) {
            return;
        }
        effect.setState( 5, type );
        effect.setPosition( x + dx, y + dy );
        int life;
        if ( ( life = Actor2.spawnYBase[type] ) > 0 ) {
            life -= Actor2.spawnYStep[type] * y / 1440;
        }
        effect.setVelocity( 0, life );
    }

    private static int pickItem()
    {
        int playerCount = Actor2.poolCounts[0];
        boolean hasFirst = hasItemInRange( 4, 4, 7 );
        boolean hasSecond = hasItemInRange( 4, 0, 2 );
        boolean allowA = hasFirst || Actor2.level != 0;
        boolean allowB = hasSecond || playerCount > 1;
        boolean chanceA =
                GameScreen.randomInt( 8 ) == 0;
        boolean chanceB =
                GameScreen.randomInt( 4 ) == 0;
        int weighted = Actor2.host.pickRandomSlot();
        if ( !allowA && weighted >= 0 ) {
            return 4 + weighted;
        } else if ( chanceA && Actor2.host.canAddLife() ) {
            return 2;
        } else if ( !chanceB && !allowB && Actor2.playerActive && Actor2.trainActor == null ) {
            return 0 + GameScreen.randomInt( 2 );
        } else {
            return 3;
        }
    }

    private void spawnSpark( int eventType )
    {
        Actor2 evt;
        if ( ( evt = allocate( 6 ) ) != null ) {
            evt.setState( 6, eventType );
            evt.setPosition( x, y );
        }
    }

    public static void initialize( GameScreen3 screen )
    {
        Actor2.host = screen;
        int p = 7;
        while ( --p >= 0 ) {
            Actor2[] k = new Actor2[Actor2.poolSizes[p]];
            int n = k.length;
            while ( --n >= 0 ) {
                k[n] = new Actor2();
            }
            Actor2.actorPools[p] = k;
        }
        for ( p = 2; --p >= 0; ) {
            Actor2.animators[p] = new Actor();
        }
    }

    public static boolean hasBoss()
    {
        if ( trainActor != null ) {
            return true;
        }
        return false;
    }

    public static int getBossHitPoints()
    {
        return trainActor.frameTimer;
    }

    public static Actor2 allocate( int k )
    {
        Actor2 a2 = null;
        int s = Actor2.poolCounts[k];
        Actor2[] p = Actor2.actorPools[k];
        if ( s < p.length ) {
            a2 = p[s];
            Actor2.poolCounts[k]++;
        }
        return a2;
    }

    private static boolean hasItemInRange( int k, int start, int count )
    {
        Actor2[] p = Actor2.actorPools[k];
        int s = Actor2.poolCounts[k];
        boolean found = false;
        while ( --s >= 0 ) {
            int t;
            if ( ( t = p[s].variant ) >= start && t < start + count ) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static Actor2 findBrickAt( int k, int slot, int cellX, int cellY )
    {
        int px = cellX * 240;
        int py = cellY * 120;
        int stage = Actor2.laneOfSlot[slot];
        return findActorAt( k, px + Actor2.hitWidths[stage], py
                + Actor2.hitHeights[stage] );
    }

    private static Actor2 findActorAt( int k, int px, int py )
    {
        Actor2 a2 = null;
        Actor2[] p = Actor2.actorPools[k];
        int s = Actor2.poolCounts[k];
        while ( --s >= 0 ) {
            Actor2 t;
            if ( ( t = p[s] ).x == px && t.y == py ) {
                a2 = t;
                break;
            }
        }
        return a2;
    }

    public static int countBricksLeft()
    {
        return Actor2.poolCounts[2] + Actor2.poolCounts[3]
                - Actor2.hopCount;
    }

    private static void dropItem( int type, int x, int y )
    {
        Actor2 coin;
        if ( ( coin = allocate( 4 ) ) == null ) {
            return;
        }
        coin.setState( 4, type );
        coin.setPosition( x, y );
        coin.setVelocity( 0, 5 );
    }

    public static void tick()
    {
        if ( Actor2.flashTimer > 0 ) {
            Actor2.flashTimer--;
        }
        if ( Actor2.introActive ) {
            if ( Actor2.introDelay > 0 ) {
                Actor2.introDelay--;
            } else if ( Actor2.introY <= -400 ) {
                Actor2.introActive = false;
            } else {
                Actor2.introY += Actor2.introSpeed;
                Actor2.introSpeed -= 6;
            }
            Actor2.introFrame++;
            if ( Actor2.introFrame >= 5 ) {
                Actor2.introFrame = 0;
            }
        }
        boolean cheering = Actor2.cheerTimer > 5;
        if ( cheering
                || Actor2.introActive
                || Actor2.paused
                || Actor2.gameOver
                || Actor2.pauseTimer > 0 ) {
            Actor2.tiltLevel = 0;
        } else if ( Actor2.tiltInput == 0 ) {
            if ( Actor2.tiltLevel >= 0 ) {
                Actor2.tiltLevel = -1;
            } else if ( --Actor2.tiltLevel < -5 ) {
                Actor2.tiltLevel = -5;
            }
        } else if ( Actor2.tiltInput == 1 ) {
            if ( Actor2.tiltLevel <= 0 ) {
                Actor2.tiltLevel = 1;
            } else if ( ++Actor2.tiltLevel > 5 ) {
                Actor2.tiltLevel = 5;
            }
        } else {
            Actor2.tiltLevel = 0;
        }
        int brakeRow = Actor2.brakeTable[Actor2.level];
        if ( Actor2.tiltLevel > 0 ) {
            Actor2.tiltSpeed =
                    Actor2.brakeCurves[brakeRow][Actor2.tiltLevel];
        } else if ( Actor2.tiltLevel < 0 ) {
            Actor2.tiltSpeed =
                    -Actor2.brakeCurves[brakeRow][-Actor2.tiltLevel];
        } else {
            Actor2.tiltSpeed = 0;
        }
        if ( Actor2.tiltTarget > 0 ) {
            if ( Actor2.tiltSpeed > Actor2.tiltTarget ) {
                Actor2.tiltSpeed = Actor2.tiltTarget;
            }
        } else if ( Actor2.tiltTarget < 0 ) {
            if ( Actor2.tiltSpeed < Actor2.tiltTarget ) {
                Actor2.tiltSpeed = Actor2.tiltTarget;
            }
        }
        int leftEdge = 2400;
        int rightEdge = 0;
        int n = Actor2.poolCounts[1];
        while ( --n >= 0 ) {
            Actor2 a2 = Actor2.actorPools[1][n];
            int leftOfActor;
            int rightOfActor =
                    ( leftOfActor = a2.x - a2.hitHalfW ) + a2.width;
            if ( leftOfActor < leftEdge ) {
                leftEdge = leftOfActor;
            }
            if ( rightOfActor > rightEdge ) {
                rightEdge = rightOfActor;
            }
        }
        int leftWithTilt = leftEdge + Actor2.tiltSpeed;
        int rightWithTilt = rightEdge + Actor2.tiltSpeed;
        if ( leftWithTilt < 0 ) {
            Actor2.tiltSpeed += -leftWithTilt;
            Actor2.tiltLevel = 0;
        } else if ( rightWithTilt >= 2400 ) {
            Actor2.tiltSpeed += 2400 - rightWithTilt;
            Actor2.tiltLevel = 0;
        }
        Actor2.cameraX += Actor2.tiltSpeed;
        int activePlayers = Actor2.poolCounts[0];
        if ( Actor2.cheerTimer > 0 ) {
            Actor2.cheerTimer--;
            if ( Actor2.cheerTimer == 10 ) {
                Actor2.trackType = Actor2.levelTimers[Actor2.level];
            } else if ( Actor2.cheerTimer <= 5 ) {
                if ( activePlayers == 0 ) {
                    Actor2.cheerTimer = 0;
                }
            }
        }
        if ( Actor2.cheerTimer > 0 ) {
            updatePool( 1, Actor2.actorPools[1] );
            return;
        }
        if ( Actor2.pauseTimer > 0 ) {
            Actor2.pauseTimer--;
        }
        Actor2.player.updateFloor();
        for ( int order = 0; order < 7; order++ ) {
            int poolIdx;
            if ( ( poolIdx = Actor2.updateOrder[order] ) == 0 ) {
                Actor2.furthestY = 2400;
            }
            updatePool( poolIdx, Actor2.actorPools[poolIdx] );
        }
        activePlayers = Actor2.poolCounts[0];
        if ( !Actor2.paused && !Actor2.introActive ) {
            boolean startNext =
                    Actor2.playerActive && activePlayers <= 0;
            boolean gameOverFlag =
                    countBricksLeft() <= 0 && SequenceController.isDone();
            if ( Actor2.level != 0 ) {
                if ( gameOverFlag || startNext ) {
                    Actor2.host.setStage( 0, false );
                    startNext = false;
                    gameOverFlag = false;
                }
            }
            if ( gameOverFlag ) {
                setPaddleState( 13, -1 );
                Actor2.host.onLevelCleared();
                Actor2.paused = true;
                Actor2.dying = true;
                Actor2.boosting = false;
            } else if ( startNext ) {
                setPaddleState( 14, -1 );
                Actor2.paused = Actor2.host.loseLife();
                Actor2.playerActive = false;
                Actor2.gameOver = true;
                Actor2.boosting = false;
                Actor2.idleTimer = 0;
            }
            if ( !Actor2.endless && Actor2.idleTimer > 0 ) {
                if ( --Actor2.idleTimer <= 0 ) {
                    if ( activePlayers > 1 ) {
                        Actor2.idleTimer = 200;
                    } else {
                        dropItem( 0, 400 + GameScreen.randomInt( 1600 ),
                                150 );
                        Actor2.idleTimer = 400;
                    }
                }
            }
        }
        Actor2.inputLocked = false;
        Actor2.stallRequested = false;
        Actor2.tiltInput = -1;
        Actor2.quitRequested = false;
        Actor2.tiltTarget = 0;
        Actor2.shakeRequested = false;
    }

    public static boolean isWaiting()
    {
        if ( Actor2.poolCounts[0] > 0
                && !Actor2.playerActive ) {
            return true;
        }
        return false;
    }

    private static void updatePool( int k, Actor2[] p )
    {
        int s = Actor2.poolCounts[k];
        while ( --s >= 0 ) {
            Actor2 a2 = p[s];
            a2.update( s );
            int tail = Actor2.poolCounts[k];
            if ( a2.finished ) {
                tail--;
                p[s] = p[tail];
                p[tail] = a2;
                Actor2.poolCounts[k]--;
                if ( a2.kind == 2 ) {
                    if ( a2.variant == 2 ) {
                        Actor2.hopCount--;
                    }
                }
            }
        }
    }

    public static void paintAll( Graphics g )
    {
        for ( int idx = 0; idx < Actor2.actorDrawLayers.length; idx++ ) {
            int k = Actor2.actorDrawLayers[idx];
            Actor2[] p = Actor2.actorPools[k];
            int s = Actor2.poolCounts[k];
            while ( --s >= 0 ) {
                p[s].paint( g );
            }
        }
        for ( int order = 0; order < Actor2.drawOrder.length; order++ ) {
            int k;
            if ( ( k = Actor2.drawOrder[order] ) == 7 ) {
                Actor2.player.paintSprite( g, 0 );
            } else if ( k == 8 ) {
                paintSweep( g );
            } else {
                Actor2[] p = Actor2.actorPools[k];
                int s = Actor2.poolCounts[k];
                while ( --s >= 0 ) {
                    p[s].paintSprite( g, s );
                }
            }
        }
    }

    private static void setClipArea( Graphics g )
    {
        g.setClip( 65, 44, 180, 180 );
    }

    public static void startGame( int newMode, int newLevel, boolean newEndless )
    {
        Actor2.mode = newMode;
        Actor2.endless = newEndless;
        int p = 7;
        while ( --p >= 0 ) {
            Actor2.poolCounts[p] = 0;
        }
        Actor2.cameraX = 1200;
        Actor2.tiltSpeed = 0;
        Actor2.tiltTarget = 0;
        Actor2.tiltLevel = 0;
        Actor2.furthestY = 2400;
        Actor2.pendingSpawns = 0;
        Actor2.hopCount = 0;
        Actor2.bestY = 0;
        Actor2.introActive = false;
        Actor2.boosting = false;
        Actor2.flashTimer = 0;
        Actor2.waitTimer = 0;
        Actor2.routeIndex = 0;
        Actor2.routeSteps = 0;
        Actor2.inputLocked = false;
        Actor2.stallRequested = false;
        Actor2.gameOver = false;
        Actor2.dying = false;
        Actor2.shakeRequested = false;
        Actor2.tiltInput = -1;
        Actor2.quitRequested = false;
        Actor2.leader = null;
        Actor2.trainActor = null;
        Actor2.player.setState( 7, 0 );
        Actor2.player.setPosition( 1200, 2300 );
        Actor2.initStage( newLevel );
        Actor2.idleTimer = 0;
        Actor2.cheerTimer = 0;
        Actor2.pauseTimer = 0;
        Actor2.paused = false;
        Actor2.playerActive = false;
    }

    public static void startSweep()
    {
        Actor2.introActive = true;
        Actor2.introDelay = 16;
        Actor2.introY = 2500;
        Actor2.introSpeed = -40;
        Actor2.introFrame = 0;
        Actor2.introIndex = 0;
    }

    public static void endGame()
    {
        Actor2.gameOver = true;
    }

    public static void loadResources() throws IOException
    {
        Actor2.sinTable = Actor2.host.readShortArray();
        Actor2.cosTable = Actor2.host.readShortArray();
        for ( int ch = 0; ch < 7; ch++ ) {
            int count = Actor2.poolCapacities[ch];
            Actor2.spriteSheets[ch] = new Sprite[count];
            for ( int i = 0; i < count; i++ ) {
                Actor2.spriteSheets[ch][i] = Actor2.host.readAnimation( ConstantTables.PIECE_WIDTHS[ch][i], ConstantTables.PIECE_HEIGHTS[ch][i] );
                Actor2.spriteSheets[ch][i].offsetX =
                        -ConstantTables.PIECE_OFFSETS_X[ch][i];
                Actor2.spriteSheets[ch][i].offsetY =
                        -ConstantTables.PIECE_OFFSETS_Y[ch][i];
            }
        }
        Actor2.trainImages = new Image[3];
        for ( int t = 0; t < 3; t++ ) {
            Actor2.trainImages[t] = Actor2.host.readImage();
        }
        Actor2.gaugeSprite =
                Actor2.host.readAnimation( 16, 18 );
        Actor2.flashImage = Actor2.host.readImage();
        Actor2.flashImageAlt = Actor2.host.readImage();
    }

    public static void launch()
    {
        Actor2.quitRequested = true;
    }

    public static void move( int i )
    {
        Actor2.tiltInput = i;
    }

    // Angles are in 1/256 of a turn; table values are 14-bit fixed point
    private static int cosScaled( int angle, int length )
    {
        while ( angle < 0 ) {
            angle += 256;
        }
        while ( angle >= 256 ) {
            angle -= 256;
        }
        return ( Actor2.cosTable[angle] * length ) >> 14;
    }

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
        return dy + ( ( dx * 5 ) >> 4 );
    }
}
