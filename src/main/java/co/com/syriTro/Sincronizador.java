/*
 * Declares one callback, RespSync: a boolean, two strings, an int.
 */
package co.com.syriTro;

/**
 * Interface Sincronizador
 * 
 */
public interface Sincronizador {
	public void RespSync(boolean estatSync, String msg, String respSync, int tipo);
}
