/*
 * Part of the in-memory Firestore stand-in (see FirebaseFirestore): reads see the store, writes wait
 * for the commit, and updating a document that does not exist fails the whole transaction.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore store;
    /** collection/id -> the document as it will be written */
    private final Map<String, Map<String, Object>> pending = new HashMap<>();
    private final List<DocumentReference> order = new ArrayList<>();

    Transaction(FirebaseFirestore store) {
        this.store = store;
    }

    /**
     * Reads the committed store and may follow an update, whereas Firestore requires every read to
     * come before the first write.
     */
    public DocumentSnapshot get(DocumentReference ref) {
        return new DocumentSnapshot(ref, store.read(ref.collection, ref.getId()));
    }

    public Transaction update(DocumentReference ref, Map<String, Object> fields) {
        Map<String, Object> doc = pending.get(key(ref));
        if (doc == null) {
            doc = store.read(ref.collection, ref.getId());
            if (doc == null) throw new IllegalStateException("NOT_FOUND: no document to update: " + ref.getId());
            pending.put(key(ref), doc);
            order.add(ref);
        }
        doc.putAll(fields);
        return this;
    }

    public Transaction update(DocumentReference ref, String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(field, value);
        List<Object> rest = Arrays.asList(moreFieldsAndValues);
        // A trailing field without a value is dropped, whereas Firestore rejects an odd count.
        for (int i = 0; i + 1 < rest.size(); i += 2) fields.put((String) rest.get(i), rest.get(i + 1));
        return update(ref, fields);
    }

    void commit() {
        for (DocumentReference ref : order) store.write(ref.collection, ref.getId(), pending.get(key(ref)));
    }

    private static String key(DocumentReference ref) {
        return ref.collection + "/" + ref.getId();
    }
}
