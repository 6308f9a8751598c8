// Stand-in for Cloud Firestore: documents are kept on the device, in memory, per collection.
package com.google.firebase.firestore

class FieldValue private constructor(val timestamp: Long) {
    companion object {
        /** The time of the write, taken here when the value is made. */
        fun serverTimestamp() = FieldValue(System.currentTimeMillis())
    }
}

class CollectionReference internal constructor(val documents: MutableList<Map<String, Any?>>) {
    fun add(data: Map<String, Any?>): CollectionReference {
        documents.add(data)
        return this
    }
}

class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, MutableList<Map<String, Any?>>>()

    fun collection(path: String) = CollectionReference(collections.getOrPut(path) { ArrayList() })

    companion object {
        private val instance = FirebaseFirestore()
        fun getInstance() = instance
    }
}
