/*
 * MIDlet entry point that creates the game screen on the display, shows it and starts its thread
 * when started, and ends the game when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

    public Display        display        = null;

    private GameScreen3        gameScreen     = null;
  
 
		
    public Main() {
        display        = Display.getDisplay( this );
        gameScreen     = new GameScreen3( this, display );
    }

    public final void startApp () {
        display.setCurrent( gameScreen );
        gameScreen.startThread();
    }

    public final void pauseApp() {
    }

    public final void destroyApp( boolean unconditional ) {
        gameScreen.exitGame();
    }
    
    static {
        System.gc();
    }

}
