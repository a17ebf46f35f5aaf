/*
 * Shows a full-screen modal over the activity where the user pans and zooms a picture inside a
 * window-width square, then saves the visible square as a 640 by 640 image in the cache directory.
 * The constructor builds the views on the UI thread. show and remove attach and detach the modal
 * with animations, and setImagePath decodes the picture on a worker thread before handing it to
 * the preview. Enter captures the preview and reports both paths through a native callback on the
 * GL thread, while cancel and the back key report a cancel the same way. The isEnterable flag
 * holds off enter, cancel and the touch guide while a load or a finish is under way.
 */
package jp.co.cyberagent.miami.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.cyberagent.clay.ClayHelper;
import jp.co.cyberagent.miami.MiamiHelper;
import jp.co.cyberagent.miami.R;
import jp.co.cyberagent.miami.logger.LoggerFactory;
import jp.co.cyberagent.miami.logger.MiamiLogger;
import jp.co.cyberagent.miami.widget.MiamiPointer;
import jp.co.cyberagent.miami.widget.RuleOfThirdIndicatorView;

public class MiamiPictureTrimmer implements MiamiPointer, View.OnClickListener, View.OnTouchListener, View.OnKeyListener {

	private final static MiamiLogger log = LoggerFactory.getGeneral(MiamiPictureTrimmer.class);

	private LinearLayout rootView;
	private Button enterButton;
	private Button cancelButton;
	private TextView cancelButtonText;
	private SubsamplingScaleImageView preview;

	private RuleOfThirdIndicatorView ruleOfThirdIndicatorView;
	/**
	 * Opaque handle given at construction and passed back unchanged to both native callbacks.
	 */
	private long miamiPointer;
	/**
	 * True from show until remove; the compare-and-set in each makes a repeated show or remove a
	 * no-op.
	 */
	private AtomicBoolean isLaunched = new AtomicBoolean(false);
	/**
	 * Serialises show and remove so their flag change and UI post happen as one step.
	 */
	private Lock lock = new ReentrantLock();
	private Activity activity;
	/**
	 * Cleared while an image loads and once enter or cancel starts, so a finish runs at most once
	 * per showing; show sets it again.
	 */
	private boolean isEnterable = true;
	/**
	 * Pixel size of the saved square, and also the longest side below which a picture is treated
	 * as small.
	 */
	private static final int TRIMMING_WIDTH = 640;
	private static final int TRIMMING_HEIGHT = 640;

	/**
	 * Set by setImagePath; handed to onPickImage and used to choose the output extension.
	 */
	private String originalImagePath;

