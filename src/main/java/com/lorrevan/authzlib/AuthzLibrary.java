/*
 * Subclasses AuthzManager and loads the native AppAuthz library when the class is initialized.
 */
package com.lorrevan.authzlib;

public class AuthzLibrary extends AuthzManager {

    static{
        System.loadLibrary("AppAuthz");
    }
}
