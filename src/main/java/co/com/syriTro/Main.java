package co.com.syriTro;

import android.content.Context;

/**
 * Clase dominio principal
 * 
 */
public final class Main {
	// Variable Global de Contexto
	static Context contexto;
}
