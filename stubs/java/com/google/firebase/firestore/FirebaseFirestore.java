// Plain stand-in for Firebase Firestore: collections of documents kept in memory, empty until addDocument fills them.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private final Map<String, List<Map<String, Object>>> collections = new HashMap<>();
    // While set, reads fail with it, as an offline or refused read does.
    public Exception readError;

    /**
     * Unlike Firestore, this works without an initialized default FirebaseApp.
     */
    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public Query collection(String path) {
        return new Query(collections.computeIfAbsent(path, p -> new ArrayList<>()), new HashMap<>());
    }

    public void clear(String collectionPath) {
        collections.remove(collectionPath);
    }

    public void addDocument(String collectionPath, Map<String, Object> data) {
        collections.computeIfAbsent(collectionPath, p -> new ArrayList<>()).add(new HashMap<>(data));
    }
}
