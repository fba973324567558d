package de.sollezo.processing;

/**
 * This interface marks classes which can be used for processing input data, e.g. a more abstract approach using
 * {@link java.util.function.Function}
 *
 * @param <T> type of the input
 * @param <R> type of the result
 */
public interface Processor<T, R> {

    /**
     * For anonymous classes the simple name is empty.
     */
    default String getIdentifier() {
        return this.getClass().getSimpleName();
    }
    /**
     * Parameter to enable/disable a processor. Default implementation returns true, unless the system-property
     * {@code <class name>.enabled} is set to "false" (ignore case).
     *
     * @return true, if the processor is enabled, false otherwise
     */
    default boolean isEnabled() {
        // Unset or any value other than "false" in any case means enabled; the key uses the
        // runtime class's full name, e.g. "de.sollezo.Foo.enabled".
        return !"false".equalsIgnoreCase(System.getProperty(this.getClass().getName() + ".enabled", ""));
    }

    R process(T request);
}
