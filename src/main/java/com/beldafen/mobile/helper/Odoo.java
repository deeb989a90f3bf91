/*
 * Talks to an Odoo server over XML-RPC using connection settings held in static fields that init
 * fills from a Firestore document. init runs asynchronously and sets ready only when the read
 * succeeds, so login and the data calls must wait for ready, or they send empty strings for
 * database, user and password. The data calls (fetch, insert, update, delete) share the static uid
 * and each logs in first when uid is below 1. Every call catches its own exceptions and returns a
 * fallback value instead of throwing.
 */
package com.beldafen.mobile.helper;

import com.beldafen.mobile.model.User;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class Odoo {

    /**
     * Built in the constructor from the base URL passed there; the data calls send through
     * object_config.
     */
    private final XmlRpcClientConfigImpl common_config = new XmlRpcClientConfigImpl();
    private final XmlRpcClientConfigImpl object_config = new XmlRpcClientConfigImpl();

    public static User current_user = new User();
    /**
     * Shared by all instances; a value below 1 makes each data call log in before sending.
     */
    public static int uid;
    public static String url = "";
    public static String odooDB = "";
    public static String username = "";
    public static String password = "";
    public static String email = "";
    /**
     * Becomes true only in init's success callback, so it stays false until that Firestore read
     * completes.
     */
    public static boolean ready = false;


    /**
     * Returns before the read finishes, so callers must check ready before using the static
     * settings. A missing field makes get return null, and calling toString on it throws inside
     * the callback before ready is set.
     */
    public static void init(){
        FirebaseFirestore fs = FirebaseFirestore.getInstance();
        fs.collection("settings")
                .document("settings_odoo")
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        url = documentSnapshot.get("url").toString();
                        odooDB = documentSnapshot.get("db").toString();
                        username = documentSnapshot.get("username").toString();
                        password = documentSnapshot.get("password").toString();

                        ready = true;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        System.err.println("Unable to fetch Odoo Settings");
                        ready = false;
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Appends the XML-RPC paths to the given base, e.g. a base X becomes X/xmlrpc/2/common and
     * X/xmlrpc/2/object. A malformed URL is printed and leaves the configs without a server URL.
     */
    public Odoo(String url){
        try {
            common_config.setServerURL(new URL(String.format("%s/xmlrpc/2/common", url)));
            object_config.setServerURL(new URL(String.format("%s/xmlrpc/2/object", url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds its own config from the static url rather than the one given to the constructor. It
     * calls version first and only authenticates when that returns something non-null, then casts
     * the reply to int and stores it in the static uid. A reply that is not an integer fails the
     * cast and is caught, so -1 is returned and the static uid keeps its old value.
     */
    public int login(){
        int uid = -1;
        try {
            XmlRpcClient client = new XmlRpcClient();
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(String.format("%s/xmlrpc/2/common", url)));

            Object version = client.execute(config,"version", new ArrayList());
            if(version!=null){
                ArrayList params = new ArrayList();
                params.add(odooDB);
                params.add(username);
                params.add(password);
                params.add(new ArrayList());

                Object result = client.execute(config, "authenticate", params);
                uid = (int) result;
                Odoo.uid = uid;
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return uid;
    }

    /**
     * Sends execute_kw with db, uid, password, model and method, then the domain (or an empty
     * list) as the positional arguments, then a keyword map. fields, limit and offset are added to
     * the map only when set; for example, limit 0 and offset 0 add no keys. Returns an empty array
     * on any exception, including a reply that is not an Object[].
     */
    public Object[] fetch(String model, String method, List domain, List fields, int limit, int offset) {
        Object[] result = new Object[0];
        try {

            // The login result is not checked; if login fails, uid stays below 1 and the request
            // is sent with it.
            if(uid<1){
                login();
            }

            XmlRpcClient client = new XmlRpcClient();
            client.setConfig(object_config);

            ArrayList params = new ArrayList();
            params.add(odooDB);
            params.add(uid);
            params.add(password);
            params.add(model);
            params.add(method);

            if(domain.size()>0){
                //positional arguments wrapping the domain = [[["id", "=", "1"],["cost", ">", "100"]]]
                params.add(domain);
            }else{
                //domain = []
                params.add(new ArrayList());
            }

            HashMap dict = new HashMap();
            if (fields.size()>0) {
                //fields: ['date', 'username', 'cost']
                dict.put("fields", Arrays.asList(fields.toArray()));
            }
            if(limit>0) {
                dict.put("limit", limit);
            }
            if(offset>0) {
               dict.put("offset", offset);

            }
            params.add(dict);

            // Called without a config argument, so it uses object_config set on the client above.
            result = (Object[]) client.execute("execute_kw", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends create with values as the positional argument list, so the caller supplies the whole
     * list. Returns the new id, or -1 if the call throws or the reply is not an int.
     */
    public int insert(String model, List values) {
        int id = -1;
        try {

            if(uid<1){
                login();
            }

            XmlRpcClient client = new XmlRpcClient();
            client.setConfig(object_config);

            ArrayList params = new ArrayList();
            params.add(odooDB);
            params.add(uid);
            params.add(password);
            params.add(model);
            params.add("create");
            params.add(values);

            id = (int) client.execute("execute_kw", params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Sends write with values as the positional arguments, so the caller wraps the ids and the
     * field map in one list. Returns the server's boolean, or false on any exception.
     */
    public boolean update(String model, List values) {
        boolean response = false;
        try {

            if(uid<1){
                login();
            }

            XmlRpcClient client = new XmlRpcClient();
            client.setConfig(object_config);

            ArrayList params = new ArrayList();
            params.add(odooDB);
            params.add(uid);
            params.add(password);
            params.add(model);
            params.add("write");
            params.add(values);

            response = (boolean) client.execute("execute_kw", params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Sends unlink with values as the positional arguments, holding the ids to remove. Returns
     * false if the call throws or the reply is not a boolean.
     */
    public boolean delete(String model, List values) {
        boolean response = false;
        try {

            if(uid<1){
                login();
            }

            XmlRpcClient client = new XmlRpcClient();
            client.setConfig(object_config);

            ArrayList params = new ArrayList();
            params.add(odooDB);
            params.add(uid);
            params.add(password);
            params.add(model);
            params.add("unlink");
            params.add(values);

            response = (boolean) client.execute("execute_kw", params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }
}
