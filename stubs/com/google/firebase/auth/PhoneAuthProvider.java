// Stand-in for Firebase Authentication's phone verification. No SMS can be sent here: the random
// 6-digit code is written to the log (tag FirebaseAuth) instead, and the matching code signs in a
// user whose phone number is the one given. The uid is derived from the number, so the same number
// is the same user on every sign-in.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.firebase.FirebaseException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneAuthProvider {
  private static final SecureRandom RANDOM = new SecureRandom();
  /** verification id -> {phone number, code} of the codes sent and not yet used. */
  private static final Map<String, String[]> SENT = new ConcurrentHashMap<>();

  public static void verifyPhoneNumber(PhoneAuthOptions options) {
    Handler main = new Handler(Looper.getMainLooper());
    String phone = options.phoneNumber;
    if (!phone.matches("\\+[1-9][0-9]{7,14}")) {
      FirebaseException e = new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
          "The format of the phone number provided is incorrect.");
      main.post(() -> options.callbacks.onVerificationFailed(e));
      return;
    }
    String code = String.format("%06d", RANDOM.nextInt(1_000_000));
    String verificationId = UUID.randomUUID().toString();
    SENT.put(verificationId, new String[] {phone, code});
    Log.i("FirebaseAuth", "SMS to " + phone + ": your verification code is " + code);
    // Only onCodeSent or onVerificationFailed ever follow. Unlike the SDK, onVerificationCompleted
    // is never called, since there is no instant verification or auto-retrieval.
    main.post(() -> options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
  }

  public static PhoneAuthCredential getCredential(String verificationId, String code) {
    return new PhoneAuthCredential(verificationId, code);
  }

  /** The user the credential signs in, or null for an unknown id or a wrong code. */
  static FirebaseUser redeem(PhoneAuthCredential credential) {
    String[] sent = SENT.get(credential.verificationId);
    if (sent == null || !sent[1].equals(credential.code)) return null;
    SENT.remove(credential.verificationId);
    String uid = UUID.nameUUIDFromBytes(sent[0].getBytes(StandardCharsets.UTF_8))
        .toString().replace("-", "").substring(0, 28);
    return new FirebaseUser(uid, sent[0]);
  }

  public static class ForceResendingToken {}

  public abstract static class OnVerificationStateChangedCallbacks {
    public abstract void onVerificationCompleted(PhoneAuthCredential credential);

    public abstract void onVerificationFailed(FirebaseException e);

    public void onCodeSent(String verificationId, ForceResendingToken token) {}
  }
}
