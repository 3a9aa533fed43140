/*
 * Checks by reflection that each field of the nested classes in the app's R and the engine's R
 * holds the id the runtime resource table gives for that type and name in com.dorritec.lander.
 */
package com.dorritec.lander

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The ids written in the committed R classes hold in the resource table that aapt builds. */
@RunWith(AndroidJUnit4::class)
class ResourceIdsTest {
    @Test
    fun committedIdsMatchTheResourceTable() {
        val resources = ApplicationProvider.getApplicationContext<Context>().resources
        val classes = R::class.java.declaredClasses + su.dalbemex.engine.R::class.java.declaredClasses
        for (type in classes) for (field in type.declaredFields) {
            // Style field names carry underscores where the style names have dots, so a field such
            // as Theme_App is looked up as Theme.App.
            val name = field.name.replace('_', '.').takeIf { type.simpleName == "style" } ?: field.name
            assertEquals("${type.simpleName}/$name", field.getInt(null),
                resources.getIdentifier(name, type.simpleName, "com.dorritec.lander"))
        }
    }
}
