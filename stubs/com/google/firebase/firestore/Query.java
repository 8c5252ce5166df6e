/* Part of the in-memory Firestore stand-in (see FirebaseFirestore): a filtered collection read. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore store;
    final String collection;
    private final List<Object[]> filters;

    Query(FirebaseFirestore store, String collection, List<Object[]> filters) {
        this.store = store;
        this.collection = collection;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, "<=", value);
    }

    public Task<QuerySnapshot> get() {
        return store.run(this::evaluate);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Watch watch = new Watch(this, listener);
        store.watch(watch);
        return () -> store.unwatch(watch);
    }

    private Query where(String field, String op, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[] { field, op, value });
        return new Query(store, collection, more);
    }

    QuerySnapshot evaluate() {
        List<DocumentSnapshot> out = new ArrayList<>();
        synchronized (store) {
            // Results come in insertion order, whereas Firestore sorts by document id when no
            // order is given.
            for (Map.Entry<String, Map<String, Object>> doc : store.documents(collection).entrySet()) {
                if (matches(doc.getValue())) {
                    out.add(new DocumentSnapshot(new DocumentReference(store, collection, doc.getKey()),
                            store.read(collection, doc.getKey())));
                }
            }
        }
        return new QuerySnapshot(out);
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] f : filters) {
            Object actual = data.get((String) f[0]);
            String op = (String) f[1];
            Object wanted = f[2];
            if (actual instanceof Number && wanted instanceof Number) {
                int c = Double.compare(((Number) actual).doubleValue(), ((Number) wanted).doubleValue());
                if (op.equals("==") ? c != 0 : op.equals(">=") ? c < 0 : c > 0) return false;
            } else if (!op.equals("==") || !Objects.equals(actual, wanted)) {
                return false;
            }
        }
        return true;
    }

    static final class Watch {
        final Query query;
        final EventListener<QuerySnapshot> listener;

        Watch(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
