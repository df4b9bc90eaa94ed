/*
 * Follows start-up through the screens the game reports as menus 0, 1, 7, 2 and 3; the left soft
 * key at menu 1 turns sound on, and FIRE after 25 frames leads to menu 3 at state 1.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoSoundPromptLoadingPressAnyKeyMainMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals(0, phone.menu());
        phone.untilMenu(1);
        phone.press(Phone.SOFT_LEFT);
        phone.untilMenu(7);
        phone.untilMenu(2);
        assertTrue(((Boolean) phone.get("demo.GameScreen", "soundEnabled")).booleanValue());
        phone.frames(25);
        phone.press(Phone.FIRE);
        phone.untilMenuIdle(3);
        assertEquals(1, phone.state());
    }
}
