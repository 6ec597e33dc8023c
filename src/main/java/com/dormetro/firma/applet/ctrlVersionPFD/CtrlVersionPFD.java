package com.dormetro.firma.applet.ctrlVersionPFD;

import com.dormetro.firma.applet.ctrlVersionPFD.excepciones.InstalacionException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * La clase CtrlVersionPFD se encarga de generar una comprobación del estado del sistema:
 * 1.-Verifica si existe la libreria JDOM.
 * 2.-genera un fichero BAT que se encarga de borrar las librerias antiguas.
 * 3.-Verifica que exista todos los ficheros de la apicacion.
 * 4.-Verifica que exista las librerias nativas del apcliaci¿n.
 *
 */
public class CtrlVersionPFD {
	
	/**
	 * Must equal the version passed to comprobarInstalacion after trimming both sides, so " 3.3 "
	 * is accepted.
	 */
	public static final String version = "3.3";
	
	public static final String versionJavaMin = "1.6";
	
	public String javaHomeDirectory="";
	
	public String javaLibraryPath="";
	
	public String fileSeparator="";
	
	public String versionJava = "";
	
	/**
	 * Static, yet reassigned by every constructor, so all instances share the last value read.
	 * Every line of the generated batch file ends with it.
	 */
	public static  String saltoL = "";
	
	
	public static String getVersion() {
		return version;
	}
	
	//Indica los ficheros nuevos que tienen que existir.
	public static final String [] ficherosInstalar= {"my.keystore",
		"ctrlVersionPFD.jar",
		"itext-1.4.1.jar",
		"httpclient-4.2.1.jar",
		"iaikDefaultProperties.jar",
		"iaik_ssl.jar",
		"httpcore-4.2.1.jar",
		"commons-logging-P.jar",
		"jdom.jar",
		"iaik_full_signed.jar",
		"mail.jar",
		"iaik_smime.jar",
		"iaik_xsect.jar",
	};
	//Indica los FICHEROS DE LIBRERIAS QUE NO DEBER¿AN DE EXISTIR.
	public static final String [] ficherosDesinstalar= {"commons-logging.jar","jdom-b9.jar","iaikPkcs11Provider.jar","commons-httpclient-2.0.1.jar","iaikPkcs11Wrapper_signed.jar","iaik_cms.jar","lib.zip"};
	
	//INDICA QUE FICHEROS SE TIENEN QUE DESINSTALAR.
	private ArrayList<String> ficherosDesinstalarExisten = new ArrayList<String>();
	
	//INDICA SI EXISTE ALGUN FICHERO A DESINSTALAR.
	private boolean ficheroDesinstalarExiste=false;
	
	//Indica los ficheros a copiar en WINDOWS
	public static final String [] dllInstalarWindows= {"pkcs11wrapper.dll"};
	
	//Indica los ficheros a copiar en LINUX
	public static final String [] dllInstalarLinux= {"libpkcs11wrapper.so"};
	
	//Indica los ficheros a copiar en MAC
	public static final String [] dllInstalarMac= {"libpkcs11wrapper.jnilib"};
	
	/**
	 * M¿todo main 
	 * @param args versión de la aplicación y fichero BAT a generar.
	 */
	public static void main (String[] args) {
		if (args.length<2)
		{
			System.out.println("Uso: java -jar ctrlVersionPFD.jar <version> <fichero.bat>");
			return;
		}
		CtrlVersionPFD ctrl = new CtrlVersionPFD();
		try {
			System.out.println(ctrl.comprobarInstalacion(args[0]));
		} catch (InstalacionException e) {
			System.out.println(e.obtenerTextoError());
		}
		if (ctrl.ficheroDesinstalarExiste)
		{
			System.out.println(ctrl.generarDesinstalador(null,new File(args[1])));
		}
	}
	

	/**
	 * Contructo por defecto
	 */
	public CtrlVersionPFD() {
		// System properties are read only once, here. Later changes to them are not seen by this
		// instance.
		javaHomeDirectory = System.getProperty( "java.home" );
		javaLibraryPath = System.getProperty( "java.library.path" );
		fileSeparator=System.getProperty("file.separator");
		versionJava = System.getProperty("java.version");
		saltoL=System.getProperty("line.separator");
		
	}
	
