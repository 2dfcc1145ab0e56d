package dtv.installer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Version 2, 3, 45 gives 23045, so here the major counts in ten-thousands, the minor in thousands
 * and the build as the rest.
 */
public class VersionInfoTest {

	@Test
	public void comparableNumericWeighsMajorMinorAndBuild() {
		assertEquals(23045, new VersionInfo(2, 3, 45).getComparableNumeric());
	}
}
