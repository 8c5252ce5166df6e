/* Part of the in-memory Firestore stand-in (see FirebaseFirestore): one document's address. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore store;
    final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore store, String collection, String id) {
        this.store = store;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        return store.run(() -> new DocumentSnapshot(this, store.read(collection, id)));
    }

    public Task<Void> set(Map<String, Object> data) {
        return store.run(() -> {
            store.write(collection, id, data);
            return null;
        });
    }

    /** With SetOptions.merge() the given fields replace their old values and the others stay. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        return store.run(() -> {
            Map<String, Object> merged = new HashMap<>();
            Map<String, Object> old = store.read(collection, id);
            // Merges only top-level fields: a nested map in data replaces the old one whole,
            // whereas Firestore's merge also merges nested maps.
            if (options.merge && old != null) merged.putAll(old);
            merged.putAll(data);
            store.write(collection, id, merged);
            return null;
        });
    }

    public Task<Void> delete() {
        return store.run(() -> {
            store.write(collection, id, null);
            return null;
        });
    }
}
