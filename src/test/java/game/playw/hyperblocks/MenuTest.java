/*
 * Drives the game's menus through the emulated phone in Phone: it presses keys as a player would,
 * then reads the menu's private fields to check states, selections, labels, scroll positions and
 * texts. Most tests start from a cleaned record store through toMainMenu. Between key presses they
 * wait on menu.state, because the MIDlet's loop takes keys on its own thread. The wrap helper
 * checks the font's line breaking directly.
 */
package game.playw.hyperblocks;

import static game.playw.hyperblocks.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.menu.Font;
import app.menu.NetTask;
import app.menu.Options;

public class MenuTest {

	@Test
	public void firstStartShowsTheLogoThenThePickerThenTheSoundQuestionInThatLanguage() throws Exception {
		start(true);
		// The logo comes first; on a clean store it leads to the picker in state 8.
		assertEquals(1, GameMIDlet.menu.state);
		waitState(8);
		// Two downs and one up leave the picker one entry below where it began, and the test
		// expects that to be language 1.
		press(DOWN, DOWN, UP, FIRE);
		waitState(0);
		assertEquals(1, GameMIDlet.language);
		assertEquals("Jouer avec le son ?", GameMIDlet.texts[18]);
		// The left soft key answers yes, so sound ends up on.
		press(LEFT_SOFT);
		waitState(2);
		assertTrue(Options.getInstance().soundOn);
		assertFalse(GameMIDlet.introShown);
		press(FIRE);
		// Gives the loop time to take the key before the intro flag is checked.
		Thread.sleep(300);
		assertTrue("a key skips the intro", GameMIDlet.introShown);
	}

	@Test
	public void exitEndsTheMidletAndTheNextStartSkipsThePicker() throws Exception {
		toMainMenu(true);
		// Selections wrap, so one step left of the entry selected on arrival reaches EXIT.
		press(LEFT);
		assertEquals("EXIT", labels().get((Integer) field(GameMIDlet.menu, "selected")));
		press(FIRE);
		waitUntil(() -> !running());
		// Without cleaning, the stored settings remain, so the logo is followed by the sound
		// question (state 0) and the picker is skipped.
		start(false);
		waitUntil(() -> GameMIDlet.menu.state != 1);
		assertEquals(0, GameMIDlet.menu.state);
	}

	@Test
	public void soundTogglesItsLabelAndLanguageSwitchesEveryText() throws Exception {
		toMainMenu(true);
		press(RIGHT, FIRE);
		waitState(11);
		assertEquals("SOUND OFF", labels().get(0));
		// toMainMenu answered no to sound, so the toggle starts off and each FIRE flips both the
		// label and the option.
		press(FIRE);
		assertEquals("SOUND ON", labels().get(0));
		assertTrue(Options.getInstance().soundOn);
		press(FIRE);
		assertEquals("SOUND OFF", labels().get(0));
		assertFalse(Options.getInstance().soundOn);
		press(RIGHT, FIRE);
		waitState(9);
		// Two steps right and FIRE pick German; back in state 11, every text table is reloaded,
		// the net texts included.
		press(RIGHT, RIGHT, FIRE);
		waitState(11);
		assertEquals("TON AUS", labels().get(0));
		assertEquals("SPIELEN", GameMIDlet.texts[19]);
		assertEquals("Gib deinen Code ein", GameMIDlet.netTexts[5]);
	}

	@Test
	public void helpScrollsItsTextStepsItsCaptionsAndGoesBackToItsEntry() throws Exception {
		toMainMenu(true);
		press(LEFT, LEFT, LEFT, FIRE);
		waitState(4);
		press(FIRE);
		waitState(13);
		// Two downs and one up leave the text scrolled by one line.
		press(DOWN, DOWN, UP);
		assertEquals(1, field(GameMIDlet.menu, "scrollPos"));
		press(RIGHT_SOFT);
		waitState(4);
		// Going back from the text selects the help entry that opened it.
		assertEquals(0, field(GameMIDlet.menu, "selected"));
		press(RIGHT, FIRE);
		waitState(14);
		press(RIGHT, RIGHT);
		assertEquals(2, field(GameMIDlet.menu, "selected"));
		assertEquals("Groups of 2 or more", labels().get(2));
		press(LEFT, LEFT, LEFT);
		// From caption 2, three lefts pass 1 and 0 and wrap to 12, the last of thirteen captions.
		assertEquals("wraps to the last caption", 12, field(GameMIDlet.menu, "selected"));
		press(RIGHT_SOFT);
		waitState(4);
		assertEquals(1, field(GameMIDlet.menu, "selected"));
		press(RIGHT_SOFT);
		waitState(2);
		assertEquals("HELP", labels().get((Integer) field(GameMIDlet.menu, "selected")));
	}

