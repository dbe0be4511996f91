/*
 * Creates the game canvas once, on the first startApp, shows it full screen and runs it on its own
 * thread. Static fields give other code the MIDlet, canvas and display. destroyApp saves through
 * SaveData unless Game.gameState is 25.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HarryMidlet extends MIDlet {
    public static HarryMidlet instance;
    public static Game gameCanvas = null;
    public static Display display;

    public HarryMidlet() {
        System.gc();
        instance = this;
    }

    @Override
    public void startApp() {
        // The null check keeps a resume after pauseApp from building a second canvas and a second
        // thread.
        if (gameCanvas == null) {
            gameCanvas = new Game(this);
            gameCanvas.setFullScreenMode(true);
            display = Display.getDisplay(this);
            display.setCurrent(gameCanvas);
            gameCanvas.setCommandListener(null);
            new Thread(gameCanvas).start();
        }
    }

    @Override
    public void pauseApp() {
        this.notifyPaused();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        if (Game.gameState != 25) {
            SaveData.saveToStore();
        }
        this.notifyDestroyed();
    }
}
