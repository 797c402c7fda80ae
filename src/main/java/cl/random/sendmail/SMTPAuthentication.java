package cl.random.sendmail;

import javax.mail.Authenticator;

// Autenticador SMTP; postMail lo declara, y las credenciales van en transport.connect
public class SMTPAuthentication extends Authenticator {
}
