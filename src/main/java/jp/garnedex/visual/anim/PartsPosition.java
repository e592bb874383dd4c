/*
 * Mutable result of a track lookup, overwritten by each set or interPolate call; isVisible treats
 * alpha 0 as hidden.
 */
package jp.garnedex.visual.anim;

public class PartsPosition
{
  public float x;
  public float y;
  public int alpha;
  public float angle;
  public int imageChange = 0;
  public int frameImageIndex = -1;

  public void set(KeyFrame kf)
  {
    x = kf.x;
    y = kf.y;
    angle = kf.angle;
    alpha = kf.alpha;
    imageChange = kf.imageChange;
    frameImageIndex = kf.frameImageIndex;
  }

  public void interPolate(KeyFrame fromKeyFrame, KeyFrame kf, float ratio)
  {
    x = fromKeyFrame.x * (1.0f - ratio) + kf.x * ratio;
    y = fromKeyFrame.y * (1.0f - ratio) + kf.y * ratio;
    angle = fromKeyFrame.angle * (1.0f - ratio) + kf.angle * ratio;
    // The cast truncates: alpha 0 to 100 at ratio 0.25 gives 25.
    alpha = (int) (fromKeyFrame.alpha * (1.0f - ratio) + kf.alpha * ratio);
    // Image ids step from the earlier frame instead of blending.
    imageChange = fromKeyFrame.imageChange;
    frameImageIndex = fromKeyFrame.frameImageIndex;
  }

  public boolean isVisible(){
    return alpha != 0;
  }
}
