/*
 * Keyframe track with a base position, filled by the loader from a frameAnimation element; unlike
 * AnimParts it adds no time-0 frame, and calcPartsPosition maps a time to a PartsPosition.
 */
package jp.garnedex.visual.anim;

import java.util.ArrayList;
import java.util.List;

public class FrameAnimParts
{
  public float x;
  public float y;
  public int totalTime;
  public List<KeyFrame> keyframes = new ArrayList<KeyFrame>();

  public FrameAnimParts()
  {
  }

  /**
   * Frames keep insertion order, which the lookup expects to rise by time.
   */
  public void addKeyFrame(KeyFrame keyframe)
  {
    keyframes.add(keyframe);
  }

  public void calcPartsPosition(PartsPosition pos, int time)
  {
    int keyframeCount = keyframes.size();
    if (keyframeCount != 0)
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

          // Example: frames at 0 and 400 with time 100 give len1 100, len2 300 and ratio 0.25.
          int len1 = time - fromKeyFrame.time;
          int len2 = keyframe.time - time;
          float ratio = (float) len1 / (float) (len1 + len2);
          pos.interPolate(fromKeyFrame, keyframe, ratio);
          return;
        }
      }
      // A time past the last keyframe holds that frame.
      if(keyframeCount > 0){
        KeyFrame lastKeyFrame = keyframes.get(keyframeCount - 1);
        pos.set(lastKeyFrame);
      }
    }
    else
    {
      // With no keyframes only frameImageIndex is reset; other fields keep their values.
      pos.frameImageIndex = -1;
    }
  }
}
