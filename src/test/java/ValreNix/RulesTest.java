/*
 * Checks the Utils and font rules the menus depend on, against the booted MIDlet's resources. Each
 * test stands alone, so their order does not matter.
 */
package ValreNix;

import static org.junit.Assert.*;

import com.ElvaRex.gui.JAFont;
import com.ElvaRex.tools.Utils;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on: the packs, the language files, the image fonts */
public class RulesTest extends Phone {

	@BeforeClass
	public static void start() throws Exception {
		boot();
	}

	@Test
	public void soundPackEntriesAreFoundByName() throws Exception {
		// Entries are found by name in the copied pack; WAV and MIDI data keep their headers, and
		// an absent name gives null.
		assertTrue(Utils.copySoundPack2RAM("/ValreNix/SND.PAK"));
		byte[] death = Utils.LoadSound("/ValreNix/death.wav", "/ValreNix/");
		assertEquals("RIFF", new String(death, 0, 4));
		assertEquals("MThd", new String(Utils.LoadSound("/ValreNix/theme.mid", "/ValreNix/"), 0, 4));
		assertNull(Utils.LoadSound("/ValreNix/death.amr", "/ValreNix/"));
		// a second load takes the pack's size again, not the sum of both loads
		assertTrue(Utils.copySoundPack2RAM("/ValreNix/SND.PAK"));
		Field pak = Utils.class.getDeclaredField("soundpak");
		pak.setAccessible(true);
		assertEquals(Utils.getFileSize("/ValreNix/SND.PAK"), ((byte[]) pak.get(null)).length);
	}

	@Test
	public void imagePackEntriesAndJarRootImages() {
		// Paths in the image pack and images at the jar root both load; a missing entry gives
		// null.
		assertEquals(240, Utils.LoadImageFromRAMPAK("/JAbrick/240/gamebg.png", false, false).getWidth());
		assertEquals(16, Utils.createImage("/arrows.png").getWidth());
		assertNull(Utils.LoadImageFromRAMPAK("/JAbrick/240/none.png", false, false));
	}

	@Test
	public void languageRowsEndAtCrAndReadLatin1() {
		Utils.catchLanguage("/ger.lng");
		// Bytes are read as Latin-1, and an empty row gives an empty string.
		assertEquals("Zur\u00fcck", Utils.getStringFromVect(59));
		assertEquals("", Utils.getStringFromVect(4));
		for (int i = 0; i < 5; i++) {
			String lang = new String[] { "eng", "fra", "ita", "ger", "spa" }[i];
			// Each of the five files has at least 89 rows, and row 74 holds a '|' after its first
			// character.
			assertTrue(lang, Utils.catchLanguage("/" + lang + ".lng").size() >= 89);
			assertTrue(lang, Utils.getStringFromVect(74).indexOf('|') > 0);
		}
		assertEquals("\u00bfSalir de verdad?", Utils.getStringFromVect(75));
	}

	@Test
	public void fontGlyphsAreLookedUpByCharacter() {
		JAFont f = JAgamecanvas.fonts;
		assertEquals(17, f.getHeight());
		// Glyphs 'a', 'b' and space are 8 pixels wide each.
		assertEquals(8 + 8, f.stringWidth("ab"));
		assertEquals(8, f.stringWidth(" "));
		// a character outside the charset takes the width of the default glyph, '?'
		assertEquals(f.stringWidth("?"), f.stringWidth("#"));
		assertEquals(14, JAgamecanvas.smallfonts.getHeight());
	}

	@Test
	public void intersecateTouchesAtTheEdges() {
		// Rectangles meeting at a corner count as touching; a one-pixel gap, or lying rows apart,
		// does not.
		assertTrue(Utils.intersecate(0, 0, 10, 10, 10, 10, 5, 5));
		assertFalse(Utils.intersecate(0, 0, 10, 10, 11, 0, 5, 5));
		assertFalse(Utils.intersecate(0, 20, 10, 10, 0, 0, 5, 5));
	}
}
