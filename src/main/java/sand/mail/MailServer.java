package sand.mail;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Sends with JavaMail, which takes the SMTP host and the sender from the system properties
 * mail.smtp.host and mail.from.
 */
public class MailServer {
	static Logger logger = Logger.getLogger(MailServer.class);

	public static void sendMailAsyn(Email email) {
		new Thread(() -> {
			try {
				MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()));
				msg.setFrom();
				msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.toAddress));
				msg.setSubject(email.subject, "UTF-8");
				msg.setText(email.content, "UTF-8");
				Transport.send(msg);
			} catch (MessagingException e) {
				logger.error("cannot send mail to " + email.toAddress, e);
			}
		}, "mail").start();
	}
}
