// Stand-in for the Firebase Realtime Database client: in-memory, one JSON-like tree per database URL.
package com.google.firebase.database;

/** Compare-and-set updates: see DatabaseReference.runTransaction. */
public class Transaction {
    private Transaction() {}

    public static Result success(MutableData resultData) {
        return new Result(true, resultData);
    }

    public static Result abort() {
        return new Result(false, null);
    }

    public interface Handler {
        /**
         * Here it sees the stored data at once, never the null first guess the real client may
         * pass.
         */
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final MutableData data;

        private Result(boolean success, MutableData data) {
            this.success = success; this.data = data;
        }
    }
}
