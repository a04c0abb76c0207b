/*
 * Runs the game's frame loop, start-up loading, menus, level flow and save data on top of
 * GameScreen2. One Runnable serves two threads. The main thread runs the timed loop in run, which
 * paces frames to about 70 ms, reads input, ticks the current state and, during play, advances
 * countdowns in updateTimers. A second thread, started once the loading screen spins, walks
 * loadNextAsset step by step until loading is done. Game actors report events through public
 * callbacks such as scoreHit, loseLife and applyItem, which queue sounds and arm the countdowns.
 * The static state value steers run, handleInput, onCommand and drawFrame, and progress is written
 * to record 0 in a field order shared by loadSave and saveProgress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen3
extends GameScreen2
implements Runnable {
    /**
     * Checked at the top of each loop pass; when set, run clears it, calls hideNotify and raises
     * pauseRequested, so the next frame enters the pause state.
     */
    private boolean hidePending = false;
    private static final int[] frameColors = new int[]{-15530747, -6619023, -9471554, -6879232};
    private static final int[] glowColors = new int[]{-1409237, -5042, -1379599, -14272};
    /**
     * Indexed by sound id. queueSound lets a new sound replace the pending one only when its value
     * here is strictly greater: sound 12 (3) replaces sound 10 (1), but sound 7 (0) never replaces
     * a pending sound.
     */
    private static final int[] soundPriority = new int[]{0, 0, 0, 0, 6, 4, 0, 0, 0, 5, 1, 2, 3, 6, 6, 0, 4, 7};
    /**
     * One entry per sound id, parallel to soundPriority, handed to loadSoundResource with the
     * sound bank; only the last two ids carry 1.
     */
    private static final int[] soundFileTypes = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1};
    /**
     * One row of text ids per menu id 0 to 12; buildMenu turns a row into labels, dropping or
     * swapping some ids. Menu 13 has no row because it lists languageNames instead.
     */
    public static final int[][] menuLayouts = new int[][]{{2, 3, 5, 4, 42, 7}, {8, 5, 17, 9, 10, 30}, {13, 14, 15}, {16, 17, 18, 6, 19}, {21, 41}, {24, 25, 26, 3}, {11, 12}, {27, 28, 29}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {20, 21}};
    /**
     * Indexed by menu id 0 to 13 and read by onStateChange in states 80 and 82; a subtitle of -1
     * means none, and menuBackFlags decides whether the menu gets the back softkey.
     */
    public static final int[] menuTitles = new int[]{30, 31, 3, 4, 17, 5, 2, 32, 33, 34, 35, 30, 36, 41};
    public static final int[] menuSubtitles = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, 37, 38, 40, 39, -1, -1};
    public static final boolean[] menuBackFlags = new boolean[]{false, false, true, true, true, true, true, true, false, false, false, false, false, false};
    /**
     * Label ids for help pages other than 4 and 5, which showInfoPage maps directly.
     */
    private static final int[] infoTextIds = GameScreen2.helpTextIds;
    /**
     * Titles indexed by textId for states 81 and 83.
     */
    private static final int[] pageTitles = new int[]{24, 25, 26, 3, 6, 19};
    /**
     * Points per unit of count: hitScores by size in scoreHit, where size 2 scores nothing, and
     * bonusScores by variant in scoreBonus.
     */
    private static final int[] hitScores = new int[]{50, 80, 0};
    private static final int[] bonusScores = new int[]{200, 200, 500};
    /**
     * Six parallel slot tables. Slot i sits at chapter slotChapters[i] and level slotLevels[i],
     * plays stage slotStages[i], weighs slotWeights[i] in pickItemStage, and needs
     * slotTargetScores[i] points for its challenge award. For example, slot 4 is chapter 1, level
     * 5, stage 3, with a threshold of 12000.
     */
    public static final int[] slotStages = new int[]{4, 1, 5, 2, 3, 6};
    public static final int[] slotWeights = new int[]{6, 5, 4, 3, 5, 4};
    public static final int[] slotChapters = new int[]{0, 0, 0, 1, 1, 1};
    public static final int[] slotLevels = new int[]{2, 5, 8, 2, 5, 8};
    public static final int[] slotTargetScores = new int[]{8000, 8000, 10000, 10000, 12000, 12000};
    private Main midlet;
    /**
     * Current screen state, static and read by run, handleInput, onCommand and drawFrame. As the
     * branches show, 0 is play, 30 dialogue, 90 pause and 92 the loading screen.
     */
    public static int state;
    /**
     * Next step of loadNextAsset. It advances only after a step completes without an exception, so
     * a failing step is retried on the next call.
     */
    public static int loadStep;
    /**
     * State to return to when the pause screen is left. Only states below 90 are stored, so the
     * pause and loading screens are never paused.
     */
    public static int pausedState;
    /**
     * Milliseconds during which run skips input and state updates but still flushes and paces
     * frames. It is reduced by frameTime and clamped to zero.
     */
    public int freezeTime;
    /**
     * Milliseconds during which keyPressed drops presses; run counts it down by frameTime.
     */
    public int keyLockTime;
    /**
     * mainThread runs the frame loop. loadThread is non-null only while the second loading thread
     * runs, and run tells the two apart by comparing it with Thread.currentThread.
     */
    private Thread mainThread;
    private Thread loadThread;
    private boolean running;
    private int flashTimer;
    private int hintTimer;
    private boolean storageUnavailable = false;
    /**
     * Requests raised by pauseGame or by input and consumed at the next frame, so the state change
     * itself happens on the loop thread.
     */
    private boolean pauseRequested;
    private boolean resumeRequested;
    /**
     * scheduleState stores a target state here and a delay in loop frames in scheduleDelay; run
     * switches when the delay reaches zero.
     */
    private int scheduledState;
    private int scheduleDelay;
    /**
     * Filled in the first load step from an application property. When present, menu 0 keeps item
     * 42, which opens this address with platformRequest.
     */
    private String catalogUrl = null;
    private boolean hasCatalogUrl = false;
    private int nextSplash = -1;
    /**
     * Filled from language.bin in matching order, so one language index picks both the display
     * name shown in menu 13 and its id.
     */
    private static String[] languageNames = null;
    public static String[] languageIds = null;
    public static boolean languageChosen = false;
    /**
     * Stays -1 unless the default-lang application property parses as an integer; any other value
     * keeps the language menu from opening at start-up.
     */
    public static int defaultLanguage = -1;
    public static int language;
    /**
     * Copied from menuBackFlags by buildMenu; onStateChange adds the back softkey in state 80 when
     * it is set.
     */
    private boolean showBackSoftkey;
    /**
     * Values a run starts with. startFromMenu sets them to 5, 0 and 0, advanceLevel and
     * restartLevel carry them forward, and saveProgress stores them.
     */
    private int savedLives;
    private int savedScore;
    private int savedCharges;
    /**
     * Number of slots at or before the current level, counted by prepareLevel. pickItemStage draws
     * only from these slots, and advanceLevel raises slotsUnlocked to this value.
     */
    private int slotsReached;
    /**
     * Brick grid of 10 columns by 12 rows in row-major order; -1 marks an empty cell and any other
     * value is the brick type to create there.
     */
    private byte[] boardPattern = new byte[120];
    /**
     * Per-cell scratch for spawnPatternRow: the cell's distance when it still needs a brick,
     * otherwise 0.
     */
    private int[] spawnDistances = new int[120];
    /**
     * True from resetBoard until showResults, or until the player quits from menu 11. It decides
     * whether option changes play a test sound and which menu command 5 returns to.
     */
    public static boolean runActive;
    /**
     * Decides whether the start item in menu 0 opens the continue menu; it is true when the stored
     * level is above 0.
     */
    public static boolean canContinue;
    /**
     * gameOver is set by loseLife and read when levelEndTimer expires. chapterFinished makes
     * showResults return before it changes the state.
     */
    private boolean gameOver;
    private boolean chapterFinished;
    /**
     * Frames before play starts. While it is positive, SequenceController, the clock and the
     * launch and move input are all held.
     */
    private int startDelay;
    /**
     * Frames in which drawFrame skips painting actors; using the power sets it to 2.
     */
    private int hideBoardFrames;
    /**
     * Set when a chapter-ending cutscene starts, so the end of that dialogue leads to state 23
     * instead of the next level.
     */
    private boolean showEnding;
    /**
     * Last theme passed to loadBoardTheme; starting at -1 lets the first call always proceed.
     */
    private int boardTheme = -1;
    /**
     * pulseValue moves between 0 and 49 by pulseStep on each play frame.
     */
    private int pulseStep;
    private int pulseValue;
    /**
     * Frame countdowns handled by updateTimers. Each fires once, when it is decremented from 1 to
     * 0.
     */
    private int respawnTimer;
    /**
     * Consecutive frames a slot stage has spent waiting for a launch; 120 of them switch on hurry
     * mode.
     */
    private int idleFrames;
    private int bonusStartTimer;
    private int levelEndTimer;
    /**
     * The single sound waiting to play at the end of the next updateTimers call, or -1 for none.
     */
    private int pendingSound;
    /**
     * Once set by a destroyed variant 2 bonus, queueSound ignores every sound until resetBoard
     * clears it.
     */
    private boolean soundsMuted;
    private Image leftFrameImage;
    private Image rightFrameImage;
    /**
     * Set by prepareLevel. The first two name a cutscene and a slot intro to play before the
     * level, each -1 for none. slotsInChapter counts this chapter's slots at or below the level,
     * which loadChapterLayout uses to skip slot levels in the chapter file.
     */
    public int pendingCutscene;
    public int pendingSlotIntro;
    public int slotsInChapter;

    /**
     * Resets progress to defaults before loading, so a missing record still leaves valid values.
     * If neither reading nor writing a record succeeds, storage is marked unavailable and later
     * saves are skipped. The screen ends in state 92, where run drives loading.
     */
    public GameScreen3(Main midlet, Display display) {
        super(midlet);
        this.midlet = midlet;
        this.resetProgress(false);
        if (!this.loadSave() && !this.saveProgress()) {
            this.storageUnavailable = true;
        }
        Actor2.initialize(this);
        this.onStateChange(92);
    }

    /**
     * Starts the loop thread only once; later calls while mainThread is set do nothing.
     */
    public final void startThread() {
        if (this.mainThread == null) {
            this.mainThread = new Thread(this);
            this.mainThread.start();
        }
    }

    /**
     * Stops sound and clears running, so run leaves its loop after the current pass, saves
     * progress and destroys the midlet.
     */
    public final void exitGame() {
        this.closePlayer();
        this.running = false;
        this.mainThread = null;
    }

    /**
     * Only raises a flag; the loop thread enters the pause state at its next frame.
     */
    public final void pauseGame() {
        this.pauseRequested = true;
    }

    /**
     * Restarts frame timing from now, so the time spent suspended is not measured as one long
     * frame.
     */
    public final void resumeGame() {
        this.lastFrameTime = System.currentTimeMillis();
    }

    public final void run() {
        this.running = true;
        try {
            while (this.running) {
                if (this.hidePending) {
                    this.hidePending = false;
                    this.hideNotify();
                    this.pauseRequested = true;
                }
                this.updateSound();
                // The load thread runs this same method. It skips all frame logic, only calls
                // loadNextAsset until loading finishes, then clears loadThread and returns without
                // saving or destroying the midlet.
                Thread thread = Thread.currentThread();
                if (thread != this.loadThread) {
                    this.flushFrame();
                    this.throttleFrame();
                    // Pausing stores the current state so resuming can return to it.
                    if (this.pauseRequested) {
                        this.pauseRequested = false;
                        if (state < 90) {
                            pausedState = state;
                            this.setIdle();
                            this.changeState(90);
                        }
                    }
                    // Returning to the menu state 80 or the message state 81 first restores
                    // inputMode 1 or 2 to match.
                    if (this.resumeRequested) {
                        this.resumeRequested = false;
                        if (pausedState == 80) {
                            super.inputMode = 1;
                        } else if (pausedState == 81) {
                            super.inputMode = 2;
                        }
                        this.changeState(pausedState);
                    }
                    // While frozen, input, ticking and scheduled changes are skipped. A negative
                    // remainder is clamped on the next pass: 100 ms becomes 30, then -40, then 0.
                    if (this.freezeTime > 0) {
                        this.freezeTime -= super.frameTime;
                        continue;
                    }
                    if (this.freezeTime < 0) {
                        this.freezeTime = 0;
                    }
                    if (this.keyLockTime > 0) {
                        this.keyLockTime -= super.frameTime;
                    }
                    // Input is polled and handled before the state tick, so a press acts within
                    // the same frame.
                    this.updateInput();
                    this.handleInput();
                    this.tick(state, super.frameTime);
                    // The pre-decrement makes a delay of 1 switch on the first unfrozen pass; a
                    // delay of 0 never switches.
                    if (this.scheduleDelay > 0 && --this.scheduleDelay <= 0) {
                        this.changeState(this.scheduledState);
                    }
                    switch (state) {
                        case 0: {
                            this.updateTimers();
                            break;
                        }
                        case 30: {
                            // Softkey 1 appears once the dialogue text is complete, and softkey 4
                            // while the dialogue is active. When the dialogue goes idle, its
                            // script id decides what follows.
                            Dialogue.update();
                            if (Dialogue.isTextDone()) {
                                this.showCommand(1);
                            } else {
                                this.hideCommand(1);
                            }
                            if (Dialogue.isActive()) {
                                this.showCommand(4);
                            } else {
                                this.hideCommand(4);
                            }
                            if (!Dialogue.isIdle()) break;
                            Dialogue.release();
                            int cutsceneId = Dialogue.currentScript;
                            // A gallery cutscene returns to the gallery. Script 1, played by
                            // startFromMenu, leads to prepareLevel, and script 19 to state 31. A
                            // chapter ending leads to state 23, and anything else resumes
                            // beginLevel, which continues with the slot intro or the stage.
                            if (super.galleryCutscene >= 0) {
                                this.changeState(43);
                                break;
                            }
                            if (cutsceneId == 1) {
                                this.prepareLevel();
                                break;
                            }
                            if (cutsceneId == 19) {
                                this.changeState(31);
                                break;
                            }
                            if (this.showEnding) {
                                this.changeState(23);
                                break;
                            }
                            this.beginLevel();
                            break;
                        }
                        case 92: {
                            // Once loaded, the main menu opens only after spinDone. Until then the
                            // main thread performs load steps itself, but only while no load
                            // thread exists.
                            if (super.loaded) {
                                if (!super.spinDone) break;
                                this.showMenu(0);
                                break;
                            }
                            if (this.loadThread != null) break;
                            this.loadNextAsset();
                            break;
                        }
                        default:
                            break;
                    }
                    continue;
                }
                this.loadNextAsset();
                if (super.loaded) {
                    this.loadThread = null;
                    return;
                }
            }
        }
        catch (Exception exception) {
        }
        // Reached when running is cleared or when any exception escapes the loop.
        this.saveProgress();
        this.midlet.notifyDestroyed();
    }

    /**
     * Paces the loop to about 70 ms per frame. If 40 ms were measured since the last frame, it
     * sleeps 70 - 45 = 25 ms; at 68 ms the result is negative and it sleeps the 5 ms minimum.
     * frameTime is measured again afterwards so it includes the sleep. The first frame, with no
     * previous time, counts as 70, and the load thread never paces.
     */
    private void throttleFrame() {
        if (this.loadThread != null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (this.lastFrameTime == 0L) {
            super.frameTime = 70;
        } else {
            super.frameTime = (int)(now - this.lastFrameTime);
        }
        int sleepTime = 70 - (super.frameTime + 5);
        try {
            Thread.yield();
            if (sleepTime < 5) {
                Thread.sleep(5L);
            } else {
                Thread.sleep(sleepTime);
            }
        }
        catch (Exception exception) {
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (this.lastFrameTime > 0L) {
            super.frameTime = (int)(currentTimeMillis - this.lastFrameTime);
        }
        this.lastFrameTime = currentTimeMillis;
    }

    /**
     * Per-frame play update. startDelay gates SequenceController and the clock, and the pending
     * sound plays last, so every sound queued during the frame has competed by priority first.
     */
    private void updateTimers() {
        if (this.hideBoardFrames > 0) {
            --this.hideBoardFrames;
        }
        if (this.startDelay > 0) {
            --this.startDelay;
        }
        if (this.startDelay <= 0) {
            SequenceController.update();
        }
        Actor2.tick();
        if (this.bonusStartTimer > 0 && --this.bonusStartTimer <= 0) {
            this.setStage(SequenceController.bonusStage, false);
        }
        if (this.respawnTimer > 0 && --this.respawnTimer <= 0) {
            Actor2.spawnBalls();
            this.queueSound(4);
        }
        // When the level-end delay expires, a lost life leads to results if no lives remain and
        // otherwise restarts the same level; a cleared level advances.
        if (this.levelEndTimer > 0 && --this.levelEndTimer <= 0) {
            if (this.gameOver) {
                if (super.lives <= 0) {
                    this.showResults();
                } else {
                    this.restartLevel();
                }
            } else {
                this.advanceLevel();
            }
        }
        // The clock runs only during active play. Reaching zero ends a slot stage with timeUp set,
        // or otherwise drops back to stage 0.
        if (super.timeLeft > 0 && this.levelEndTimer <= 0 && this.startDelay <= 0) {
            if (--super.timeLeft <= 0) {
                if (super.slotMode) {
                    super.timeUp = true;
                    Actor2.endGame();
                } else {
                    this.setStage(0, false);
                }
            } else if (super.slotMode) {
                // In a slot stage, 120 consecutive waiting frames switch on hurry mode. Any frame
                // that is not waiting, or is waiting at exactly 1, resets the count and hurry
                // mode, and waiting at 1 forces a launch.
                if (Actor2.isWaiting() && super.timeLeft != 1) {
                    if (++this.idleFrames >= 120) {
                        super.hurryMode = true;
                    }
                } else {
                    if (Actor2.isWaiting() && super.timeLeft == 1) {
                        Actor2.launch();
                    }
                    this.idleFrames = 0;
                    super.hurryMode = false;
                }
                // Hurry mode drains 3 more per frame, 4 in all, and forces a launch once 4 or less
                // remains; the extra drain stops at 1.
                if (super.hurryMode) {
                    if (Actor2.isWaiting() && super.timeLeft <= 4) {
                        Actor2.launch();
                    }
                    if (super.timeLeft != 1) {
                        super.timeLeft -= 3;
                    }
                }
            } else if (super.timeLeft < 30) {
                Actor2.requestBlink();
            }
        }
        // Bounces between 0 and 49: 48 goes to 49, then 50 clamps to 49 and reverses; on the way
        // down, -1 clamps to 0 and reverses.
        this.pulseValue += this.pulseStep;
        if (this.pulseValue < 0) {
            this.pulseValue = 0;
            this.pulseStep = 1;
        } else if (this.pulseValue >= 50) {
            this.pulseValue = 49;
            this.pulseStep = -1;
        }
        if (this.pendingSound >= 0) {
            this.playSound(this.pendingSound, 1);
            this.pendingSound = -1;
        }
    }

    public final void queueSound(int sound) {
        // Nothing is queued while muted, and negative ids are ignored.
        if (!this.soundsMuted && sound >= 0) {
            int priority = soundPriority[sound];
            // only a sound of higher priority replaces the one waiting to be played
            if (this.pendingSound < 0 || priority > soundPriority[this.pendingSound]) {
                this.pendingSound = sound;
            }
        }
    }

    public final void queueChime() {
        this.queueSound(5);
    }

    /**
     * Handles a hit report. A destroyed target plays 12 for kind 4 and 11 otherwise. A surviving
     * one plays 7 and stops when count is 0 or less, or plays 10 and stops for kind 4. Points go
     * to the score only outside slot stages and boss levels: size 1 with count 3 adds 80 × 3 =
     * 240. In a slot stage, a destroyed target is reported to SequenceController instead.
     */
    public final void scoreHit(int size, int kind, int count, boolean destroyed) {
        if (destroyed) {
            if (kind == 4) {
                this.queueSound(12);
            } else {
                this.queueSound(11);
            }
        } else {
            if (count <= 0) {
                this.queueSound(7);
                return;
            }
            this.queueSound(10);
            if (kind == 4) {
                return;
            }
        }
        if (super.slotMode) {
            if (destroyed) {
                SequenceController.registerHit(true);
            }
            return;
        }
        if (super.bossLevel) {
            return;
        }
        this.addScore(hitScores[size] * count);
    }

    /**
     * A destroyed variant 2 plays sound 17, vibrates for 800 and mutes every later sound until the
     * next resetBoard; everything else plays 16. Outside slot stages it adds bonusScores[variant]
     * × count, so variant 2 with count 1 gives 500; slot stages report destroyed ones to
     * SequenceController instead.
     */
    public final void scoreBonus(int variant, int count, boolean destroyed) {
        if (destroyed && variant == 2) {
            this.queueSound(17);
            this.vibrate(800);
            this.soundsMuted = true;
        } else {
            this.queueSound(16);
        }
        if (super.slotMode) {
            if (destroyed) {
                SequenceController.registerHit(true);
            }
            return;
        }
        this.addScore(bonusScores[variant] * count);
    }

    /**
     * Items 0 and 1 add balls according to poolCounts[0]. Item 0 adds 3 when the count is 2 or
     * less (2 becomes 5) and otherwise tops up to 6 from 3 or 4. Item 1 adds 5 at exactly 1 and
     * otherwise tops up to 6 from 0, 2, 3 or 4. Above 4, neither adds anything. Item 2 adds a
     * life, item 3 a power charge, and any other item forces the given stage with a fresh clock.
     * Sound 9 plays for every item.
     */
    public final void applyItem(int item, int stage) {
        switch (item) {
            case 0: {
                if (Actor2.poolCounts[0] <= 2) {
                    Actor2.addBalls(3);
                    break;
                }
                if (Actor2.poolCounts[0] <= 4) {
                    Actor2.addBalls(6 - Actor2.poolCounts[0]);
                }
                break;
            }
            case 1: {
                if (Actor2.poolCounts[0] == 1) {
                    Actor2.addBalls(5);
                    break;
                }
                if (Actor2.poolCounts[0] <= 4) {
                    Actor2.addBalls(6 - Actor2.poolCounts[0]);
                }
                break;
            }
            case 2: {
                this.addLife();
                break;
            }
            case 3: {
                this.addPowerCharge();
                // Five charges enable softkey 5, which onCommand maps to usePower.
                if (super.powerCharges >= 5) {
                    this.showCommand(5);
                }
                break;
            }
            default: {
                this.setStage(stage, true);
            }
        }
        this.queueSound(9);
    }

    public final void queueBeep() {
        this.queueSound(6);
    }

    /**
     * Decrements lives and returns whether the run is over. With lives left outside slot stages,
     * balls respawn after 20 frames. Otherwise, including any loss in a slot stage, the level ends
     * after 30 frames, and updateTimers then chooses between a restart and results by the lives
     * left.
     */
    public final boolean loseLife() {
        --super.lives;
        if (super.lives > 0 && !super.slotMode) {
            this.respawnTimer = 20;
        } else {
            this.levelEndTimer = 30;
            this.gameOver = true;
        }
        this.queueSound(-1);
        this.vibrate(100);
        return this.gameOver;
    }

    /**
     * Plays the clear sound at once, cancels any pending respawn and advances after 50 frames
     * through updateTimers.
     */
    public final void onLevelCleared() {
        this.playSound(2, 1);
        this.levelEndTimer = 50;
        this.respawnTimer = 0;
        this.clearPendingScore();
    }

    /**
     * A forced stage, as from an item, resets the clock to 240. An unforced switch to stage 0
     * stops the clock, and an unforced switch to another stage keeps the current time.
     */
    public final void setStage(int stage, boolean force) {
        if (stage == 0) {
            this.queueSound(14);
        } else {
            this.queueSound(13);
        }
        super.targetBadge = stage;
        Actor2.switchStage(stage);
        if (force) {
            this.setTime(240);
            return;
        }
        if (stage == 0) {
            this.setTime(0);
        }
    }

    /**
     * Clears the whole grid, then copies a width by height block row by row, starting at column x
     * of row y. With x 2, y 1 and width 3, the first source row lands in cells 12 to 14. The block
     * must fit inside 10 columns and 12 rows, and pattern must hold width × height bytes.
     */
    public final void loadPattern(byte[] pattern, int x, int y, int width, int height) {
        int n = 120;
        while (--n >= 0) {
            this.boardPattern[n] = -1;
        }
        int source = 0;
        for (int row = 0; row < height; ++row) {
            int start = (row + y) * 10 + x;
            int column = 0;
            while (column < width) {
                this.boardPattern[start + column] = pattern[source];
                ++column;
                ++source;
            }
        }
    }

    /**
     * Spawns, with an entrance, every pattern brick that is missing from the board and nearest the
     * entry side, and returns false once none are missing. Direction 0 measures from the centre as
     * |2c + 1 - 10|, so columns 4 and 5 give 1 and column 0 gives 9. Direction 1 uses 12 - row, so
     * row 11 comes first. Direction 2 gives every missing cell 1, so they all spawn together.
     * Repeated calls fill the pattern in order of distance.
     */
    public final boolean spawnPatternRow(int direction) {
        int minDistance = 0;
        int column = 0;
        int row = 0;
        for (int index = 0; index < 120; ++index) {
            byte piece = this.boardPattern[index];
            int distance = 0;
            // A cell counts as missing when findBrickAt finds no brick of its type at its
            // position; cells that are not missing keep distance 0 and are never matched below.
            if (piece >= 0 && Actor2.findBrickAt(2, piece, column, row) == null) {
                if (direction == 0) {
                    distance = (column << 1) + 1 - 10;
                } else if (direction == 1) {
                    distance = 12 - row;
                } else if (direction == 2) {
                    distance = 1;
                }
                if (distance < 0) {
                    distance = -distance;
                }
                if (minDistance == 0 || distance < minDistance) {
                    minDistance = distance;
                }
            }
            this.spawnDistances[index] = distance;
            if (++column >= 10) {
                column = 0;
                ++row;
            }
        }
        if (minDistance != 0) {
            // Fresh counters are needed because the first loop left column and row past the grid.
            int spawnColumn = 0;
            int spawnRow = 0;
            for (int index = 0; index < 120; ++index) {
                if (this.spawnDistances[index] == minDistance) {
                    Actor2 brick = Actor2.allocate(2);
                    brick.setState(2, this.boardPattern[index]);
                    brick.placeOnGrid(spawnColumn, spawnRow);
                    brick.startEntrance();
                }
                if (++spawnColumn >= 10) {
                    spawnColumn = 0;
                    ++spawnRow;
                }
            }
        }
        if (minDistance != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns a stage for an item, drawn from the slots reached so far and weighted by
     * slotWeights, or -1 when none is reached. With two slots reached, the weights are 6 and 5 out
     * of 11, giving slotStages 4 or 1, returned minus one as 3 or 0.
     */
    public final int pickItemStage() {
        if (this.slotsReached == 0) {
            return -1;
        }
        int[] weights = new int[this.slotsReached];
        int total = 0;
        int slot = this.slotsReached;
        while (--slot >= 0) {
            int weight = slotWeights[slot];
            weights[slot] = weight;
            total += weight;
        }
        int picked = GameScreen.pickWeighted(weights, total);
        return slotStages[picked] - 1;
    }

    /**
     * True while lives are below 9.
     */
    public final boolean canAddLife() {
        if (super.lives < 9) {
            return true;
        }
        return false;
    }

    /**
     * Takes effect in run after delay loop frames, counted only while not frozen.
     */
    public final void scheduleState(int nextState, int delay) {
        this.scheduledState = nextState;
        this.scheduleDelay = delay;
    }

    /**
     * Records the new state and configures it: up to two softkey commands, a title and subtitle
     * from texts or labels, and music started with playSound(music, 0). flashTimer grows by 2 on
     * each change, and drawFrame counts it down.
     */
    public final void onStateChange(int newState) {
        state = newState;
        int[] softkeyCommands = {-1, -1};
        int softkeyIndex = 0;
        this.flashTimer += 2;
        int titleId = -1;
        int subtitleId = -1;
        int music = -1;
        switch (state) {
            case 0: {
                this.pendingSound = -1;
                // In play, the power command takes the first softkey when cheats are on or 5
                // charges are stored, which pushes command 3 to the second softkey.
                if (super.cheatsEnabled || super.powerCharges >= 5) {
                    ++softkeyIndex;
                    softkeyCommands[0] = 5;
                }
                softkeyCommands[softkeyIndex] = 3;
                break;
            }
            case 20: 
            case 22: {
                super.title = super.labels[21];
                break;
            }
            case 21: {
                super.title = super.labels[22];
                break;
            }
            case 23: {
                super.title = super.labels[20];
                break;
            }
            case 30: {
                music = 1;
                break;
            }
            case 31: {
                softkeyCommands[0] = 1;
                break;
            }
            case 40: {
                super.title = super.labels[27];
                music = 0;
                softkeyCommands[0] = 0;
                softkeyCommands[1] = 2;
                break;
            }
            case 41: {
                titleId = 16;
                softkeyCommands[0] = 2;
                break;
            }
            case 42: {
                titleId = 14;
                music = 0;
                softkeyCommands[0] = 2;
                break;
            }
            case 43: {
                titleId = 15;
                music = 0;
                softkeyCommands[0] = 0;
                softkeyCommands[1] = 2;
                break;
            }
            case 80: {
                // Menus restart music 0 only outside a run and after loading has finished.
                if (!runActive && super.loaded) {
                    music = 0;
                }
                softkeyCommands[0] = 0;
                if (this.showBackSoftkey) {
                    softkeyCommands[1] = 2;
                }
                // A locked chapter highlighted in menu 7 shows label 28 as the subtitle.
                if (this.menuId == 7 && !super.chapterUnlocked[this.selectedIndex]) {
                    super.subtitle = super.labels[28];
                }
                // falls through to set the menu titles
            }
            case 82: {
                titleId = menuTitles[this.menuId];
                subtitleId = menuSubtitles[this.menuId];
                break;
            }
            case 81: {
                if (!runActive) {
                    music = 0;
                }
                softkeyCommands[0] = 2;
                // falls through to set the help title
            }
            case 83: {
                titleId = pageTitles[this.textId];
                break;
            }
            default:
                break;
        }
        // Title ids of 41 or more, such as menu 13's, leave the current title unchanged.
        if (titleId >= 0 && titleId < 41) {
            super.title = super.texts[titleId];
        }
        if (subtitleId >= 0) {
            super.subtitle = super.texts[subtitleId];
        }
        if (music >= 0) {
            this.playSound(music, 0);
        }
        this.setCommands(softkeyCommands);
    }

    /**
     * Performs one loading step per call and advances loadStep. Step 0 reads the catalog property,
     * sounds, images and the language list, and may open the language menu. Step 1 loads texts,
     * and step 2 shows one splash per call until showSplash returns false. Step 3 shows menu 12,
     * and step 4 sets spinning so a load thread runs the rest. Steps 5 and 6 each read /res.bin, 7
     * and 8 read the avatar and portrait files, 9 loads menu images and 10 marks loading done.
     */
    private void loadNextAsset() {
        try {
            switch (loadStep) {
                case 0: {
                    String appProperty;
                    if ((appProperty = this.midlet.getAppProperty("UNITYGAMECATALOGURL")) != null) {
                        this.catalogUrl = appProperty.trim();
                    }
                    if (this.catalogUrl != null) {
                        this.hasCatalogUrl = true;
                    }
                    this.loadSoundResource("/s.bin", soundFileTypes);
                    this.loadGameImages();
                    try {
                        // language.bin holds lines separated by CR or LF, with blank lines
                        // skipped: a count, then that many display names, then that many ids. Each
                        // byte becomes one char, so only single-byte text reads as written.
                        InputStream resourceAsStream = this.getClass().getResourceAsStream("language.bin");
                        StringBuffer buffer = new StringBuffer(10);
                        int read;
                        for (read = resourceAsStream.read(); read == 10 || read == 13; read = resourceAsStream.read()) {
                        }
                        for (; read != -1 && read != 10 && read != 13; read = resourceAsStream.read()) {
                            buffer.append((char)read);
                        }
                        int count = Integer.parseInt(buffer.toString());
                        languageNames = new String[count];
                        languageIds = new String[count];
                        for (int i = 0; i < count; ++i) {
                            StringBuffer line = new StringBuffer(10);
                            int next;
                            for (next = resourceAsStream.read(); next == 10 || next == 13; next = resourceAsStream.read()) {
                            }
                            for (; next != -1 && next != 10 && next != 13; next = resourceAsStream.read()) {
                                line.append((char)next);
                            }
                            languageNames[i] = line.toString();
                        }
                        for (int i = 0; i < count; ++i) {
                            StringBuffer line = new StringBuffer(10);
                            int next;
                            for (next = resourceAsStream.read(); next == 10 || next == 13; next = resourceAsStream.read()) {
                            }
                            for (; next != -1 && next != 10 && next != 13; next = resourceAsStream.read()) {
                                line.append((char)next);
                            }
                            languageIds[i] = line.toString();
                        }
                        resourceAsStream.close();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    try {
                        String property;
                        if ((property = this.midlet.getAppProperty("default-lang")) != null) {
                            defaultLanguage = Integer.parseInt(property);
                        }
                    }
                    catch (Throwable throwable) {
                    }
                    this.loadTexts();
                    // The language menu opens only when there is a choice, no save supplied one
                    // and no default-lang property is set. Loading then waits, because the main
                    // loop loads only in state 92, and menu 13 returns there.
                    if (languageNames.length > 1 && !languageChosen && defaultLanguage == -1) {
                        this.showMenu(13);
                    }
                    break;
                }
                case 1: {
                    this.loadTexts();
                    break;
                }
                case 2: {
                    ++this.nextSplash;
                    // Returns before the shared increment, so each call shows the next splash and
                    // loadStep moves on only when none remain.
                    if (!this.showSplash(this.nextSplash)) {
                        ++loadStep;
                    }
                    return;
                }
                case 3: {
                    this.showMenu(12);
                    break;
                }
                case 4: {
                    super.spinning = true;
                    break;
                }
                case 5: 
                case 6: {
                    this.openResource("/res.bin");
                    Dialogue.script = this.readByteArray();
                    SequenceController.load(this);
                    Actor2.loadResources();
                    this.leftFrameImage = this.readImage();
                    this.rightFrameImage = this.readImage();
                    this.closeResource();
                    break;
                }
                case 7: {
                    this.openResource("/avatar.bin");
                    Actor.load(this);
                    this.closeResource();
                    break;
                }
                case 8: {
                    this.openResource("/portraits.bin");
                    Dialogue.loadPortraits(this);
                    this.closeResource();
                    break;
                }
                case 9: {
                    this.loadMenuImages();
                    break;
                }
                case 10: {
                    super.loaded = true;
                    break;
                }
                default:
                    break;
            }
            ++loadStep;
        }
        catch (Exception exception) {
        }
        GameScreen.collectGarbage();
        // Once step 4 has set spinning, a single load thread is started; it enters run and takes
        // over the remaining steps.
        if (this.loadThread == null && super.spinning) {
            this.loadThread = new Thread(this);
            this.loadThread.start();
        }
        Thread.yield();
    }

    /**
     * Starts a run with 5 lives, no score and no charges, from level 0 unless continuing. The very
     * start of chapter 0 plays cutscene 1 first, and the dialogue-end handler in run then calls
     * prepareLevel.
     */
    private void startFromMenu(boolean keepLevel) {
        this.pumpSound();
        if (!keepLevel) {
            super.level = 0;
        }
        this.savedLives = 5;
        this.savedScore = 0;
        this.savedCharges = 0;
        if (super.chapter == 0 && super.level == 0) {
            super.galleryCutscene = -1;
            this.showEnding = false;
            this.playCutscene(1);
            return;
        }
        this.prepareLevel();
    }

    /**
     * Works out what precedes the current level and what is played there, then hands over to
     * beginLevel. Slots are scanned in order, and the scan stops at the first slot beyond the
     * level. At chapter 1 level 5, slots 0 to 2 lie in chapter 0, and slots 3 (level 2) and 4
     * (level 5) are reached. Slot 4 matches the level, giving slotsReached 5, slotsInChapter 2,
     * and currentSlot and pendingSlotIntro both 4.
     */
    private void prepareLevel() {
        this.pendingCutscene = -1;
        this.pendingSlotIntro = -1;
        super.currentSlot = -1;
        this.slotsInChapter = 0;
        this.pendingCutscene = GameScreen2.levelCutscenes[super.chapter][super.level];
        // A levelCutscenes entry of 0 or less means no cutscene.
        if (this.pendingCutscene <= 0) {
            this.pendingCutscene = -1;
        }
        this.slotsReached = 0;
        for (int slot = 0; slot < 6; ++slot) {
            int slotChapter = slotChapters[slot];
            int slotLevel = slotLevels[slot];
            if (slotChapter < super.chapter) {
                ++this.slotsReached;
            } else {
                if (slotChapter != super.chapter || slotLevel > super.level) break;
                ++this.slotsReached;
                ++this.slotsInChapter;
                if (slotLevel == super.level) {
                    this.pendingSlotIntro = slot;
                    super.currentSlot = slot;
                }
            }
        }
        this.beginLevel();
    }

    /**
     * Plays what is pending in order, one item per call: a level cutscene, then a slot intro, then
     * the stage itself. Each dialogue returns here through run when it ends. Clearing the pending
     * field keeps it from repeating, also when restartLevel calls this again after a lost life.
     */
    private void beginLevel() {
        this.showEnding = false;
        super.galleryCutscene = -1;
        if (this.pendingCutscene >= 0) {
            this.playCutscene(this.pendingCutscene);
            this.pendingCutscene = -1;
            return;
        }
        if (this.pendingSlotIntro >= 0) {
            // The slot intro is built from /cs0.bin: its first 4 frames, then 2 frames chosen by
            // skipping 2 per earlier slot. A read failure still starts the dialogue with whatever
            // was read.
            Dialogue.begin(0, 0);
            try {
                this.openResource("/cs0.bin");
                Dialogue.readFrames(4);
                this.skipResources(this.pendingSlotIntro * 2);
                Dialogue.readFrames(2);
                this.closeResource();
            }
            catch (Exception exception) {
            }
            Dialogue.start();
            this.changeState(30);
            this.pendingSlotIntro = -1;
            return;
        }
        // A current slot means a slot stage; otherwise the chapter layout is played.
        super.slotMode = super.currentSlot >= 0;
        if (super.slotMode) {
            this.startSlotStage(super.currentSlot);
            return;
        }
        this.startChapterRun();
    }

    private void playCutscene(int cutscene) {
        if (cutscene >= super.cutscenesSeen) {
            super.cutscenesSeen = cutscene + 1;
        }
        int next;
        if ((next = GameScreen2.cutsceneScenes[cutscene]) <= 0) {
            next = -1;
        }
        int file = GameScreen2.cutsceneFiles[cutscene];
        Dialogue.begin(cutscene, next);
        if (file > 0) {
            try {
                this.openResource("/cs" + file + ".bin");
                Dialogue.readFrames(GameScreen2.cutsceneFrameCounts[file]);
                this.closeResource();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        Dialogue.start();
        this.changeState(30);
    }

    /**
     * Clears the grid and every per-level timer and flag before a run. Balls first appear when
     * respawnTimer runs out after 16 frames, and the clock starts from setClock(0).
     */
    private void resetBoard(int theme) {
        int n = 120;
        while (--n >= 0) {
            this.boardPattern[n] = -1;
        }
        this.respawnTimer = 16;
        this.idleFrames = 0;
        this.bonusStartTimer = 0;
        this.levelEndTimer = 0;
        this.startDelay = 0;
        this.hideBoardFrames = 0;
        try {
            this.loadBoardTheme(theme);
        }
        catch (Exception exception) {
        }
        this.pulseStep = 1;
        this.pulseValue = 0;
        this.setClock(0);
        super.hurryMode = false;
        super.newHighScore = false;
        super.chapterUnlockedNow = false;
        super.awardEarned = false;
        runActive = true;
        super.timeUp = false;
        this.chapterFinished = false;
        this.gameOver = false;
        super.bossLevel = false;
        this.soundsMuted = false;
    }

    /**
     * Starts a normal level with the saved score, lives and charges, builds its layout, and waits
     * in state 10 until command 1 moves on to play. A failed layout load is printed, and the level
     * starts with whatever was placed.
     */
    private void startChapterRun() {
        this.pumpSound();
        this.resetBoard(super.level % 1);
        SequenceController.start(-1, -1, false);
        Actor2.startGame(super.chapter, 0, false);
        this.initRun(this.savedScore, this.savedLives, this.savedCharges, 0);
        try {
            this.loadChapterLayout();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        canContinue = false;
        this.changeState(10);
    }

    /**
     * Works like a chapter run, but plays the slot's stage without a layout file and starts with 0
     * power charges.
     */
    private void startSlotStage(int slot) {
        this.pumpSound();
        this.resetBoard(super.level % 1);
        int stage = slotStages[slot];
        SequenceController.start(slot, stage, true);
        Actor2.startGame(super.chapter, stage, true);
        this.initRun(this.savedScore, this.savedLives, 0, stage);
        canContinue = false;
        this.changeState(10);
    }

    /**
     * Starts a challenge for a slot from the challenge screen, with score and lives at 0. slotMode
     * together with currentSlot -1 is how showResults recognises a challenge. Play input waits 18
     * frames, and the bonus stage starts after 6.
     */
    private void startChallenge(int slot) {
        this.pumpSound();
        this.resetBoard(slot % 1);
        SequenceController.start(slot, slotStages[slot], false);
        Actor2.startGame(-1, 0, true);
        this.initRun(0, 0, 0, 0);
        super.currentSlot = -1;
        super.slotMode = true;
        this.startDelay = 18;
        this.bonusStartTimer = 6;
        this.changeState(11);
    }

    /**
     * Replays the same level after a lost life, keeping the current score and the reduced lives;
     * cutscenes and intros already played are no longer pending.
     */
    private void restartLevel() {
        this.savedScore = super.score;
        this.savedLives = super.lives;
        this.beginLevel();
    }

    /**
     * Moves to the next level. Past the chapter's last level, the next chapter (if below 3) is
     * unlocked, and chapterUnlockedNow tells whether that is new. Results are then recorded, and
     * the ending cutscene plays with showEnding set. Otherwise score and lives carry over, charges
     * carry over only from non-slot levels, slotsUnlocked rises to the slots reached, and
     * prepareLevel sets up the next level.
     */
    private void advanceLevel() {
        ++super.level;
        if (super.level >= GameScreen2.levelsPerChapter[super.chapter]) {
            this.chapterFinished = true;
            int nextChapter;
            if ((nextChapter = super.chapter + 1) < 3) {
                super.chapterUnlockedNow = !super.chapterUnlocked[nextChapter];
                super.chapterUnlocked[nextChapter] = true;
            }
            super.level = 0;
            this.showResults();
            super.galleryCutscene = -1;
            this.showEnding = true;
            this.playCutscene(GameScreen2.chapterEndCutscenes[super.chapter]);
            return;
        }
        this.savedScore = super.score;
        this.savedLives = super.lives;
        if (super.currentSlot < 0) {
            this.savedCharges = super.powerCharges;
        }
        if (this.slotsReached > super.slotsUnlocked) {
            super.slotsUnlocked = this.slotsReached;
        }
        this.prepareLevel();
    }

    /**
     * Records the run's score. A challenge updates slotHighScores, grants the slot award the first
     * time the score reaches its target (10000 for slot 2), then goes to state 22. A chapter run
     * updates the chapter high score, clears the carried score, then goes to state 20. At a
     * chapter's end it only records and, for chapter 2, grants award 6, leaving the state change
     * to the ending cutscene.
     */
    private void showResults() {
        runActive = false;
        // Continue is offered only when the run stopped after level 0; at a chapter's end
        // advanceLevel has already reset the level to 0.
        canContinue = super.level > 0;
        int nextState;
        if (super.slotMode && super.currentSlot < 0) {
            super.newHighScore = super.score > super.slotHighScores[super.challengeSlot];
            if (super.newHighScore) {
                super.slotHighScores[super.challengeSlot] = super.score;
            }
            super.awardEarned = !super.awards[super.challengeSlot] && super.score >= slotTargetScores[super.challengeSlot];
            if (super.awardEarned) {
                super.awards[super.challengeSlot] = true;
            }
            nextState = 22;
        } else {
            super.newHighScore = super.score > super.chapterHighScores[super.chapter];
            if (super.newHighScore) {
                super.chapterHighScores[super.chapter] = super.score;
            }
            nextState = 20;
            this.savedScore = 0;
        }
        if (this.chapterFinished) {
            if (super.chapter == 2) {
                super.awardEarned = !super.awards[6];
                super.awards[6] = true;
            }
            return;
        }
        this.playSound(3, 1);
        this.changeState(nextState);
    }

    /**
     * Reads one layout from /chapter<n>.bin. Slot levels have no entry, so the index subtracts
     * slotsInChapter: at chapter 1 level 6, with two slots below it, (6 - 2) × 2 = 8 is skipped.
     * An int is read and discarded, then 120 pattern bytes create bricks. Next an int count is
     * read, and one enemy of type, x and y bytes is created per three counted, so a count of 6
     * gives two enemies.
     */
    private void loadChapterLayout() throws IOException {
        int entry = (super.level - this.slotsInChapter) * 2;
        this.openResource("/chapter" + super.chapter + ".bin");
        this.skipResources(entry);
        this.resourceStream.readInt();
        this.readFully(this.boardPattern);
        int column = 0;
        int row = 0;
        for (int index = 0; index < 120; ++index) {
            byte piece;
            if ((piece = this.boardPattern[index]) >= 0) {
                Actor2 brick = Actor2.allocate(2);
                brick.setState(2, piece);
                brick.placeOnGrid(column, row);
            }
            if (++column >= 10) {
                column = 0;
                ++row;
            }
        }
        int count = this.resourceStream.readInt();
        for (int index = 0; index < count; index += 3) {
            int type = this.resourceStream.read();
            int x = this.resourceStream.read();
            int y = this.resourceStream.read();
            Actor2 enemy = Actor2.allocate(3);
            enemy.setState(3, type);
            enemy.placeOnGrid(x, y);
        }
        this.closeResource();
        super.bossLevel = Actor2.hasBoss();
    }

    /**
     * Acts only when the theme changes: it collects garbage and remembers the new theme.
     */
    private void loadBoardTheme(int theme) throws IOException {
        if (theme == this.boardTheme) {
            return;
        }
        GameScreen.collectGarbage();
        this.boardTheme = theme;
    }

    /**
     * Paints on a 320 by 240 clip. In play it paints the board, then the actors unless they are
     * hidden for a power sweep. Label 32 is centred while waiting to launch, except on a boss
     * level whose boss has no hit points left. The hurry label shows while blinkPhase is 4 to 11,
     * the set bits of 4080. Shared screen painting follows, and the flash and hint timers count
     * down once per painted frame.
     */
    public final void drawFrame(Graphics g) {
        g.setClip(0, 0, 320, 240);
        switch (state) {
            case 0: {
                this.paintBackground(g);
                if (this.hideBoardFrames <= 0) {
                    Actor2.paintAll(g);
                }
                if (Actor2.isWaiting()) {
                    if (super.bossLevel) {
                        if (Actor2.getBossHitPoints() > 0) {
                            // Restores the full clip that paintBackground narrowed to the play
                            // area.
                            g.setClip(0, 0, 320, 240);
                            this.font.draw(g, super.labels[32], 160, 115, 17);
                        }
                    } else {
                        g.setClip(0, 0, 320, 240);
                        this.font.draw(g, super.labels[32], 160, 115, 17);
                    }
                }
                if (super.hurryMode && (1 << super.blinkPhase & 4080) != 0) {
                    g.setClip(0, 0, 320, 240);
                    this.font.draw(g, super.labels[79], 160, 95, 17);
                }
                break;
            }
            case 30: {
                Dialogue.render(g);
                break;
            }
            default:
                break;
        }
        this.paintScreen(g, state);
        if (this.flashTimer > 0) {
            --this.flashTimer;
        }
        if (this.hintTimer > 0) {
            --this.hintTimer;
        }
    }

    /**
     * Fills the screen, then tiles the two side images down the play area every 32 pixels, six
     * rows from y 44, with the left image ending at x 65 and the right one starting at 245. The
     * clip is left on the 180 by 180 play area at (65, 44), so actors paint only inside it.
     */
    private void paintBackground(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, 0, 800, 800);
        int offset = 0;
        while (offset < 180) {
            g.drawImage(this.leftFrameImage, 65 - this.leftFrameImage.getWidth(), 44 + offset, 20);
            g.drawImage(this.rightFrameImage, 245, 44 + offset, 20);
            offset += 32;
        }
        g.setClip(65, 44, 180, 180);
        g.setColor(0);
        g.fillRect(65, 44, 180, 180);
        g.setColor(-16777216);
    }

    /**
     * Asks the platform to open catalogUrl and exits on success; a failed request leaves the game
     * running.
     */
    private void openCatalog() {
        try {
            this.midlet.platformRequest(this.catalogUrl);
            this.exitGame();
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    private void showInfoPage(int page) {
        // Pages 4 and 5 use labels 4 and 5 directly; other pages look up infoTextIds.
        int textId = page == 4 ? 4 : (page == 5 ? 5 : infoTextIds[page]);
        this.showMessage(page, super.labels[textId]);
    }

    private void showMenu(int menu) {
        this.buildMenu(menu, false);
    }

    /**
     * Builds a menu's item labels and shows the menu. Items 9 and 10 appear only with cheats, and
     * item 42 only with a catalog address. Outside menu 12, item 21 is shown as 20 while volume is
     * above 0. Entries are the text table's own strings, which onInput relies on. keepScreen
     * rebuilds the labels without reopening the panel, as after toggling an option.
     */
    private void buildMenu(int menu, boolean keepScreen) {
        String[] items;
        if (menu == 13) {
            items = languageNames;
        } else {
            int[] layout = menuLayouts[menu];
            String[] buffer = new String[8];
            int count = 0;
            for (int i = 0; i < layout.length; ++i) {
                int textId;
                switch (textId = layout[i]) {
                    case 9: 
                    case 10: {
                        if (!super.cheatsEnabled) continue;
                        break;
                    }
                    case 42: {
                        if (!this.hasCatalogUrl) continue;
                        break;
                    }
                    case 21: {
                        if (menu == 12 || this.volume <= 0) break;
                        textId = 20;
                        break;
                    }
                    case 23: {
                        if (this.vibrationEnabled) {
                            textId = 22;
                        }
                        break;
                    }
                    default:
                        break;
                }
                buffer[count++] = super.texts[textId];
            }
            items = new String[count];
            System.arraycopy(buffer, 0, items, 0, count);
        }
        this.showBackSoftkey = menuBackFlags[menu];
        this.setMenu(menu, items);
        if (!keepScreen) {
            this.openMenuPanel();
        }
    }

    /**
     * Handles menu and message input. Command 4 selects an item: its text id is found by identity,
     * except in menu 13, where the index is the language, and the menu id and text id together
     * choose the action. The other commands return to menus, close help pages or enable cheats.
     */
    public final void onInput(int command, int index) {
        switch (command) {
            case 0: 
            case 1: {
                if (this.menuId == 7 || this.menuId == 2) {
                    this.changeState(80);
                }
                this.hintTimer = 2;
                return;
            }
            case 4: {
                // Locked chapters cannot be started.
                if (this.menuId == 7 && !super.chapterUnlocked[this.selectedIndex]) {
                    return;
                }
                this.setIdle();
                int textId = 0;
                if (this.menuId != 13) {
                    String item = this.menuItems[index];
                    textId = super.texts.length;
                    // menu entries are the text table's own strings, so identity finds the text id
                    while (--textId >= 0 && item != super.texts[textId]) {
                    }
                }
                switch (this.menuId) {
                    case 0: {
                        switch (textId) {
                            case 2: {
                                // Start opens the continue menu when a saved level exists, and
                                // otherwise goes straight to the chapter choice.
                                if (canContinue) {
                                    this.showMenu(6);
                                    break;
                                }
                                this.showMenu(7);
                                break;
                            }
                            case 3: {
                                this.showMenu(2);
                                break;
                            }
                            case 4: {
                                this.showMenu(3);
                                break;
                            }
                            case 5: {
                                this.showMenu(5);
                                break;
                            }
                            case 7: {
                                this.showMenu(9);
                                break;
                            }
                            case 42: {
                                this.openCatalog();
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 1: {
                        switch (textId) {
                            case 5: {
                                this.showMenu(5);
                                break;
                            }
                            case 8: {
                                this.changeState(0);
                                break;
                            }
                            case 9: {
                                this.advanceLevel();
                                break;
                            }
                            case 10: {
                                // Setting level to the second to last makes advanceLevel land on
                                // the last one; with 10 levels, 8 becomes 9.
                                super.level = GameScreen2.levelsPerChapter[super.chapter] - 2;
                                this.advanceLevel();
                                break;
                            }
                            case 17: {
                                this.showMenu(4);
                                break;
                            }
                            case 30: {
                                this.showMenu(11);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 2: {
                        switch (textId) {
                            case 13: {
                                super.challengeSlot = 0;
                                this.changeState(40);
                                break;
                            }
                            case 14: {
                                super.awardPage = 0;
                                this.changeState(42);
                                break;
                            }
                            case 15: {
                                super.galleryCutscene = 1;
                                this.changeState(43);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 3: {
                        switch (textId) {
                            case 6: {
                                this.showInfoPage(4);
                                break;
                            }
                            case 16: {
                                this.changeState(41);
                                break;
                            }
                            case 17: {
                                this.showMenu(4);
                                break;
                            }
                            case 18: {
                                this.showMenu(10);
                                break;
                            }
                            case 19: {
                                this.showInfoPage(5);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 4: {
                        switch (textId) {
                            case 20: 
                            case 21: {
                                // Toggles volume between 0 and 100. During a run only soundEnabled
                                // changes, with a test sound when turned on; otherwise the music
                                // is paused or resumed.
                                this.volume = 100 - this.volume;
                                if (runActive) {
                                    if (this.volume != 0) {
                                        this.soundEnabled = true;
                                        this.playSound(15, 1);
                                    } else {
                                        this.soundEnabled = false;
                                    }
                                } else if (this.volume == 0) {
                                    this.pauseSound();
                                    this.soundEnabled = false;
                                } else {
                                    this.resumeSound();
                                    this.soundEnabled = true;
                                }
                                // Rebuilt in place so the changed label shows, with the cursor
                                // kept on the same item.
                                this.buildMenu(4, true);
                                this.selectedIndex = index;
                                this.resetBar();
                                break;
                            }
                            case 22: 
                            case 23: {
                                this.vibrationEnabled = !this.vibrationEnabled;
                                if (this.vibrationEnabled) {
                                    this.vibrate(100);
                                }
                                this.buildMenu(4, true);
                                this.selectedIndex = index;
                                this.resetBar();
                                break;
                            }
                            case 41: {
                                this.showMenu(13);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 5: {
                        this.showInfoPage(index);
                        break;
                    }
                    case 6: {
                        switch (textId) {
                            case 11: {
                                this.pumpSound();
                                this.prepareLevel();
                                break;
                            }
                            case 12: {
                                this.showMenu(7);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 7: {
                        super.chapter = index;
                        this.startFromMenu(false);
                        break;
                    }
                    case 8: {
                        switch (index) {
                            case 0: {
                                this.startFromMenu(true);
                                break;
                            }
                            case 1: {
                                // Declining to continue saves progress and returns to the main
                                // menu.
                                this.saveProgress();
                                this.showMenu(0);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 9: {
                        switch (textId) {
                            case 0: {
                                this.exitGame();
                                break;
                            }
                            case 1: {
                                this.showMenu(0);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 10: {
                        switch (textId) {
                            case 0: {
                                this.resetProgress(false);
                                this.showMenu(0);
                                break;
                            }
                            case 1: {
                                this.showMenu(3);
                                this.selectMenuItem(18);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 11: {
                        switch (textId) {
                            case 0: {
                                runActive = false;
                                canContinue = super.level > 0;
                                this.showMenu(0);
                                break;
                            }
                            case 1: {
                                this.showMenu(1);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 12: {
                        switch (textId) {
                            // The start-up sound choice sets the volume, then resumes loading in
                            // state 92.
                            case 20: {
                                this.volume = 100;
                                this.soundEnabled = true;
                                break;
                            }
                            case 21: {
                                this.volume = 0;
                                this.soundEnabled = false;
                                break;
                            }
                            default:
                                break;
                        }
                        this.changeState(92);
                        break;
                    }
                    case 13: {
                        // After loading, a language change reloads the texts at once and returns
                        // to the options menu; during start-up it resumes loading, whose text step
                        // uses this index.
                        language = index;
                        if (super.loaded) {
                            languageChosen = true;
                            try {
                                this.loadTexts();
                            }
                            catch (Exception exception) {
                            }
                            this.showMenu(4);
                            break;
                        }
                        this.changeState(92);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 5: {
                // Returns to the in-game menu during a run, to menu 3 from the options menu, and
                // otherwise to the main menu, then selects the item whose text id matches index.
                if (runActive) {
                    this.showMenu(1);
                } else if (this.menuId == 4) {
                    this.showMenu(3);
                } else {
                    this.showMenu(0);
                }
                switch (index) {
                    case 2: {
                        this.selectMenuItem(3);
                        break;
                    }
                    case 3: {
                        this.selectMenuItem(4);
                        break;
                    }
                    case 4: {
                        if (runActive) {
                            this.showMenu(1);
                        } else {
                            this.showMenu(3);
                        }
                        this.selectMenuItem(17);
                        break;
                    }
                    case 5: {
                        this.selectMenuItem(5);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 6: 
            case 7: {
                this.hintTimer = 2;
                return;
            }
            case 8: {
                // Closing a help page returns to the item that opened it: pages 4 and 5 came from
                // menu 3, the others from the help list, with the cursor put back on the page.
                switch (this.textId) {
                    case 4: {
                        this.showMenu(3);
                        this.selectMenuItem(6);
                        return;
                    }
                    case 5: {
                        this.showMenu(3);
                        this.selectMenuItem(19);
                        return;
                    }
                    default: {
                        this.showMenu(5);
                        this.selectedIndex = this.textId;
                        break;
                    }
                }
                break;
            }
            case 9: {
                // Enables cheats, which also reveal the cheat items of menu 1, and unlocks all
                // progress.
                this.playSound(15, 1);
                super.cheatsEnabled = true;
                this.resetProgress(true);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Drains queued key events and interprets each by state. 16384 launches in play once
     * startDelay is over and passes the title in state 91. 4096 and 8192 turn pages back and
     * forward, and 1 resumes from pause and replays the first queued sound. After the events, held
     * bits 0x1000 and 0x2000 move the player, and move(0) takes precedence when both are held.
     */
    private void handleInput() {
        int event;
        while ((event = this.pollKey()) != 0) {
            switch (state) {
                case 0: {
                    if (this.startDelay <= 0 && event == 16384) {
                        Actor2.launch();
                    }
                    continue;
                }
                case 40: 
                case 42: 
                case 43: {
                    if (event == 4096) {
                        this.turnPage(state, -1);
                        continue;
                    }
                    if (event == 8192) {
                        this.turnPage(state, 1);
                    }
                    continue;
                }
                case 90: {
                    if (event == 1) {
                        this.resumeRequested = true;
                        this.playSound(this.soundQueue[0][1]);
                    }
                    continue;
                }
                case 91: {
                    if (event == 16384) {
                        this.passTitle();
                    }
                    continue;
                }
                default:
                    continue;
            }
        }
        if (state == 0 && this.startDelay <= 0) {
            if ((this.heldKeys & 0x1000) > 0) {
                Actor2.move(0);
                return;
            }
            if ((this.heldKeys & 0x2000) > 0) {
                Actor2.move(1);
            }
        }
    }

    /**
     * Drops presses while keyLockTime is positive.
     */
    public final void keyPressed(int keyCode) {
        if (this.keyLockTime <= 0) {
            super.keyPressed(keyCode);
        }
    }

    /**
     * Handles softkey commands according to the current state.
     */
    public final void onCommand(int action) {
        switch (action) {
            case 0: {
                if (state == 40) {
                    // A challenge starts only for an unlocked slot, and a gallery cutscene plays
                    // only if it has been seen.
                    if (super.challengeSlot < super.slotsUnlocked) {
                        this.startChallenge(super.challengeSlot);
                        return;
                    }
                    break;
                }
                if (state == 43 && super.galleryCutscene < super.cutscenesSeen) {
                    this.playCutscene(super.galleryCutscene);
                    return;
                }
                break;
            }
            case 1: {
                // Command 1 advances: to the next dialogue line, from the pre-level screen into
                // play, to the continue menu after results when a level is stored, back to the
                // challenge screen after challenge results, or to the final cutscene after chapter
                // 2's ending; otherwise it opens the main menu.
                if (state == 30) {
                    Dialogue.nextLine();
                    return;
                }
                if (state == 10) {
                    this.changeState(0);
                    return;
                }
                if (state == 20 && super.level > 0) {
                    this.showMenu(8);
                    return;
                }
                if (state == 22) {
                    this.changeState(40);
                    return;
                }
                if (state == 23 && super.chapter == 2) {
                    this.playCutscene(19);
                    return;
                }
                this.showMenu(0);
                return;
            }
            case 2: {
                // Back from the extra screens returns to the list that opened them, with their
                // item selected; in the menu and message states it does nothing.
                int page = state;
                if (state != 80) {
                    if (state == 81) {
                        return;
                    }
                    if (state == 41) {
                        this.showMenu(3);
                        this.selectMenuItem(16);
                    } else {
                        this.showMenu(2);
                    }
                    if (page == 42) {
                        this.selectMenuItem(14);
                        return;
                    }
                    if (page == 40) {
                        this.selectMenuItem(13);
                        return;
                    }
                    if (page == 43) {
                        this.selectMenuItem(15);
                        return;
                    }
                }
                break;
            }
            case 3: {
                this.stopSound();
                this.showMenu(1);
                return;
            }
            case 4: {
                Dialogue.finish();
                return;
            }
            case 5: {
                // Spends the power, hides actors for 2 frames and starts the sweep; without cheats
                // the softkey is removed after use.
                this.usePower();
                this.hideBoardFrames = 2;
                Actor2.startSweep();
                if (!super.cheatsEnabled) {
                    this.hideCommand(5);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only chapter 0 starts unlocked unless unlockAll is set; unlockAll also grants all 7 awards,
     * 6 slots and 20 seen cutscenes.
     */
    private void resetProgress(boolean unlockAll) {
        int n = 3;
        while (--n >= 0) {
            super.chapterUnlocked[n] = n == 0 || unlockAll;
            super.chapterHighScores[n] = 0;
        }
        n = 7;
        while (--n >= 0) {
            super.awards[n] = unlockAll;
        }
        n = 6;
        while (--n >= 0) {
            super.slotHighScores[n] = 0;
        }
        super.slotsUnlocked = unlockAll ? 6 : 0;
        super.cutscenesSeen = unlockAll ? 20 : 0;
        canContinue = false;
    }

    /**
     * Reads record 0 in the same field order saveProgress writes. The loops count down, so arrays
     * are read from the last index, as the writer stores them. A missing record returns false, and
     * a short one returns false with the fields read so far already applied. Success also marks
     * the language as chosen.
     */
    private boolean loadSave() {
        boolean read = false;
        byte[] record;
        if ((record = GameScreen.loadRecord(0)) == null) {
            return false;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            super.chapter = dataInputStream.readInt();
            super.level = dataInputStream.readInt();
            this.savedLives = dataInputStream.readInt();
            this.savedScore = dataInputStream.readInt();
            this.savedCharges = dataInputStream.readInt();
            canContinue = super.level > 0;
            int n = 3;
            while (--n >= 0) {
                super.chapterUnlocked[n] = dataInputStream.readBoolean();
                super.chapterHighScores[n] = dataInputStream.readInt();
            }
            n = 7;
            while (--n >= 0) {
                super.awards[n] = dataInputStream.readBoolean();
            }
            n = 6;
            while (--n >= 0) {
                super.slotHighScores[n] = dataInputStream.readInt();
            }
            super.slotsUnlocked = dataInputStream.readInt();
            super.cutscenesSeen = dataInputStream.readInt();
            this.volume = dataInputStream.readInt();
            this.vibrationEnabled = dataInputStream.readBoolean();
            language = dataInputStream.readInt();
            languageChosen = true;
            read = true;
        }
        catch (Exception exception) {
        }
        return read;
    }

    /**
     * Writes record 0; any change to the field order must be made here and in loadSave together.
     * Nothing is written when storage was found unavailable at start-up.
     */
    private boolean saveProgress() {
        if (this.storageUnavailable) {
            return false;
        }
        byte[] record = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(super.chapter);
            dataOutputStream.writeInt(super.level);
            dataOutputStream.writeInt(this.savedLives);
            dataOutputStream.writeInt(this.savedScore);
            dataOutputStream.writeInt(this.savedCharges);
            int n = 3;
            while (--n >= 0) {
                dataOutputStream.writeBoolean(super.chapterUnlocked[n]);
                dataOutputStream.writeInt(super.chapterHighScores[n]);
            }
            n = 7;
            while (--n >= 0) {
                dataOutputStream.writeBoolean(super.awards[n]);
            }
            n = 6;
            while (--n >= 0) {
                dataOutputStream.writeInt(super.slotHighScores[n]);
            }
            dataOutputStream.writeInt(super.slotsUnlocked);
            dataOutputStream.writeInt(super.cutscenesSeen);
            dataOutputStream.writeInt(this.volume);
            dataOutputStream.writeBoolean(this.vibrationEnabled);
            dataOutputStream.writeInt(language);
            record = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
        }
        catch (Exception exception) {
        }
        return GameScreen.saveRecord(0, record);
    }
}
