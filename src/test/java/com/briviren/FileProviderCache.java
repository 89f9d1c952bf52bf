package com.briviren;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps its roots in a static cache, made with the files folder of the first test that
 * shared a file; each Robolectric test has a folder of its own, so tests that share files clear it.
 */
public class FileProviderCache {
    public static void clear() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
