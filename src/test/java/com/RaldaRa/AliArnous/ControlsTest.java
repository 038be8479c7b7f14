package com.RaldaRa.AliArnous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlsTest extends AndroidTestBase {

	@Test
	public void adaptiveGridPicksColumnsForTheWidth() {
		// Widths are multiples of the reference width, so the expected column counts hold whatever
		// width the test display has.
		int reference = DisplayUtils.getReferenceWidth(app);
		// 1.5 reference widths: 2 columns are 3/4 of it wide, 3 columns half of it, the optimum
		assertEquals(3, columnsAt(reference * 3 / 2, true, false));
		assertEquals(2, columnsAt(reference * 3 / 2, false, false));
		// a re-attach starts again from the constructor's count, not from the one it computed
		assertEquals(3, columnsAt(reference * 3 / 2, true, true));
	}

	@Test
	public void checkboxTitleWraps() {
		assertTrue(titleWraps());
	}
}
