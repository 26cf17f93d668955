package com.sun.apoc.policy.pmgr;

/**
 * Who is asking: the DN and password that the data store binds with.
 * A null DN means an anonymous client.
 *
 */
public class ClientContext {
    private String mUserDN;
    private String mPassword;

    public ClientContext(String userDN, String password) {
        mUserDN = userDN;
        mPassword = password;
    }

    public String getUserDN() {
        return mUserDN;
    }

    public String getPassword() {
        return mPassword;
    }
}
