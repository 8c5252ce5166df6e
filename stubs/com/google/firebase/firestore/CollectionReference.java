/* Part of the in-memory Firestore stand-in (see FirebaseFirestore): a top-level collection. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore store, String path) {
        super(store, path, new ArrayList<>());
    }

    public DocumentReference document(String id) {
        return new DocumentReference(store, collection, id);
    }

    /** Stores the data under a new random id, as Firestore does. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference ref = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        return store.run(() -> {
            store.write(collection, ref.getId(), data);
            return ref;
        });
    }
}
