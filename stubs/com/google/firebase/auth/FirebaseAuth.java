// Stand-in for Firebase Authentication (sign-in service, not served here): phone sign-in only.
// The one-time code is "sent" by writing it to the log; see PhoneAuthProvider.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
  private static final FirebaseAuth INSTANCE = new FirebaseAuth();

  private volatile FirebaseUser currentUser;

  public static FirebaseAuth getInstance() {
    return INSTANCE;
  }

  public FirebaseUser getCurrentUser() {
    return currentUser;
  }

  public void signOut() {
    currentUser = null;
  }

  /** Signs in when the credential's code is the one sent for its verification id. */
  public Task<AuthResult> signInWithCredential(AuthCredential credential) {
    // The returned task is already complete, whereas the SDK's sign-in task completes after a
    // server round trip.
    FirebaseUser user = credential instanceof PhoneAuthCredential
        ? PhoneAuthProvider.redeem((PhoneAuthCredential) credential) : null;
    if (user == null) {
      return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
          "ERROR_INVALID_VERIFICATION_CODE", "The verification code is invalid."));
    }
    currentUser = user;
    return Tasks.forResult(new AuthResult(user));
  }
}
