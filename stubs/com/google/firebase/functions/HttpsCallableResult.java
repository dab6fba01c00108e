// Stand-in for Firebase Cloud Functions: computes getDirections locally (straight legs), no server.
package com.google.firebase.functions;

public final class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() { return data; }
}
