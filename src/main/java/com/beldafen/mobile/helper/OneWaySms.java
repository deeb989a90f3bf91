/*
 * Sends SMS messages and reads the credit balance through an HTTP GET gateway whose reply body is
 * a single number. sendMessage and getBalance each reset messageError and messageID first, put the
 * credentials into the query string, join the whole body into one string and parse it.
 * Non-negative replies mean success, and negative values are error codes mapped to text. The
 * getters report only the most recent call, so read them right after it, since the next call on
 * the same instance overwrites both.
 */
package com.beldafen.mobile.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OneWaySms {
    public static String gateway = "http://gateway.onewaysms.ph:10001";
    private String username = "";
    private String password = "";
    /**
     * Holds the raw numeric reply of the last sendMessage, including negative error codes, and -1
     * after getBalance or a failed parse.
     */
    private long messageID;
    private String messageError = "";

    public OneWaySms(String username, String password){
        this.username = username;
        this.password = password;
    }

    public boolean sendMessage(String message, String sender_id, String mobile_number) {
        boolean response = false;
        String resp = "";
        messageError = "";
        messageID = -1;
        HttpURLConnection oc = null;

        try {


            // Only the message is URL-encoded; username, password, sender id and mobile number go
            // in as given, so they must already be URL-safe.
            String urlContent = gateway + "/api.aspx?apiusername="+username

                    +"&apipassword="+password
                    +"&senderid="+sender_id
                    +"&mobileno="+mobile_number
                    +"&message="+ URLEncoder.encode(message, "UTF-8")
                    +"&languagetype=1";
            URL url = new URL(urlContent);
            oc = (HttpURLConnection) url.openConnection();
            oc.setDoOutput(false);
            oc.setRequestMethod("GET");
            oc.connect();
            // Any status other than 200 ends as Unknown Error without reading the body.
            if (oc.getResponseCode() == HttpURLConnection.HTTP_OK) { //if it success
                try (BufferedReader br = new BufferedReader(new InputStreamReader(oc.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        resp += line;
                    }
                    // Set before the sign check, so an invalid number leaves -300 in messageID as
                    // well as setting the error text.
                    messageID = Long.parseLong(resp);
                    if (Long.parseLong(resp) > 0) {
                        response = true;
                    } else {
                        // A reply of 0 is not above zero and matches no case, so it returns false
                        // with an empty messageError; any unlisted negative code behaves the same.
                        // A negative value outside int range throws NumberFormatException here and
                        // ends as Unknown Error.
                        switch (Integer.parseInt(resp)) {
                            case -100: // if Invalid Username Or Password
                                messageError = "Invalid Username Or Password";
                                break;
                            case -200: // if Invalid Sender ID
                                messageError = "Invalid Sender ID";
                                break;
                            case -300: // if Invalid Mobile Number
                                messageError = "Invalid Mobile Number";
                                break;
                            case -400: // if Invalid Language Type
                                //note: Normally this case will never occur as we always encode language type = 1
                                messageError = "Invalid Language Type";
                                break;
                            case -500: // if Invalid Characters in Message
                                messageError = "Invalid Characters in Message";
                                break;
                            case -600: // if Insufficient Credit Balance
                                messageError = "Insufficient Credit Balance";
                                break;
                        }
                    }

                }
            } else {
                messageError = "Unknown Error";
            }

        } catch (IOException | NumberFormatException ex) {
            messageError = "Unknown Error";
            ex.printStackTrace();
        } finally {
            // Runs on every path once a connection object exists, including after parse failures.
            if (oc != null) {
                try {
                    oc.disconnect();
                } catch (Exception ex) {
                    Logger.getLogger("global").log(Level.SEVERE, null, ex);
                }
            }
        }
        return response;
    }



    /**
     * Returns the parsed balance, or 0.00 on an error code or failure. A real zero balance leaves
     * messageError empty, which is how a caller tells it apart from a failure.
     */
    public double getBalance() {
        double balance = 0.00;
        String resp = "";
        messageError = "";
        messageID = -1;
        HttpURLConnection oc = null;

        try {

            String urlContent = gateway + "/bulkcredit.aspx?apiusername="+username

                    +"&apipassword="+password;
            URL url = new URL(urlContent);
            oc = (HttpURLConnection) url.openConnection();
            oc.setDoOutput(false);
            oc.setRequestMethod("GET");
            oc.connect();
            if (oc.getResponseCode() == HttpURLConnection.HTTP_OK) { //if it success
                try (BufferedReader br = new BufferedReader(new InputStreamReader(oc.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        resp += line;
                    }

                    // Zero is accepted as a valid balance. A fractional negative reply such as
                    // -1.5 passes this check as negative but then fails Integer.parseInt and ends
                    // as Unknown Error.
                    if (Double.parseDouble(resp) >= 0) {
                        balance = Double.parseDouble(resp);
                    } else {
                        // Uses the same code table as sendMessage; unlisted codes return 0.00 with
                        // an empty messageError.
                        switch (Integer.parseInt(resp)) {
                            case -100: // if Invalid Username Or Password
                                messageError = "Invalid Username Or Password";
                                break;
                            case -200: // if Invalid Sender ID
                                messageError = "Invalid Sender ID";
                                break;
                            case -300: // if Invalid Mobile Number
                                messageError = "Invalid Mobile Number";
                                break;
                            case -400: // if Invalid Language Type
                                messageError = "Invalid Language Type";
                                break;
                            case -500: // if Invalid Characters in Message
                                messageError = "Invalid Characters in Message";
                                break;
                            case -600: // if Insufficient Credit Balance
                                messageError = "Insufficient Credit Balance";
                                break;
                        }
                    }


                }
            } else {
                messageError = "Unknown Error";
            }

        } catch (IOException | NumberFormatException ex) {
            messageError = "Unknown Error";
            Logger.getLogger("global").log(Level.SEVERE, null, ex);
        } finally {
            if (oc != null) {
                try {
                    oc.disconnect();
                } catch (Exception ex) {
                    Logger.getLogger("global").log(Level.SEVERE, null, ex);
                }
            }
        }
        return balance;
    }

    public long getMessageID() {
        return messageID;
    }

    /**
     * Empty after a successful call, and also after an unlisted or zero reply in sendMessage.
     */
    public String getMessageError() {
        return messageError;
    }

}
