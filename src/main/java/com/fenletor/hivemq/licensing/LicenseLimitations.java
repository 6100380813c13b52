/*
 * Holds a fixed set of license limits as an immutable, serializable value: connection counts,
 * bandwidth and MQTT message quotas, message size, and flags for clustering, SSL, plugins and
 * graphiteAllowed. Callers fill in the nested BUILDER by chaining its with-methods, then call
 * build(). Each with-method stores one value and returns the same builder. build() passes all
 * twenty-one values by position to the private constructor, and any value never set keeps the
 * builder's default. equals and hashCode cover every field, so two instances built from the same
 * values compare equal and hash alike.
 */
package com.fenletor.hivemq.licensing;

import java.io.Serializable;

public final class LicenseLimitations implements Serializable {
  /**
   * Starting value of a fresh builder's totalConnections, used when withTotalConnections is never
   * called.
   */
  public static final long DEFAULT_MAX_CONNECTIONS = 25;
  /**
   * Derived from the connection default, so it evaluates to 25 - 2 = 23. Changing
   * DEFAULT_MAX_CONNECTIONS moves this threshold with it and keeps the two 2 apart.
   */
  public static final long DEFAULT_WARN_THRESHOLD = DEFAULT_MAX_CONNECTIONS - 2;

  /**
   * Fixed stream identifier for Java serialization. Adding, removing or retyping fields changes
   * the serialized form, and reading data written under a different identifier fails with
   * InvalidClassException.
   */
  private static final long serialVersionUID = -5838993293866362078L;

  /**
   * Every limit field is final and set only by the private constructor, so an instance never
   * changes after build().
   */
  private final long totalConnections;

  private final long connectionsWarnThreshold;

  private final long bandwidthKBsin;
  private final long bandwidthKBsout;
  private final long bandwidthPerDay;
  private final long bandwidthPerMonth;
  private final long bandwidthPerYear;

  private final long mqttMessagesOutPerDay;
  private final long mqttMessagesOutPerMonth;
  private final long mqttMessagesOutPerYear;
  private final long mqttMessagesInPerDay;
  private final long mqttMessagesInPerMonth;
  private final long mqttMessagesInPerYear;
  private final long mqttMessageSize;

  private final boolean clusterAllowed;
  private final int clusterMaxMembers;
  private final boolean sslAllowed;

  private final boolean pluginsAllowed;
  private final boolean officialPluginsAllowedOnly;
  private final int maxNumberOfPlugins;
  private final boolean graphiteAllowed;

  /**
   * One builder instance is shared by every caller through this constant. Its with-methods change
   * that object in place and build() does not reset it. Values set in one chain therefore stay in
   * effect for the next build() on this constant unless overwritten. new BUILDER() gives a builder
   * that starts from the defaults.
   */
  public static final BUILDER BUILDER = new BUILDER();

  /**
   * Reachable only through BUILDER.build(). The parameters are positional and most are long, so
   * swapping two of them here or in build() still compiles but stores values in the wrong fields.
   * The order must match the call in build() exactly.
   */
  private LicenseLimitations(long totalConnections, long connectionsWarnThreshold, long bandwidthKBsin,
                             long bandwidthKBsout, long bandwidthPerDay, long bandwidthPerMonth, long bandwidthPerYear,
                             long mqttMessagesOutPerDay, long mqttMessagesOutPerMonth, long mqttMessagesOutPerYear,
                             long mqttMessagesInPerDay, long mqttMessagesInPerMonth, long mqttMessagesInPerYear,
                             long mqttMessageSize, boolean clusterAllowed, int clusterMaxMembers, boolean sslAllowed,
                             boolean pluginsAllowed, boolean officialPluginsAllowedOnly, int maxNumberOfPlugins,
                             boolean graphiteAllowed) {
    this.totalConnections = totalConnections;
    this.connectionsWarnThreshold = connectionsWarnThreshold;
    this.bandwidthKBsin = bandwidthKBsin;
    this.bandwidthKBsout = bandwidthKBsout;
    this.bandwidthPerDay = bandwidthPerDay;
    this.bandwidthPerMonth = bandwidthPerMonth;
    this.bandwidthPerYear = bandwidthPerYear;
    this.mqttMessagesOutPerDay = mqttMessagesOutPerDay;
    this.mqttMessagesOutPerMonth = mqttMessagesOutPerMonth;
    this.mqttMessagesOutPerYear = mqttMessagesOutPerYear;
    this.mqttMessagesInPerDay = mqttMessagesInPerDay;
    this.mqttMessagesInPerMonth = mqttMessagesInPerMonth;
    this.mqttMessagesInPerYear = mqttMessagesInPerYear;
    this.mqttMessageSize = mqttMessageSize;
    this.clusterAllowed = clusterAllowed;
    this.clusterMaxMembers = clusterMaxMembers;
    this.sslAllowed = sslAllowed;
    this.pluginsAllowed = pluginsAllowed;
    this.officialPluginsAllowedOnly = officialPluginsAllowedOnly;
    this.maxNumberOfPlugins = maxNumberOfPlugins;
    this.graphiteAllowed = graphiteAllowed;
  }

