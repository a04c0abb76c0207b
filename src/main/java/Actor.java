/*
 * Animates one on-screen figure standing on a per-stage platform image, using two frame channels
 * for its left and right sprite layers plus an optional overlay effect. load must run first to
 * fill the shared static sprites and platform images. setStage then picks the sprite pair and
 * animation variant, and playSequence assigns frame sequences to the channels by action number.
 * update advances the channels once per tick and chains timed actions into action 5, and paint
 * draws the platform and then the sprites. Chosen sprites, channels and the pause flag belong to
 * each instance, while all graphics are static and shared.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor implements ConstantTables {

    /**
     * First sprite index for each stage in the shared sprites array; a stage draws that index and
     * the next one, and actions 7 to 9 use the one after. Stage 2, for example, starts at 5 and
     * draws sprites 5 and 6.
     */
    private static final int[]   spriteStarts  = { 0, 3, 5, 7, 9, 11, 13 };
    /**
     * Row chosen in every per-variant sequence table below for each stage; stages 2 to 6 share
     * variant 2.
     */
    private static final int[]   stageVariants  = { 0, 1, 2, 2, 2, 2, 2 };
    private static final byte[]  idleFrames   = { 2 };
    private static final byte[][] frameSeqA    = { {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}
    };
    private static final byte[][] frameSeqB    = { {0, 1, 0, 2}, {0, 1, 2, 3}, {0, 1, 2, 1}
    };
    private static final byte[][] downSeq      = { {5}, {5}, {4}
    };
    private static final byte[][] upSeq        = { {4}, {4}, {5}
    };
    private static final byte[][] waitSeq      = { {}, {}, {6,6} };
    private static final byte[][] leftSeq      = { {3,5,6,0}, {5,6,7,8,7,6}, {3,0,5,6,5,0} };
    private static final byte[][] rightSeq     = { {4,5,6,0}, {4,6,7,8,7,6}, {4,0,5,6,5,0} };
    private static final byte[]  seqLeft      = { 0,1,2 };
    private static final byte[]  seqMiddle    = { 3,4,5 };
    private static final byte[]  seqRight     = { 3,6,7 };
    private static final byte[]  seqAll       = { 0,1,2,3,4,5,6 };
    /**
     * Indexed by blinkFrame, which update cycles 0, 1, 0, 1; while paused the actor is hidden on
     * frame 0 and shown on frame 1.
     */
    private static final boolean[] blinkHidden  = { true, false };
    private static Sprite   overlaySprite  = null;
    /**
     * Filled by load from the avatar size and offset tables and shared by every Actor.
     */
    private static Sprite[] sprites      = new Sprite[15];
    private static Image[]  platformImages  = null;
    public  boolean         active       = false;
    /**
     * Holds the last timed action (3, 4 or 7) or -1; update watches 3 and 4 to chain into action
     * 5, and playSequence ignores action 3 while it is 7.
     */
    private int             state        = 0;
    private int             stage        = 0;
    private int             baseIndex    = 0;
    private int             variant      = 0;
    private Channel         leftChannel  = new Channel ();
    private Channel         rightChannel = new Channel();
    private Channel         overlayChannel  = new Channel();
    private Sprite          spriteLeft   = null;
    private Sprite          spriteRight  = null;
    /**
     * Set by action 1 and cleared by actions 6, 8 and 9 and by a negative stage; read through
     * isDone.
     */
    private boolean         done         = false;
    private boolean         paused       = false;
    private int             blinkFrame   = 0;

    /**
     * Selects the stage's sprite pair and variant, or with a negative stage clears both sprites
     * and channels, then starts the given action. A negative stage makes playSequence return at
     * once, so the step is ignored in that case.
     */
    public final void setStage( int newStage, int step ) {
        stage = newStage;

        if ( stage < 0 ) {
            spriteLeft  = null;
            spriteRight = null;
            leftChannel.resetSequence( null );
            rightChannel.resetSequence( null );
            done = false;
        } else {
            baseIndex   =   spriteStarts[ stage ];
            variant   =   stageVariants[ stage ];
            spriteLeft  = sprites[ baseIndex + 0 ];
            spriteRight = sprites[ baseIndex + 1 ];
        }

        playSequence( step, 0 );
        paused = false;
    }

    /**
     * Maps an action number to a sequence for the left channel (primary) and the right channel
     * (secondary). Tertiary names a sequence that, if the other channel is playing it, makes the
     * newly set channel copy that channel's position so both stay in step. A channel whose new
     * sequence is null or already playing is left untouched, so repeating an action does not
     * restart it.
     */
    public final void playSequence( int action, int dir ) {
        if ( stage < 0 ) {
            return;
        }

        byte[] primary   = null;
        byte[] secondary = null;
        byte[] tertiary  = null;
        // loopFlag goes to setSequence with each new sequence and loop to setRepeat; actions 7 to
        // 9 switch loopFlag to 1, and actions 3, 4, 8 and 9 set loop to 1.
        int         loopFlag  = 2;
        int         loop      = 0;

        switch ( action ) {
            case 0:
                secondary = frameSeqB[ variant ];
                tertiary  = frameSeqA[ variant ];

                break;

            case 1:
                primary   = frameSeqA[ variant ];
                secondary = frameSeqB[ variant ];
                overlayChannel.resetSequence( null );
                done   = true;
                state = -1;

                break;

            case 2:
                if ( dir < 0 ) {
                    secondary = leftSeq[ variant ];
                } else {
                    secondary = rightSeq[ variant ];
                }

                break;

            case 3:
                // Ignored while action 7's single-sprite sequence is in progress.
                if ( state == 7 ) {
                    return;
                }

                if ( dir < 0 ) {
                    primary = downSeq[ variant ];
                } else {
                    primary = upSeq[ variant ];
                }

                loop     = 1;
                state = 3;

                break;

            case 4:
                primary = waitSeq[ variant ];
                loop      = 1;
                state = 4;

                break;

            case 5:
                primary  = frameSeqA[ variant ];
                tertiary = frameSeqB[ variant ];
                state = -1;

                break;

            case 6:
                primary   = idleFrames;
                secondary = idleFrames;
                done   = false;

                break;

            case 7:
                // Actions 7 to 9 replace the sprite pair with the stage's third sprite alone and
                // drive only the left channel.
                spriteLeft  = sprites[ baseIndex + 2 ];
                spriteRight = null;
                primary     = seqLeft;
                loopFlag    = 1;
                state = 7;

                break;

            case 8:
                spriteLeft  = sprites[ baseIndex + 2 ];
                spriteRight = null;
                primary     = seqMiddle;
                loopFlag    = 1;
                loop      = 1;
                done     = false;
                state = -1;

                break;

            case 9:
                spriteLeft  = sprites[ baseIndex + 2 ];
                spriteRight = null;
                primary     = seqRight;
                loopFlag    = 1;
                loop      = 1;
                done     = false;
                state = -1;

                break;
        }

        // Keep the two channels in step when one switches to the other's sequence
        if ( primary != null && primary != leftChannel.sequence ) {
            leftChannel.setSequence( primary, loopFlag );
            leftChannel.setRepeat( loop );

            if ( rightChannel.sequence == tertiary ) {
                leftChannel.copyFrom( rightChannel );
            }
        }

        if ( secondary != null && secondary != rightChannel.sequence ) {
            rightChannel.setSequence( secondary, loopFlag );
            rightChannel.setRepeat( loop );

            if ( leftChannel.sequence == tertiary ) {
                rightChannel.copyFrom( leftChannel );
            }
        }

        // Forces the left channel's repeat to 1 even when its sequence was already playing and so
        // was not set above.
        if ( action == 7 ) {
            leftChannel.repeat = 1;
        }
    }

    /**
     * Restarts the overlay over all seven overlay frames; update clears active once the overlay
     * channel reports ended.
     */
    public final void startOverlay() {
        overlayChannel.resetSequence( seqAll );
        overlayChannel.setRepeat( 1 );
        active = true;
        paused = false;
    }

    public final void update() {
        leftChannel.advance();
        rightChannel.advance();

        if ( active ) {
            overlayChannel.advance();
            if ( overlayChannel.ended ) {
                active = false;
            }
        }

        // Once the sequence started by action 3 or 4 ends, switch to action 5, which sets state to
        // -1 so this fires only once.
        switch ( state ) {
            case 3:
            case 4:
                if ( leftChannel.ended ) {
                    playSequence( 5, 0 );
                }

                break;
        }

        if ( ++blinkFrame >= blinkHidden.length ) {
            blinkFrame = 0;
        }
    }

    /**
     * Resetting blinkFrame only on entering pause makes the blink begin on a hidden frame; only
     * setStage and startOverlay clear paused.
     */
    public final void pause() {
        if ( !paused ) {
            blinkFrame = 0;
        }

        paused = true;
    }

    public final boolean isDone() {
        return done;
    }

    /**
     * Treats (x, y) as the actor's anchor point; the platform image is placed back from it by the
     * stage's platform offsets, and the clip set for it stays in force for the sprites drawn
     * afterwards.
     */
    public final void paint( Graphics graphics, int x, int y ) {
        if ( stage >= 0 ) {
            int ox = x - ConstantTables.PLATFORM_OFFSETS_X[ stage ];
            int oy = y - ConstantTables.PLATFORM_OFFSETS_Y[ stage ];
            Image image = platformImages[ stage ];
            graphics.setClip( ox, oy, image.getWidth(), image.getHeight() );
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage( image, ox, oy, 20 );
        }

        // While paused, skip drawing on alternate frames to blink
        if ( paused && blinkHidden[ blinkFrame ] ) {
            return;
        }

        // Right layer first, so the left layer and then the overlay appear above it.
        if ( spriteRight != null ) {
            spriteRight.draw( graphics, x, y, rightChannel.frame );
        }

        if ( spriteLeft != null ) {
            spriteLeft.draw( graphics, x, y, leftChannel.frame );
        }

        if ( active ) {
            overlaySprite.draw( graphics, x, y, overlayChannel.frame );
        }
    }

    /**
     * Must run before any Actor is drawn: reads the overlay animation, then fifteen avatar
     * animations, then seven platform images, in that order from the game screen's stream. Offsets
     * are stored negated so each sprite is drawn up and left of the anchor point.
     */
    public static void load( GameScreen3 gameScreen ) throws IOException {
        overlaySprite = gameScreen.readAnimation( 64, 64 );
        overlaySprite.offsetX = -32;
        overlaySprite.offsetY = -20;

        for( int i = 0; i < 15; i++ ) {
            sprites[ i ] = gameScreen.readAnimation( ConstantTables.AVATAR_WIDTHS[ i ], ConstantTables.AVATAR_HEIGHTS[ i ] );
            sprites[ i ].offsetX = -ConstantTables.AVATAR_OFFSETS_X[ i ];
            sprites[ i ].offsetY = -ConstantTables.AVATAR_OFFSETS_Y[ i ];
        }

        platformImages = new Image[ 7 ];

        for ( int i = 0; i < 7; i++ ) {
            platformImages[ i ] = gameScreen.readImage();
        }
    }

}
