/*
 * Runs the front end of a 320x240 MIDP game: the splash and title sequence, the level intro and
 * results panels, the challenge, award and gallery browsers, a menu panel with an animated
 * selection bar and drifting particles, a message box, a loading spinner and the in-game HUD. The
 * flow is always the same: changeState resets the shared animation fields and prepares the new
 * screen, tick advances those fields once per frame for the screen id it is given, and paintScreen
 * draws from them. The three load methods must run before any painting, and loadGameImages must
 * come before loadTexts, because loadTexts measures menu strings with the font that loadGameImages
 * creates. Subclasses supply onStateChange, scheduleState and onInput, which are the hooks this
 * layer calls back into.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen2 extends GameScreen {
    /**
     * The first four paths are the splash images that showSplash loads by index. When splash 3 is
     * shown and GameScreen3.language is nonzero, its overlay is read from entry 3 + language, so
     * languages 1 to 4 use entries 4 to 7.
     */
    private static final String[] splashPaths = {"/cn.png", "/gf.png", "/rsg.png", "/title0.png", "/title1.png", "/title2.png", "/title3.png", "/title4.png"};
    /**
     * Milliseconds per splash, reduced by the delta passed to tick on screen 91. Splash 3 still
     * gets a value, but tick ignores it there and waits for passTitle instead.
     */
    private static final int[] splashTimes = {3000, 2000, 2000, 3000};
    /**
     * Pixel positions of the four charge pips, indexed by the slot taken from chargeOrder. For
     * example, slot 3 is drawn at (298, 21).
     */
    private static final int[] chargeX = {280, 298, 280, 298};
    private static final int[] chargeY = {4, 4, 21, 21};
    /**
     * Extra pixels applied to the page and scroll arrows. leftArrowStep and rightArrowStep index
     * this table, so a higher step pushes the arrow further out.
     */
    private static final int[] cursorOffsets = {0, 1, 4};
    /**
     * Twenty entries, one per cutscene number from 0 to 19, kept parallel to cutsceneScenes and to
     * the gallery tables below.
     */
    public static final int[] cutsceneFiles = {0, 4, 1, 1, 1, 1, 1, 1, 5, 2, 2, 2, 2, 2, 3, 3, 6, 3, 7, 4};
    public static final int[] cutsceneFrameCounts = {0, 1, 1, 1, 8, 4, 2, 5};
    /**
     * Nudges added to the centred splash position. Only splash 0 moves, by 2 px right and 3 px up.
     */
    private static final int[] splashOffsetX = {2, 0, 0, 0};
    private static final int[] splashOffsetY = {-3, 0, 0, 0};
    /**
     * Per-award nudges added to the (160, 122) anchor in paintScreen. The award image is drawn
     * with anchor 33, which is bottom and horizontal centre, so these offsets shift where its
     * bottom centre lands.
     */
    private static final int[] awardOffsetX = {3, -3, 0, 4, 0, 14, 1};
    private static final int[] awardOffsetY = {1, 0, -3, 0, -2, 4, 0};
    /**
     * Kept null here, so loadTexts falls back to the MIDlet-Version application property when it
     * fills in the version label.
     */
    public static final String versionOverride = null;
    public static final int[] levelsPerChapter = {12, 12, 12};
    /**
     * The order in which paintHud fills the charge slots: the first charge goes in slot 0, the
     * second in slot 3, then slots 1 and 2. paintHud only walks fewer than five entries, so the
     * last entry is never read there.
     */
    public static final int[] chargeOrder = {0, 3, 1, 2, 4};
    /**
     * Three rows of twelve, one row per chapter and one column per level, matching
     * levelsPerChapter. The nonzero values lie in the same 1 to 19 range that the gallery pages
     * use.
     */
    public static final int[][] levelCutscenes = {
        {2, 0, 3, 0, 0, 4, 0, 0, 5, 0, 0, 6},
        {8, 0, 9, 0, 0, 10, 0, 0, 11, 0, 0, 12},
        {14, 0, 0, 15, 0, 0, 0, 16, 0, 0, 0, 17}
    };
    public static final int[] chapterEndCutscenes = {7, 13, 18};
    public static final int[] cutsceneScenes = {0, 2, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 4, 1, 5, 6};
    /**
     * Indexed by galleryCutscene and substituted for %c% in the gallery caption. turnPage wraps
     * galleryCutscene into 1 to 19, so entry 0 is never read.
     */
    private static final int[] galleryChapters = {0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 0};
    /**
     * Companion to galleryChapters, substituted for %s% in the same caption.
     */
    private static final int[] galleryScenes = {0, 0, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 0};
    public static final int[] helpTextIds = {0, 1, 2, 3};
    /**
     * Label ids drawn in the HUD header for currentBadge, but only when the clock is hidden and
     * time is not up.
     */
    public static final int[] badgeLabelIds = {33, 34, 35, 36, 37, 38, 39};
    public static final int[] challengeTitleIds = {40, 41, 42, 43, 44, 45};
    public static final int[] challengeIntroIds = {46, 47, 48, 49, 50, 51};
    public static final int[] challengeTextIds = {52, 53, 54, 55, 56, 57};
    public static final int[] awardNameIds = {59, 60, 61, 62, 63, 64, 65};
    public static final int[] awardTextIds = {66, 67, 68, 69, 70, 71, 72};
    /**
     * Label ids for the rows revealed on result screens 20 and 21. paintScreen maps 6 to chapter +
     * 1, 8 to level + 1 and 10 to score. tick uses this array's length (3) as the row limit on
     * every result screen, including screen 22.
     */
    private static final int[] resultFields = {6, 8, 10};
    /**
     * Rows for challenge results on screen 22. Id 10 shows the score and 11 shows the slot's high
     * score. Id 12 falls to the default branch, which swaps in the label from challengeCountIds
     * and takes its value from SequenceController.getCount().
     */
    private static final int[] challengeResultFields = {10, 11, 12};
    private static final int[] challengeCountIds = {12, 14, 13, 13, 15, 14};
    /**
     * Maps a command id returned by getCommand to a soft-key icon frame. Commands 0 and 1 share
     * frame 0.
     */
    private static final int[] commandIconFrames = {0, 0, 1, 2, 3, 4};
    /**
     * tick searches from the top for the largest threshold that pendingScore reaches, then
     * subtracts the matching entry of deductions. For example, a pending 120 drops by 20 to 100,
     * again by 20 to 80, and then by 10 per tick. So large gains roll up quickly and small ones
     * roll up slowly.
     */
    private static final int[] thresholds = {0, 10, 100, 500, 1000};
    private static final int[] deductions = {5, 10, 20, 50, 500};
    /**
     * Used both as the character set for both fonts and as the digit lookup in toDigits, so index
     * n yields the character for n.
     */
    private static final char[] digitChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    public Main game;
    /**
     * Gates the soft-key bar in paintScreen.
     */
    public boolean loaded;
    public boolean spinning;
    public boolean titlePassed;
    /**
     * Updated only outside the code shown here.
     */
    public int frameTime;
    public int spinAngle;
    /**
     * Set once the spinner on screen 92 completes its first full turn, and never cleared by this
     * class.
     */
    public boolean spinDone = false;
    public boolean cheatsEnabled = false;
    public int chapter;
    public int level;
    public int challengeSlot;
    public boolean[] chapterUnlocked = new boolean[3];
    public int slotsUnlocked;
    public int cutscenesSeen;
    public boolean[] awards = new boolean[7];
    public int[] slotHighScores = new int[6];
    public int[] chapterHighScores = new int[3];
    public boolean newHighScore;
    public boolean chapterUnlockedNow;
    public boolean awardEarned;
    public boolean bossLevel;
    public boolean slotMode;
    public int currentSlot;
    public int lives;
    public int score;
    /**
     * The part of score that the HUD has not counted up yet. The HUD shows score - pendingScore,
     * and tick on screen 0 drains this value.
     */
    public int pendingScore;
    public int currentBadge;
    /**
     * Set outside this class. tick copies it into currentBadge through a two-tick animation.
     */
    public int targetBadge;
    public boolean badgeAnimating;
    /**
     * Counted at 14 units per second: setClock and addSeconds multiply by 14, and the clock
     * display divides by 14.
     */
    public int timeLeft;
    /**
     * Recently added time that the time bar has not shown yet. It drains by 5 per tick, and the
     * bar is drawn from timeLeft - timeAdded so it grows gradually.
     */
    public int timeAdded;
    public boolean clockShown;
    public boolean hurryMode;
    public boolean timeUp;
    public int powerCharges;
    /**
     * These three fields are countdowns that tick lowers by one each frame. paintHud tests 1 <<
     * value against a bit mask so the lives count, the newest pip or the power icon flickers while
     * they run.
     */
    public int lifeBlink;
    public int chargeBlink;
    public int powerBlink;
    public Font hudFont;
    public String title;
    public String subtitle;
    public String[] texts;
    public String[] labels;
    /**
     * Filled by layoutText or setText for the current subtitle. paintScreen reads element 1 as the
     * laid-out block height when it centres or bottom-aligns the text.
     */
    private int[] subtitleLayout = new int[512];
    /**
     * Counts down from 11 to 0 and wraps on every tick. Painting tests 1 << blinkPhase against
     * 4080, whose bits 4 to 11 are set, so blinking text is visible for 8 of every 12 phases.
     */
    public int blinkPhase;
    private int splashIndex;
    private int splashTime;
    private int splashX;
    private int splashY;
    /**
     * Set by loadTexts from the widest menu string, then used as the left edge and width of every
     * menu row bar.
     */
    private int panelX;
    private int panelWidth;
    /**
     * Width of the highlighted middle section of the selected menu row, which grows by 20 per tick
     * on screen 80.
     */
    private int barFill;
    private int barDelay;
    private boolean barFlash;
    private boolean barPending;
    /**
     * Four particles of three ints each: x offset inside the grid, signed velocity and remaining
     * ticks.
     */
    private int[] particleData = new int[12];
    private int particleCount;
    private int panelFrame;
    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    /**
     * How much of the background grid is still hidden. It starts at gridHeight and shrinks by 20
     * per tick on screens 82 and 83.
     */
    private int slideOffset;
    public int awardPage;
    public int galleryCutscene;
    /**
     * Vertical lift of the title on result screens, drawn at y = 12 - textTimer. Result rows stay
     * hidden while it is above zero.
     */
    private int textTimer;
    /**
     * Width of the centred clip used by paintBanner. 320 means the banner is fully open.
     */
    private int slideWidth;
    private int delayFrames;
    /**
     * Horizontal offset of the sliding intro labels on screens 10 and 11.
     */
    private int slideX;
    private int visibleCount;
    private int stepFrames;
    /**
     * Index into cursorOffsets for the left or up arrow. It is bumped by turnPage or by a held
     * key, then decays back to 0 in tick.
     */
    private int leftArrowStep;
    private int rightArrowStep;
    private Image splashImage;
    private Image splashOverlay;
    private Image uiBackground;
    private Image tileImage;
    private Image particleImage;
    private Image barImage;
    private Image barFillImage;
    private Sprite cornerSprite;
    private Image bannerImage;
    private Image awardNamePlate;
    private Image softKeyBar;
    private Sprite badgeSprite;
    private Sprite badgeChangeSprite;
    private Sprite chargeSprite;
    private Image headerImage;
    private Sprite panelSprite;
    private Image powerReadyImage;
    private Image bossHealthTile;
    private Sprite awardIcons;
    private Sprite missingAwardIcons;
    private Image footerImage;
    private Image awardSlotImage;
    private Image awardSlotSelect;
    private Image[] awardImages = new Image[7];
    private Image[] challengeImages = new Image[6];
    public Sprite arrowSprite;
    private Sprite commandIcons;
    private Image titleImage;
    private Image titleFrame;
    private Image centerImage;
    private Image spinBackground;

    public GameScreen2(Main game) {
        // The Main reference is kept so loadTexts can read application properties.
        super(game);
        this.game = game;
    }

    /**
     * Clears the title, subtitle, text lift, banner width and blink phase before every state, so
     * each screen starts with an open banner and no text unless its case sets one. The subclass
     * hook runs after the per-state setup, and the subtitle is laid out last, so a subtitle
     * assigned inside onStateChange also gets a layout.
     */
    public final void changeState(int newState) {
        subtitle = null;
        title = null;
        textTimer = 0;
        slideWidth = 320;
        // Starting at 11 puts blinking text in the visible part of its cycle right away.
        blinkPhase = 11;
        switch (newState) {
            case 10:
                // Intro: the banner opens from zero width. The chapter and level labels wait 8
                // frames, then slide in from 60 px outside the screen. While a challenge slot is
                // active (currentSlot >= 0), that slot's intro text is the subtitle.
                slideWidth = 0;
                slideX = 60;
                delayFrames = 8;
                if (currentSlot >= 0) {
                    subtitle = labels[challengeIntroIds[currentSlot]];
                }
                break;
            case 11:
                // Exit slide: once the banner is open, tick moves the slot title from -60 to 380
                // px, sweeping it across the screen.
                slideWidth = 0;
                slideX = -60;
                break;
            case 23:
                // Screen 23 adds its chapter line, then falls through to share the result-screen
                // timing below.
                subtitle = GameScreen.replaceIntToken(labels[26], "%n%", chapter + 1);
                // fall through
            case 20:
            case 21:
            case 22:
                // The title starts 23 px above its resting spot and tick lowers textTimer by 2 per
                // frame once the 8-frame delay ends. Result rows then appear one every 5 ticks,
                // counted by stepFrames and visibleCount.
                textTimer = 23;
                slideWidth = 0;
                stepFrames = 4;
                delayFrames = 8;
                visibleCount = 0;
                break;
            case 40:
            case 42:
            case 43:
                rightArrowStep = 0;
                leftArrowStep = 0;
                // Calling turnPage with delta 0 builds the subtitle for the current selection
                // without moving it or starting an arrow bump.
                turnPage(newState, 0);
                break;
        }
        onStateChange(newState);
        if (subtitle != null) {
            layoutText(subtitle, 290, subtitleLayout);
        }
    }

    public final void tick(int screen, int delta) {
        // Runs for every screen, so blinking stays in step wherever it is drawn.
        if (--blinkPhase < 0) {
            blinkPhase = 11;
        }
        switch (screen) {
            case 0:
                // drain the pending score in steps that grow with the amount left
                if (pendingScore > 0) {
                    int i = thresholds.length;
                    while (true) {
                        if (--i >= 0) {
                            if (pendingScore >= thresholds[i]) {
                                pendingScore -= deductions[i];
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                if (timeAdded > 0) {
                    timeAdded -= 5;
                    if (timeAdded < 0) {
                        timeAdded = 0;
                    }
                }
                if (lifeBlink > 0) {
                    lifeBlink--;
                }
                if (chargeBlink > 0) {
                    chargeBlink--;
                }
                if (powerBlink > 0) {
                    powerBlink--;
                }
                // A badge change takes two ticks. The first tick only sets badgeAnimating, so
                // paintHud draws the old badge's change frame. The second tick copies targetBadge,
                // so the change frame shows the new badge. The next tick clears the flag.
                if (currentBadge != targetBadge) {
                    if (badgeAnimating) {
                        currentBadge = targetBadge;
                    } else {
                        badgeAnimating = true;
                    }
                } else if (badgeAnimating) {
                    badgeAnimating = false;
                }
                break;
            case 10:
                // Opens the banner by 32 px per tick, which takes 10 ticks from 0 to 320, clamped
                // so the clip never exceeds the screen.
                if (slideWidth < 320) {
                    slideWidth += 32;
                    if (slideWidth >= 320) {
                        slideWidth = 320;
                    }
                }
                if (delayFrames > 0) {
                    delayFrames--;
                } else if (slideX > 0) {
                    slideX -= 8;
                    if (slideX <= 0) {
                        if (currentSlot >= 0) {
                            showCommand(1);
                        } else {
                            scheduleState(0, 20);
                        }
                    }
                }
                break;
            case 11:
                if (slideWidth < 320) {
                    slideWidth += 32;
                    if (slideWidth >= 320) {
                        slideWidth = 320;
                    }
                } else if (slideX < 380) {
                    slideX += 8;
                } else {
                    onStateChange(0);
                }
                break;
            case 20:
            case 21:
            case 22:
            case 23:
                if (slideWidth < 320) {
                    slideWidth += 32;
                    if (slideWidth >= 320) {
                        slideWidth = 320;
                    }
                }
                // The phases run in a strict order: the entry delay, then the title drop, then
                // either an immediate command on screen 23 or a row reveal. For the reveal,
                // stepFrames counts 4 down to 0 and the fifth tick shows one more row, until
                // resultFields.length rows are visible and command 1 is offered.
                if (delayFrames > 0) {
                    delayFrames--;
                } else if (textTimer > 0) {
                    textTimer -= 2;
                } else if (screen == 23) {
                    showCommand(1);
                } else if (stepFrames > 0) {
                    stepFrames--;
                } else if (visibleCount < resultFields.length) {
                    visibleCount++;
                    stepFrames = 4;
                } else {
                    showCommand(1);
                }
                break;
            case 40:
            case 42:
            case 43:
                if (leftArrowStep > 0) {
                    leftArrowStep--;
                }
                if (rightArrowStep > 0) {
                    rightArrowStep--;
                    return;
                }
                return;
            case 80:
                // Selection bar sequence: wait barDelay ticks, grow barFill by 20 until it reaches
                // panelWidth (it may overshoot), spend one tick ending the flash, and then, if
                // barPending is set, forward action 4 with the selected index through onAction.
                if (barDelay > 0) {
                    barDelay--;
                } else if (barFill < panelWidth) {
                    barFill += 20;
                } else if (barFlash) {
                    barFlash = false;
                } else if (barPending) {
                    barPending = false;
                    onAction(4, super.selectedIndex);
                }
                updateParticles();
                break;
            case 81:
                // While bit 1024 of heldKeys is set, leftArrowStep climbs and is clamped at the
                // last cursorOffsets index (2); otherwise it decays by 1 per tick. Bit 2048 drives
                // rightArrowStep the same way. Painting uses these steps to push the message box's
                // scroll arrows outward.
                boolean leftPressed = (super.heldKeys & 1024) > 0;
                boolean rightPressed = (super.heldKeys & 2048) > 0;
                if (leftPressed) {
                    if (++leftArrowStep >= cursorOffsets.length) {
                        leftArrowStep = cursorOffsets.length - 1;
                    }
                } else if (leftArrowStep > 0) {
                    leftArrowStep--;
                }
                if (rightPressed) {
                    if (++rightArrowStep >= cursorOffsets.length) {
                        rightArrowStep = cursorOffsets.length - 1;
                    }
                } else if (rightArrowStep > 0) {
                    rightArrowStep--;
                }
                updateParticles();
                break;
            case 82:
            case 83:
                // Reveals the grid 20 px per tick. Once it is fully shown, screen 82 becomes the
                // menu (state 80, input mode 1) and screen 83 becomes the message box (state 81,
                // input mode 2).
                if (slideOffset > 0) {
                    slideOffset -= 20;
                    if (slideOffset <= 0) {
                        slideOffset = 0;
                    }
                } else if (screen == 82) {
                    super.inputMode = 1;
                    changeState(80);
                } else {
                    super.inputMode = 2;
                    changeState(81);
                }
                break;
            case 91:
                // Splashes 0 to 2 advance when their millisecond budget runs out. Splash 3 waits
                // until passTitle has set titlePassed.
                if (splashIndex != 3) {
                    if (splashTime >= 0) {
                        splashTime -= delta;
                    }
                    if (splashTime < 0) {
                        changeState(92);
                    }
                } else if (titlePassed) {
                    changeState(92);
                }
                break;
            case 92:
                if (spinning) {
                    // Turns the spinner 12 degrees per tick, so a full turn takes 30 ticks.
                    // Subtracting 360 keeps the angle in 0 to 359.
                    spinAngle += 12;
                    if (spinAngle >= 360) {
                        spinAngle -= 360;
                        spinDone = true;
                    }
                }
                break;
        }
    }

    public final void onAction(int action, int value) {
        switch (action) {
            // Actions 0 and 1 restart the selection bar animation (zero fill, 5-tick delay, flash
            // on) before the subclass sees the action.
            case 0:
            case 1:
                resetBar();
                break;
            default:
                break;
        }
        onInput(action, value);
    }

    public final void paintScreen(Graphics g, int screen) {
        // Each screen draws its own layer first. The shared overlays follow: banner title, award
        // image, menu subtitle, title text, soft-key bar and command icons, with the HUD last so
        // it sits above everything on screen 0.
        g.setClip(0, 0, 320, 240);
        switch (screen) {
            case 10:
                paintBackdrop(g, true);
                paintBanner(g, 75);
                // paintBanner leaves a narrow clip behind, so the full screen clip is restored
                // before text is drawn.
                g.setClip(0, 0, 320, 240);
                if (delayFrames <= 0) {
                    String leftLabel = replaceIntToken(labels[7], "%n%", chapter + 1);
                    String rightLabel = replaceIntToken(labels[9], "%n%", level + 1);
                    // The chapter label enters from the left and the level label from the right.
                    // Each is offset by slideX, so both settle at 8 px from their edge when slideX
                    // reaches 0.
                    super.font.draw(g, leftLabel, (8 - slideX), 69, 20);
                    super.font.draw(g, rightLabel, (312 + slideX), 69, 24);
                }
                if (slideX <= 0) {
                    if (bossLevel) {
                        super.font.draw(g, labels[17], 160, 101, 17);
                    } else if (currentSlot >= 0) {
                        super.font.draw(g, labels[challengeTitleIds[currentSlot]], 160, 101, 17);
                        drawText(g, subtitle, subtitleLayout, 160, 135, Graphics.HCENTER);
                    }
                }
                break;
            case 11: {
                paintBackdrop(g, true);
                paintBanner(g, 75);
                g.setClip(0, 0, 320, 240);
                String barText = labels[challengeTitleIds[challengeSlot]];
                super.font.draw(g, barText, slideX, 69, 17);
                break;
            }
            case 20:
            case 21:
            case 22:
            case 23: {
                paintBackdrop(g, true);
                // Rows start at y 60 and are 17 px apart, so each newly revealed row appears under
                // the previous one.
                g.drawImage(centerImage, 160, 146, 17);
                if (textTimer > 0) {
                    break;
                }
                int[] fieldIds = null;
                if (screen == 23) {
                    drawText(g, subtitle, subtitleLayout, 160, 34, Graphics.HCENTER);
                    super.font.draw(g, labels[10], 8, 86, 20);
                    super.font.draw(g, score, 312, 86, 24);
                } else if (screen == 22) {
                    fieldIds = challengeResultFields;
                } else {
                    fieldIds = resultFields;
                }
                if (fieldIds != null) {
                    int i = 0;
                    int y = 60;
                    while (i < visibleCount) {
                        int fieldId = fieldIds[i];
                        int value;
                        switch (fieldId) {
                            case 6:
                                value = chapter + 1;
                                break;
                            case 8:
                                value = level + 1;
                                break;
                            case 10:
                                value = score;
                                break;
                            case 11:
                                value = slotHighScores[challengeSlot];
                                break;
                            default:
                                fieldId = challengeCountIds[challengeSlot];
                                // Any other field id, here 12, is replaced by the slot's count
                                // label, and its value comes from SequenceController.
                                value = SequenceController.getCount();
                                break;
                        }
                        super.font.draw(g, labels[fieldId], 8, y, 20);
                        super.font.draw(g, value, 312, y, 24);
                        i++;
                        y += 17;
                    }
                }
                int frameMask = 1 << blinkPhase;
                if ((frameMask & 4080) != 0) {
                    if (newHighScore) {
                        super.font.draw(g, labels[23], 160, 116, 17);
                    }
                    if (chapterUnlockedNow) {
                        String template = labels[24];
                        // Shows chapter + 2, which is the 1-based number of the chapter after the
                        // current one.
                        String nextText = replaceIntToken(template, "%n%", chapter + 2);
                        super.font.draw(g, nextText, 160, 131, 17);
                    }
                    if (awardEarned) {
                        super.font.draw(g, labels[25], 160, 131, 17);
                    }
                }
                break;
            }
            case 31:
                g.setColor(-16777216);
                g.fillRect(0, 0, 320, 240);
                super.font.draw(g, labels[73], 160, 120, 3);
                break;
            case 40:
                paintBackdrop(g, false);
                super.font.draw(g, labels[challengeTitleIds[challengeSlot]], 160, 38, 17);
                drawText(g, subtitle, subtitleLayout, 160, 135, Graphics.HCENTER);
                // Slots at or past slotsUnlocked show label 28 in place of the high score and
                // preview image.
                if (challengeSlot >= slotsUnlocked) {
                    super.font.draw(g, labels[28], 160, 86, 17);
                } else {
                    String scoreText = labels[16] + " " + formatNumber(slotHighScores[challengeSlot]);
                    super.font.draw(g, scoreText, 160, 206, 17);
                    g.drawImage(challengeImages[challengeSlot], 160, 90, 3);
                }
                // The arrows sit at 16 and 288 px. A larger step moves them further out: 16 -
                // offset on the left, 288 + offset on the right.
                arrowSprite.draw(g, (16 - cursorOffsets[leftArrowStep]), 83, 2);
                arrowSprite.draw(g, (288 + cursorOffsets[rightArrowStep]), 83, 3);
                break;
            case 41:
                paintBackdrop(g, false);
                for (int i = 0; i < 3; i++) {
                    String chapterTitle = replaceIntToken(labels[7], "%n%", i + 1);
                    String highScoreText = formatNumber(chapterHighScores[i]);
                    // Three chapter entries spaced 45 px apart starting at y 53, each with its
                    // zero-padded high score 14 px below the title.
                    int top = 53 + i * 45;
                    super.font.draw(g, chapterTitle, 160, top, 17);
                    super.font.draw(g, highScoreText, 160, top + 14, 17);
                }
                break;
            case 42:
                paintBackdrop(g, false);
                g.drawImage(titleImage, 160, 34, 17);
                g.drawImage(awardNamePlate, 160, 156, 17);
                super.font.draw(g, labels[awardNameIds[awardPage]], 160, 151, 17);
                drawText(g, subtitle, subtitleLayout, 15, 165, Graphics.LEFT);
                paintFooter(g, true);
                arrowSprite.draw(g, (16 - cursorOffsets[leftArrowStep]), 83, 2);
                arrowSprite.draw(g, (288 + cursorOffsets[rightArrowStep]), 83, 3);
                break;
            case 43: {
                paintBackdrop(g, false);
                // Centres the text block on y 91 by subtracting half the height stored in
                // subtitleLayout[1].
                int textTop = 91 - (subtitleLayout[1] >> 1);
                drawText(g, subtitle, subtitleLayout, 160, textTop, Graphics.HCENTER);
                if (galleryCutscene >= cutscenesSeen) {
                    super.font.draw(g, labels[28], 160, 116, 17);
                }
                arrowSprite.draw(g, (16 - cursorOffsets[leftArrowStep]), 83, 2);
                arrowSprite.draw(g, (288 + cursorOffsets[rightArrowStep]), 83, 3);
                break;
            }
            case 80:
            case 82: {
                paintBackdrop(g, false);
                panelSprite.draw(g, 213, 83, panelFrame);
                paintGrid(g);
                if (super.menuId == 0) {
                    paintFooter(g, false);
                }
                if (slideOffset > 0) {
                    break;
                }
                // Rows are 14 px plus one font line apart, and each row bar is 20 px tall starting
                // 7 px above menuY. Every row gets its own clip so the tiled images cannot spill
                // into neighbouring rows.
                int rowHeight = 14 + super.font.lineHeight;
                int rowY = super.menuY - 7;
                for (int row = 0; row < super.menuItems.length; row++) {
                    g.setClip(panelX, rowY, panelWidth, 20);
                    if (row == super.selectedIndex) {
                        int fillWidth = barFillImage.getWidth();
                        int width = panelWidth;
                        if (barFill > 0) {
                            int offset;
                            // While the bar grows, the highlight spreads out from the centre.
                            // offset is the width of each unlit side. For example, with width 110
                            // and barFill 40, offset is 35 and the highlight covers x + 35 to x +
                            // 75. The sides keep the plain fill image, barImage is drawn twice to
                            // cover the middle, and two 1 px lines mark the moving edges.
                            if (barFill < width) {
                                offset = (width - barFill) >> 1;
                                g.setClip(panelX, rowY, offset, 20);
                                g.drawImage(barFillImage, panelX, rowY + 1, 20);
                                int rightX = panelX + offset + barFill;
                                g.setClip(rightX, rowY, (panelX + width - rightX), 20);
                                g.drawImage(barFillImage, panelX + offset + barFill, rowY + 1, 20);
                                g.setClip(panelX + offset, rowY, panelX + width / 2 - (panelX + offset), 20);
                                g.drawImage(barImage, panelX, rowY + 1, 20);
                                int midStartX = width / 2 + panelX;
                                int midEndX = panelX + offset + barFill;
                                g.setClip(midStartX, rowY, midEndX - 1 - width / 2 - panelX, 20);
                                g.drawImage(barImage, midStartX, rowY + 1, 20);
                                g.setColor(-14429194);
                                g.fillRect(panelX + offset, rowY, 1, 20);
                                g.fillRect(panelX + offset + barFill - 1, rowY, 1, 20);
                                g.setClip(panelX, rowY, width, 20);
                            } else if (barFlash) {
                                g.setColor(-8853249);
                                g.fillRect(panelX, rowY, width, 20);
                            } else {
                                int imageWidth = barImage.getWidth();
                                if (imageWidth < width) {
                                    g.drawImage(barImage, panelX, rowY + 1, 20);
                                    offset = panelX + barImage.getWidth();
                                    int clipWidth = (width - barImage.getWidth());
                                    g.setClip(offset, rowY, clipWidth, 20);
                                    g.drawImage(barImage, panelX + barImage.getWidth(), rowY + 1, 20);
                                    g.setClip(panelX, rowY, width, 20);
                                } else {
                                    g.drawImage(barImage, panelX, rowY + 1, 20);
                                }
                            }
                        } else if (fillWidth < width) {
                            g.drawImage(barFillImage, panelX, rowY + 1, 20);
                            int offset = panelX + barFillImage.getWidth();
                            g.setClip(offset, rowY, (width - barFillImage.getWidth()), 20);
                            g.drawImage(barFillImage, panelX + barFillImage.getWidth(), rowY + 1, 20);
                            g.setClip(panelX, rowY, width, 20);
                        } else {
                            g.drawImage(barFillImage, panelX, rowY + 1, 20);
                        }
                        g.setColor(-1);
                        g.drawRect(panelX, rowY, width - 1, 19);
                        g.setColor(-15952388);
                        g.drawRect(panelX + 1, rowY + 1, width - 3, 17);
                        // The four 7x7 corner frames hang 1 px outside the outer rectangle at each
                        // corner.
                        cornerSprite.draw(g, panelX - 1, rowY - 1, 0);
                        cornerSprite.draw(g, ((panelX + width) + 1 - 7), rowY - 1, 1);
                        cornerSprite.draw(g, panelX - 1, (((rowY + 20) + 1) - 7), 2);
                        cornerSprite.draw(g, ((panelX + width) + 1 - 7), (((rowY + 20) + 1) - 7), 3);
                    } else {
                        // Unselected rows draw the plain fill, repeating it once when the image is
                        // narrower than panelWidth. Widths beyond twice the image are left as they
                        // are.
                        if (barFillImage.getWidth() < panelWidth) {
                            g.drawImage(barFillImage, panelX, rowY + 1, 20);
                            int clipX = panelX + barFillImage.getWidth();
                            int clipWidth = (panelWidth - barFillImage.getWidth());
                            g.setClip(clipX, rowY, clipWidth, 20);
                            g.drawImage(barFillImage, panelX + barFillImage.getWidth(), rowY + 1, 20);
                            g.setClip(panelX, rowY, panelWidth, 20);
                        } else {
                            g.drawImage(barFillImage, panelX, rowY + 1, 20);
                        }
                        g.setColor(-16747521);
                        g.drawRect(panelX, rowY, panelWidth - 1, 19);
                    }
                    rowY += rowHeight;
                }
                g.setClip(0, 0, 320, 240);
                drawMenu(g);
                break;
            }
            case 81:
            case 83: {
                paintBackdrop(g, false);
                paintGrid(g);
                if (slideOffset > 0) {
                    break;
                }
                g.setClip(0, 0, 320, 240);
                // Centres the message text vertically on y 120 using the text height recorded by
                // setText.
                int y = 120 - (super.textHeight >> 1);
                drawTextBox(g, 15, y, Graphics.HCENTER);
                int flags = getScrollFlags();
                // Bit 1 of the scroll flags shows the up arrow at y 45 and bit 2 shows the down
                // arrow at y 179. Each is pushed outward by its arrow step.
                if ((flags & 1) > 0) {
                    arrowSprite.draw(g, 152, 45 - cursorOffsets[leftArrowStep], 0);
                }
                if ((flags & 2) > 0) {
                    arrowSprite.draw(g, 152, 179 + cursorOffsets[rightArrowStep], 1);
                }
                break;
            }
            case 90:
                g.setColor(-16777216);
                g.fillRect(0, 0, 320, 240);
                super.font.draw(g, labels[30], 160, 94, 17);
                super.font.draw(g, labels[31], 160, 109, 17);
                break;
            case 91:
                if (splashImage == null) {
                    break;
                }
                // Splash 3 is drawn over black and the others over white, and each splash image is
                // placed at the centred position computed in showSplash.
                if (splashIndex != 3) {
                    g.setColor(-1);
                } else {
                    g.setColor(0);
                }
                g.fillRect(0, 0, 320, 240);
                g.drawImage(splashImage, splashX, splashY, 20);
                if (splashOverlay != null) {
                    // The language overlay is aligned to the bottom-right corner of the splash
                    // image.
                    int overlayX = splashX + (splashImage.getWidth() - splashOverlay.getWidth());
                    int overlayY = splashY + (splashImage.getHeight() - splashOverlay.getHeight());
                    g.drawImage(splashOverlay, overlayX, overlayY, 20);
                }
                // The prompt on splash 3 blinks using the same blinkPhase window as the result
                // screens.
                if (splashIndex == 3 && (1 << blinkPhase & 4080) != 0) {
                    super.font.draw(g, labels[32], 160, 225, 17);
                }
                break;
            case 92:
                if (spinning) {
                    paintSpin(g);
                }
                break;
            default:
                break;
        }
        // Banner titles use a fixed y of 18, clipped by slideWidth like the intro banner.
        if (title != null) {
            paintBanner(g, 18);
        }
        g.setClip(0, 0, 320, 240);
        if (screen == 42) {
            // The award image is drawn only when that award is earned, and then titleFrame is
            // drawn over it. titleImage was painted earlier in case 42 so it sits underneath.
            int awardX = 160 + awardOffsetX[awardPage];
            int awardY = 122 + awardOffsetY[awardPage];
            if (awards[awardPage]) {
                g.drawImage(awardImages[awardPage], awardX, awardY, 33);
            }
            g.drawImage(titleFrame, 160, 34, 17);
        } else if ((screen == 80 || screen == 82) && subtitle != null) {
            // On the menu, the subtitle is bottom-aligned so its block ends at y 212.
            int textY = 212 - subtitleLayout[1];
            drawText(g, subtitle, subtitleLayout, 160, textY, Graphics.HCENTER);
        }
        if (title != null) {
            super.font.draw(g, title, 150, 12 - textTimer, 17);
        }
        // Anchor 36 is bottom and left, so the soft-key bar rests on the screen's bottom edge. It
        // is skipped on screen 30 and on every screen from 90 upward, which include the splashes
        // and the spinner.
        if (loaded && screen != 30 && screen < 90) {
            g.drawImage(softKeyBar, 0, 240, 36);
        }
        int leftSoftKey = getCommand(0);
        int rightSoftKey = getCommand(1);
        if (leftSoftKey >= 0) {
            commandIcons.draw(g, 3, 227, commandIconFrames[leftSoftKey]);
        }
        if (rightSoftKey >= 0) {
            commandIcons.draw(g, 304, 227, commandIconFrames[rightSoftKey]);
        }
        if (screen == 0) {
            paintHud(g);
        }
    }

    private void paintSpin(Graphics g) {
        g.setColor(-16510936);
        g.fillRect(0, 0, 320, 240);
        g.drawImage(spinBackground, 160, 120, 3);
        int angle = 0;
        while (angle < 270) {
            g.setColor(blendColor(-16510936, -8323328, angle, 270));
            // Nine 30-degree segments cover 270 degrees, each shaded a step closer to the second
            // colour. Negating the start angle makes a growing spinAngle turn the ring in the
            // clockwise direction under MIDP's angle convention.
            g.fillArc(150, 110, 20, 20, -(spinAngle + angle), 30);
            angle += 30;
        }
        super.font.draw(g, labels[78], 160, 60, 3);
    }

    /**
     * Blends each colour channel linearly by step / (steps - 1) with integer division, and forces
     * alpha to opaque. For example, a red channel going from 0 to 200 with step 1 of 3 gives 0 +
     * 200 * 1 / 2 = 100. steps must exceed 1, or the division fails. paintSpin passes steps 270
     * and steps up to 240, so its last segment stops short of the second colour.
     */
    public static int blendColor(int from, int to, int step, int steps) {
        int redFrom = (from & 16711680) >> 16;
        int greenFrom = (from & 65280) >> 8;
        int blueFrom = from & 255;
        return -16777216 | redFrom + ((((to & 16711680) >> 16) - redFrom) * step) / (steps - 1) << 16 | greenFrom + ((((to & 65280) >> 8) - greenFrom) * step) / (steps - 1) << 8 | blueFrom + (((to & 255) - blueFrom) * step) / (steps - 1);
    }

    private void paintBackdrop(Graphics g, boolean useColor) {
        // Falls back to the flat colour whenever the caller asks for it or the UI background has
        // not been loaded yet.
        if (useColor || uiBackground == null) {
            g.setColor(-16510936);
            g.fillRect(0, 0, 320, 240);
            return;
        }
        g.drawImage(uiBackground, 0, 0, 20);
    }

    private void paintBanner(Graphics g, int y) {
        // The clip is centred horizontally, so the banner opens from the middle out. With
        // slideWidth 64, only x 128 to 191 shows. The clip is left set, so callers restore the
        // full clip afterwards.
        int clipWidth = slideWidth;
        int clipX = (320 - clipWidth) >> 1;
        g.setClip(clipX, 0, clipWidth, 240);
        g.drawImage(bannerImage, 0, y, 20);
    }

    private void paintGrid(Graphics g) {
        int gx = gridX;
        // gy + gh always equals gridY + gridHeight, so the bottom edge stays fixed while
        // slideOffset uncovers the grid upward from it.
        int gy = gridY + slideOffset;
        int gh = gridHeight - slideOffset;
        // The grid is built from 24 px columns with two equal side strips. With gridWidth 118
        // there are 3 columns and edge is 23, since 23 + 72 + 23 = 118.
        int tiles = (gridWidth / 24) - 1;
        int edge = (gridWidth - (tiles * 24)) >> 1;
        // The image is drawn at gridY + gridHeight - 160 whatever slideOffset is, so the tiles
        // stay still while the clip reveals them.
        int srcY = gh - 160;
        g.setClip(gx, gy, edge, gh);
        g.drawImage(tileImage, gx, gy + srcY, 20);
        int offset = gx + edge;
        int count = tiles;
        while (true) {
            count--;
            if (count >= 0) {
                g.setClip(offset, gy, 24, gh);
                // Middle columns show the image's columns 24 to 47. The right strip, drawn 72 px
                // back from its end, shows the image's last edge columns.
                g.drawImage(tileImage, offset - 24, gy + srcY, 20);
                offset += 24;
            } else {
                g.setClip(offset, gy, edge, gh);
                g.drawImage(tileImage, offset + edge - 72, gy + srcY, 20);
                g.setClip(gridX, gridY, gridWidth, gridHeight);
                g.setColor(-16444363);
                g.fillRect(gridX, gy, gridWidth, 1);
                g.setColor(-16112022);
                g.fillRect(gridX + 1, gy + 1, gridWidth - 2, 1);
                // The highlight line moves with the revealed top. Particles are drawn only once
                // the grid is fully open, inside a clip inset by 2 px top and bottom.
                if (slideOffset > 0) {
                    return;
                }
                g.setClip(gridX, gridY + 2, gridWidth, gridHeight - 4);
                int particleIndex = 0;
                for (int i = 0; i < particleCount; i++) {
                    int px = gridX + 2 + particleData[particleIndex];
                    g.drawImage(particleImage, px, gridY, 20);
                    particleIndex += 3;
                }
                return;
            }
        }
    }

    private void paintFooter(Graphics g, boolean includeGrid) {
        g.setClip(0, 0, 320, 240);
        g.drawImage(footerImage, 0, 206, 20);
        int x = 62;
        // Seven award slots are laid out 30 px apart from x 62, and the selection frame is drawn
        // over the slot matching awardPage when the flag is set. The icon row starts 3 px further
        // left and uses the earned or missing sprite frame for each award.
        for (int i = 0; i < 7; i++) {
            g.drawImage(awardSlotImage, x, 203, 20);
            if (includeGrid && i == awardPage) {
                g.drawImage(awardSlotSelect, x - 1 - 3, 201, 20);
            }
            x += 30;
        }
        int iconX = 59;
        for (int i = 0; i < 7; i++) {
            Sprite sprite = awards[i] ? awardIcons : missingAwardIcons;
            sprite.draw(g, iconX, 194, i);
            iconX += 30;
        }
    }

    private void paintHud(Graphics g) {
        g.setClip(0, 0, 320, 240);
        if (bossLevel) {
            // The boss bar is a 75 px frame starting at x 123, filled with one 3 px tile per hit
            // point, so 25 tiles fill it.
            int count = Actor2.getBossHitPoints();
            g.setColor(-15389117);
            int hudWidth = 75;
            g.fillRect(123, 233, hudWidth, 7);
            g.setColor(-14397581);
            g.fillRect(123, 234, hudWidth, 1);
            g.fillRect(123, 237, hudWidth, 1);
            g.setColor(-16746497);
            g.fillRect(123, 232, hudWidth, 1);
            g.setColor(-4662785);
            g.fillRect(123, 240, hudWidth, 1);
            g.setColor(-11033089);
            g.fillRect(122, 233, 1, 7);
            g.fillRect(198, 233, 1, 7);
            int barX = 123;
            while (--count >= 0) {
                g.drawImage(bossHealthTile, barX, 233, 20);
                barX += 3;
            }
        }
        g.setColor(-16777216);
        g.fillRect(0, 0, 320, 44);
        if (timeLeft > 0) {
            // The time bar is at most 108 px wide. With the clock shown, 840 units (60 seconds at
            // 14 per second) fill it: 420 units give 108 * 420 / 840 = 54 px. Without the clock,
            // 240 units fill it. Anything larger is clamped.
            int filled = 108 * (timeLeft - timeAdded);
            int barWidth;
            if (clockShown) {
                barWidth = filled / 840;
            } else {
                barWidth = filled / 240;
            }
            if (barWidth > 108) {
                barWidth = 108;
            }
            if (hurryMode) {
                g.setColor(-3203297);
            } else {
                g.setColor(-7811584);
            }
            g.fillRect(106, 4, barWidth, 14);
        }
        // The header art is drawn after the bar so it frames it.
        g.drawImage(headerImage, 0, 0, 20);
        hudFont.charGap = 0;
        // Each set bit of 598 marks a countdown value at which the lives count stays visible, so
        // it flickers while lifeBlink runs down from 10. Lives are also hidden in slot mode when
        // no slot is active.
        boolean hideLives = lifeBlink > 0 && (1 << lifeBlink & 598) == 0;
        if ((!slotMode || currentSlot >= 0) && !hideLives) {
            hudFont.draw(g, lives, 45, 30, 17);
        }
        hudFont.charGap = 3;
        if (timeUp) {
            super.font.draw(g, labels[19], 160, 6, 17);
        } else if (clockShown) {
            // Converts units to minutes and seconds packed as minutes * 100 + seconds, then
            // inserts character 58 after the first digit. For example, 1050 units is 75 s, which
            // packs to 115 and prints as 1, separator, 15.
            int seconds = timeLeft / 14;
            int minutes = seconds / 60;
            int displayedValue = minutes * 100 + (seconds - minutes * 60);
            char[] formatted = toDigits(displayedValue, 3, 58, 1);
            super.font.draw(g, formatted, 139, 6);
        } else {
            super.font.draw(g, labels[badgeLabelIds[currentBadge]], 160, 6, 17);
        }
        // Shows the score minus what is still rolling up, as seven zero-padded digits.
        char[] scoreDigits = toDigits(score - pendingScore, 7, 0, 0);
        hudFont.draw(g, scoreDigits, 122, 26);
        int charges = powerCharges;
        boolean hidden = false;
        // During powerBlink, the full power image replaces the pips and blinks by mask 26282.
        // During chargeBlink, the loop stops one pip early on hidden phases, so only the newest
        // pip flickers.
        if (powerBlink > 0) {
            hidden = (1 << powerBlink & 26282) == 0;
            charges = 5;
        } else if (chargeBlink > 0) {
            hidden = (1 << chargeBlink & 598) == 0;
        }
        if (charges >= 5) {
            if (!hidden) {
                g.drawImage(powerReadyImage, 280, 0, 20);
            }
        } else {
            for (int i = 0; i < charges && (!hidden || i != charges - 1); i++) {
                int slotIndex = chargeOrder[i];
                chargeSprite.draw(g, chargeX[slotIndex], chargeY[slotIndex], slotIndex);
            }
        }
        if (badgeAnimating) {
            badgeChangeSprite.draw(g, 3, 1, currentBadge);
            return;
        }
        badgeSprite.draw(g, 3, 1, currentBadge);
    }

    /**
     * Caps charges at 5 and reports whether one was actually added, so callers can tell a full
     * meter from a gain.
     */
    public final boolean addPowerCharge() {
        boolean added = false;
        if (powerCharges < 5) {
            powerCharges++;
            chargeBlink = 10;
            added = true;
        }
        return added;
    }

    /**
     * Empties the meter and makes the power image blink for 16 ticks.
     */
    public final void usePower() {
        powerCharges = 0;
        powerBlink = 16;
    }

    /**
     * Adding to both fields leaves the HUD value where it was, and tick then counts it up to the
     * new total.
     */
    public final void addScore(int amount) {
        score += amount;
        pendingScore += amount;
    }

    public final void addSeconds(int seconds) {
        addTime(14 * seconds);
    }

    /**
     * Adding to timeAdded holds the bar at its old width, and tick releases the extra time 5 units
     * per tick.
     */
    public final void addTime(int frames) {
        timeLeft += frames;
        timeAdded += frames;
    }

    /**
     * Setting currentBadge and targetBadge together avoids a badge change animation, and clearing
     * pendingScore makes the HUD show the full score at once.
     */
    public final void initRun(int score, int lives, int powerCharges, int badge) {
        this.score = score;
        this.lives = lives;
        this.powerCharges = powerCharges;
        lifeBlink = 0;
        chargeBlink = 0;
        powerBlink = 0;
        this.currentBadge = badge;
        this.targetBadge = badge;
        this.badgeAnimating = false;
        clearPendingScore();
    }

    public final void clearPendingScore() {
        pendingScore = 0;
    }

    public final void setClock(int seconds) {
        // A zero or negative count hides the clock, which also switches the time bar to its
        // 240-unit scale.
        clockShown = seconds > 0;
        setTime(14 * seconds);
    }

    public final void setTime(int frames) {
        timeLeft = frames;
        // Clears timeAdded so the bar jumps straight to the new value instead of growing.
        timeAdded = 0;
    }

    public final void addLife() {
        lives++;
        lifeBlink = 10;
    }

    // Returns value as digit chars of the given width; when gap > 0 the comma char is put at that position.
    private static char[] toDigits(int value, int width, int comma, int gap) {
        // divisor starts at 10^(width - 1). Each digit is found by repeatedly subtracting the
        // divisor, and the separator slot is written without using up a divisor. For example, 4203
        // with width 7 and no gap gives 0004203.
        int divisor = 1;
        int i = width;
        while (--i > 0) {
            divisor *= 10;
        }
        if (gap > 0) {
            width++;
        }
        char[] digits = new char[width];
        int digit = 0;
        int outIdx = 0;
        while (divisor > 0) {
            char next;
            if (gap > 0 && outIdx == gap) {
                next = (char) comma;
            } else {
                if (value >= divisor) {
                    digit++;
                    value -= divisor;
                    // Counts one more unit of this digit and loops without writing anything.
                    continue;
                }
                next = digitChars[digit];
                divisor /= 10;
                digit = 0;
            }
            digits[outIdx++] = next;
        }
        return digits;
    }

    // Left-pads with zeros to seven digits.
    private static String formatNumber(int value) {
        // For example, 4203 becomes 0004203.
        String text = Integer.toString(value);
        while (text.length() < 7) {
            text = "0" + text;
        }
        return text;
    }

    public final boolean showSplash(int index) throws IOException {
        splashIndex = index;
        // Drops the previous splash images and collects garbage before loading the next, so two
        // splashes are never held at once.
        splashImage = null;
        splashOverlay = null;
        collectGarbage();
        // Index 4 or higher ends the sequence: nothing is loaded and false is returned.
        if (index >= 4) {
            return false;
        }
        splashImage = Image.createImage(splashPaths[index]);
        if (GameScreen3.language != 0 && index == 3) {
            splashOverlay = Image.createImage(splashPaths[index + GameScreen3.language]);
        }
        int w = splashImage.getWidth();
        int h = splashImage.getHeight();
        // Centres the image on (160, 120) before applying the per-splash nudge.
        splashX = 160 + splashOffsetX[index] - (w >> 1);
        splashY = 120 + splashOffsetY[index] - (h >> 1);
        splashTime = splashTimes[index];
        changeState(91);
        return true;
    }

    public final void passTitle() {
        // Only splash 3 waits for this; during the other splashes the call does nothing.
        if (splashIndex == 3) {
            titlePassed = true;
        }
    }

    public final void openMenuPanel() {
        // Sizes the grid 4 px larger than the menu panel on every side and starts it fully hidden,
        // so tick on screen 82 reveals it before switching to the menu.
        setMenuPosition(150, 108);
        panelFrame = 0;
        gridX = panelX - 4;
        gridWidth = panelWidth + 8;
        gridY = super.menuY - 7 - 4;
        gridHeight = super.menuHeight + 20 + 8 - super.font.lineHeight;
        slideOffset = gridHeight;
        particleCount = 0;
        // resetBar sets a 5-tick delay, and the next line overrides it to 0 so the bar on a
        // freshly opened menu starts growing immediately. Swapping these lines would bring the
        // delay back.
        resetBar();
        barDelay = 0;
        barPending = false;
        setIdle();
        changeState(82);
    }

    public final void resetBar() {
        // The bar starts empty, waits 5 ticks, then flashes once it is full.
        barFill = 0;
        barDelay = 5;
        barFlash = true;
    }

    public final void selectMenuItem(int index) {
        selectItem(texts[index]);
    }

    public final void showMessage(int textId, String text) {
        setText(textId, text, subtitleLayout, 290, 9);
        gridWidth = 306;
        gridX = 7;
        // Makes the box height even so that halving it centres the box exactly on y 120. For
        // example, textHeight 45 gives 57, then 58, and the box top is 91.
        gridHeight = super.textHeight + 12;
        if ((gridHeight & 1) > 0) {
            gridHeight++;
        }
        gridY = 120 - (gridHeight >> 1);
        // As with the menu, the box starts fully hidden and screen 83 reveals it before the
        // message state begins.
        slideOffset = gridHeight;
        particleCount = 0;
        rightArrowStep = 0;
        leftArrowStep = 0;
        setIdle();
        changeState(83);
    }

    public final void turnPage(int page, int delta) {
        subtitle = null;
        if (page == 42) {
            // Awards wrap within 0 to 6, challenges within 0 to 5 and gallery entries within 1 to
            // 19. Stepping left from the first entry lands on the last, and stepping right from
            // the last lands on the first.
            awardPage += delta;
            if (awardPage < 0) {
                awardPage = 6;
            } else if (awardPage >= 7) {
                awardPage = 0;
            }
            subtitle = labels[awardTextIds[awardPage]];
        } else if (page == 40) {
            challengeSlot += delta;
            if (challengeSlot < 0) {
                challengeSlot = 5;
            } else if (challengeSlot >= 6) {
                challengeSlot = 0;
            }
            // A locked challenge shows label 58 in place of its description.
            if (challengeSlot < slotsUnlocked) {
                subtitle = labels[challengeTextIds[challengeSlot]];
            } else {
                subtitle = labels[58];
            }
        } else if (page == 43) {
            galleryCutscene += delta;
            if (galleryCutscene < 1) {
                galleryCutscene = 19;
            } else if (galleryCutscene > 19) {
                galleryCutscene = 1;
            }
            // The first and last gallery entries use their own caption templates (76 and 77). All
            // other entries use 75 with the chapter and scene numbers substituted.
            int templateId = 75;
            if (galleryCutscene == 1) {
                templateId = 76;
            } else if (galleryCutscene == 19) {
                templateId = 77;
            }
            int typeA = galleryChapters[galleryCutscene];
            int typeB = galleryScenes[galleryCutscene];
            subtitle = replaceTokens(labels[templateId], new String[]{"%c%", "%s%"}, new int[]{typeA, typeB});
        }
        // Setting the step to cursorOffsets.length starts an arrow bump in the direction of
        // travel, which tick then decays.
        if (delta < 0) {
            leftArrowStep = cursorOffsets.length;
        } else if (delta > 0) {
            rightArrowStep = cursorOffsets.length;
        }
        if (subtitle != null) {
            layoutText(subtitle, 290, subtitleLayout);
        }
    }

    private void spawnParticle(int index) {
        // Speed is 1 or 2 px per tick in either direction. The position is a random x inside the
        // grid, and the lifetime is the sum of two randomInt(20) draws.
        int speed = 1 + randomInt(2);
        if (randomInt(2) == 0) {
            speed = -speed;
        }
        int area = gridWidth - 4;
        particleData[index] = randomInt(area);
        particleData[1 + index] = speed;
        particleData[2 + index] = randomInt(20) + randomInt(20);
    }

    private void updateParticles() {
        // Adds at most one new particle per tick until there are four, so they appear one after
        // another.
        if (particleCount < 4) {
            spawnParticle(3 * particleCount);
            particleCount++;
        }
        int limit = gridWidth - 4;
        int index = 0;
        for (int i = 0; i < particleCount; i++) {
            int ttl = particleData[2 + index] - 1;
            particleData[2 + index] = ttl;
            // An expired particle is respawned in place and does not move on that tick.
            if (ttl <= 0) {
                spawnParticle(index);
            } else {
                int vel = particleData[1 + index];
                int pos = particleData[index] + vel;
                particleData[index] = pos;
                // Reflects off both walls and reverses direction. For example, with limit 100, pos
                // 99 and velocity 2, the new pos 101 becomes 200 - 101 = 99 and the velocity
                // becomes -2.
                if (pos < 0) {
                    particleData[index] = -pos;
                    particleData[1 + index] = -vel;
                } else if (pos >= limit) {
                    particleData[index] = (limit << 1) - pos;
                    particleData[1 + index] = -vel;
                }
            }
            index += 3;
        }
    }

    public final void loadGameImages() throws IOException {
        // This font is also handed to Dialogue, so both share one instance. loadTexts measures
        // with it later.
        super.font = new Font("/font-10x10.cf");
        super.font.setCharset(digitChars);
        super.font.charGap = 2;
        Dialogue.font = super.font;
        // Reads happen strictly in the order the entries appear in the resource, so reordering
        // these lines would assign the wrong images.
        openResource("/preload.bin");
        spinBackground = readImage();
        tileImage = readImage();
        particleImage = readImage();
        panelSprite = readAnimation(40, 55);
        barImage = readImage();
        barFillImage = readImage();
        cornerSprite = readAnimation(7, 7);
        bannerImage = readImage();
        awardNamePlate = readImage();
        commandIcons = readAnimation(13, 13);
        softKeyBar = readImage();
        closeResource();
    }

    public final void loadMenuImages() throws IOException {
        hudFont = new Font("/font-10x10g.cf");
        hudFont.setCharset(digitChars);
        // The same order rule applies to ui.bin, awards.bin and minigames.bin: seven award images
        // and six challenge images are read in index order.
        openResource("/ui.bin");
        uiBackground = readImage();
        arrowSprite = readAnimation(16, 16);
        awardIcons = readAnimation(22, 22);
        missingAwardIcons = readAnimation(22, 22);
        awardSlotImage = readImage();
        awardSlotSelect = readImage();
        footerImage = readImage();
        headerImage = readImage();
        badgeSprite = readAnimation(45, 40);
        badgeChangeSprite = readAnimation(45, 40);
        chargeSprite = readAnimation(18, 18);
        powerReadyImage = readImage();
        bossHealthTile = readImage();
        titleImage = readImage();
        titleFrame = readImage();
        centerImage = readImage();
        closeResource();
        openResource("/awards.bin");
        for (int i = 0; i < 7; i++) {
            awardImages[i] = readImage();
        }
        closeResource();
        openResource("/minigames.bin");
        for (int i = 0; i < 6; i++) {
            challengeImages[i] = readImage();
        }
        closeResource();
    }

    public final void loadTexts() throws IOException {
        // Releases the old string tables and collects garbage before loading the new language.
        labels = null;
        texts = null;
        Dialogue.lines = null;
        collectGarbage();
        try {
            // The default language applies only when one is configured and the player has not
            // chosen one.
            if (GameScreen3.defaultLanguage != -1 && !GameScreen3.languageChosen) {
                GameScreen3.language = GameScreen3.defaultLanguage;
            }
            String menuPath = "/" + GameScreen3.languageIds[GameScreen3.language] + "/menu.bin";
            texts = GameScreen.readStringArray(menuPath);
            String lang = GameScreen3.languageIds[GameScreen3.language];
            labels = GameScreen.readStringArray("/" + lang + "/misc.bin");
            String dialogPath = "/" + GameScreen3.languageIds[GameScreen3.language] + "/dialogue.bin";
            Dialogue.lines = GameScreen.readStringArray(dialogPath);
        } catch (IOException ex) {
        }
        String version = versionOverride;
        if (version == null) {
            version = game.getAppProperty("MIDlet-Version");
        }
        // Replaces the %version% placeholder in label 4 with the override or the application's
        // version property.
        labels[4] = replaceText(labels[4], "%version%", version);
        panelWidth = 0;
        int index = 30;
        // The panel width comes from the widest of the first 30 menu strings. It is rounded up to
        // even, padded by 10 and centred on x 150. For example, a widest string of 97 px gives 98,
        // then 108, and panelX 96.
        while (true) {
            index--;
            if (index >= 0) {
                int width = super.font.stringWidth(texts[index]);
                if (width > panelWidth) {
                    panelWidth = width;
                }
            } else {
                break;
            }
        }
        if ((panelWidth & 1) > 0) {
            panelWidth++;
        }
        panelWidth += 10;
        panelX = 150 - (panelWidth >> 1);
    }

    /**
     * Called by changeState after its per-state setup, and by tick when the exit slide on screen
     * 11 finishes.
     */
    public abstract void onStateChange(int state);

    /**
     * Called from the intro on screen 10 with state 0 and delay 20 when no challenge slot is
     * active.
     */
    public abstract void scheduleState(int nextState, int delay);

    /**
     * Receives every action after onAction has handled the bar reset, including action 4 from the
     * finished bar sequence.
     */
    public abstract void onInput(int action, int value);
}
