/*
 * Shows a four-row menu on a black full-screen canvas and keeps the two fonts that every screen
 * draws with. Up and down move the yellow highlight and wrap at both ends. Fire, key 5 or -5 acts
 * on the highlighted row, while -7 and the first row hand the display back to canvas. The fonts
 * are a plain and a bold system face at SIZES[GameSettings.fontIndex]. The static block sets them
 * when the class loads, and applyFontIndex has to run again after every change of fontIndex, as
 * the font row and a load do.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu that the left soft key opens from the map: back to the game, save, load and the font
 * size; -7 also goes back. It holds the fonts every screen draws with, whose size
 * GameSettings.fontIndex picks.
 */
public class Fonts extends Canvas {
    /**
     * Indexed by GameSettings.fontIndex, which must stay in 0 to 2; the font row only cycles it
     * within that range.
     */
    private static final int[] SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    private static final String[] SIZE_NAMES = {"\u5c0f", "\u4e2d", "\u5927"};
    public static Font font;
    public static Font text;
    public BattleCanvas canvas;
    private int selected;
    /**
     * Drawn under the rows on every paint; save and load write their outcome here.
     */
    String status;

    static {
        applyFontIndex();
    }

    public static void applyFontIndex() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, SIZES[GameSettings.fontIndex]);
        text = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, SIZES[GameSettings.fontIndex]);
    }

    public void init() {
        setFullScreenMode(true);
        selected = 0;
        status = "";
    }

    private String[] items() {
        return new String[] {"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6",
                "\u5b57\u4f53: " + SIZE_NAMES[GameSettings.fontIndex]};
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        String[] items = items();
        // Rows start at y 60 and are one font height plus 6 apart: with a 14-pixel font the rows
        // sit at 60, 80, 100 and 120, and the status at 60 + 4 * 20 + 10 = 150.
        int lineHeight = font.getHeight() + 6;
        for (int i = 0; i < items.length; i++) {
            g.setColor(i == selected ? 0xffff00 : 0xffffff);
            g.drawString(items[i], getWidth() / 2, 60 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        g.drawString(status, getWidth() / 2, 60 + items.length * lineHeight + 10, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int key) {
        int action = getGameAction(key);
        if (key == -7) {
            back();
        } else if (action == UP) {
            // Adding 3 modulo 4 steps up one row and wraps from row 0 to row 3; the 4 is the row
            // count.
            selected = (selected + 3) % 4;
        } else if (action == DOWN) {
            selected = (selected + 1) % 4;
        } else if (key == -5 || key == KEY_NUM5 || action == FIRE) {
            choose();
        }
        repaint();
    }

    private void choose() {
        if (selected == 0) {
            back();
        } else if (selected == 1) {
            status = canvas.saveGame() ? "\u4fdd\u5b58\u6210\u529f" : "\u4fdd\u5b58\u5931\u8d25";
        } else if (selected == 2) {
            // The queue is cleared before the load is tried, so it is cleared even when loading
            // fails.
            canvas.clearQueue();
            if (!canvas.loadGame()) {
                status = "\u8bfb\u53d6\u5931\u8d25";
                return;
            }
            // selectLevel puts the hero at the level's entry, so the saved place and view are
            // put back after it.
            int x = BattleCanvas.heroX;
            int y = BattleCanvas.heroY;
            short f = BattleCanvas.facing;
            short cx = BattleCanvas.cameraX;
            short cy = BattleCanvas.cameraY;
            canvas.selectLevel(canvas.entranceId, canvas.levelId);
            BattleCanvas.heroX = x;
            BattleCanvas.heroY = y;
            BattleCanvas.facing = f;
            BattleCanvas.cameraX = cx;
            BattleCanvas.cameraY = cy;
            // The loaded settings may hold another fontIndex, so the fonts are rebuilt from it.
            applyFontIndex();
            back();
        } else {
            GameSettings.fontIndex = (GameSettings.fontIndex + 1) % SIZES.length;
            applyFontIndex();
        }
    }

    private void back() {
        BattleCanvas.display.setCurrent(canvas);
    }
}
