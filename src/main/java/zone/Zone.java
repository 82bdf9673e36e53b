package zone;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Zone extends MIDlet {
    public static Zone instance;
    public static ZoneGameCanvas zoneGameCanvas;
    public static TitleScreen titleScreen;
    public static SoundPlayer soundPlayer;
    public static GameScreen gameScreen;
  
    // Конструктор
    public Zone() {
        instance = this;
    }

    // Методы MIDLet...
    public void startApp() {
        // On a resume after pauseApp the display still shows this run's screen and game
        if (Display.getDisplay(this).getCurrent() != null)
            return;
        // название игры
        titleScreen = new TitleScreen();
        System.gc();
        Display.getDisplay(this).setCurrent(titleScreen);
        titleScreen.showingSplash = true;
        titleScreen.repaint();
        titleScreen.serviceRepaints();

        // Blocks startApp for three seconds so the splash stays up before the remaining screens
        // are built.
        ZoneGameCanvas.delay(3000);

        // заставка больше не нужна
        titleScreen.showingSplash = false;
        titleScreen.splashImage = null;

        // The title menu draws its selection marker from zoneGameCanvas.tileSheet, so this must
        // exist before the repaint below.
        zoneGameCanvas = new ZoneGameCanvas();
        soundPlayer = new SoundPlayer();
        gameScreen = new GameScreen();
        System.gc();
        titleScreen.repaint();
        titleScreen.serviceRepaints();
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) { }

    // Остальные методы
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
