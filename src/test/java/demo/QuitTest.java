/*
 * Drives the running game to each of its two exits and checks that the MIDlet is destroyed.
 * quitWith selects a menu item, presses and releases FIRE, then waits until MainMIDlet's static
 * instance field is null, which is how the tests detect destruction. The exit item first opens a
 * confirm menu with Back and Exit Game. The "more games" item also sends a platform request for
 * the URL placed in the JAD attribute URL_ECAP_GMG, which the emulator reports as message text.
 */
package demo;

import static demo.ConstantIds.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.jar.Manifest;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The two ways out of the game; each quits its MIDlet, so each test starts the game anew. */
public class QuitTest {
    /** Takes the item and waits until the MIDlet is destroyed. */
    private static void quitWith(final Phone phone, int item) throws Exception {
        MenuTest.select(phone, item);
        // A full press and release of FIRE is needed to take the selected item.
        MenuTest.key(phone, "keyPressed", Phone.FIRE);
        MenuTest.key(phone, "keyReleased", Phone.FIRE);
        phone.until("the MIDlet is destroyed", new Phone.Check() {
            public boolean ok() throws Exception {
                return phone.get("demo.MainMIDlet", "instance") == null;
            }
        });
    }

    @Test
    public void exitAsksFirstAndQuitsOnlyWhenConfirmed() throws Exception {
        Phone phone = Phone.start().toMainMenu(false);
        MenuTest.choose(phone, IDS_MAINMENU_7, 18);
        // The exit item does not quit at once: it opens a two-item menu with Back first and Exit
        // Game second.
        assertArrayEquals(new int[] {IDS_MENU_BACK, IDS_EXIT_GAME}, MenuTest.items(phone));
        MenuTest.choose(phone, IDS_MENU_BACK, 3);
        // Taking Back returns without quitting, so the MIDlet instance is still set and the exit
        // item can be chosen again.
        assertNotNull(phone.get("demo.MainMIDlet", "instance"));
        MenuTest.choose(phone, IDS_MAINMENU_7, 18);
        quitWith(phone, IDS_EXIT_GAME);
    }

    @Test
    public void moreGamesOpensTheAppsUrlAndQuits() throws Exception {
        Phone phone = Phone.start();
        String url = "http://127.0.0.1/more";
        ((Manifest) Phone.get(MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes().putValue("URL_ECAP_GMG", url);
        final StringBuffer requests = new StringBuffer();
        // The buffer collects the text of every emulator message, so the later wait can look for
        // the URL among them.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requests.append(text);
            }
        });
        phone.toMainMenu(false);
        // With the URL attribute present, the main menu lists seven items, and item 5 is the one
        // used to leave.
        assertArrayEquals(new int[] {IDS_MAINMENU_1, IDS_MAINMENU_2, IDS_MAINMENU_3, IDS_MAINMENU_4, IDS_MAINMENU_5,
                IDS_MAINMENU_6, IDS_MAINMENU_7}, MenuTest.items(phone));
        quitWith(phone, IDS_MAINMENU_5);
        // This is checked only after the MIDlet is destroyed; the wait polls until some collected
        // message text contains the URL.
        phone.until("the platform request", new Phone.Check() {
            public boolean ok() {
                return requests.indexOf(url) >= 0;
            }
        });
    }
}
