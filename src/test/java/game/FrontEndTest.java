package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Jobs A: start-up and the front end (canvas states 0 to 10). */
public class FrontEndTest {

    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void startShowsLogoThenSoundPromptThenSplashThenMainMenu() throws Exception {
        phone = Phone.start();
        assertEquals("vendor logo first", 1, phone.screen());
        phone.awaitScreen(0, 5000);
        assertEquals("5 rows in the full game", 5, phone.getInt("menuLength"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals("splash", 2, phone.screen());
        phone.awaitScreen(3, 8000);
        assertEquals("8463", phone.text(((int[]) phone.get("menu"))[0]));
    }
}