	@Test
	public void aboutShowsTheVersionAndScrollsToOneLinePastTheEnd() throws Exception {
		toMainMenu(true);
		press(LEFT, LEFT, FIRE);
		waitState(3);
		String text = (String) field(GameMIDlet.menu, "title");
		assertTrue(text.contains(" V. 1.0.0\n"));
		assertTrue(text.endsWith(GameMIDlet.texts[33]));
		short[][] lines = (short[][]) field(GameMIDlet.menu, "lineWidths");
		int visible = (Integer) field(GameMIDlet.menu, "visibleLines");
		// Twenty presses are more than the text needs, so the scroll stops at its limit: with 12
		// lines and 8 visible, that is 12 + 1 - 8 = 5, which leaves one empty line below the last.
		for (int i = 0; i < 20; i++) {
			press(DOWN);
		}
		assertEquals(lines.length + 1 - visible, field(GameMIDlet.menu, "scrollPos"));
	}

	@Test
	public void updateYesAsksThePhoneToOpenThePageWithTheEncryptedDataAndEnds() throws Exception {
		toMainMenu(true);
		press(RIGHT, RIGHT, RIGHT, FIRE);
		assertEquals(GameMIDlet.texts[43], dialog());
		answer(LEFT_SOFT);
		waitUntil(() -> !running());
		String asked = messages.lastElement();
		// Yes ends the MIDlet after a platform request; Phone's message listener catches its URL,
		// which carries 32 upper-case hex digits.
		assertTrue(asked, asked.matches(".*: http://localhost:8090/update\\?dat=[0-9A-F]{32}"));
	}

	@Test
	public void updateNoOrBadUpdateInfoReturnsToTheMenu() throws Exception {
		toMainMenu(true);
		press(RIGHT, RIGHT, RIGHT, FIRE);
		dialog();
		answer(RIGHT_SOFT);
		waitState(2);
		// With this update info, yes must return to the menu without ending the MIDlet or asking
		// the phone for anything, so the message count stays the same.
		NetTask.updateInfo = "1x20A0B";
		int asked = messages.size();
		press(RIGHT, RIGHT, RIGHT, FIRE);
		dialog();
		answer(LEFT_SOFT);
		waitState(2);
		assertTrue(running());
		assertEquals(asked, messages.size());
	}

	/**
	 * Splits text into lines no wider than the pixel width of widthOf in the game's font; each
	 * pair from Font.wrap is a start offset and a length into text.
	 */
	static String[] wrap(String text, String widthOf) {
		Font font = GameMIDlet.font;
		short[][] lines = font.wrap(text.toCharArray(), font.stringWidth(widthOf.toCharArray()));
		String[] result = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			result[i] = text.substring(lines[i][0], lines[i][0] + lines[i][1]);
		}
		return result;
	}

	@Test
	public void textBreaksAtEveryNewlineAndAtTheLastSpaceThatFits() throws Exception {
		// Started only so that GameMIDlet.font is loaded.
		start(true);
		// "one two" is the limit, so "three" moves to a new line; each newline ends a line, and
		// the second one gives an empty line.
		assertArrayEquals(new String[] {"one two", "three", "", "four"}, wrap("one two three\n\nfour", "one two"));
		// "abcdefgh" is wider than the limit but has no space, so it fills a line alone and the
		// next break comes at a space.
		assertArrayEquals("a longer word keeps its own line", new String[] {"abcdefgh", "ij kl"}, wrap("abcdefgh ij kl", "ij kl"));
	}
}
