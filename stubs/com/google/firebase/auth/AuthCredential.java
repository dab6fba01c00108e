// Stand-in for Firebase Authentication: a credential handed to signInWithCredential.
package com.google.firebase.auth;

public abstract class AuthCredential {}
