package jp.garnedex.visual.anim;

import java.util.ArrayList;
import java.util.List;

public class AnimParts
{
  public float x;
  public float y;
  public float width;
  public float height;
  public float anchorX;
  public float anchorY;
  public List<KeyFrame> keyframes = new ArrayList<KeyFrame>();
  public int totalTime;

  public void addKeyFrame(KeyFrame keyframe)
  {
    // The first keyframe added, unless it is itself at time 0, is preceded by a generated frame at
    // time 0, at the part's base position with zero angle and the incoming frame's alpha, so that
    // later times always have an earlier frame to interpolate from.
    if (keyframes.size() == 0 && keyframe.time != 0)
    {
      KeyFrame frame = new KeyFrame();
      frame.time = 0;
      frame.x = x;
      frame.y = y;
      frame.angle = 0f;
      frame.alpha = keyframe.alpha;
      keyframes.add(frame);
    }
    keyframes.add(keyframe);
  }

  public void calcPartsPosition(PartsPosition pos, int time, boolean isSpecialAnim)
  {
    int keyframeCount = keyframes.size();
    if(keyframeCount != 0)
    {
      for (int i = 0; i < keyframeCount; ++i)
      {
        KeyFrame keyframe = keyframes.get(i);
        if (keyframe.time == time)
        {
          pos.set(keyframe);
          return;
        }
        else if (time < keyframe.time && i >= 1)
        {
          KeyFrame fromKeyFrame = keyframes.get(i - 1);
          int len1 = time - fromKeyFrame.time;
          int len2 = keyframe.time - time;
          // Fraction of the way from the previous frame; e.g. frames at 100 and 300 with time 150
          // give 50 / 200 = 0.25.
          float ratio = (float) len1 / (float) (len1 + len2);
          pos.interPolate(fromKeyFrame, keyframe, ratio);
          return;
        }
      }
      // A time past the last keyframe holds the last frame.
      if(keyframeCount > 0){
        KeyFrame fromKeyFrame = keyframes.get(keyframeCount - 1);
        pos.set(fromKeyFrame);
      }
    }
    else
    {
      applyDefaultPosition(pos,isSpecialAnim);
    }
  }

  /**
   * Used only when the part has no keyframes: special animations start hidden (alpha 0), others
   * fully opaque (100).
   */
  public void applyDefaultPosition(PartsPosition pos,boolean isSpecialAnim){
    pos.x = x;
    pos.y = y;
    pos.angle = 0f;
    if (isSpecialAnim)
    {
      pos.alpha = 0;
    }
    else
    {
      pos.alpha = 100;
    }
    pos.frameImageIndex = -1;
    pos.imageChange = 0;
  }
}
