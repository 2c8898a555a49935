/*
 * describe ignores its context and delegates to describeType, which lists declared fields as
 * name:Type pairs, for example Foo{id:long, name:String}.
 */
package com.apptimize;

import java.lang.reflect.Field;

// Describes a class by its declared fields, for diagnostics.
final class ReflectUtil {
    private ReflectUtil() {
    }

    static String describe(AppContext context, Class<?> type) {
        return describeType(type);
    }

    static String describeType(Class<?> type) {
        StringBuilder builder = new StringBuilder(type.getSimpleName()).append('{');
        for (Field field : type.getDeclaredFields()) {
            // A separator goes in only when the last character is not the opening brace, that is
            // after the first field; a class with no fields gives Foo{}.
            if (builder.charAt(builder.length() - 1) != '{') {
                builder.append(", ");
            }
            builder.append(field.getName()).append(':').append(field.getType().getSimpleName());
        }
        return builder.append('}').toString();
    }
}
