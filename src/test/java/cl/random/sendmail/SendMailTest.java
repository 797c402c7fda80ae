package cl.random.sendmail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

public class SendMailTest {

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(25, "127.0.0.1", "smtp"));

	// Escribe las lineas en un archivo temporal y devuelve su ruta
	static String archivo(String... lineas) throws Exception {
		File f = File.createTempFile("sendmail", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), Arrays.asList(lineas));
		return f.getPath();
	}

	/**
	 * Host, sender and subject always come first and extra lines are appended after them, so
	 * callers add keys such as mail.user or debug; returns the temporary file's path.
	 */
	static String configuracion(String... lineas) throws Exception {
		List<String> todas = new ArrayList<>(Arrays.asList("mail.host=127.0.0.1", "mail.from=remitente@random.cl", "mail.subject=Asunto de prueba"));
		todas.addAll(Arrays.asList(lineas));
		return archivo(todas.toArray(new String[0]));
	}

	static String leer(InputStream in) {
		// The \A delimiter makes next() return the whole stream as one token, and ISO-8859-1 maps
		// each byte to one char, so getBytes("ISO-8859-1") recovers the exact bytes; an empty
		// stream makes next() throw.
		return new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
	}

	// Ejecuta SendMail en una JVM propia, como lo hace el usuario; comprueba el codigo de salida y devuelve su salida
	static String ejecutar(int estado, String... args) throws Exception {
		// The child reuses this JVM's java binary and class path, so it runs the same SendMail and
		// libraries.
		List<String> comando = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), SendMail.class.getName()));
		comando.addAll(Arrays.asList(args));
		// With stderr merged, one read collects all output, and reading it fully before waitFor
		// keeps the child from stalling on a full pipe.
		Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
		String salida = leer(p.getInputStream());
		// The output is the failure message, so a wrong exit status shows what the child printed.
		assertEquals(salida, estado, p.waitFor());
		return salida;
	}

	@Test
	public void txtMailArrivesWithSettingsBodyAndAttachment() throws Exception {
		// Zero, 0xff and a CRLF pair are bytes a text transfer could alter; the last assertion
		// compares them byte for byte.
		byte[] binario = { 0, 1, (byte) 0xff, '\r', '\n', 'x' };
		File adjunto = File.createTempFile("adjunto", ".bin");
		adjunto.deleteOnExit();
		Files.write(adjunto.toPath(), binario);

		SendMail.main(new String[] { configuracion(), "destino@random.cl", archivo("Hola", "mundo"), "TXT", adjunto.getPath() });

		MimeMessage msg = greenMail.getReceivedMessages()[0];
		assertEquals("Asunto de prueba", msg.getSubject());
		assertEquals("remitente@random.cl", msg.getFrom()[0].toString());
		assertEquals("remitente@random.cl", msg.getHeader("Disposition-Notification-To")[0]);
		Multipart mp = (Multipart) msg.getContent();
		// Files.write ended each line with the platform separator, and the body may return with
		// CRLF, so endings are normalised before comparing.
		assertEquals("Hola\nmundo\n", mp.getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
		assertEquals(adjunto.getPath(), mp.getBodyPart(1).getFileName());
		assertArrayEquals(binario, leer(mp.getBodyPart(1).getInputStream()).getBytes("ISO-8859-1"));
	}

	@Test
	public void htmlMailArrivesAsHtml() throws Exception {
		SendMail.main(new String[] { configuracion(), "destino@random.cl", archivo("<b>Hola</b>"), "HTML" });

		MimeMessage msg = greenMail.getReceivedMessages()[0];
		assertTrue(msg.getContentType().startsWith("text/html; charset=ISO-8859-1"));
		assertEquals("<b>Hola</b>", msg.getContent().toString().trim());
	}

	@Test
	public void postMailWithRecipientsUsesSettingsOfPreviousCall() throws Exception {
		String cuerpo = archivo("Hola");
		SendMail.postMail(configuracion(), "primero@c.cl", cuerpo, "TXT", null);
		// No settings path is passed here; the test expects this overload to reach the same server
		// using settings left by the previous call.
		SendMail.postMail(new String[] { "uno@a.cl", "dos@b.cl" }, "Otro asunto", "", "remitente@random.cl", cuerpo, "TXT", null);

		// GreenMail guarda una copia por destinatario
		MimeMessage[] recibidos = greenMail.getReceivedMessages();
		// One copy from the first call plus one for each of the two recipients gives 3, so index 2
		// belongs to the second call.
		assertEquals(3, recibidos.length);
		assertEquals("Otro asunto", recibidos[2].getSubject());
		assertEquals("[uno@a.cl, dos@b.cl]", Arrays.toString(recibidos[2].getAllRecipients()));
	}

	@Test
	public void debugPrintsSmtpDialogue() throws Exception {
		// debug=true runs in a child process so its printed SMTP dialogue lands in the captured
		// output.
		String salida = ejecutar(0, configuracion("debug=true"), "destino@random.cl", archivo("Hola"), "TXT");
		assertTrue(salida, salida.contains("MAIL FROM:<remitente@random.cl>"));
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	public void fewerThanFourArgumentsPrintsUsageAndExitsWithZero() throws Exception {
		// Three arguments are below the four required, which must print usage yet still exit with
		// 0.
		assertTrue(ejecutar(0, "a", "b", "c").contains("SendMail <configuracion> <destinatario>"));
	}

	@Test
	public void missingSettingsFileIsLoggedAndExitsWithOne() throws Exception {
		String salida = ejecutar(1, "no-existe.properties", "destino@random.cl", archivo("Hola"), "TXT");
		assertTrue(salida, salida.contains("no-existe.properties"));
		// Besides naming the missing file, the output must hold no log4j:WARN line.
		assertFalse(salida, salida.contains("log4j:WARN"));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
