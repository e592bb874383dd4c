/*
 * Loads animation patterns from XML files under the app's assets and hands them out by index, at
 * random, or as the default, so loadAnimPatterns must run before any getter. Each file is streamed
 * tag by tag: part elements become AnimParts placed into the pattern's slots in order, a
 * frameAnimation element becomes its FrameAnimParts, and animation elements become KeyFrames added
 * to the latest container, with times scaled by that container's totalTime. A file that fails to
 * read or parse yields a null pattern in its place.
 */
package jp.garnedex.visual.anim;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import jp.garnedex.visual.view.PlainTexPartsManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AnimPatternManager
{
  private static final String ANIM_FILE_DIR = "anim/";
  private static final String DEFAULT_ANIM_PATTERN = "animConfig.xml";
  /**
   * Random normal patterns come only from the first twelve indexes, ANIM_BANZAI through
   * ANIM_DANCE.
   */
  private static final int NORMAL_ANIM_PATTERN_SIZE = 12;
  private static final int SPECIAL_ANIM_INDEX = 6;
  private AnimPattern defaultAnimPattern;

  /**
   * Position in this array is the animation index used by the ANIM_ constants below and by
   * handItemIds.
   */
  private static final String[] animFiles = {"animBanzai.xml", "animFlag.xml", "animSigh.xml" , "animJumpFlag.xml",
      "animCry.xml", "animJump.xml", "animHightouch_l.xml", "animAngry.xml",
      "animWorry.xml", "animYatter.xml", "animSweat.xml","animDance.xml",
      "animFire.xml", "animMegaphone.xml", "animPonpon.xml", "animBalloon.xml",
      "animBackflip.xml", "animHurray.xml", "animConfetti.xml","anim337.xml",
      "animWave.xml"};
  /**
   * Loaded into specialAnimPattern and served in place of ANIM_HIGHTOUCH on roughly half of
   * requests.
   */
  private static final String specialAnimFile = "animHightouch_r.xml";

  /**
   * Indexed by animation index, parallel to animFiles; -1 is the same value getHandItemId returns
   * for an index outside the table.
   */
  private static final int[] handItemIds = {-1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, -1, 1, -1, -1, -1, -1, -1};
  private static final int ANIM_PATTERN_SIZE = animFiles.length;
  private AnimPattern[] animPatterns = new AnimPattern[ANIM_PATTERN_SIZE];
  private AnimPattern specialAnimPattern;
  private Random random = new Random();

  public static final int ANIM_BANZAI = 0;
  public static final int ANIM_FLAG = 1;
  public static final int ANIM_SIGH = 2;
  public static final int ANIM_JUMPFLAG = 3;
  public static final int ANIM_CRY = 4;
  public static final int ANIM_JUMP = 5;
  public static final int ANIM_HIGHTOUCH = 6;
  public static final int ANIM_ANGRY = 7;
  public static final int ANIM_WORRY = 8;
  public static final int ANIM_YATTER = 9;
  public static final int ANIM_SWEAT = 10;
  public static final int ANIM_DANCE = 11;
  public static final int ANIM_FIRE = 12;
  public static final int ANIM_MEGAPHONE = 13;
  public static final int ANIM_PONPON = 14;
  public static final int ANIM_BALLOON = 15;
  public static final int ANIM_BACKFLIP = 16;
  public static final int ANIM_HURRAY = 17;
  public static final int ANIM_CONFETTI = 18;
  public static final int ANIM_337 = 19;
  public static final int ANIM_WAVE = 20;
  /**
   * Animations that getRandomAnimPatternForSelfTweet picks from, each equally likely.
   */
  private static final int[] tweetAnimIndexes = {
      AnimPatternManager.ANIM_BANZAI, AnimPatternManager.ANIM_FLAG
      , AnimPatternManager.ANIM_JUMP, AnimPatternManager.ANIM_HIGHTOUCH
      , AnimPatternManager.ANIM_YATTER};

  /**
   * Array position is the id stored in KeyFrame.imageChange, in the same order as KeyFrame's
   * IMAGE_CHANGE_ constants.
   */
  private static final String[] imageChangeNames = {"normal", "smile", "cry", "angry"};

  public int getHandItemId(int itemType)
  {
    if (itemType < 0 || itemType >= handItemIds.length)
    {
      return -1;
    }
    return handItemIds[itemType];
  }

  public int getRandomAnimPatternForSelfTweet()
  {
    int index = random.nextInt(tweetAnimIndexes.length);
    return tweetAnimIndexes[index];
  }

  public AnimPattern getAnimPattern(int idx)
  {
    // nextInt() % 2 is 0 for every even int, negative ones included, so the special pattern comes
    // back about half the time; any other idx must be a valid index into animPatterns.
    if (idx == ANIM_HIGHTOUCH && random.nextInt() % 2 == 0)
    {
      return specialAnimPattern;
    }
    else
    {
      return animPatterns[idx];
    }
  }

  public AnimPattern getDefaultAnimPattern()
  {
    return defaultAnimPattern;
  }

  public AnimPattern getRandomNormalAnimPattern()
  {
    int index = random.nextInt(NORMAL_ANIM_PATTERN_SIZE);
    return animPatterns[index];
  }

  private Map<String, String> parseParams(XmlPullParser xmlPullParser)
  {
    Map<String, String> params = new HashMap<String, String>();
    for (int i = 0; i < xmlPullParser.getAttributeCount(); i++)
    {
      String key = xmlPullParser.getAttributeName(i);
      String attr = xmlPullParser.getAttributeValue(i);
      // A repeated attribute name keeps only its last value.
      params.put(key, attr);
    }
    return params;
  }

  private KeyFrame parseKeyFrame(XmlPullParser xmlPullParser, int totalTime)
  {
    KeyFrame kf = new KeyFrame();
    Map<String, String> params = parseParams(xmlPullParser);
    // keyTime is a fraction of the container's totalTime: with totalTime 1000 and keyTime 0.25 the
    // frame lands at time 250, the cast dropping any fraction. keyTime, x, y and radian must be
    // present, since Float.parseFloat throws on null.
    float keyTime = Float.parseFloat(params.get("keyTime"));
    kf.time = (int) (totalTime * keyTime);
    kf.x = Float.parseFloat(params.get("x"));
    kf.y = Float.parseFloat(params.get("y"));
    kf.angle = Float.parseFloat(params.get("radian"));
    // An alpha of "undefined" leaves KeyFrame's default of 0; any other value, a missing one
    // included, goes to Integer.parseInt and must therefore be a number.
    if (!"undefined".equals(params.get("alpha")))
    {
      kf.alpha = Integer.parseInt(params.get("alpha"));
    }
    if (params.get("imgChg") != null)
    {
      kf.imageChange = getImageChangeId(params.get("imgChg"));
    }
    if (params.get("image") != null)
    {
      String name = params.get("image");
      // The frame image index is looked up by name; without an image attribute it stays at
      // KeyFrame's default of 0.
      kf.frameImageIndex = PlainTexPartsManager.getActionItemPartsIndex(name);
    }
    return kf;
  }

  private int getImageChangeId(String name)
  {
    for (int i = 0; i < imageChangeNames.length; ++i)
    {
      String n = imageChangeNames[i];
      if (n.equals(name))
      {
        return i;
      }
    }
    // A name not in imageChangeNames gives -1.
    return -1;
  }

  private AnimParts parseAnimParts(XmlPullParser xmlPullParser)
  {
    AnimParts ap = new AnimParts();
    Map<String, String> params = parseParams(xmlPullParser);
    ap.x = Float.parseFloat(params.get("x"));
    ap.y = Float.parseFloat(params.get("y"));
    ap.width = Float.parseFloat(params.get("width"));
    ap.height = Float.parseFloat(params.get("height"));
    ap.anchorX = Float.parseFloat(params.get("anchorX"));
    ap.anchorY = Float.parseFloat(params.get("anchorY"));
    // Without a totalTime attribute it stays 0, so every keyframe of this part gets time 0.
    if (params.get("totalTime") != null)
    {
      ap.totalTime = Integer.parseInt(params.get("totalTime"));
    }
    return ap;
  }

  private FrameAnimParts parseFrameAnimParts(XmlPullParser xmlPullParser)
  {
    FrameAnimParts fap = new FrameAnimParts();
    Map<String, String> params = parseParams(xmlPullParser);
    fap.x = Float.parseFloat(params.get("x"));
    fap.y = Float.parseFloat(params.get("y"));
    if (params.get("totalTime") != null)
    {
      fap.totalTime = Integer.parseInt(params.get("totalTime"));
    }
    return fap;
  }

  public void loadAnimPatterns(Context context,boolean isDebugMode)
  {
    // In debug mode only the default pattern loads, leaving every animPatterns entry and
    // specialAnimPattern null, so the indexed and random getters then return null.
    if(!isDebugMode){
      for (int i = 0; i < ANIM_PATTERN_SIZE; ++i)
      {
        AnimPattern pattern = loadAnimPattern(context, ANIM_FILE_DIR + animFiles[i], i);
        animPatterns[i] = pattern;
      }
      // The special and default patterns get index -1 because they sit outside animPatterns.
      specialAnimPattern = loadAnimPattern(context, ANIM_FILE_DIR + specialAnimFile, -1);
    }
    defaultAnimPattern = loadAnimPattern(context,ANIM_FILE_DIR + DEFAULT_ANIM_PATTERN,-1);
  }

  private AnimPattern loadAnimPattern( Context context, String fileName,int idx)
  {
    // Next free slot in anim.parts; a file may hold at most PARTS_SIZE part elements.
    int index = 0;
    AnimPattern anim = new AnimPattern(idx);
    InputStream in = null;
    try
    {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser xmlPullParser = factory.newPullParser();
      in = context.getAssets().open(
          fileName);

      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      xmlPullParser.setInput(br);
      int eventType = xmlPullParser.getEventType();
      AnimParts partsInfo = null;
      FrameAnimParts frameAnimParts = null;
      while (eventType != XmlPullParser.END_DOCUMENT)
      {
        if (eventType == XmlPullParser.START_TAG)
        {
          String tagName = xmlPullParser.getName();
          // The root element is only a wrapper and produces nothing.
          if (!"root".equals(tagName))
          {
            if ("animation".equals(tagName))
            {
              int totalTime = 0;
              // Once any part element has been read, keyframes always go to the latest part, so a
              // frameAnimation element gets keyframes only when it precedes every part element; an
              // animation element before any container is parsed with totalTime 0 and dropped.
              if (partsInfo != null)
              {
                totalTime = partsInfo.totalTime;
              }
              else if (frameAnimParts != null)
              {
                totalTime = frameAnimParts.totalTime;
              }

              KeyFrame keyFrame = parseKeyFrame(xmlPullParser, totalTime);
              if (partsInfo != null)
              {
                partsInfo.addKeyFrame(keyFrame);
              }
              else if (frameAnimParts != null)
              {
                frameAnimParts.addKeyFrame(keyFrame);
              }
            }
            else if ("frameAnimation".equals(tagName))
            {
              frameAnimParts = parseFrameAnimParts(xmlPullParser);
              anim.frameAnimParts = frameAnimParts;
            }
            else
            {
              // Any tag name not matched above is read as a part.
              partsInfo = parseAnimParts(xmlPullParser);
              anim.parts[index] = partsInfo;
              index++;
            }
          }
          // skip the event that follows each start tag
          xmlPullParser.next();
        }
        eventType = xmlPullParser.next();
      }
    } catch (IOException e)
    {
      // A failed load returns null, which loadAnimPatterns stores as is.
      anim = null;
    } catch (XmlPullParserException e)
    {
      anim = null;
    } finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        } catch (IOException e)
        {
          // nothing more to do
        }
      }
    }
    return anim;
  }

}
