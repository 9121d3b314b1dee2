package co.com.syriTro;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;

/**
 * Helpers for MyService.
 */
public final class Util {
	/**
	 * Rounds the number in valor half up to decimales places: "9.80665" gives "9.81" and "1.0"
	 * gives "1.00". Exponent forms such as "1.0E-4" are read too.
	 */
	public static String Redondear(String valor, int decimales) {
		return new BigDecimal(valor).setScale(decimales, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * Writes datos one value per line to the private file "datos.txt" of Main.contexto. A null
	 * vector saves nothing.
	 */
	public static void guardarDatos(Vector<Double> datos) {
		if (datos == null) {
			return;
		}
		try (OutputStreamWriter out = new OutputStreamWriter(
				Main.contexto.openFileOutput("datos.txt", Context.MODE_PRIVATE))) {
			for (Double dato : datos) {
				out.write(dato + "\n");
			}
		} catch (IOException e) {
			Log.e("Util", "datos.txt not saved", e);
		}
	}
}
