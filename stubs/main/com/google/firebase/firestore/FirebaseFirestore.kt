// Stand-in for Cloud Firestore (firebase-firestore, which no registry here serves), with only the
// members that HealthBridge calls: documents kept in memory by collection and id.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class SetOptions private constructor(val merge: Boolean) {
    companion object {
        @JvmStatic fun merge() = SetOptions(true)
    }
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists() = data != null
    fun getString(field: String) = data?.get(field) as String?
    fun getLong(field: String) = (data?.get(field) as Number?)?.toLong()
}

class DocumentReference internal constructor(private val docs: MutableMap<String, Map<String, Any?>>, val id: String) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, docs[id]))

    /** Writes the fields; with SetOptions.merge() the document's other fields stay. */
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> {
        // Merging replaces a nested map field whole, whereas Firestore merges nested maps field by
        // field; without merge, a copy of the data replaces the document.
        synchronized(docs) { docs[id] = if (options.merge) (docs[id] ?: emptyMap()) + data else data.toMap() }
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        docs.remove(id)
        return Tasks.forResult(null)
    }
}

class CollectionReference internal constructor(private val docs: MutableMap<String, Map<String, Any?>>) {
    fun document(id: String) = DocumentReference(docs, id)
}

class FirebaseFirestore private constructor() {
    private val collections = ConcurrentHashMap<String, MutableMap<String, Map<String, Any?>>>()

    fun collection(path: String) = CollectionReference(collections.getOrPut(path) { ConcurrentHashMap() })

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance() = instance
    }
}
