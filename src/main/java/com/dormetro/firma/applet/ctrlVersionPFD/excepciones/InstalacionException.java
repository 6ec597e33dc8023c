package com.dormetro.firma.applet.ctrlVersionPFD.excepciones;

/**
 * Esta excepción se creará cuando haya algún componente o fichero que no existe o no se pueda modificar.
 *
 */
public class InstalacionException extends Exception {

	/**
	 * Texto que identifica el error.
	 */
	String textoError="";
	/**
	 * Genera la excpcición con el texto a indicar.
	 * @param texto
	 */
	public InstalacionException(String texto){
		// The text is kept only here. No message is passed to Exception, so getMessage() returns
		// null.
		textoError=texto;
	}
	
	/**
	 * Devuelve el texto a indicar.
	 * @return
	 */
	public String obtenerTextoError(){
		return textoError;
	}
	/**
	 * Método main.
	 * @param args
	 */
	public static void main(String[] args) {
	
	}

}
