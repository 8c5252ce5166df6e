/* Part of the in-memory Firestore stand-in (see FirebaseFirestore): a document's fields as read. */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public String getString(String field) {
        return (String) value(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) value(field);
    }

    public Long getLong(String field) {
        Number n = (Number) value(field);
        return n == null ? null : n.longValue();
    }

    public Double getDouble(String field) {
        Number n = (Number) value(field);
        return n == null ? null : n.doubleValue();
    }

    /**
     * Looks up the key exactly as given, whereas Firestore reads a dotted name such as "a.b" as a
     * path into nested maps.
     */
    private Object value(String field) {
        return data == null ? null : data.get(field);
    }
}