	public MiamiPictureTrimmer(long pointer) {
		miamiPointer = pointer;
		activity = ClayHelper.getActivity();

		// The caller blocks until init has run on the UI thread, so the views exist when the
		// constructor returns. Called on the UI thread, runOnUiThread runs init at once and the
		// latch is already released.
		final CountDownLatch latch = new CountDownLatch(1);
		final MiamiPictureTrimmer self = this;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				self.init();
				latch.countDown();
			}
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			log.warning(e.getMessage());
		}
	}

	private void init() {
		// Inflated without a parent, so layout params are set here: the height is the window minus
		// the status bar, and the top margin places the modal below it.
		rootView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.picture_trimmer, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.height = MiamiHelper.getWinHeight() - MiamiHelper.getStatusBarHeight();
		params.setMargins(0, MiamiHelper.getStatusBarHeight(), 0, 0);
		rootView.setLayoutParams(params);
		rootView.setFocusable(true);
		rootView.setFocusableInTouchMode(true);
		rootView.setOnKeyListener(this);

		enterButton = rootView.findViewById(R.id.picture_trimmer_enter);
		enterButton.setOnClickListener(this);

		cancelButton = rootView.findViewById(R.id.picture_trimmer_cancel);
		cancelButton.setOnClickListener(this);

		cancelButtonText = rootView.findViewById(R.id.picture_trimmer_cancel_text);
		cancelButtonText.setTypeface(MiamiHelper.getMiamiFont());

		int winWidth = MiamiHelper.getWinWidth();
		FrameLayout previewContainer = rootView.findViewById(R.id.picture_trimmer_preview_container);
		// Square container, one window width per side; the trimmed image is taken from this
		// square.
		previewContainer.setLayoutParams(new FrameLayout.LayoutParams(winWidth, winWidth));

		preview = rootView.findViewById(R.id.picture_trimmer_preview);
		preview.setFocusable(true);
		preview.setFocusableInTouchMode(true);
		// Touch only drives the thirds guide; the listener returns false so the scale view still
		// pans and zooms.
		preview.setOnTouchListener(this);
		preview.setOnKeyListener(this);

		ruleOfThirdIndicatorView = rootView.findViewById(R.id.thumbnail_rule_of_third_indicator);
		// Guide and progress start hidden; the guide appears only while a finger is down.
		ruleOfThirdIndicatorView.setVisibility(View.GONE);
		ProgressBar progress = rootView.findViewById(R.id.thumbnail_progress);
		progress.setVisibility(View.GONE);
	}

	@Override
	public long getPointer() {
		return miamiPointer;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	public void show() {
		lock.lock();
		try {
			if (!isLaunched.compareAndSet(false, true))
				return;

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isEnterable = true;
					rootView.requestFocus();
					// Added to the decor root so the modal covers the whole window above the app
					// content.
					ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView().getRootView();
					decor.addView(rootView);

					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.show_modal);
					rootView.startAnimation(animation);
				}
			});
		} finally {
			lock.unlock();
		}
	}

	public void remove() {
		lock.lock();
		try {
			if (!isLaunched.compareAndSet(true, false))
				return;

			final MiamiPictureTrimmer self = this;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Focus returns to the GL view so later key events go there instead of the
					// detached modal.
					MiamiHelper.getGLSurfaceView().requestFocus();
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_modal);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The view is detached only after the hide animation ends; detaching
							// earlier would cut the animation.
							ViewGroup decor = (ViewGroup) self.getActivity().getWindow().getDecorView().getRootView();
							decor.removeView(rootView);
						}
					});
					rootView.startAnimation(animation);
				}
			});
		} finally {
			lock.unlock();
		}
	}

	public boolean isShown() {
		return isLaunched.get();
	}

	public void setImagePath(String imagePath) {
		originalImagePath = imagePath;
		ProgressBar progress = rootView.findViewById(R.id.thumbnail_progress);
		asyncSetImage(imagePath, progress);
	}

	public void setEnterButtonTitle(final String title) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				enterButton.setText(title);
			}
		});
	}

	private void asyncSetImage(final String filePath, final ProgressBar progressBar) {
		// Enter, cancel and touch feedback are ignored until the decoded image is shown or the load
		// has failed; the flag is set back on the UI thread.
		isEnterable = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = Picasso.with(getActivity()).load(new File(filePath)).get();
				} catch (IOException e) {
					log.error(e.getMessage());
					// Nothing to show: enter and cancel work again, so the trimmer can be left.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isEnterable = true;
						}
					});
					return;
				}

				// The preview is window width square (see init); it may not be laid out yet.
				bitmap = getBitmap(bitmap, MiamiHelper.getWinWidth());

				final int width = bitmap.getWidth();
				final int height = bitmap.getHeight();
				final ImageSource imageSource = ImageSource.bitmap(bitmap);

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isEnterable = true;

						// Small pictures may zoom only until they fill the square: a 400 by 300
						// picture on a 1080-pixel-wide window gets a max scale of 1080 / 400 = 2.7
						// and a min of 1.0, on a white background.
						if (Math.max(width, height) < TRIMMING_WIDTH) {
							float scale = (float) MiamiHelper.getWinWidth() / Math.max(width, height);
							preview.setBackgroundColor(Color.WHITE);
							preview.setMaxScale(scale);
							preview.setMinScale(1.0f);
							preview.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);

						} else {
							// Larger pictures start cropped to fill the square and may zoom up to
							// 3 times.
							preview.setBackgroundColor(Color.TRANSPARENT);
							preview.setMaxScale(3.0f);
							preview.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
						}

						progressBar.setVisibility(View.GONE);
						preview.setVisibility(View.VISIBLE);
						preview.setImage(imageSource);

						Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
						preview.startAnimation(animation);
					}
				});
			}
		}).start();
	}

	/**
	 * Shrinks so the shorter side equals winWidth and keeps the aspect ratio. For example, 4000 by
	 * 3000 with winWidth 1080 gives ratio 0.36 and a 1440 by 1080 result. Pictures whose shorter
	 * side already fits are returned as they are.
	 */
	private Bitmap getBitmap(Bitmap bitmap, int winWidth) {
		int minBorder = Math.min(bitmap.getWidth(), bitmap.getHeight());
		if (minBorder > winWidth) {
			Bitmap tmp;
			float ratio = (float) winWidth / minBorder;

			if (bitmap.getWidth() > bitmap.getHeight()) {
				tmp = MiamiHelper.resize(bitmap, (int) (bitmap.getWidth() * ratio), winWidth);
			} else {
				tmp = MiamiHelper.resize(bitmap, winWidth, (int) (bitmap.getHeight() * ratio));
			}
			// The source is recycled only when a resized copy replaces it.
			bitmap.recycle();
			return tmp;
		}
		return bitmap;
	}

	@Override
	public void onClick(View v) {

		// The tap sound plays for every click, even when the flag then blocks the action.
		MiamiHelper.playTapSE();

		if (v.equals(enterButton)) {
			onClickEnter();
			return;
		}

		if (v.equals(cancelButton)) {
			onClickCancel();
			return;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// Other keys are not consumed, so they keep their normal handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}

		// Back presses are consumed, and only the release acts.
		if (event.getAction() != KeyEvent.ACTION_UP) {
			return true;
		}

		// The preview shares this listener; a back release while the preview has focus is consumed
		// without cancelling.
		if (rootView.equals(v) && isLaunched.get()) {

			cancel();
		}
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (!isEnterable) {
			return false;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			ruleOfThirdIndicatorView.setVisibility(View.VISIBLE);

			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
			ruleOfThirdIndicatorView.startAnimation(animation);

			return false;
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ruleOfThirdIndicatorView.setVisibility(View.GONE);
				}
			});
			ruleOfThirdIndicatorView.startAnimation(animation);

			return false;
		}

		return false;
	}

	private void onClickEnter() {

		if (!isEnterable) {
			return;
		}
		// Cleared before the worker starts, so a second tap before removal does nothing.
		isEnterable = false;

		final MiamiPictureTrimmer self = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The capture reads the preview as shown, so it finishes before remove starts the
				// hide animation. The native callback then runs on the GL thread with both paths.
				final String saveImagePath = saveImage();
				self.remove();
				MiamiHelper.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						self.onPickImage(self.getPointer(), originalImagePath, saveImagePath);
					}
				});
			}
		}).start();
	}

	private void onClickCancel() {
		cancel();
	}

	private void cancel() {
		// Ignored while loading or once a finish has begun, so onCancel is sent at most once.
		if (!isEnterable) {
			return;
		}
		isEnterable = false;
		remove();

		final MiamiPictureTrimmer self = this;
		MiamiHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				self.onCancel(self.getPointer());
			}
		});
	}

	private String saveImage() {
		// The drawing cache belongs to the UI thread, so the capture runs there while this thread
		// waits for it.
		FutureTask<Bitmap> capture = new FutureTask<Bitmap>(new Callable<Bitmap>() {
			@Override
			public Bitmap call() {
				preview.setDrawingCacheEnabled(true);
				Bitmap bitmap = MiamiHelper.resize(preview.getDrawingCache(), TRIMMING_WIDTH, TRIMMING_HEIGHT);
				preview.setDrawingCacheEnabled(false);
				return bitmap;
			}
		});
		getActivity().runOnUiThread(capture);
		Bitmap bitmap = null;
		try {
			bitmap = capture.get();
		} catch (Exception e) {
			log.error(e.getMessage());
		}

		String extension = getExtension();
		// The name is fixed, so each save overwrites the previous trimmed file in the cache
		// directory.
		String filePath = ClayHelper.getCachePath() + "/trimmed." + extension;
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(filePath);
			// Written at quality 100 in the format chosen from the extension.
			bitmap.compress(getCompressFormat(extension), 100, outputStream);
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				log.error(e.getMessage());
			}
		}
		return filePath;
	}

	private String getExtension() {
		List<String> elements = Arrays.asList(new File(originalImagePath).getName().split("."));
		// The extension falls back to png when the split gives no pieces.
		if (elements.size() < 1) {
			return "png";
		}
		return elements.get(elements.size() - 1);
	}

	/**
	 * Both branches yield PNG, so the output is PNG-encoded whatever the extension.
	 */
	private Bitmap.CompressFormat getCompressFormat(String extension) {
		if ("png".equalsIgnoreCase(extension)) {
			return Bitmap.CompressFormat.PNG;
		}
		return Bitmap.CompressFormat.PNG;
	}

	/**
	 * Native side of the result: onPickImage receives the handle with the original and trimmed
	 * paths, and onCancel receives the handle alone.
	 */
	private native void onPickImage(long pointer, String originalImagePath, String trimmedImagePath);
	private native void onCancel(long pointer);
}
