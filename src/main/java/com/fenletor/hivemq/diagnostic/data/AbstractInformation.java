package com.fenletor.hivemq.diagnostic.data;

abstract class AbstractInformation {

    /**
     * Adds a line with key value information to the builder.<br>
     * <br>
     * <b>Note:</b> The line is properly formatted and ends with a new line character.
     * @param builder the {@link StringBuilder} instance which should used for the result.
     * @param key the key
     * @param value the value
     * @return a {@link StringBuilder} instance with the key value information line added.
     */
    protected StringBuilder addInformation(StringBuilder builder, String key, String value) {
        // Appends to the given builder and returns that same builder, so calls can chain. A null
        // key or value prints as "null".
        return builder.append(String.format("[%s] = [%s]\n", key, value));
    }
}
