/*
 * Tests the installation check and uninstaller generation against a fake Java home in a temporary
 * folder. Before each test, the java.home and os.name system properties point at that folder and
 * at a Windows name. A full install is then laid out: every file in
 * CtrlVersionPFD.ficherosInstalar under lib/ext, the DLL under bin, and the obsolete jdom-b9.jar.
 * Afterwards the real property values are put back.
 */
package com.dormetro.firma.applet.ctrlVersionPFD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormetro.firma.applet.ctrlVersionPFD.excepciones.InstalacionException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pruebas sobre una instalación de Windows completa en una carpeta temporal, que además tiene
 * la librería obsoleta jdom-b9.jar.
 */
public class CtrlVersionPFDTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String javaHome;
	private String osName;
	private File ext;
	private File dll;
	private File obsoleta;

	@Before
	public void prepararInstalacion() throws IOException {
		// The real values must be read before setProperty overwrites them, or restaurar would
		// restore the fake ones.
		javaHome = System.getProperty("java.home");
		osName = System.getProperty("os.name");
		System.setProperty("java.home", tmp.getRoot().getPath());
		System.setProperty("os.name", "Windows 10");
		ext = tmp.newFolder("lib", "ext");
		for (int i=0;i<CtrlVersionPFD.ficherosInstalar.length;i++)
		{
			escribir(new File(ext, CtrlVersionPFD.ficherosInstalar[i]), "x");
		}
		dll = new File(tmp.newFolder("bin"), "pkcs11wrapper.dll");
		escribir(dll, "x");
		obsoleta = new File(ext, "jdom-b9.jar");
		escribir(obsoleta, "x");
	}

	@After
	public void restaurar() {
		System.setProperty("java.home", javaHome);
		System.setProperty("os.name", osName);
	}

	@Test
	public void instalacionCompletaBorraLaLibreriaObsoleta() throws InstalacionException {
		// A full install checked against "3.3" returns true and removes the obsolete jar as a side
		// effect.
		assertTrue(new CtrlVersionPFD().comprobarInstalacion("3.3"));
		assertFalse(obsoleta.exists());

		CtrlVersionPFD javaCorto = new CtrlVersionPFD();
		// A Java version without a "1." prefix, such as "17", is still accepted.
		javaCorto.versionJava = "17";
		assertTrue(javaCorto.comprobarInstalacion("3.3"));
	}

	@Test
	public void codigosDeError() throws IOException {
		// With application version "3.2" the check fails before any clean-up, so the obsolete jar
		// survives.
		assertEquals("APLICACION_VERCION_KO", codigoError(new CtrlVersionPFD(), "3.2"));
		assertTrue(obsoleta.exists());

		CtrlVersionPFD javaAntiguo = new CtrlVersionPFD();
		javaAntiguo.versionJava = "1.5.0";
		assertEquals("JAVA_VERSION_KO", codigoError(javaAntiguo, "3.3"));

		// Changes build up: the DLL stays deleted for every later assertion in this test, so each
		// FALTA_FICHERO_KO below holds with it missing.
		dll.delete();
		assertEquals("FALTA_FICHERO_KO", codigoError(new CtrlVersionPFD(), "3.3"));
		escribir(new File(ext, "mail.jar"), "");
		assertEquals("FALTA_FICHERO_KO", codigoError(new CtrlVersionPFD(), "3.3"));
		new File(ext, "jdom.jar").delete();
		assertEquals("FALTA_FICHERO_KO", codigoError(new CtrlVersionPFD(), "3.3"));

		// With os.name "SunOS" the unsupported-system code is reported even though installed files
		// are missing.
		System.setProperty("os.name", "SunOS");
		assertEquals("SO_NO_SOPORTADO", codigoError(new CtrlVersionPFD(), "3.3"));
	}

	@Test
	public void generarDesinstaladorReemplazaElFichero() throws Exception {
		CtrlVersionPFD ctrl = new CtrlVersionPFD();
		// The check runs first and deletes jdom-b9.jar, yet the script below still lists that
		// path.
		ctrl.comprobarInstalacion("3.3");
		File bat = tmp.newFile("desinstalar.bat");
		escribir(bat, "ANTERIOR");

		// A null first argument is accepted, and the old text is overwritten, not appended.
		assertTrue(ctrl.generarDesinstalador(null, bat));
		String texto = leer(bat);
		assertTrue(texto.contains(" DEL \"" + new File(ext, "ctrlVersionPFD.jar").getPath() + "\""));
		assertTrue(texto.contains(" DEL \"" + obsoleta.getPath() + "\""));
		assertFalse(texto.contains("ANTERIOR"));
		// Solo la primera comprobación pone RESULT=OK: un borrado fallido no lo deshace otro posterior.
		assertEquals(texto.indexOf("SET RESULT=OK"), texto.lastIndexOf("SET RESULT=OK"));

		// Returns false rather than throwing when the target folder does not exist.
		assertFalse(ctrl.generarDesinstalador(null, new File(tmp.getRoot(), "no/existe.bat")));
	}

	@Test
	public void mainEscribeElDesinstalador() throws IOException {
		File bat = new File(tmp.getRoot(), "desinstalar.bat");
		// The arguments are the application version and the output script path.
		CtrlVersionPFD.main(new String[] {"3.3", bat.getPath()});
		assertTrue(leer(bat).contains(" DEL \"" + obsoleta.getPath() + "\""));
	}

	/**
	 * Returns the error code text from InstalacionException; fail throws, so the final return null
	 * only satisfies the compiler.
	 */
	private static String codigoError(CtrlVersionPFD ctrl, String version) {
		try {
			ctrl.comprobarInstalacion(version);
		} catch (InstalacionException e) {
			return e.obtenerTextoError();
		}
		fail("Se esperaba InstalacionException");
		return null;
	}

	private static void escribir(File fichero, String texto) throws IOException {
		Files.write(fichero.toPath(), texto.getBytes("UTF-8"));
	}

	private static String leer(File fichero) throws IOException {
		return new String(Files.readAllBytes(fichero.toPath()), "UTF-8");
	}
}
