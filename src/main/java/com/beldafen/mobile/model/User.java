/*
 * Serializable holder for one user's profile strings, id, age and a mobile_verified flag; it has
 * no methods.
 */
package com.beldafen.mobile.model;

import java.io.Serializable;

public class User implements Serializable {
    public int id;
    public int age;

    public String mobile;
    public String ccp;
    public String first_name;
    public String last_name;
    public String email;
    public String gender;
    public String address;
    public String country;

    public boolean mobile_verified;
}