  /**
   * Getters return the values exactly as given to the builder. Neither place converts units or
   * checks ranges, so zero or negative values pass through unchanged.
   */
  public long getTotalConnections() {
    return totalConnections;
  }

  public long getConnectionsWarnThreshold() {
    return connectionsWarnThreshold;
  }

  public long getBandwidthKBsin() {
    return bandwidthKBsin;
  }

  public long getBandwidthKBsout() {
    return bandwidthKBsout;
  }

  public long getBandwidthPerDay() {
    return bandwidthPerDay;
  }

  public long getBandwidthPerMonth() {
    return bandwidthPerMonth;
  }

  public long getBandwidthPerYear() {
    return bandwidthPerYear;
  }

  public long getMqttMessagesOutPerDay() {
    return mqttMessagesOutPerDay;
  }

  public long getMqttMessagesOutPerMonth() {
    return mqttMessagesOutPerMonth;
  }

  public long getMqttMessagesOutPerYear() {
    return mqttMessagesOutPerYear;
  }

  public long getMqttMessagesInPerDay() {
    return mqttMessagesInPerDay;
  }

  public long getMqttMessagesInPerMonth() {
    return mqttMessagesInPerMonth;
  }

  public long getMqttMessagesInPerYear() {
    return mqttMessagesInPerYear;
  }

  public long getMqttMessageSize() {
    return mqttMessageSize;
  }

  public boolean isClusterAllowed() {
    return clusterAllowed;
  }

  public int getClusterMaxMembers() {
    return clusterMaxMembers;
  }

  public boolean isSslAllowed() {
    return sslAllowed;
  }

  public boolean isPluginsAllowed() {
    return pluginsAllowed;
  }

  public boolean isOfficialPluginsAllowedOnly() {
    return officialPluginsAllowedOnly;
  }

  public boolean isGraphiteAllowed() {
    return graphiteAllowed;
  }

  public int getMaxNumberOfPlugins() {
    return maxNumberOfPlugins;
  }

  /**
   * Two limit sets are equal only when all twenty-one fields match; the first mismatch returns
   * false.
   */
  @Override public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compares with getClass rather than instanceof. Because the class is final, this accepts
    // exactly LicenseLimitations instances, and null gives false.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    LicenseLimitations that = (LicenseLimitations) o;

    if (bandwidthKBsin != that.bandwidthKBsin) {
      return false;
    }
    if (bandwidthKBsout != that.bandwidthKBsout) {
      return false;
    }
    if (bandwidthPerDay != that.bandwidthPerDay) {
      return false;
    }
    if (bandwidthPerMonth != that.bandwidthPerMonth) {
      return false;
    }
    if (bandwidthPerYear != that.bandwidthPerYear) {
      return false;
    }
    if (clusterAllowed != that.clusterAllowed) {
      return false;
    }
    if (clusterMaxMembers != that.clusterMaxMembers) {
      return false;
    }
    if (connectionsWarnThreshold != that.connectionsWarnThreshold) {
      return false;
    }
    if (graphiteAllowed != that.graphiteAllowed) {
      return false;
    }
    if (maxNumberOfPlugins != that.maxNumberOfPlugins) {
      return false;
    }
    if (mqttMessageSize != that.mqttMessageSize) {
      return false;
    }
    if (mqttMessagesInPerDay != that.mqttMessagesInPerDay) {
      return false;
    }
    if (mqttMessagesInPerMonth != that.mqttMessagesInPerMonth) {
      return false;
    }
    if (mqttMessagesInPerYear != that.mqttMessagesInPerYear) {
      return false;
    }
    if (mqttMessagesOutPerDay != that.mqttMessagesOutPerDay) {
      return false;
    }
    if (mqttMessagesOutPerMonth != that.mqttMessagesOutPerMonth) {
      return false;
    }
    if (mqttMessagesOutPerYear != that.mqttMessagesOutPerYear) {
      return false;
    }
    if (officialPluginsAllowedOnly != that.officialPluginsAllowedOnly) {
      return false;
    }
    if (pluginsAllowed != that.pluginsAllowed) {
      return false;
    }
    if (sslAllowed != that.sslAllowed) {
      return false;
    }
    if (totalConnections != that.totalConnections) {
      return false;
    }

