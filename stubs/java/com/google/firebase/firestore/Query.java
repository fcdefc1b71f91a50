// Plain stand-in for Firebase Firestore: a collection's documents filtered by field equality.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    private final List<Map<String, Object>> documents;
    private final Map<String, Object> filters;

    Query(List<Map<String, Object>> documents, Map<String, Object> filters) {
        this.documents = documents;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new HashMap<>(filters);
        more.put(field, value);
        return new Query(documents, more);
    }

    /**
     * Returns an already finished Task, unlike Firestore, whose get completes later;
     * Objects.equals also treats 1 and 1.0 as different, which Firestore matches.
     */
    public Task<QuerySnapshot> get() {
        if (FirebaseFirestore.getInstance().readError != null) return Tasks.forException(FirebaseFirestore.getInstance().readError);
        List<DocumentSnapshot> found = new ArrayList<>();
        for (Map<String, Object> document : documents) {
            boolean matches = true;
            for (Map.Entry<String, Object> filter : filters.entrySet())
                matches &= document.containsKey(filter.getKey()) && Objects.equals(document.get(filter.getKey()), filter.getValue());
            if (matches) found.add(new DocumentSnapshot(document));
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }
}
