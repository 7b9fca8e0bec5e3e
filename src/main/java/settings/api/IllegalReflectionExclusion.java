package settings.api;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Keeps Gson out of the fields of the Java platform's own classes. Reading those by reflection
 * is illegal access under the module system (it fails on Java 17), so such fields are skipped;
 * platform types that must be written get a type adapter instead.
 */
public final class IllegalReflectionExclusion implements ExclusionStrategy {

    private static final String[] PLATFORM_PACKAGES = {"java.", "javax.", "jdk.", "sun.", "com.sun."};

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        String owner = field.getDeclaringClass().getName();
        for (String prefix : PLATFORM_PACKAGES) {
            // A prefix match, so nested and inner classes of platform packages are skipped too.
            if (owner.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean shouldSkipClass(Class<?> type) {
        // Classes are never skipped, only the fields they declare, so platform values still reach
        // registered type adapters.
        return false;
    }
}
