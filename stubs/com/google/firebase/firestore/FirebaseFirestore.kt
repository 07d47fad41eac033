/*
 * STAND-IN for Cloud Firestore, which the registry here does not serve and which needs Google's
 * servers: a small in-memory document store with the members that the app calls. Answers arrive on
 * the main thread through real Tasks. Source.CACHE and Source.SERVER read the same store.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.TreeMap

class FirebaseFirestore {
    /** Every document by its full path ("user/a@b.c/notifications/x1"). */
    private val documents = TreeMap<String, Map<String, Any?>>()
    private val listeners = ArrayList<Pair<String, (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun fields(path: String) = documents[path]

    internal fun query(collectionPath: String) =
        documents.filterKeys { it.substringBeforeLast('/') == collectionPath }
            .map { (path, fields) -> QueryDocumentSnapshot(path.substringAfterLast('/'), fields) }

    /** Stores [fields] at [path], or deletes the document when they are null, then tells its listeners. */
    internal fun write(path: String, fields: Map<String, Any?>?): Task<Void> {
        if (fields == null) documents.remove(path)
        else documents[path] = fields.mapValues { (_, value) ->
            when (value) {
                is FieldValue -> Timestamp.now()
                is Int -> value.toLong()
                else -> value
            }
        }
        listeners.filter { it.first == path }.forEach { notify(it) }
        return Tasks.forResult(null)
    }

    internal fun listen(path: String, listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration {
        val entry = path to listener
        listeners.add(entry)
        notify(entry)
        return ListenerRegistration { listeners.remove(entry) }
    }

    private fun notify(entry: Pair<String, (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit>) {
        val snapshot = DocumentSnapshot(entry.first.substringAfterLast('/'), documents[entry.first])
        Handler(Looper.getMainLooper()).post { if (entry in listeners) entry.second(snapshot, null) }
    }

    companion object {
        /** The one store of this process; a test may put a fresh one here, as a new project would be. */
        @JvmField var instance = FirebaseFirestore()

        @JvmStatic fun getInstance() = instance
    }
}

enum class Source { DEFAULT, SERVER, CACHE }

class FieldValue private constructor() {
    companion object {
        /** Replaced by the time of the write when the document is stored. */
        @JvmStatic fun serverTimestamp() = FieldValue()
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface ListenerRegistration {
    fun remove()
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val order: Pair<String, Direction>? = null,
    private val max: Int = Int.MAX_VALUE
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) = Query(firestore, path, filters + (field to value), order, max)

    fun orderBy(field: String, direction: Direction) = Query(firestore, path, filters, field to direction, max)

    fun limit(limit: Long) = Query(firestore, path, filters, order, limit.toInt())

    fun get() = get(Source.DEFAULT)

    @Suppress("UNCHECKED_CAST")
    fun get(source: Source): Task<QuerySnapshot> {
        var documents = firestore.query(path).filter { document ->
            filters.all { (field, value) -> document.fields!!.containsKey(field) && document.fields[field] == value }
        }
        order?.let { (field, direction) ->
            // As in Firestore, documents without the ordered field are left out.
            documents = documents.filter { it.fields!![field] != null }
                .sortedWith(compareBy { it.fields!![field] as Comparable<Any> })
            if (direction == Direction.DESCENDING) documents = documents.reversed()
        }
        return Tasks.forResult(QuerySnapshot(documents.take(max)))
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    /** A new document with a generated id. */
    fun document() = document((1..20).map { ID_CHARS.random() }.joinToString(""))

    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun get() = get(Source.DEFAULT)

    fun get(source: Source): Task<DocumentSnapshot> =
        Tasks.forResult(DocumentSnapshot(path.substringAfterLast('/'), firestore.fields(path)))

    fun set(data: Map<String, Any?>) = firestore.write(path, data)

    fun update(field: String, value: Any?): Task<Void> {
        val fields = firestore.fields(path)
            ?: return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $path"))
        return firestore.write(path, fields + (field to value))
    }

    fun delete() = firestore.write(path, null)

    fun addSnapshotListener(listener: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit) =
        firestore.listen(path, listener)
}

open class DocumentSnapshot internal constructor(val id: String, internal val fields: Map<String, Any?>?) {
    fun exists() = fields != null

    fun getString(field: String) = fields?.get(field) as String?

    fun getBoolean(field: String) = fields?.get(field) as Boolean?

    fun getLong(field: String) = (fields?.get(field) as Number?)?.toLong()
}

class QueryDocumentSnapshot internal constructor(id: String, fields: Map<String, Any?>) : DocumentSnapshot(id, fields) {
    /** A new [valueType] from its no-argument constructor, each field set through its setter. */
    fun <T> toObject(valueType: Class<T>): T {
        val value = valueType.getDeclaredConstructor().newInstance()
        for ((field, fieldValue) in fields!!) {
            valueType.methods.find {
                it.name == "set" + field.replaceFirstChar(Char::uppercaseChar) &&
                    it.parameterTypes.singleOrNull()?.isInstance(fieldValue) == true
            }?.invoke(value, fieldValue)
        }
        return value
    }
}

class QuerySnapshot internal constructor(private val documents: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val isEmpty get() = documents.isEmpty()

    override fun iterator() = documents.iterator()
}