    // Reached only after every field comparison has passed.
    return true;
  }

  /**
   * Combines the same twenty-one fields that equals compares, so equal instances always hash
   * alike. Each step multiplies the running value by 31 and adds the next field's int form, and
   * int overflow simply wraps.
   */
  @Override public int hashCode() {
    // A long is folded to an int by XOR-ing its high 32 bits into its low 32 bits, the same result
    // as Long.hashCode. For totalConnections = 25 the high half is 0, so this yields 25.
    int result = (int) (totalConnections ^ (totalConnections >>> 32));
    // For a default builder this gives 31 * 25 + 23 = 798 before the remaining fields are mixed
    // in.
    result = 31 * result + (int) (connectionsWarnThreshold ^ (connectionsWarnThreshold >>> 32));
    result = 31 * result + (int) (bandwidthKBsin ^ (bandwidthKBsin >>> 32));
    result = 31 * result + (int) (bandwidthKBsout ^ (bandwidthKBsout >>> 32));
    result = 31 * result + (int) (bandwidthPerDay ^ (bandwidthPerDay >>> 32));
    result = 31 * result + (int) (bandwidthPerMonth ^ (bandwidthPerMonth >>> 32));
    result = 31 * result + (int) (bandwidthPerYear ^ (bandwidthPerYear >>> 32));
    result = 31 * result + (int) (mqttMessagesOutPerDay ^ (mqttMessagesOutPerDay >>> 32));
    result = 31 * result + (int) (mqttMessagesOutPerMonth ^ (mqttMessagesOutPerMonth >>> 32));
    result = 31 * result + (int) (mqttMessagesOutPerYear ^ (mqttMessagesOutPerYear >>> 32));
    result = 31 * result + (int) (mqttMessagesInPerDay ^ (mqttMessagesInPerDay >>> 32));
    result = 31 * result + (int) (mqttMessagesInPerMonth ^ (mqttMessagesInPerMonth >>> 32));
    result = 31 * result + (int) (mqttMessagesInPerYear ^ (mqttMessagesInPerYear >>> 32));
    result = 31 * result + (int) (mqttMessageSize ^ (mqttMessageSize >>> 32));
    // Booleans contribute 1 for true and 0 for false; the int fields below are added directly.
    result = 31 * result + (clusterAllowed ? 1 : 0);
    result = 31 * result + clusterMaxMembers;
    result = 31 * result + (sslAllowed ? 1 : 0);
    result = 31 * result + (pluginsAllowed ? 1 : 0);
    result = 31 * result + (officialPluginsAllowedOnly ? 1 : 0);
    result = 31 * result + maxNumberOfPlugins;
    result = 31 * result + (graphiteAllowed ? 1 : 0);
    return result;
  }

  /**
   * Mutable collector of limit values that does no checks. Settings such as a warn threshold above
   * totalConnections are built exactly as given.
   */
  public static final class BUILDER implements Serializable {

    /**
     * Separate serialization identifier for the builder, which is Serializable itself, so its
     * current settings can be serialized with it.
     */
    private static final long serialVersionUID = 5821132295222573572L;
    /**
     * Starts at 25, with the warn threshold at 23, so a build() with no setters yields these
     * connection values.
     */
    private long totalConnections = DEFAULT_MAX_CONNECTIONS;

    private long connectionsWarnThreshold = DEFAULT_WARN_THRESHOLD;

    /**
     * These quota fields, mqttMessageSize and the two int counts below have no initializer. Java
     * starts them at 0, and build() passes 0 unless a setter was called.
     */
    private long bandwidthKBsin;
    private long bandwidthKBsout;
    private long bandwidthPerDay;
    private long bandwidthPerMonth;
    private long bandwidthPerYear;

    private long mqttMessagesOutPerDay;
    private long mqttMessagesOutPerMonth;
    private long mqttMessagesOutPerYear;
    private long mqttMessagesInPerDay;
    private long mqttMessagesInPerMonth;
    private long mqttMessagesInPerYear;
    private long mqttMessageSize;

    /**
     * Flags start permissive: clustering, SSL, plugins and graphiteAllowed default to true, and
     * only officialPluginsAllowedOnly defaults to false.
     */
    private boolean clusterAllowed = true;
    private int clusterMaxMembers;
    private boolean sslAllowed = true;
    private boolean pluginsAllowed = true;
    private boolean officialPluginsAllowedOnly = false;
    private int maxNumberOfPlugins;
    private boolean graphiteAllowed = true;


    /**
     * Each with-method overwrites one field and returns this same builder for chaining. Calling a
     * setter twice keeps the last value.
     */
    public BUILDER withTotalConnections(long totalConnections) {
      this.totalConnections = totalConnections;
      return this;
    }

    public BUILDER withConnectionsWarnThreshold(long connectionsWarnThreshold) {
      this.connectionsWarnThreshold = connectionsWarnThreshold;
      return this;
    }

    public BUILDER withBandwidthKBsin(long bandwidthKBsin) {
      this.bandwidthKBsin = bandwidthKBsin;
      return this;
    }

    public BUILDER withBandwidthKBsout(long bandwidthKBsout) {
      this.bandwidthKBsout = bandwidthKBsout;
      return this;
    }

    public BUILDER withBandwidthPerDay(long bandwidthPerDay) {
      this.bandwidthPerDay = bandwidthPerDay;
      return this;
    }

    public BUILDER withBandwidthPerMonth(long bandwidthPerMonth) {
      this.bandwidthPerMonth = bandwidthPerMonth;
      return this;
    }

    public BUILDER withBandwidthPerYear(long bandwidthPerYear) {
      this.bandwidthPerYear = bandwidthPerYear;
      return this;
    }

    public BUILDER withMqttMessagesOutPerDay(long mqttMessagesOutPerDay) {
      this.mqttMessagesOutPerDay = mqttMessagesOutPerDay;
      return this;
    }

    public BUILDER withMqttMessagesOutPerMonth(long mqttMessagesOutPerMonth) {
      this.mqttMessagesOutPerMonth = mqttMessagesOutPerMonth;
      return this;
    }

    public BUILDER withMqttMessagesOutPerYear(long mqttMessagesOutPerYear) {
      this.mqttMessagesOutPerYear = mqttMessagesOutPerYear;
      return this;
    }

    public BUILDER withMqttMessagesInPerDay(long mqttMessagesInPerDay) {
      this.mqttMessagesInPerDay = mqttMessagesInPerDay;
      return this;
    }

    public BUILDER withMqttMessagesInPerMonth(long mqttMessagesInPerMonth) {
      this.mqttMessagesInPerMonth = mqttMessagesInPerMonth;
      return this;
    }

    public BUILDER withMqttMessagesInPerYear(long mqttMessagesInPerYear) {
      this.mqttMessagesInPerYear = mqttMessagesInPerYear;
      return this;
    }

    public BUILDER withMqttMessageSize(long mqttMessageSize) {
      this.mqttMessageSize = mqttMessageSize;
      return this;
    }

    public BUILDER withClusterAllowed(boolean clusterAllowed) {
      this.clusterAllowed = clusterAllowed;
      return this;
    }

    public BUILDER withClusterMaxMembers(int clusterMaxMembers) {
      this.clusterMaxMembers = clusterMaxMembers;
      return this;
    }

    public BUILDER withSslAllowed(boolean sslAllowed) {
      this.sslAllowed = sslAllowed;
      return this;
    }

    public BUILDER withPluginsAllowed(boolean pluginsAllowed) {
      this.pluginsAllowed = pluginsAllowed;
      return this;
    }

    public BUILDER withOfficialPluginsAllowedOnly(boolean officialPluginsAllowedOnly) {
      this.officialPluginsAllowedOnly = officialPluginsAllowedOnly;
      return this;
    }

    public BUILDER withMaxNumberOfPlugins(int maxNumberOfPlugins) {
      this.maxNumberOfPlugins = maxNumberOfPlugins;
      return this;
    }

    public BUILDER withGraphiteAllowed(boolean graphiteAllowed) {
      this.graphiteAllowed = graphiteAllowed;
      return this;
    }

    /**
     * Creates a new instance from a snapshot of the current builder fields. The values are
     * primitives copied at this call, so later setter calls do not alter instances already built.
     * Repeated calls yield equal but distinct objects.
     */
    public LicenseLimitations build() {
      return new LicenseLimitations(totalConnections, connectionsWarnThreshold, bandwidthKBsin, bandwidthKBsout,
              bandwidthPerDay, bandwidthPerMonth, bandwidthPerYear, mqttMessagesOutPerDay, mqttMessagesOutPerMonth,
              mqttMessagesOutPerYear, mqttMessagesInPerDay, mqttMessagesInPerMonth, mqttMessagesInPerYear,
              mqttMessageSize, clusterAllowed, clusterMaxMembers, sslAllowed, pluginsAllowed,
              officialPluginsAllowedOnly, maxNumberOfPlugins, graphiteAllowed);
    }
  }

}
