/*
 * Checks Util's half-up rounding and its data file under Robolectric, which gives guardarDatos a
 * real files directory.
 */
package co.com.syriTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Test
	public void redondearRoundsHalfUpAndReadsExponents() {
		assertEquals("0.13", Util.Redondear("0.125", 2));
		assertEquals("0.00", Util.Redondear("1.0E-4", 2));
	}

	@Test
	public void guardarDatosWritesOneValuePerLineAndSkipsNull() throws Exception {
		// guardarDatos opens its file through Main.contexto, so the test must set it first.
		Main.contexto = RuntimeEnvironment.getApplication();
		File file = new File(Main.contexto.getFilesDir(), "datos.txt");
		Util.guardarDatos(null);
		// A null vector creates no file at all.
		assertFalse(file.exists());
		Util.guardarDatos(new Vector<>(List.of(1.0, 2.5)));
		assertEquals(List.of("1.0", "2.5"), Files.readAllLines(file.toPath()));
	}
}
