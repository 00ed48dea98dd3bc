/*
 * Starts the emulator, checks the 128 x 160 screen and the first loading text, then skips the
 * splash and expects the main menu with four entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughLoadingAndSplashToTheMainMenu() throws Exception {
		Phone phone = Phone.start();
		phone.waitPhase(2);
		assertEquals(128, phone.intOf("screenWidth"));
		assertEquals(160, phone.intOf("screenHeight"));
		assertEquals("Loading...", ((String[]) phone.get("texts"))[0]);
		phone.skipSplash();
		assertEquals("Main menu|Play|Info|Help|Exit", phone.texts("menuTexts"));
	}
}
