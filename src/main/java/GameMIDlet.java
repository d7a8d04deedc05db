/*
 * Entry point for the game. The first startApp wires the display and Resources.handler, builds the
 * canvas, loads texts, tiles and the two sprite sheets, and starts a fresh game. Later startApp
 * calls, such as after a pause, only show the same canvas again. handle is reached back through
 * Resources.handler.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the MIDlet the phone runs. It builds the game canvas, loads the global texts, the
 * tiles and the sprites, starts a new game, and ends the game when event type 20 hands it -7.
 */
public class GameMIDlet extends MIDlet implements EventHandler {
    private BattleCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            BattleCanvas.display = Display.getDisplay(this);
            Resources.handler = this;
            canvas = new BattleCanvas();
            canvas.levelId = 240;
            canvas.loadStrings();
            BattleCanvas.loadTileImages();
            try {
                BattleCanvas.heroImage = Image.createImage("/hero.png");
                BattleCanvas.peopleImage = Image.createImage("/people.png");
            } catch (IOException e) {
                // A missing sprite sheet stops the start, and only the exception's text is kept.
                throw new RuntimeException(e.toString());
            }
            // A new game starts both heroes at level 1; resetStats builds their stats from it.
            canvas.levels[0] = 1;
            canvas.levels[1] = 1;
            canvas.resetStats();
            canvas.resetView();
        }
        BattleCanvas.display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void handle(int code) {
        if (code == -7) {
            // notifyDestroyed does not call destroyApp, so it is called here first.
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
