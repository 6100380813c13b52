/*
 * Builds the system section of the diagnostic data from JVM system properties and Runtime values,
 * with one entry per addInformation call in a fixed order.
 */
package com.fenletor.hivemq.diagnostic.data;

class SystemInformation extends AbstractInformation {

    public String getSystemInformation() {
        final StringBuilder builder = new StringBuilder();
        addInformation(builder, "Java Version", System.getProperty("java.version"));
        addInformation(builder, "Java Vendor", System.getProperty("java.vendor"));
        // Three properties make one value; for example, os.name Linux, os.version 6.1 and os.arch
        // amd64 give "Linux 6.1 (amd64)". A missing property appears as the text null.
        addInformation(builder, "Operating System", System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")");
        addInformation(builder, "Available Processors", String.valueOf(Runtime.getRuntime().availableProcessors()));
        // maxMemory is Long.MAX_VALUE when the JVM has no heap limit.
        addInformation(builder, "Max Heap (bytes)", String.valueOf(Runtime.getRuntime().maxMemory()));
        return builder.toString();
    }
}
