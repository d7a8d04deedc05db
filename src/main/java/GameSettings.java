/**
 * Settings that the save game stores with the progress.
 */
public class GameSettings {
    /**
     * The font size picked on the menu: 0 small, 1 medium, 2 large.
     */
    public static int fontIndex;
}