	/**
	 * Método que verifica los ficheros que tienen que existir en el sistema  y devolverá un valor si todo es correcto.
	 * Y una excepci¿n si algo no es correcto.
	 * @param v_Applet es la version de la aplicación.
	 * @return
	 * @throws InstalacionException
	 */
	 public boolean comprobarInstalacion(String v_Applet) throws InstalacionException{
		// Nothing sets this to false, so the method either returns true or throws.
		boolean correcto=true;
		String ruta="";
		String rutaNativas="";
		//Verificamos el sistema operativo.
		String SO = System.getProperty("os.name");
		SO = SO.toUpperCase();
		// Matching is by substring of the upper-cased name, e.g. "Windows 10" becomes "WINDOWS
		// 10", which contains "WIN".
		if (SO.indexOf("WIN") > -1)
		{//Estamos en WINDOWS.
			// From here on SO holds a code "1", "2" or "3". Any other name keeps the upper-cased
			// text and falls into the unsupported branch below, before any file is touched.
			SO="1";
			ruta=javaHomeDirectory+fileSeparator+"lib"+fileSeparator+"ext";
			rutaNativas=javaHomeDirectory+fileSeparator+"bin";
			
		}
		else if (SO.indexOf("MAC") > -1)
		{// MAC
			SO="2";

			// On Mac the jars and the native library are both looked for in the same Extensions
			// folder.
			ruta=fileSeparator+"Library"+fileSeparator+"Java"+fileSeparator+"Extensions";
			rutaNativas=fileSeparator+"Library"+fileSeparator+"Java"+fileSeparator+"Extensions";
			System.out.println("Soy sistema operativo MAC");
				
		}
		else if (SO.indexOf("NUX") > -1)
		{// estamos usando un so LINUX
			SO="3";
			ruta=javaHomeDirectory+fileSeparator+"lib"+fileSeparator+"ext";
			rutaNativas=fileSeparator+"usr"+fileSeparator+"lib";					
			System.out.println("SOY LINUX, y este es mi libraryPath es:"+javaLibraryPath);
		}
		else 
		{
			System.out.println("#################################");
			System.out.println("Sitema so:"+SO+" No soportado");
			throw new InstalacionException("SO_NO_SOPORTADO");						

		}
		File f1 = null;
		// Compares up to the first three characters as text, e.g. "1.8.0_291" gives "1.8" and "17"
		// stays "17", neither below "1.6", so they pass. "1.5.0" fails.
		if (correcto&&versionJava.substring(0,Math.min(3,versionJava.length())).compareTo(versionJavaMin)<0)
		{
			System.out.println("JAVA VERSION ******* es "+versionJava.substring(0,Math.min(3,versionJava.length()))+" minima definida es "+versionJavaMin);
			throw new InstalacionException("JAVA_VERSION_KO");
		}
		// Both version checks run before any file is touched, so a mismatch leaves the disk
		// unchanged.
		if (!version.trim().equals(v_Applet.trim())) 
		{

			throw new InstalacionException("APLICACION_VERCION_KO");
		}
		// The list is a field that is never cleared, so each call appends again.
		// generarDesinstalador reads this list, so call comprobarInstalacion first.
		for (int i=0;i<ficherosDesinstalar.length;i++)
		{
			f1 = new File(ruta+fileSeparator+ficherosDesinstalar[i]);
			if (f1.exists())
			{			
				ficheroDesinstalarExiste=true;	
				ficherosDesinstalarExisten.add(ficherosDesinstalar[i]);
				System.out.println("Fichero "+(ficherosDesinstalar[i])+" No EXISTE");
						
			}
			
		}
		// Obsolete files are deleted before the required files are checked, so they are gone even
		// if a later check throws.
		for (int i=0;i<ficherosDesinstalarExisten.size();i++) 
		{
			f1 = new File(ruta+fileSeparator+ficherosDesinstalarExisten.get(i));
			f1.delete();			
		}
		// A zero-length file is treated like a missing one and raises the same code.
		for (int i=0;i<ficherosInstalar.length;i++)
		{
			f1 = new File(ruta+fileSeparator+ficherosInstalar[i]);
			if (!f1.exists())
			{	
				System.out.println("Fichero "+ruta+fileSeparator+ficherosInstalar[i]+" No EXISTE");
				throw new InstalacionException("FALTA_FICHERO_KO");
			}
			else if (f1.length()==0)
			{
				System.out.println("Fichero "+ruta+fileSeparator+ficherosInstalar[i]+" VACIO");				
				throw new InstalacionException("FALTA_FICHERO_KO");				
			}
			
		}

		System.out.println("TRAZA NUEVA EL SO ES"+SO);
		// Native libraries are looked for in rutaNativas, not in the jar folder.
		if (SO.equals("1"))
		{
			System.out.println("WINDOWS ");
			for (int i=0;i<dllInstalarWindows.length;i++)
			{
				f1 = new File(rutaNativas+fileSeparator+dllInstalarWindows[i]);
				if (!f1.exists())
				{					
					throw new InstalacionException("FALTA_FICHERO_KO");										
				}
				else if (f1.length()==0)
				{
					
					throw new InstalacionException("FALTA_FICHERO_KO");				
				}
				
			}	
		}
		else if (SO.equals("2"))
		{
			System.out.println("MAC ");
			for (int i=0;i<dllInstalarMac.length;i++)
			{
				f1 = new File(rutaNativas+fileSeparator+dllInstalarMac[i]);
				if (!f1.exists())
				{					
					throw new InstalacionException("FALTA_FICHERO_KO");										
				}
				else if (f1.length()==0)
				{
					
					throw new InstalacionException("FALTA_FICHERO_KO");				
				}

			}
		}
		else if (SO.equals("3"))
		{//ESTOY EN LINUX.
			for (int i=0;i<dllInstalarLinux.length;i++)
			{	
				System.out.println("Fichero: "+rutaNativas+fileSeparator+dllInstalarLinux[i]);
				f1 = new File(rutaNativas+fileSeparator+dllInstalarLinux[i]);
				if (!f1.exists())
				{	
					System.out.println("Fichero: "+rutaNativas+fileSeparator+dllInstalarLinux[i] + " no   existe");
					throw new InstalacionException("FALTA_FICHERO_KO");										
				}
				else if (f1.length()==0)
				{
					System.out.println("Fichero: "+rutaNativas+fileSeparator+dllInstalarLinux[i] + "   vacio");
					throw new InstalacionException("FALTA_FICHERO_KO");
				}
			}
		}

		return correcto;
	}
	/**
	 * Este fichero genera un fichero de windows(ejecutable).
	 * @param rutaDestino no se usa.
	 * @param fileCMD es el fichero en si que se tiene que generar.
	 */
	public boolean generarDesinstalador(String rutaDestino,File fileCMD)
	{
		boolean result = false;
		StringBuilder sb =  new StringBuilder();
		// Every path in the script is built on the java.home lib/ext folder, whatever folder
		// comprobarInstalacion used.
		String rutaExt=javaHomeDirectory+fileSeparator+"lib"+fileSeparator+"ext"+fileSeparator;
		sb.append("@echo off");
		sb.append(saltoL);	
		// ctrlVersionPFD.jar is always deleted first, even though it is also in ficherosInstalar.
		sb.append("IF EXIST \""+rutaExt+"ctrlVersionPFD.jar\"");
		sb.append(" DEL \"");
		sb.append(rutaExt+"ctrlVersionPFD.jar\"");
		sb.append(saltoL);	
		sb.append("IF NOT EXIST \"");
		sb.append(rutaExt+"ctrlVersionPFD.jar\"");
		sb.append(" (SET RESULT=OK) ELSE (SET RESULT=KO) ");
		 
		// Each obsolete file gets a delete line followed by a check that sets RESULT to KO if the
		// file is still there, so a failed delete is not undone by a later one.
		for (int i=0;i<ficherosDesinstalarExisten.size();i++)
		{	
			System.out.println("Fichero a borrar : "+ficherosDesinstalarExisten.get(i));
			sb.append(saltoL);	
			sb.append("IF EXIST \"");
			sb.append(rutaExt+ficherosDesinstalarExisten.get(i)+"\" ");
			sb.append(" DEL \"");
			sb.append(rutaExt+ficherosDesinstalarExisten.get(i)+"\"");
			sb.append(saltoL);	
			sb.append("IF EXIST \"");
			sb.append(rutaExt+ficherosDesinstalarExisten.get(i)+"\"");
			sb.append(" (SET RESULT=KO) ");
			 
			
		}		 
	 	sb.append(saltoL);	
        sb.append("IF \"%RESULT%\" == \"OK\" GOTO MESSAGE ");
        sb.append(saltoL);	
        sb.append("IF \"%RESULT%\" == \"KO\" GOTO ERROR ");
        sb.append(saltoL);	
        sb.append(":MESSAGE");
        sb.append(saltoL);	
        sb.append("ECHO INSTALACION ACTUALIZADA.");
        sb.append(saltoL);	
        sb.append("GOTO END");
        sb.append(saltoL);	
        sb.append(":ERROR");
        sb.append(saltoL);	
        sb.append("ECHO NO SE HA PODIDO ACTUALIZAR EL SISTEMA CIERRE TODAS LAS VENTANAS Y EJECUTE EL PROGRAMA DE NUEVO.");
        sb.append(saltoL);	
        sb.append("GOTO END");
        sb.append(saltoL);	
        sb.append(":END");
        sb.append(saltoL);	
        sb.append("PAUSE");	
	
		// An existing file is deleted and rewritten. The result is true unless createNewFile
		// throws.
		try {
				if (fileCMD.createNewFile()) {
					escribirFichero(fileCMD,sb.toString());
					result = true;		
				}else {
					fileCMD.delete();
					escribirFichero(fileCMD,sb.toString());
					result = true;
				}
		}catch (IOException e){

			System.out.println("ERROR en generarDesinstalador "+e.toString());
		}
		return result;	
	}


	/**
	 * Write errors are only printed, not passed on to the caller.
	 */
	private static void escribirFichero(File fileCMD, String contenido) {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fileCMD));
			out.write(contenido);
			out.close();
		} catch (IOException e) {
			System.out.println("ERROR en escribirFichero "+e.toString());
			
		}
	}


	/**
	 * Devuelve el file Separador del sistema operativo.
	 * @return
	 */
	public String getFileSeparator() {
		return fileSeparator;
	}


	/**
	 * Devuelve el directorio principal donde se instalo el java host.
	 * @return
	 */
	public String getJavaHomeDirectory() {
		return javaHomeDirectory;
	}
}
