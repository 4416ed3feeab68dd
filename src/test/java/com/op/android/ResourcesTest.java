/*
 * Checks every resource that can be looked up by name against the generated R class. It walks each
 * nested type of R and looks up each field name under that type's name in the application package.
 * Every name that resolves must give the same number as its R constant, and exactly 120 names must
 * resolve.
 */
package com.op.android;

import static org.junit.Assert.*;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** The code finds its resources by name; each name it uses has the number that R.java gives it. */
    @Test
    public void resourcesFoundByNameKeepTheirNumbersFromRJava() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        // getClasses returns only the public nested types of R, which are the resource types such
        // as drawable, layout and string.
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // The nested class's simple name serves as the resource type, so a field under
                // R.string is looked up as type "string".
                int id = resources.getIdentifier(field.getName(), type.getSimpleName(), "com.op.android");
                // getIdentifier returns 0 when no resource has that name and type; such fields are
                // skipped and not counted.
                if (id != 0) {
                    // getInt(null) reads the static constant; the message names the type and field
                    // that differ.
                    assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
                    // Only resolved names are counted, so adding or removing one changes the fixed
                    // total the test expects.
                    found++;
                }
            }
        }
        // 14 drawables, 9 layouts, 2 colours, 43 strings and 52 view ids
        assertEquals(120, found);
    }
}
