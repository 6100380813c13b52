package com.fenletor.hivemq.rest.routing;

import com.google.common.base.Preconditions;

import javax.ws.rs.core.MediaType;

/**
 * This class represents the priority of a MediaType and is used for a {@link java.util.SortedSet}
 * <p>
 *     <strong>Remember, since I am immutable, that if:</strong>
 * <ul>
 * <li>{@link #mediaType} is a mutable object, the object can still change state by calling methods on it!</li>
 * </ul>
 * </p>
 */
public class MediaTypePriority implements Comparable<MediaTypePriority>{

    private MediaType mediaType;
    private double priority;

    public MediaTypePriority(MediaType mediaType, double priority) {
        // equals and hashCode dereference mediaType without a null check.
        Preconditions.checkNotNull(mediaType);
        this.mediaType = mediaType;
        this.priority = priority;
    }

    /**
     * @return the mediaType defined with this Priority
     */
    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * @return the priority relative to the {@link #mediaType}
     */
    public double getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaTypePriority that = (MediaTypePriority) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // hashCode, which uses doubleToLongBits.
        if (Double.compare(that.priority, priority) != 0) return false;
        if (!mediaType.equals(that.mediaType)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = mediaType.hashCode();
        temp = Double.doubleToLongBits(priority);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return
                "MediaTypePriority{" +
                        "mediaType=" + mediaType +
                        ", priority=" + priority +
                        '}';
    }

    @Override
    public int compareTo(MediaTypePriority o) {
        // Ascending by priority; the media type is not compared.
        return Double.compare(priority, o.getPriority());
    }
}
