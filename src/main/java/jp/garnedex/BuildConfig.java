package jp.garnedex;

/**
 * Details about the current build.
 */
public final class BuildConfig {
  /** Always <code>true</code>; use to conditionally include code in debug builds **/
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
