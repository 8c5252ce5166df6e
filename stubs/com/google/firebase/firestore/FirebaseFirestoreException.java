/* Part of the in-memory Firestore stand-in (see FirebaseFirestore): why an operation failed. */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
