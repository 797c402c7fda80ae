package cl.random.sendmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class SendMail {

	static Logger logger = Logger.getLogger(SendMail.class);

	static String archivo_conf = null;

	public static void main(String[] args) {
		System.out.println("Ejecutando sendmail...");

		// With fewer than four arguments the program exits with status 0; with more than five
		// nothing is sent. A failed send exits with status 1.
		if (args.length < 4) {
			System.out.println("Error, utilice:");
			System.out.println("    SendMail <configuracion> <destinatario> <archivo_contenido> <tipo_correo> [<archivo_adjunto>]");
			System.out.println("    <configuracion> = archivo.properties con ruta de acceso completa");
			System.out.println("    <destinatario> = direccion@dominio.algo");
			System.out.println("    <archivo_contenido> = cuerpo del correo");
			System.out.println("    <tipo_correo> = HTML | TXT");
			System.out.println("    <archivo_adjunto> = adjunto con ruta de acceso completa");			
			System.exit(0);
		}

		// sin adjunto
		if (args.length == 4 && !postMail(args[0], args[1], args[2], args[3], null))
			System.exit(1);

		// con adjunto
		if (args.length == 5 && !postMail(args[0], args[1], args[2], args[3], args[4]))
			System.exit(1);
		
	}

	// Metodo principal de envio de correos
	// archivo_conf : archivo properties con la configuracion
	// archivo_adjunto : puede ser null (sin adjunto)
	public static boolean postMail(String archivo_conf, String destino, String archivo_contenido, String tipo_correo, String archivo_adjunto) {
		// This must come before any getParamConfig call, since every lookup reads the file named
		// in this static field.
		SendMail.archivo_conf = archivo_conf;
		
		String[] recipients = { destino };
		System.out.println("Enviando correo a:" + recipients[0]);

		String subject = getParamConfig("mail.subject");
		String message = getParamConfig("mail.content") + "\n";
		String from = getParamConfig("mail.from");

		// Send the message
		return postMail(recipients, subject, message, from, archivo_contenido, tipo_correo, archivo_adjunto);		

	}

	// correos con mime body, multipart para poder agregar texto y adjuntos
	public static boolean postMail(String recipients[], String subject,
			String message, String from, String archivo_contenido, String tipo_correo, String archivo_adjunto) {

		boolean debug = false;
		Message msg;

		try {
			
			// These registrations tell the activation framework which handler writes each content
			// type; the cast fails into the catch below if the default map is not a
			// MailcapCommandMap.
			MailcapCommandMap mc = (MailcapCommandMap) CommandMap
					.getDefaultCommandMap();
			mc
					.addMailcap("text/html; charset=ISO-8859-1;; x-java-content-handler=com.sun.mail.handlers.text_html");
			mc
					.addMailcap("multipart/mixed; charset=ISO-8859-1;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
			mc
					.addMailcap("text/plain; charset=charset=us-ascii;; x-java-content-handler=com.sun.mail.handlers.text_plain");

			// Verbose for debugging
			String s_debug = getParamConfig("debug");
			if (s_debug != null) {
				// Only the exact value "true" turns debug on; a missing key leaves it off.
				if (s_debug.equals("true"))
					debug = true;
			}

			// Set the host smtp address
			Properties props = new Properties();
			// A missing mail.host key likewise throws here.
			props.put("mail.smtp.host", getParamConfig("mail.host"));
			System.out.println("host-->" + getParamConfig("mail.host"));

			String smtp_user = getParamConfig("mail.user");
			String smtp_pass = getParamConfig("mail.pass");
			
			SMTPAuthentication auth = null;
			Session session = null;
			if (smtp_user != null) {
				if (smtp_user.length() > 0) {
					props.put("mail.smtp.auth", "true");					
					String tls =  getParamConfig("mail.host.starttls");
					if (tls != null && tls.equals("true")) {						
						System.out.println("Activando StartTLS");
											
						props.put("mail.smtp.starttls.enable", "true");
						// Properties rejects null values, so a missing port key throws here and
						// the send ends in the catch below.
						props.put("mail.smtp.port", getParamConfig("mail.host.starttls.port"));
						props.setProperty("mail.smtp.ssl.checkserveridentity", "true");
				        props.setProperty("mail.smtp.socketFactory.fallback","false");
												
					}								
					// getDefaultInstance returns the shared session, so these properties only take
					// effect on the first call in the JVM.
					session = Session.getDefaultInstance(props, null);
				} else {
					session = Session.getDefaultInstance(props, null);
				}
			} else {
				session = Session.getDefaultInstance(props, null);
			}

			System.out.println("Enviando correo...");
			// Set debug on the Session
			// Passing false will not echo debug info, and passing True will.
			session.setDebug(debug);

			// Instantiate a new MimeMessage and fill it with the required
			// information.
			 msg = new MimeMessage((Session) null);

			// From
			InternetAddress addressFrom = new InternetAddress(from);
			msg.setFrom(addressFrom);

			// To
			InternetAddress addressTo[] = new InternetAddress[recipients.length];
			for (int i = 0; i < recipients.length; i++) {
				addressTo[i] = new InternetAddress(recipients[i]);

			}
			msg.setRecipients(Message.RecipientType.TO, addressTo);

			// Esto es para obtener el ACK. Recordar que es para leer notificaciones
			// de cada buzon
			msg.addHeader("Disposition-Notification-To", from);
			
			// Setting the Subject and Content Type
			msg.setSubject(subject);
			String contenido = getContents(new File(archivo_contenido));

			// The match is exact and case-sensitive; any other value sends a multipart text body,
			// and only that branch adds the attachment.
			if (tipo_correo.equals("HTML")) {
				msg.setContent(contenido, "text/html; charset=ISO-8859-1");
			} else {
				MimeBodyPart mbp1 = new MimeBodyPart();
				mbp1.setText(contenido);

				// create the Multipart and add the content
				Multipart mp = new MimeMultipart();
				mp.addBodyPart(mbp1);

				// create the adjunto part
				if (archivo_adjunto != null) {
					MimeBodyPart mbp2 = new MimeBodyPart();
					mbp2.setText("");
					mbp2.attachFile(archivo_adjunto);
					mbp2.setFileName(archivo_adjunto);
					mp.addBodyPart(mbp2);
				}

				msg.setContent(mp);
			}

			// This repeats the non-empty user test used when building the session, so
			// authentication settings and the authenticated transport go together.
			if (smtp_user != null) {
				if (smtp_user.length() > 0) {
					// Servidores que requieren autenticacion
					// Determine el tipo de transporte
					String tipo =  getParamConfig("mail.host.type");
					
					// With no mail.host.type key the transport defaults to plain smtp.
					if (tipo == null)
					    tipo = "smtp";
					
					Transport transport = session.getTransport(tipo);

					// connect the transport to the SMTP server with username
					// and password
					transport.connect(getParamConfig("mail.host"), smtp_user, smtp_pass);

					try {
						System.out.println("Servidor requiere autenticacion...");

						// send the msg
						msg.saveChanges();
						transport.sendMessage(msg, msg.getAllRecipients());
					} finally {
						transport.close();
					}
				} else {
					// Simple send
					Transport.send(msg);
				}
			} else {
				// Simple send
				Transport.send(msg);
			}
			return true;

		} catch (Exception ex) {
			// Every failure is printed and returns false.
			System.out.println("SmtpException: " + ex.getMessage());
			ex.printStackTrace();
			return false;
		}
	}

	public static String getParamConfig(String param) {
		try {
			if (archivo_conf == null) {
				System.out.println("Error, no hay archivo de configuracion");
				logger.error("Error, no hay archivo de configuracion");
				return null;
			}

			Properties p = new Properties();
			// The file is read again on every call, so edits to it apply to the next lookup; a
			// missing key, a missing file or any load error gives null.
			try (FileInputStream in = new FileInputStream(archivo_conf)) {
				p.load(in);
			}

			return p.getProperty(param);
		} catch (Exception e) {
			logger.error("Exception", e);
			return null;
		}
	}

	/**
	 * Every line, including the last, gets a "\n", so CRLF files come out with LF; a read error
	 * throws UncheckedIOException.
	 */
	public static String getContents(File aFile) {
		StringBuffer contents = new StringBuffer();

		// use buffering, reading one line at a time
		// FileReader uses the platform default encoding
		try {
			BufferedReader input = new BufferedReader(new FileReader(aFile));
			try {
				String line = null; // not declared within while loop
				/*
				 * readLine is a bit quirky : it returns the content of a line
				 * MINUS the newline. it returns null only for the END of the
				 * stream. it returns an empty String if two newlines appear in
				 * a row.
				 */
				while ((line = input.readLine()) != null) {
					contents.append(line);
					contents.append("\n");
				}
			} finally {
				input.close();
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}

		return contents.toString();
	}

}
