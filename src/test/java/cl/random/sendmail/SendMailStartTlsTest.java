package cl.random.sendmail;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

// Clase propia: su JVM crea la sesion por defecto con el puerto de StartTLS
public class SendMailStartTlsTest {

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(3587, "127.0.0.1", "smtp"));

	@Test
	public void startTlsSendsToItsPortAndNeedsIt() throws Exception {
		greenMail.setUser("usuario", "clave");
		String cuerpo = SendMailTest.archivo("Hola");

		// sin mail.host.starttls.port no se envia nada
		SendMail.postMail(SendMailTest.configuracion("mail.user=usuario", "mail.pass=clave", "mail.host.starttls=true"), "destino@random.cl", cuerpo, "TXT", null);
		assertEquals(0, greenMail.getReceivedMessages().length);

		// The port key is the only change from the first call, so the count going from 0 to 1 ties
		// delivery to that setting.
		SendMail.postMail(SendMailTest.configuracion("mail.user=usuario", "mail.pass=clave", "mail.host.starttls=true", "mail.host.starttls.port=3587"), "destino@random.cl", cuerpo, "TXT", null);
		assertEquals(1, greenMail.getReceivedMessages().length);
	}
}
