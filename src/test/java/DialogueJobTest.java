/*
 * Walks to the villager, opens his dialogue with fire and pages it with key 5. Byte 12 of the
 * shown box is the page, first 1 and then 2, and the box is gone after the second page. The party
 * stays at one until the companion's event runs, and then it is two.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.imageio.ImageIO;

import org.junit.Test;

public class DialogueJobTest {
    // The villager talks in a text box with his portrait over two pages that fire turns; the
    // companion's joining text makes the party two.
    @Test
    public void talksOverTwoPagesAndTheCompanionJoins() throws Exception {
        BattleCanvas game = GameDriver.startAndSkipOpening();
        // The random battle on the way must not end the walk.
        game.maxHp[0] = 200;
        game.currentHp[0] = 200;
        GameDriver.walk(GameDriver.UP, 8);
        GameDriver.walk(GameDriver.LEFT, 2);
        GameDriver.walk(GameDriver.UP, 11);
        GameDriver.walk(GameDriver.LEFT, 2);
        GameDriver.walk(GameDriver.UP, 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(1);
        byte[] dialogue = GameDriver.top();
        assertEquals(2, dialogue[4]);
        assertEquals(1, dialogue[12]);
        // Pixel (13, 30) of people.png must appear at screen (21, 286), since the sprite is drawn
        // from (8, 256); & 0xffffff drops the alpha so that only the colour is compared.
        int villager = ImageIO.read(GameDriver.class.getResource("/people.png")).getRGB(13, 30) & 0xffffff;
        assertEquals(villager, GameDriver.screenPixel(8 + 13, 256 + 30));
        GameDriver.press(53);
        assertEquals(2, dialogue[12]);
        GameDriver.press(53);
        assertNull(GameDriver.top());
        assertEquals(1, BattleCanvas.partySize);
        GameDriver.walk(GameDriver.RIGHT, 6);
        GameDriver.walk(GameDriver.DOWN, 1);
        GameDriver.walk(GameDriver.UP, 1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.settle();
        assertEquals(2, BattleCanvas.partySize);
    }
}
