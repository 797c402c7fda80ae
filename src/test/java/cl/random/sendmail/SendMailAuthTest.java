package cl.random.sendmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

// Clase propia: su JVM crea la sesion por defecto con mail.smtp.auth
public class SendMailAuthTest {

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(25, "127.0.0.1", "smtp"));

	@Test
	public void authenticatedSendNeedsTheRightPassword() throws Exception {
		greenMail.setUser("usuario", "clave");
		String cuerpo = SendMailTest.archivo("Hola");

		assertFalse(SendMail.postMail(SendMailTest.configuracion("mail.user=usuario", "mail.pass=mala"), "destino@random.cl", cuerpo, "TXT", null));
		// The count must still be zero here, so that the single message counted after the second
		// call can only come from the correct password.
		assertEquals(0, greenMail.getReceivedMessages().length);

		assertTrue(SendMail.postMail(SendMailTest.configuracion("mail.user=usuario", "mail.pass=clave"), "destino@random.cl", cuerpo, "TXT", null));
		assertEquals(1, greenMail.getReceivedMessages().length);
	}
}
