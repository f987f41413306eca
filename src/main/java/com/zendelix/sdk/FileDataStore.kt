/*
 * Stores module-scoped string values as fields of one JSON object kept in a file. Every call goes
 * through node(), which parses the whole file. Each write changes that parsed object and writes
 * all of it back over the file, so one write costs a full read plus a full rewrite.
 */
package com.zendelix.sdk

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import java.io.File
import java.io.IOException

internal abstract class FileDataStore(
    private val file: File,
) : DataStore {

    override fun setValue(moduleName: String?, key: String, value: String?) {
        // An unreadable or unwritable file makes every write a silent no-op; a file that does
        // not exist yet is created by the write.
        if (file.exists() && (!file.canRead() || !file.canWrite())) return
        try {
            ObjectMappers.getSharedMapper().writeValue(file, node().put(DataStore.makeKey(moduleName, key), value))
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * All pairs go into one parsed node and are written in a single rewrite, not one file rewrite
     * per pair.
     */
    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        if (file.exists() && (!file.canRead() || !file.canWrite())) return
        try {
            ObjectMappers.getSharedMapper().writeValue(
                file,
                node().apply {
                    keyValuePairs.forEach { (key, value) ->
                        put(DataStore.makeKey(moduleName, key), value)
                    }
                }
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun getValue(moduleName: String?, key: String): String? {
        return node().get(DataStore.makeKey(moduleName, key))?.asText(null)
    }

    override fun clear() {
        // Returns early when the file does not exist, since canRead() is then false; otherwise the
        // values of every module go with the deleted file.
        if (!file.canRead() || !file.canWrite()) return
        file.delete()
    }

    override fun clear(moduleName: String?) {
        if (moduleName == null) {
            clear()
        } else {
            val node = node().apply {
                // The matching names are copied to a list first, so remove() never changes the
                // object while its field names are being iterated.
                fieldNames().asSequence()
                    .filter { it.startsWith(DataStore.makeKey(moduleName, "")) }
                    .toList()
                    .forEach {
                        remove(it)
                    }
            }
            // This check runs after node() has read the file, so when the file does not exist
            // nothing is written and no empty file is created.
            if (!file.canRead() || !file.canWrite()) return
            try {
                ObjectMappers.getSharedMapper().writeValue(file, node)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    // Reads the whole file; if it cannot be parsed, the file is deleted and an empty node is used
    private fun node(): ObjectNode {
        try {
            // A JSON root that is not an object fails this cast and is handled like unparsable
            // content.
            return ObjectMappers.getSharedMapper().readTree(file) as ObjectNode
        } catch (e: Exception) {
            e.printStackTrace()
            file.delete()
        }
        return ObjectMappers.getSharedMapper().createObjectNode()
    }
}
