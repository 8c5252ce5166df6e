/*
 * Stand-in for Cloud Firestore, which no registry here serves: one in-memory store per process
 * with the members the app calls. Queries filter for real, transactions apply all of their writes
 * or none, and snapshot listeners get the current result at once and after each change. Results
 * reach their listeners through play-services-tasks Tasks on the main thread.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** collection path -> document id -> fields, in insertion order */
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Query.Watch> watches = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public <T> Task<T> runTransaction(Transaction.Function<T> function) {
        return run(() -> {
            Transaction tx = new Transaction(this);
            T result = function.apply(tx);
            tx.commit();
            return result;
        });
    }

    /** Runs one operation on the store under its lock and hands the outcome to a finished Task. */
    <T> Task<T> run(Callable<T> operation) {
        try {
            synchronized (this) {
                return Tasks.forResult(operation.call());
            }
        } catch (Exception e) {
            return Tasks.forException(e instanceof FirebaseFirestoreException ? e
                    : new FirebaseFirestoreException(e.getMessage(), e));
        }
    }

    synchronized Map<String, Map<String, Object>> documents(String collection) {
        return collections.computeIfAbsent(collection, k -> new LinkedHashMap<>());
    }

    synchronized Map<String, Object> read(String collection, String id) {
        Map<String, Object> data = documents(collection).get(id);
        return data == null ? null : new HashMap<>(data);
    }

    /** Writes (or with null data deletes) one document; the caller holds the lock. */
    void write(String collection, String id, Map<String, Object> data) {
        if (data == null) documents(collection).remove(id);
        else documents(collection).put(id, normalize(data));
        for (Query.Watch watch : new ArrayList<>(watches)) {
            if (watch.query.collection.equals(collection)) deliver(watch);
        }
    }

    synchronized void watch(Query.Watch watch) {
        watches.add(watch);
        deliver(watch);
    }

    synchronized void unwatch(Query.Watch watch) {
        watches.remove(watch);
    }

    private void deliver(Query.Watch watch) {
        QuerySnapshot snapshot = watch.query.evaluate();
        main.post(() -> {
            synchronized (this) {
                if (!watches.contains(watch)) return;
            }
            watch.listener.onEvent(snapshot, null);
        });
    }

    /** Firestore keeps 64-bit integers and doubles: whole numbers become Long, others Double. */
    private static Map<String, Object> normalize(Map<String, Object> data) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Integer || v instanceof Short || v instanceof Byte) v = ((Number) v).longValue();
            else if (v instanceof Float) v = ((Number) v).doubleValue();
            out.put(e.getKey(), v);
        }
        return out;
    }
}
