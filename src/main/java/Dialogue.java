/*
 * Runs cutscenes: up to eight Dialogue instances interpret a scene's short[] bytecode, each
 * moving, blinking and layering one frame image inside a 176 by 132 window, while the static side
 * plays a script of text lines with a sliding speaker portrait. loadPortraits must run first to
 * keep the screen; then begin selects the script and scene, readFrames loads scene images and
 * start shows the first line. After that update is called each tick, render draws, and nextLine
 * advances on player input. The two halves meet through shared static state: runners read maxLine
 * and waiting to keep pace with the text, and while one runner holds focus the text stops
 * revealing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialogue implements ConstantTables {

    /**
     * Per-update portrait shift in pixels; the 0 entry is replaced by the width minus 34, so the
     * five steps add up to the full width. For a 100-pixel portrait: 5 + 12 + 66 + 12 + 5 = 100.
     */
    private static final int[]             slideSteps      = { 5, 12, 0, 12, 5 };
    public static       Font        font            = null;
    /**
     * Four bytes per entry: script id, portrait index, line number and index into lines.
     */
    public static       byte[]            script          = null;
    public static       String[]          lines           = null;
    public static       int               currentScript   = 0;
    private static       GameScreen3        screen          = null;
    private static       Image[]           portraits       = new Image[ 5 ];
    /**
     * Highest line number loaded so far for the current script; opcode 8 waits until it reaches
     * its argument.
     */
    private static       int               maxLine         = 0;
    /**
     * Runner currently holding the text back; while non-null, update neither slides a portrait in
     * nor reveals text.
     */
    private static       Dialogue          focus           = null;
    private static       boolean	       finished        = false;
    private static       boolean           active          = false;
    private static       boolean           textDone        = false;
    private static       int               scriptPos       = 0;
    /**
     * True when no further line of the current script is available; opcodes 9 and 11 test it.
     */
    private static       boolean           waiting         = false;
    /**
     * Filled by layoutText; render reads it from index 2 in groups of width, y, start offset and
     * character count, stopping at a negative width.
     */
    private static       int[]             lineLayout      = new int[64];
    /**
     * -1 means no portrait is shown.
     */
    private static       int               shownPortrait   = 0;
    private static       int               nextPortrait    = 0;
    /**
     * Characters of lineText revealed so far; -1 hides the text until the reveal starts.
     */
    private static       int               shownChars      = 0;
    private static       String            lineText        = null;
    private static       Image             portrait        = null;
    private static       int               portraitX       = 0;
    private static       int               slideFrame      = 0;
    /**
     * 1 while sliding in, -1 while sliding out, 0 when still.
     */
    private static       int               portraitSlide   = 0;
    private static       boolean           scenesEnded     = false;
    private static       int               runnerCount     = 0;
    private static       Dialogue[]        runners         = new Dialogue[ 8 ];
    private static       int               frameCount      = 0;
    private static       Image[]           frameImages     = new Image[ 8 ];
    private static       int[]             frameAnchors    = new int[ 8 ];
    /**
     * Index woken by opcode 10 during the current step, or -1.
     */
    private static       int               wokenRunner     = 0;
    private              int               frame           = 0;
    private              short[]           code            = null;
    /**
     * Loop counters for opcode 11, indexed by instruction number, so counted loops must sit within
     * the first 24 instructions.
     */
    private              int[]             repeats         = new int[ 24 ];
    /**
     * Index of the current three-short instruction, kept alongside position.
     */
    private              int               instruction     = 0;
    private              int               position        = 0;
    private              boolean           ended           = false;
    private              int               penX            = 0;
    private              int               penY            = 0;
    private              int               layer           = 0;
    private              boolean           visible         = false;
    private              int               delay           = 0;
    private              boolean           woken           = false;
    private              int               blinkDelay      = 0;
    private              int               blinkCount      = 0;


    /**
     * Rewinds a runner for new code: frame -1 and visible false keep it undrawn until its code
     * sets them, and every loop counter is cleared.
     */
    private void resetState( int index, short[] newCode ) {
        code       = newCode;
        frame      = -1;
        delay      = 0;
        layer      = 0;
        penY       = 0;
        penX       = 0;
        woken      = false;
        visible    = false;
        blinkCount = 0;
        blinkDelay = 0;
        position   = 0;
        instruction = 0;
        ended      = false;

        int i = 24;
        while ( --i >= 0 ) {
            repeats[ i ] = 0;
        }
    }

    // Runs three-short instructions (opcode, arg1, arg2) until one yields or blocks
    private void step() {

        if ( ended ) {
            return;
        }

        // A delay counts down one per step; the step that brings it to zero goes on to run.
        if ( delay > 0 ) {
            delay--;
        }

        if ( delay > 0 ) {
            return;
        }

        // Accelerating blink set by opcode 5: each hidden phase lasts blinkDelay steps, and
        // blinkDelay shrinks by one each time the image reappears. With a1 = 2 the runner hides
        // for 2 steps, shows, hides for 1 step, shows, then moves on to blinkCount.
        if ( blinkDelay > 0 ) {
            visible = !visible;
            if ( !visible ) {
                delay = blinkDelay;
                return;
            }
            blinkDelay--;
            return;
        }

        // Then blinkCount plain toggles, one per step, each counted on the return to visible.
        if ( blinkCount > 0 ) {
            visible = !visible;
            if ( visible ) {
                blinkCount--;
            }
            return;
        }

        // Running off the end ends the runner for good and releases focus; the loop below then
        // does nothing.
        if ( position >= code.length ) {
            ended = true;

            if ( focus == this ) {
                focus = null;
            }
        }


        while ( position < code.length ) {
        
            short op = code[ position++ ];
            short a1 = code[ position++ ];
            short a2 = code[ position++ ];
            boolean blocked = false;
            boolean yields = false;

            switch ( op ) {
                case 0:
                    visible = ( a1 > 0 );
                    layer = a2;

                    break;

                case 1:
                    layer = a2;

                    break;

                case 2:
                    penX = a1;
                    penY = a2;

                    break;

                // Moves the pen and yields, so a run of these gives one step of motion per update.
                case 3:
                    penX += a1;
                    penY += a2;
                    yields  = true;

                    break;

                case 4:
                    frameAnchors[ a1 ] = a2;

                    break;

                case 5:
                    blinkDelay  = a1;
                    blinkCount = a2;
                    visible      = true;
                    yields       = true;

                    break;

                // Waits until another runner wakes this one with opcode 10; the wake flag is
                // consumed.
                case 6:
                    blocked = !woken;

                    woken = false;

                    break;

                case 7:
                    // Waits a1 steps plus GameScreen.randomInt(a2) more.
                    delay = a1 + GameScreen.randomInt( a2 );
                    yields  = true;

                    break;

                // Waits until the text has loaded line number a1, then takes focus so the text
                // pauses for this runner; while waiting it gives focus up.
                case 8:
                    if ( a1 > maxLine ) {
                        blocked = true;

                        if ( this == focus ) {
                            focus = null;
                        }
                    } else {
                        focus = this;
                    }

                    break;

                case 9:
                    // Waits until the current script has no more lines.
                    blocked = !waiting;

                    break;

                case 10:
                    // Recorded so update can step the woken runner again within this same tick.
                    runners[ a1 ].woken = true;
                    wokenRunner          = a1;

                    break;

                case 11:
                    // Jumps to instruction a1. With a2 > 0 it is a counted loop: the first pass
                    // stores a2 and jumps, later passes decrement and jump while the count stays
                    // above zero, so a2 = 3 jumps three times, then falls through with the counter
                    // back at 0 for reuse. With a2 <= 0 it loops for as long as more script lines
                    // remain.
                    boolean take = true;
                    int         top  = repeats[ instruction ];

                    if ( a2 > 0 ) {
                        if ( top == 0 ) {
                            repeats[ instruction ] = a2;
                        } else {
                            take = ( --repeats[ instruction ] > 0 );
                        }
                    } else {
                        take = !waiting;
                    }

                    if ( take ) {
                        // a1 - 1 because instruction is incremented after the switch.
                        instruction = a1 - 1;
                        position = a1 * 3;
                    }

                    break;

                case 12:
                    frame = a1;

                    break;

                case 13:
                    focus = this;

                    break;

                case 14:
                    if ( this == focus ) {
                        focus = null;
                    }

                    break;
            }

            // A blocked instruction is retried on the next step
            if ( blocked ) {
                position -= 3;
            } else {
                instruction++;
            }

            if ( blocked ) {
                return;
            }

            if ( yields ) {
                return;
            }
        }
    }

    /**
     * Draws the frame image at the pen, offset by the window origin (72, 16) that render clips to;
     * frame 0 is treated as a backdrop and first blacks out the area.
     */
    private void drawSelf( Graphics graphics ) {

        if ( !visible || frame < 0 ) {
            return;
        }

        int    x = penX + 72;
        int    y = penY + 16;
        Image image = frameImages[ frame ];
        int    anchor = frameAnchors[ frame ];

        if ( frame == 0 ) {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 500, 500 );
        }

        graphics.drawImage( image, x, y, anchor );
    }

    /**
     * With scriptPos at -1 from begin, the scan for the first line starts at entry 0.
     */
    public static void start() {
        loadNextLine();
    }

    // Moves to the next four-byte script entry that belongs to the current script
    private static void loadNextLine() {
        // Assume there is no line until one of the current script is found.
        waiting = true;
        textDone = false;
        // startPos < 0 marks the first call after begin, which may skip other scripts' entries;
        // later calls stop at the first entry of another script, so a script's entries must be
        // contiguous.
        int startPos = scriptPos;

        do {
            if ( scriptPos < 0 ) {
                scriptPos = 0;
            } else {
                scriptPos += 4;
            }

            if ( scriptPos >= script.length ) {
                break;
            }

            byte scriptId = script[ scriptPos + 0 ];

            if ( startPos >= 0 && currentScript != scriptId ) {
                break;
            }

            if ( currentScript == scriptId ) {
                waiting = false;
                break;
            }
        } while ( true );

        // No line found: on the first call there is nothing to say and the dialogue box turns off;
        // otherwise nextPortrait -1 sends the portrait off and the text is cleared.
        if ( waiting ) {
            if ( startPos < 0 ) {
                active = false;
                return;
            }

            nextPortrait = -1;
            lineText = null;
        } else {
            // Masked to read the byte as 0 to 255.
            int lineIndex = script[ scriptPos + 3 ] & 0xFF;
            nextPortrait = script[ scriptPos + 1 ];
            lineText = lines[ lineIndex ];
            // Breaks the line into lineLayout for a 230-pixel width.
            screen.layoutText( lineText, 230, lineLayout );
            byte lineNumber;

            if ( ( lineNumber = script[ scriptPos + 2 ] ) > maxLine ) {
                maxLine = lineNumber;
            }
        }

        shownChars = -1;

        // A new portrait slides in directly if none is shown, else the old one slides out first
        if ( nextPortrait != shownPortrait ) {
            slideFrame = 0;

            if ( shownPortrait < 0 ) {
                shownPortrait = nextPortrait;
                portrait = portraits[ shownPortrait ];
                portraitX = -portrait.getWidth();
                portraitSlide = 1;
                return;
            }

            portraitSlide = -1;
        }
    }

    public static boolean isTextDone() {
        return textDone;
    }

    /**
     * Ignored until the reveal has started; a call while text is still appearing shows all of it,
     * and a call once it is fully shown loads the next line.
     */
    public static void nextLine() {

        if ( !textDone ) {
            return;
        }

        boolean revealing = ( shownChars < lineText.length() );
        shownChars = lineText.length();

        if ( !revealing ) {
            loadNextLine();
        }

    }

    public static boolean isActive() {
        return active;
    }

    public static void finish() {
	portraitSlide = 0;
	finished  = true;
    }

    /**
     * True once finish was called, or when the script has run out of lines, the portrait has
     * stopped moving and every runner has ended.
     */
    public static boolean isIdle() {
        return ( finished || ( waiting && portraitSlide == 0 && scenesEnded ) );
    }

    /**
     * Steps every runner, then moves the portrait and reveals text. A slide-out runs even while a
     * runner holds focus, but sliding in and revealing text wait for focus to be released.
     */
    public static void update() {
        scenesEnded = true;
        wokenRunner    = -1;

        for ( int index = 0; index < runnerCount; index++ ) {
            Dialogue dialogue = runners[ index ];
            dialogue.step();

            // If the runner just stepped woke one earlier in the list, that one already had its
            // step this tick, so it is stepped again to react at once; later runners step in the
            // loop anyway.
            if ( wokenRunner >= 0 ) {
                if ( wokenRunner < index ) {
                    runners[ wokenRunner ].step();
                }

                wokenRunner = -1;
            }

            scenesEnded = ( scenesEnded && runners[ index ].ended );
        }

        if ( !active ) {
            return;
        }

        if ( portraitSlide < 0 ) {

            // Fully off screen: load the next portrait to slide in, or stop if there is none.
            if ( -portraitX >= portrait.getWidth() ) {
                shownPortrait = nextPortrait;

                if ( nextPortrait < 0 ) {
                    portrait = null;
                    portraitSlide = 0;
                } else {
                    portrait = portraits[ shownPortrait ];
                    portraitX   = -portrait.getWidth();
                    slideFrame   = 0;
                    portraitSlide = 1;
                }
            } else {
                int shift;

                if ( ( shift = slideSteps[ slideFrame++ ] ) == 0 ) {
                    shift = portrait.getWidth() - 34;
                }

                portraitX -= shift;
            }
        }

        if ( focus != null ) {
            return;
        }

        if ( portraitSlide > 0 ) {
            int shift;

            if ( ( shift = slideSteps[ slideFrame++ ] ) == 0 ) {
                shift = portrait.getWidth() - 34;
            }

            portraitX += shift;

            // The slide steps sum to the width, so starting from -width the portrait lands exactly
            // on 0.
            if ( portraitX == 0 ) {
                portraitSlide = 0;
            }
        }

        // Reveal the text one non-space character per update
        if ( portraitSlide == 0 && !waiting ) {
            textDone = true;

            if ( shownChars < lineText.length() ) {
                // One character per update, plus one more for each space reached, so spaces take
                // no time of their own. For "a b" the shown count goes 0, 2, then 3.
                for ( int count = 1; count > 0; --count ) {
                    shownChars++;

                    if ( shownChars >= lineText.length() ) {
                        return;
                    }

                    if ( lineText.charAt( shownChars ) == ' ' ) {
                        count++;
                    }
                }
            }
        }
    }

    /**
     * Clears the screen, draws runners in the scene window by layer, then draws the portrait and
     * the revealed part of the line.
     */
    public static void render( Graphics graphics ) {
        graphics.setColor( 0xFF000000 );
        graphics.fillRect( 0, 0, 320, 240 );
        graphics.setClip( 72, 16, 176, 132 );

        // Layers run from 7 down to 0, so lower numbers are drawn last and end up on top; within a
        // layer, higher runner indices are drawn first.
        int layerIndex = 8;
        while ( --layerIndex >= 0 ) {
            int n = runnerCount;

            while ( --n >= 0 ) {
                Dialogue dialogue;

                if ( ( dialogue = runners[ n ] ).layer == layerIndex ) {
                    dialogue.drawSelf( graphics );
                }
            }
        }

        if ( !active ) {
            return;
        }

        graphics.setClip( 0, 0, 320, 240 );

        if ( portrait != null ) {
            // The portrait sits on the bottom edge of the 240-pixel screen.
            int portraitY = 240 - portrait.getHeight();
            graphics.drawImage( portrait, portraitX, portraitY, 20 );
        }

        if ( shownChars < 0 ) {
            return;
        }

        int entry = 2;
        int count;

        // Each layout line draws up to its character count from its start offset, taken from the
        // revealed total, so a partly revealed line is cut off mid-line.
        for ( int remaining = shownChars; remaining > 0; remaining -= count )
        {
            if ( entry <= 0 ) {
                entry = 2;
            }

            int scroll = 0;

            // With more than four lines, the text moves up by the layout value at index 8 for each
            // extra line.
            if ( GameScreen.lineCount > 4 ) {
                int extra = GameScreen.lineCount - 4;
                scroll = -( lineLayout[ 8 ] * extra );
            }

            int width = lineLayout[ entry++ ];
            int drawY = scroll + ( lineLayout[ entry++ ] + 163 );

            if ( width < 0 ) {
                return;
            }

            int start = lineLayout[ entry++ ];

            if ( ( count = lineLayout[ entry++ ] ) > remaining ) {
                count = remaining;
            }

            font.drawSegment( graphics, lineText, start, count, 84, drawY, 20 );
        }
    }

    public static void loadPortraits( GameScreen3 gameScreen )
    throws IOException {
        screen = gameScreen;

        for ( int i = 0; i < 5; i++ ) {
            portraits[ i ] = screen.readImage();
        }

    }

    /**
     * Resets all dialogue state for a script and scene; no line is shown until start.
     * shownPortrait -1 makes the first portrait slide straight in. A negative scene index runs the
     * text with no runners; otherwise each of the scene's scripts goes to one runner, and runners
     * has eight slots.
     */
    public static void begin( int scriptSelect, int sceneIndex ) {
        currentScript = scriptSelect;
        maxLine = 0;
        scriptPos = -1;
        active = true;
        waiting = false;
        scenesEnded = false;
	finished = false;
	focus = null;
        shownPortrait = -1;
        runnerCount = 0;
        frameCount  = 0;

        if ( sceneIndex < 0 ) {
            return;
        }

        short[][] scripts = ConstantTables.SCRIPTS[ sceneIndex ];

        for ( int i = 0; i < scripts.length; i++ ) {
            runners[ i ].resetState( i, scripts[ i ] );
        }

        runnerCount = scripts.length;
    }

    /**
     * Appends images after those read since begin, each anchored top-left (20) until opcode 4
     * changes it; frameImages holds eight.
     */
    public static void readFrames( int count )
    throws IOException {

        for ( int i = 0; i < count; i++ ) {
            frameImages[frameCount] = screen.readImage();
            frameAnchors[frameCount++] = 20;
        }

    }

    /**
     * Drops the frame images so their memory can be reclaimed, then requests collection.
     */
    public static void release() {

        for ( int i = 8; --i >= 0; ) {
            frameImages[ i ] = null;
        }

        GameScreen.collectGarbage();
    }

    static {
        // The eight runner objects are created once and reused by every scene.
        int index = 8;

        while ( --index >= 0 ) {
            runners[ index ] = new Dialogue();
        }

    }

}
