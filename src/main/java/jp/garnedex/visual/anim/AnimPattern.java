/*
 * Holds one loaded animation: up to eleven keyframed part tracks in slots named by the constants
 * below, plus an optional frame-animation track, all filled by AnimPatternManager's XML loader.
 */
package jp.garnedex.visual.anim;

public class AnimPattern
{
  public int index;
  /**
   * The loader fills slots in document order, so a slot matches these constants only when the file
   * lists its parts in this order.
   */
  public AnimParts[] parts = new AnimParts[PARTS_SIZE];
  public FrameAnimParts frameAnimParts = null;
  public static final int PARTS_ITEM = 0;
  public static final int PARTS_HAND_ITEM = 1;
  public static final int PARTS_HEAD = 2;
  public static final int PARTS_BODY = 3;
  public static final int PARTS_LEFT_UNDER_ARM = 4;
  public static final int PARTS_LEFT_UPPER_ARM = 5;
  public static final int PARTS_RIGHT_UNDER_ARM = 6;
  public static final int PARTS_RIGHT_UPPER_ARM = 7;
  public static final int PARTS_UPPER_FOOT = 8;
  public static final int PARTS_UNDER_FOOT = 9;
  public static final int PARTS_BACK_HAIR = 10;
  public static final int PARTS_SIZE = 11;

  public AnimPattern(int index)
  {
    this.index = index;
  }

  public AnimParts getAnimParts(int type)
  {
    return parts[type];
  }

  /**
   * The pattern's length is read from the first slot's track alone.
   */
  public int getTotalTime()
  {
    return parts[0].totalTime;
  }
}
