/*
 * Plain holder for two double coordinates and a long timestamp.
 */
package co.com.syriTro;

public class Coordenada {
	public double latitud, longitud;
	public long tiempo;// timestamp
	/**
	 * Constructor
	 */
	public Coordenada() {
		
	}
}
