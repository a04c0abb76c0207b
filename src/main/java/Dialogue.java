import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Dialogue implements ConstantTables {

    private static final int[]             shakeOffsets    = { 5, 12, 0, 12, 5 };
    public static       Font        renderer        = null;
    public static       byte[]            script          = null;
    public static       String[]          lines           = null;
    public static       int               currentScript   = 0;
    private static       GameScreen3        screen          = null;
    private static       Image[]           tickerImages    = new Image[ 5 ];
    private static       int               maxLine         = 0;
    private static       Dialogue          focus           = null;
    private static       boolean	       finished        = false;
    private static       boolean           active          = false;
    private static       boolean           textDone        = false;
    private static       int               scriptPos       = 0;
    private static       boolean           waiting         = false;
    private static       int[]             glyphBuf        = new int[64];
    private static       int               lastTicker      = 0;
    private static       int               tickerLine      = 0;
    private static       int               charCount       = 0;
    private static       String            tickerText      = null;
    private static       Image             tickerImage     = null;
    private static       int               tickerX         = 0;
    private static       int               tickerFrame     = 0;
    private static       int               tickerDir       = 0;
    private static       boolean           tickerRunning   = false;
    private static       int               instanceCount   = 0;
    private static       Dialogue[]        instances       = new Dialogue[ 8 ];
    private static       int               imageCount      = 0;
    private static       Image[]           frameImages     = new Image[ 8 ];
    private static       int[]             frameDelays     = new int[ 8 ];
    private static       int               jumpTarget      = 0;
    private              int               pc              = 0;
    private              short[]           code            = null;
    private              int[]             stack           = new int[ 24 ];
    private              int               sp              = 0;
    private              int               ip              = 0;
    private              boolean           ended           = false;
    private              int               penX            = 0;
    private              int               penY            = 0;
    private              int               layer           = 0;
    private              boolean           flag            = false;
    private              int               delay           = 0;
    private              boolean           pending         = false;
    private              int               loopCount       = 0;
    private              int               skipCount       = 0;


    private void resetState( int index, short[] newCode ) {
        code       = newCode;
        pc         = -1;
        delay      = 0;
        layer      = 0;
        penY       = 0;
        penX       = 0;
        pending    = false;
        flag       = false;
        skipCount  = 0;
        loopCount  = 0;
        ip         = 0;
        sp         = 0;
        ended      = false;

        int i = 24;
        while ( --i >= 0 ) {
            stack[ i ] = 0;
        }
    }

    // Runs three-short instructions (opcode, arg1, arg2) until one yields or blocks
    private void step() {

        if ( ended ) {
            return;
        }

        if ( delay > 0 ) {
            delay--;
        }

        if ( delay > 0 ) {
            return;
        }

        if ( loopCount > 0 ) {
            flag = !flag;
            if ( !flag ) {
                delay = loopCount;
                return;
            }
            loopCount--;
            return;
        }

        if ( skipCount > 0 ) {
            flag = !flag;
            if ( flag ) {
                skipCount--;
            }
            return;
        }

        if ( ip >= code.length ) {
            ended = true;

            if ( focus == this ) {
                focus = null;
            }
        }


        while ( ip < code.length ) {
        
            short op = code[ ip++ ];
            short a1 = code[ ip++ ];
            short a2 = code[ ip++ ];
            boolean stop = false;
            boolean jump = false;

            switch ( op ) {
                case 0:
                    flag = ( a1 > 0 );
                    layer = a2;

                    break;

                case 1:
                    layer = a2;

                    break;

                case 2:
                    penX = a1;
                    penY = a2;

                    break;

                case 3:
                    penX += a1;
                    penY += a2;
                    jump  = true;

                    break;

                case 4:
                    frameDelays[ a1 ] = a2;

                    break;

                case 5:
                    loopCount  = a1;
                    skipCount = a2;
                    flag      = true;
                    jump       = true;

                    break;

                case 6:
                    stop = !pending;

                    pending = false;

                    break;

                case 7:
                    delay = a1 + GameScreen.randomInt( a2 );
                    jump  = true;

                    break;

                case 8:
                    if ( a1 > maxLine ) {
                        stop = true;

                        if ( this == focus ) {
                            focus = null;
                        }
                    } else {
                        focus = this;
                    }

                    break;

                case 9:
                    stop = !waiting;

                    break;

                case 10:
                    instances[ a1 ].pending = true;
                    jumpTarget          = a1;

                    break;

                case 11:
                    boolean take = true;
                    int         top  = stack[ sp ];

                    if ( a2 > 0 ) {
                        if ( top == 0 ) {
                            stack[ sp ] = a2;
                        } else {
                            take = ( --stack[ sp ] > 0 );
                        }
                    } else {
                        take = !waiting;
                    }

                    if ( take ) {
                        sp = a1 - 1;
                        ip = a1 * 3;
                    }

                    break;

                case 12:
                    pc = a1;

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
            if ( stop ) {
                ip -= 3;
            } else {
                sp++;
            }

            if ( stop ) {
                return;
            }

            if ( jump ) {
                return;
            }
        }
    }

    private void drawSelf( Graphics graphics ) {

        if ( !flag || pc < 0 ) {
            return;
        }

        int    x = penX + 72;
        int    y = penY + 16;
        Image image = frameImages[ pc ];
        int    delayValue = frameDelays[ pc ];

        if ( pc == 0 ) {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 500, 500 );
        }

        graphics.drawImage( image, x, y, delayValue );
    }

    public static void start() {
        loadNextLine();
    }

    // Moves to the next four-byte script entry that belongs to the current script
    private static void loadNextLine() {
        waiting = true;
        textDone = false;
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

            byte key = script[ scriptPos + 0 ];

            if ( startPos >= 0 && currentScript != key ) {
                break;
            }

            if ( currentScript == key ) {
                waiting = false;
                break;
            }
        } while ( true );

        if ( waiting ) {
            if ( startPos < 0 ) {
                active = false;
                return;
            }

            tickerLine = -1;
            tickerText = null;
        } else {
            int lineIndex = script[ scriptPos + 3 ] & 0xFF;
            tickerLine = script[ scriptPos + 1 ];
            tickerText = lines[ lineIndex ];
            screen.layoutText( tickerText, 230, glyphBuf );
            byte maxValue;

            if ( ( maxValue = script[ scriptPos + 2 ] ) > maxLine ) {
                maxLine = maxValue;
            }
        }

        charCount = -1;

        // A new portrait slides in directly if none is shown, else the old one slides out first
        if ( tickerLine != lastTicker ) {
            tickerFrame = 0;

            if ( lastTicker < 0 ) {
                lastTicker = tickerLine;
                tickerImage = tickerImages[ lastTicker ];
                tickerX = -tickerImage.getWidth();
                tickerDir = 1;
                return;
            }

            tickerDir = -1;
        }
    }

    public static boolean isTextDone() {
        return textDone;
    }

    public static void tick() {

        if ( !textDone ) {
            return;
        }

        boolean before = ( charCount < tickerText.length() );
        charCount = tickerText.length();

        if ( !before ) {
            loadNextLine();
        }

    }

    public static boolean isActive() {
        return active;
    }

    public static void finish() {
	tickerDir = 0;
	finished  = true;
    }

    public static boolean isIdle() {
        return ( finished || ( waiting && tickerDir == 0 && tickerRunning ) );
    }

    public static void update() {
        tickerRunning = true;
        jumpTarget    = -1;

        for ( int index = 0; index < instanceCount; index++ ) {
            Dialogue dialogue = instances[ index ];
            dialogue.step();

            if ( jumpTarget >= 0 ) {
                if ( jumpTarget < index ) {
                    instances[ jumpTarget ].step();
                }

                jumpTarget = -1;
            }

            tickerRunning = ( tickerRunning && instances[ index ].ended );
        }

        if ( !active ) {
            return;
        }

        if ( tickerDir < 0 ) {

            if ( -tickerX >= tickerImage.getWidth() ) {
                lastTicker = tickerLine;

                if ( tickerLine < 0 ) {
                    tickerImage = null;
                    tickerDir = 0;
                } else {
                    tickerImage = tickerImages[ lastTicker ];
                    tickerX   = -tickerImage.getWidth();
                    tickerFrame   = 0;
                    tickerDir = 1;
                }
            } else {
                int shift;

                if ( ( shift = shakeOffsets[ tickerFrame++ ] ) == 0 ) {
                    shift = tickerImage.getWidth() - 34;
                }

                tickerX -= shift;
            }
        }

        if ( focus != null ) {
            return;
        }

        if ( tickerDir > 0 ) {
            int shift;

            if ( ( shift = shakeOffsets[ tickerFrame++ ] ) == 0 ) {
                shift = tickerImage.getWidth() - 34;
            }

            tickerX += shift;

            if ( tickerX == 0 ) {
                tickerDir = 0;
            }
        }

        // Reveal the text one non-space character per update
        if ( tickerDir == 0 && !waiting ) {
            textDone = true;

            if ( charCount < tickerText.length() ) {
                for ( int count = 1; count > 0; --count ) {
                    charCount++;

                    if ( charCount >= tickerText.length() ) {
                        return;
                    }

                    if ( tickerText.charAt( charCount ) == ' ' ) {
                        count++;
                    }
                }
            }
        }
    }

    public static void render( Graphics graphics ) {
        graphics.setColor( 0xFF000000 );
        graphics.fillRect( 0, 0, 320, 240 );
        graphics.setClip( 72, 16, 176, 132 );

        int layerIndex = 8;
        while ( --layerIndex >= 0 ) {
            int n = instanceCount;

            while ( --n >= 0 ) {
                Dialogue dialogue;

                if ( ( dialogue = instances[ n ] ).layer == layerIndex ) {
                    dialogue.drawSelf( graphics );
                }
            }
        }

        if ( !active ) {
            return;
        }

        graphics.setClip( 0, 0, 320, 240 );

        if ( tickerImage != null ) {
            int tickerY = 240 - tickerImage.getHeight();
            graphics.drawImage( tickerImage, tickerX, tickerY, 20 );
        }

        if ( charCount < 0 ) {
            return;
        }

        int idx = 2;
        int step;

        for ( int remaining = charCount; remaining > 0; remaining -= step )
        {
            if ( idx <= 0 ) {
                idx = 2;
            }

            int shake = 0;

            if ( GameScreen.lineCount > 4 ) {
                int extra = GameScreen.lineCount - 4;
                shake = -( glyphBuf[ 8 ] * extra );
            }

            int kind = glyphBuf[ idx++ ];
            int drawY = shake + ( glyphBuf[ idx++ ] + 163 );

            if ( kind < 0 ) {
                return;
            }

            int text = glyphBuf[ idx++ ];

            if ( ( step = glyphBuf[ idx++ ] ) > remaining ) {
                step = remaining;
            }

            renderer.drawSegment( graphics, tickerText, text, step, 84, drawY, 20 );
        }
    }

    public static void loadResources( GameScreen3 gameScreen )
    throws IOException {
        screen = gameScreen;

        for ( int i = 0; i < 5; i++ ) {
            tickerImages[ i ] = screen.readImage();
        }

    }

    public static void begin( int scriptSelect, int sceneIndex ) {
        currentScript = scriptSelect;
        maxLine = 0;
        scriptPos = -1;
        active = true;
        waiting = false;
        tickerRunning = false;
	finished = false;
	focus = null;
        lastTicker = -1;
        instanceCount = 0;
        imageCount  = 0;

        if ( sceneIndex < 0 ) {
            return;
        }

        short[][] scripts = ConstantTables.SCRIPTS[ sceneIndex ];

        for ( int i = 0; i < scripts.length; i++ ) {
            instances[ i ].resetState( i, scripts[ i ] );
        }

        instanceCount = scripts.length;
    }

    public static void readLines( int count )
    throws IOException {

        for ( int i = 0; i < count; i++ ) {
            frameImages[imageCount] = screen.readImage();
            frameDelays[imageCount++] = 20;
        }

    }

    public static void release() {

        for ( int i = 8; --i >= 0; ) {
            frameImages[ i ] = null;
        }

        GameScreen.collectGarbage();
    }

    static {
        int index = 8;

        while ( --index >= 0 ) {
            instances[ index ] = new Dialogue();
        }

    }

}
