/*
 * Brings up three loopback servers (an Odoo-like server, an SMS gateway and a GreenMail SMTP
 * server) and points the app's helpers at them. start is synchronized and builds the servers only
 * while odoo is null, so repeated calls reuse the running servers. Every start call still rewrites
 * the OneWaySms and GMailSender addresses and the Firestore settings document. stop must follow a
 * start; it shuts all three and clears odoo, so the next start builds a fresh set.
 */
package com.beldafen.mobile;

import com.beldafen.mobile.helper.GMailSender;
import com.beldafen.mobile.helper.OneWaySms;
import com.beldafen.mobile.stubs.OdooServer;
import com.beldafen.mobile.stubs.SmsGateway;
import com.google.firebase.firestore.FirebaseFirestore;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part, for the start and the tests: the stand-in servers on loopback, and the settings
 * that point the app at them (the Firestore document settings/settings_odoo, the SMS gateway, the
 * mail server).
 */
public final class Host {
    public static OdooServer odoo;
    public static SmsGateway sms;
    public static GreenMail mail;

    public static synchronized void start() throws Exception {
        // odoo serves as the started flag; sms and mail are created in the same block, so they are
        // non-null whenever odoo is.
        if (odoo == null) {
            odoo = new OdooServer("beldafen", "api@beldafen.example", "api-secret");
            sms = new SmsGateway(100);
            // Port 0 lets the system pick a free port; the real one is read back through
            // getSmtp().getPort() once the server has started.
            mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
            mail.setUser("app@mailer.example", "app@mailer.example", "PASSWORD_PLACEHOLDER");
            mail.start();
        }
        // These assignments sit outside the null check, so each start re-points the helpers even
        // when the servers were already running.
        OneWaySms.gateway = "http://127.0.0.1:" + sms.getPort();
        GMailSender.host = "127.0.0.1";
        GMailSender.port = mail.getSmtp().getPort();
        Map<String, Object> settings = new HashMap<>();
        settings.put("url", "http://127.0.0.1:" + odoo.getPort());
        settings.put("db", "beldafen");
        settings.put("username", "api@beldafen.example");
        settings.put("password", "api-secret");
        // set without merge replaces the whole document, so any other fields already stored in
        // settings/settings_odoo are dropped.
        FirebaseFirestore.getInstance().collection("settings").document("settings_odoo").set(settings);
    }

    public static void stop() {
        odoo.shutdown();
        sms.stop();
        mail.stop();
        // Only odoo is cleared; because start tests odoo alone, the next start replaces sms and
        // mail as well.
        odoo = null;
    }
}
