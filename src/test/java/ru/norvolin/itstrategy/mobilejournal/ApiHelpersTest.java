/*
 * Plain JUnit test, run without the Robolectric runner, of the helpers' public calls: an int
 * stream's sum, a null array, a ClassValue cache, and two file exception factories.
 */
package ru.norvolin.itstrategy.mobilejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.streams.jdk8.ApiHelpers;

import org.junit.Test;

/**
 * Job 19: the API helpers' public calls. Robolectric never loads the kotlin.* package into its
 * sandbox (a call that passes Android classes between the two fails), so this runs on the plain JVM
 * through the helpers that need no Android class.
 */
public class ApiHelpersTest
{
    @Test
    public void helpersWorkAsWritten()
    {
        ApiHelpers h = ApiHelpers.INSTANCE;
        assertEquals(6, h.streamOf(new int[] {1, 2, 3}).sum());
        assertThrows(NullPointerException.class, () -> h.streamOf(null));

        AtomicInteger computed = new AtomicInteger();
        ClassValue<String> names = new ClassValue<String>() {
            @Override protected String computeValue(Class<?> type) {
                computed.incrementAndGet();
                return type.getSimpleName();
            }
        };
        // The second lookup for String is served from the ClassValue cache, so computeValue runs
        // once and the counter ends at 1.
        assertEquals("String", h.getCachedValue(names, String.class));
        assertEquals("String", h.getCachedValue(names, String.class));
        assertEquals(1, computed.get());

        assertEquals("b.txt", h.newNoSuchFileException("a.txt", "b.txt", "gone").getOtherFile());
        // A null other file is accepted, and the reason comes back as given.
        assertEquals("gone", h.newFileSystemException("a.txt", null, "gone").getReason());
    }
}
