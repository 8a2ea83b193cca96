package org.lasque.tusdk.example;

// A host app's activity: starts the SDK, opens the album, runs the still camera and one filter-engine frame, prints what came back.

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.nio.IntBuffer;

import org.lasque.tusdk.api.video.preproc.filter.TuSDKFilterEngine;
import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.struct.TuSdkSize;
import org.lasque.tusdk.core.utils.hardware.TuSdkCamera;
import org.lasque.tusdk.core.utils.hardware.TuSdkStillCameraAdapter.CameraState;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.modules.components.TuSdkComponent;

/**
 * The example app: three buttons (album, camera, filter frame) and a log of the results.
 */
public class ExampleActivity extends Activity
{
	/** The app key a real app gets from the SDK's maker */
	private static final String APP_KEY = "example-app-key";

	private TextView mLog;
	private RelativeLayout mCameraView;
	private TuSdkCamera mCamera;

	/** Album button */
	public Button albumButton;
	/** Camera button */
	public Button cameraButton;
	/** Capture button */
	public Button captureButton;
	/** Filter frame button */
	public Button filterButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		albumButton = button(root, "Album");
		cameraButton = button(root, "Camera");
		captureButton = button(root, "Capture");
		filterButton = button(root, "Filter frame");
		mCameraView = new RelativeLayout(this);
		mCameraView.setBackgroundColor(Color.BLACK);
		root.addView(mCameraView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 480));
		mLog = new TextView(this);
		root.addView(mLog);
		setContentView(root);

		TuSdk.enableDebugLog(true);
		TuSdk.init(getApplicationContext(), APP_KEY);
		if (TuSdk.appContext() == null)
		{
			print("SDK: the app key was refused, the SDK's services are off");
			return;
		}
		print("SDK ready, filters: " + TuSdk.filterNames());

		albumButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openAlbum();
			}
		});
		cameraButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				runCamera();
			}
		});
		captureButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mCamera != null) mCamera.captureImage();
			}
		});
		filterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				runFilterFrame();
			}
		});
	}

	private Button button(LinearLayout root, String title)
	{
		Button button = new Button(this);
		button.setText(title);
		root.addView(button);
		return button;
	}

	/** Picks one photo with the SDK's album */
	private void openAlbum()
	{
		TuSdk.albumCommponent(this, new TuSdkComponent.TuSdkComponentDelegate()
		{
			@Override
			public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment)
			{
				if (error != null) print("album: " + error.getMessage());
				else print("album picked " + result.imageSqlInfo.path);
			}
		}).showComponent();
	}

	/** Starts the still camera in the camera view with a filter; the capture button takes a picture */
	private void runCamera()
	{
		mCamera = TuSdk.camera(this, 0, mCameraView);
		mCamera.setCameraListener(new TuSdkCamera.TuSdkCameraListener()
		{
			@Override
			public void onCameraStateChanged(TuSdkCamera camera, CameraState state)
			{
				print("camera " + state);
				if (state == CameraState.StateStarted) camera.setFilterName("Noir");
			}

			@Override
			public void onCameraTakedPicture(TuSdkCamera camera, TuSdkResult result)
			{
				Bitmap image = result.image;
				print("camera took a " + image.getWidth() + "x" + image.getHeight() + " picture with filter " + result.filterName);
				camera.release();
			}
		});
		mCamera.start();
	}

	/** Runs one frame of the app's own GL texture through the live filter engine */
	private void runFilterFrame()
	{
		TuSDKFilterEngine engine = new TuSDKFilterEngine(this, false);
		engine.setDelegate(new TuSDKFilterEngine.TuSDKFilterEngineDelegate()
		{
			@Override
			public void onFilterChanged(FilterWrap filterWrap)
			{
				print("filter engine switched to " + filterWrap.getCode());
			}

			@Override
			public void onPictureDataCompleted(IntBuffer buffer, TuSdkSize imageSize)
			{
			}

			@Override
			public void onPreviewScreenShot(Bitmap bitmap)
			{
			}
		});
		engine.onSurfaceCreated();
		engine.onSurfaceChanged(640, 480);
		engine.switchFilter("Lomo");

		int[] texture = new int[1];
		GLES20.glGenTextures(1, texture, 0);
		int output = engine.processFrame(texture[0], 640, 480, System.nanoTime() / 1000);
		print("filter engine frame: texture " + texture[0] + " in, texture " + output + " out, "
				+ engine.getInputImageSize() + " with " + engine.getFilterWrap().getCode());
		engine.onSurfaceDestroy();
	}

	/** What came back so far */
	public String getLog()
	{
		return mLog.getText().toString();
	}

	/** What came back, on screen and on the console */
	private void print(final String line)
	{
		System.out.println("[example] " + line);
		// SDK callbacks may come from its worker threads
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mLog.append(line + "\n");
			}
		});
	}
}
