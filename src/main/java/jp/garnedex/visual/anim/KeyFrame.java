/*
 * One timed pose of a part, which PartsPosition copies or blends.
 */
package jp.garnedex.visual.anim;

public class KeyFrame
{
  public static final int IMAGE_CHANGE_NORMAL = 0;
  public static final int IMAGE_CHANGE_SMILE = 1;
  public static final int IMAGE_CHANGE_CRY = 2;
  public static final int IMAGE_CHANGE_ANGER = 3;

  public int imageChange = IMAGE_CHANGE_NORMAL;

  public int time;
  public float x;
  public float y;
  public int alpha;
  public float angle;
  /**
   * Defaults to 0, while PartsPosition uses -1 when a track has no frame image.
   */
  public int frameImageIndex = 0;
}
