/*
 * Acts as a property delegate that stores one object of type T as a Gson JSON file in the app's
 * private files directory. The path is fixed once in init from the type name. Each get reads and
 * parses the whole file, and each set overwrites it.
 */
package com.example.feishunet.helper

import android.content.Context
import com.google.gson.Gson
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.full.createType

class SerializerHelper<T : Any>(context: Context, entityClass: KClass<T>) : ReadWriteProperty<Any?, T> {

    private var filePath: String = ""
    private val entityClass: KClass<T>

    init {
        this.entityClass = entityClass

        // The type's string form is its qualified name, so a class com.example.Foo maps to
        // files/com.example.Foo.json; two delegates for the same class share one file.
        entityClass.createType().let {
            val className = it.toString()
            val file = context.getFileStreamPath(className)
            val fp = file.absolutePath + ".json"
            filePath = fp
            println("ClassName: $className, fp: $fp")
        }
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return getEntityFromFile(filePath)
    }

    private fun getEntityFromFile(filePath: String): T {
        val gson = Gson()

        // Reading before anything has been written throws FileNotFoundException, because the file
        // does not exist yet.
        val jsonString = FileInputStream(filePath).use { fileInputStream ->
            InputStreamReader(fileInputStream, Charsets.UTF_8).buffered().use { inputStreamReader ->
                inputStreamReader.readText()
            }
        }

        return gson.fromJson(jsonString, entityClass.java)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        putEntityToFile(value)
    }

    private fun putEntityToFile(entity: T) {
        // FileOutputStream truncates any existing file, so each write replaces the previous JSON
        // completely.
        FileOutputStream(filePath).use {
            OutputStreamWriter(it, Charsets.UTF_8).buffered().use { writer ->
                val gson = Gson()
                val jsonString = gson.toJson(entity)
                writer.write(jsonString)
            }
        }
    }
}
