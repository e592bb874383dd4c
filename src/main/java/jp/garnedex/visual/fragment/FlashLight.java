/*
 * A single shared instance blinks the camera flash once for each flash call. init opens the camera
 * and checks for supported flash modes, flash lights it for FLASH_INTERVAL ms and then turns it
 * off, and release frees the camera. flash does nothing before init or after release, because it
 * needs both an open camera and hasFlashMode.
 */
package jp.garnedex.visual.fragment;

import android.hardware.Camera;

import java.util.List;

/**
 * カメラのフラッシュでLチカします。
 * 	<ul>
 * 		<li>init()で初期化</li>
 * 		<li>flash()で点燈→消燈</li>
 * 		<li>release()でカメラリリース</li>
 * 	</ul>
 */
public class FlashLight  {
      /**
       * The light stays on for 50 ms, and flash blocks its calling thread for that long.
       */
      private final static long FLASH_INTERVAL = 50;

      private boolean hasFlashMode;

      private static FlashLight instance = null;
      private FlashLight() {
    	  
      }
      
      public static FlashLight getInstance() {
    	  if (instance == null) {
    		  instance = new FlashLight();
    	  }
    	  return instance;
      }
      
      private Camera mCamera;

      public void init() {
            // An already open camera is reused, so calling init again does not open it a second
            // time.
            if(mCamera == null) mCamera = Camera.open();

            Camera.Parameters param;
            param = mCamera.getParameters();
            List<String> modes = param.getSupportedFlashModes();
            if(modes == null) {
                  hasFlashMode = false;
            } else {
                  hasFlashMode = true;
            }
      }

      public void release() {
            if(mCamera != null) {
                  mCamera.release();
                  mCamera = null;
            }
            hasFlashMode = false;
      }

      public void flash() {
            if (mCamera != null && hasFlashMode) {
                  Camera.Parameters param;
                  param = mCamera.getParameters();
                  // Torch mode is tried first; if setParameters rejects it with a
                  // RuntimeException, FLASH_MODE_ON is used instead.
                  try {
                      param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                      mCamera.setParameters(param);
                  } catch (RuntimeException ex) {
                  	param.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                  	mCamera.setParameters(param);
                  }

                  try {
                      Thread.sleep(FLASH_INTERVAL);
                  } catch (InterruptedException ex) {
                  }

                  // Parameters are read again before switching off, so the off setting starts from
                  // the camera's current state.
                  param = mCamera.getParameters();
                  param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                  mCamera.setParameters(param);
            }
      }

}
