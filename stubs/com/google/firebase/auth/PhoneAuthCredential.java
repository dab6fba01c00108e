// Stand-in for Firebase Authentication: a verification id with the code the user typed.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
  final String verificationId;
  final String code;

  PhoneAuthCredential(String verificationId, String code) {
    this.verificationId = verificationId;
    this.code = code;
  }
}
