/*
 * Reflects over every static int field of each nested class under R and checks, under Robolectric,
 * that the resource table maps that id back to the same type and entry name. It then pins the
 * exact id and the text of app_name.
 */
package com.elvaria.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Modifier

/** Every id in the hand-written R.java names the same resource in the compiled table. */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun handWrittenIdsMatchTheResourceTable() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        for (type in R::class.java.declaredClasses) {
            for (f in type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType }) {
                val id = f.getInt(null)
                // Java field names cannot contain dots, so dots in entry names become underscores
                // before comparing. The message names the field that failed.
                assertEquals("R.${type.simpleName}.${f.name}", "${type.simpleName}/${f.name}",
                    res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_'))
            }
        }
        assertEquals(0x7f0c001e, R.string.app_name)
        assertEquals("ElvaRia", res.getString(R.string.app_name))
    }
}
