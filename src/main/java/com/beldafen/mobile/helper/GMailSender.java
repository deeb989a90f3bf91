/*
 * Sends one plain-text mail per sendMail call: the method builds SMTP properties from the shared
 * host and port, opens a Session that uses this object to supply the login, and hands the message
 * to Transport.send.
 */
package com.beldafen.mobile.helper;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain-text mail over SMTP, logged in as the given account. Port 465 speaks SSL.
 */
public class GMailSender extends Authenticator {
    public static String host = "smtp.gmail.com";
    /**
     * host and port are static and shared by every instance; any port other than 465 turns SSL
     * off.
     */
    public static int port = 465;

    private final String user;
    private final String password;

    public GMailSender(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    public void sendMail(String subject, String body, String sender, String recipients, String cc) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.ssl.enable", String.valueOf(port == 465));

        MimeMessage message = new MimeMessage(Session.getInstance(props, this));
        message.setFrom(new InternetAddress(sender));
        // recipients and cc may each hold several comma-separated addresses.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        message.setSubject(subject);
        message.setText(body);
        // Network I/O happens here and failures are thrown to the caller, so call sendMail off
        // Android's main thread.
        Transport.send(message);
    }
}
