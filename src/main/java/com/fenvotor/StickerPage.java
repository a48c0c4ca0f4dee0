/*
 * Lets the user place stickers over a photo, cut new stickers out of it, and save the result as a
 * PNG. onCreate decodes the photo named in the launching intent, works out the rectangle it fills
 * on screen, and wires the buttons and the file-name dialog. onResume fills the strip of saved
 * stickers through a background task and fills the drawer grid with bundled stickers. A tap on
 * either adds a TouchImageView held in imgView, and OK, Cut or Cancel ends that edit. Saving and
 * cutting both crop the root view's drawing cache while the toolbars are hidden.
 */
package com.fenvotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenvotor.TouchImageView.OnMoveListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Serves as the panel listener, which locks or unlocks the toolbar as the drawer opens and closes.
 * It is also the item-click listener for the saved-sticker strip and the move listener that keeps
 * the button bar beside the sticker being dragged.
 */
public class StickerPage extends Activity implements OnItemClickListener, Panel.OnPanelListener,
		OnMoveListener {
	private static final String TAG = "StickerPage";

	private Button btnOpen, btnClosed, btnOK, btnCut, btnCancel, btnHome, btnPreview,
			btnSave, btnShare, dialogButtonOK, dialogButtonCancel;
	
	private ImageView drawerHandle, imgPicture;
	private GridView stickerGridView;
	private Panel drawerPanel;
	private AbsoluteLayout stickerLayout;
	private RelativeLayout buttonStickerLayout, helpLayout, mainLayout;
	RelativeLayout bottomLayout, topLayout, panellLayout, horizontalLayout;
	private HorizontalListView stickerListView;
	private DisplayMetrics metrics;
	private EditText editTxtFileName;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog alertDialog;

	private ImageAdapter imageAdapter;
	private LoadImagesFromSDCard syncLoadImagesFromSDCard;
	private View view;
	/**
	 * Paths and URIs of the saved sticker files. onItemClick reads mUrls at the strip's position,
	 * so an entry goes in at the same index as its strip item: the loader appends, and cutImage
	 * inserts at index 0.
	 */
	private ArrayList<Uri> mUrls = null;
	private ArrayList<String> mFiles = null;
	/**
	 * Written by the background loader: the sticker folder and the PNG files it found there.
	 */
	private File images, imagelist[] = null;
	
	private String pic_path;
	/**
	 * drawLeft/drawTop/drawWidth/drawHeight give the part of the screen the photo fills, computed
	 * once in onCreate. weightW/weightTotal set a vertical band for saveResult; while both are 10,
	 * that band is the full screen height.
	 */
	private int drawTop = 0, drawLeft = 0, drawWidth = 0, drawHeight = 0, weightW = 10,
			weightTotal = 10;
	/**
	 * Starts as the opened photo's path and becomes the last saved file's path, which Share sends.
	 */
	private String imageSavedPath = "";
	/**
	 * edit is true while there are unsaved changes, and editCheck and enableButtons keep Save and
	 * Share in step with it. sticker_cut decides whether the Cut button appears for the current
	 * sticker.
	 */
	private boolean edit = false, sticker_cut = true;
	
	private static final String IMAGE_FILENAME = "IMG_";
	private static final String IMAGE_STICKER = "貼紙_";
	/**
	 * All three colour constants are zero, so the mask test in cutImage matches pixels with zero
	 * red, zero blue and non-zero green. alpha0 is the alpha value the four trim scans treat as
	 * empty.
	 */
	private static final int  colorRed = 0, colorGreen = 0, colorBlue = 0, alpha0=0;
	
	private Bitmap bitmap = null;
	/**
	 * Decode options shared by every bundled-sticker decode in GridAdapter's click handlers.
	 */
	private BitmapFactory.Options opts = new BitmapFactory.Options();
	/**
	 * True while the drawer is open. Grid taps only add a sticker in this state.
	 */
	private boolean panelStat = false;
	/**
	 * The sticker currently being placed, with its button bar showing. OK, Cut and Cancel set it
	 * back to null.
	 */
	TouchImageView imgView;

	/**
	 * Working bitmaps for cutImage and saveResult. They are fields so that the catch blocks in
	 * cutImage can recycle whichever ones were already made.
	 */
	Bitmap bmpCut = null, bmpResult = null, bmpResult2 = null, bmpDraw = null,
			bmpScaled = null, bmpSpace = null, bmOverlay = null;
	ProgressDialog progressDialog;
	private Handler mHandler = new Handler();
	private int columnIndexID, columnIndexPath;
	
	/**
	 * Must run before onResume, which uses stickerListView and stickerGridView as set up here.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker);
		// Fills Constant's screen metrics. The margins, sample size and draw rectangle below all
		// read them, so this call comes first.
		metricsData();

		// Image options
		opts.inPreferredConfig = Bitmap.Config.ALPHA_8;
		opts.inInputShareable = true;
		opts.inPurgeable = true;

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		drawerPanel = (Panel) findViewById(R.id.drawerPanel);
		drawerPanel.setOnPanelListener(this);

		drawerHandle = (ImageView) findViewById(R.id.stickerHandle);
		drawerHandle.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				stickerLayoutOnBack();
			}
		});
		
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		layoutParam.setMargins(0, (int) Math.ceil(1 * Constant.metricH), 0, 0);
		drawerHandle.setLayoutParams(layoutParam);

		// Both the photo to decorate and the first share target until a save replaces
		// imageSavedPath.
		pic_path = getIntent().getStringExtra(Constant.BUNDLE_IMAGE_PATH);
		imageSavedPath = pic_path;

		printLog("pic_path--> " + pic_path);
		
		stickerLayout = (AbsoluteLayout) findViewById(R.id.stickerLayout);
		
		view = stickerLayout.getRootView();
		// saveResult and cutImage crop getDrawingCache() of this root view, so caching has to be
		// on before either runs.
		view.setDrawingCacheEnabled(true);

		buttonStickerLayout = (RelativeLayout) findViewById(R.id.buttonStickerLayout);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		topLayout = (RelativeLayout) findViewById(R.id.topLayout);
		panellLayout = (RelativeLayout) findViewById(R.id.panelLayout);
		horizontalLayout = (RelativeLayout) findViewById(R.id.horizontalLayout);
		helpLayout = (RelativeLayout) findViewById(R.id.helpLayout);

		// The help bar's height scales with Constant.metricH, so 59 units follow the device's
		// screen size.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				(int) Math.ceil(59 * Constant.metricH));
		helpLayout.setLayoutParams(layoutParams);

		btnOpen = (Button) findViewById(R.id.btnOpen);
		btnOpen.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				stickerButtonOpened();
			}
		});

		btnClosed = (Button) findViewById(R.id.btnClose);
		btnClosed.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				stickerButtonClosed();
			}
		});

		btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// OK keeps the sticker in the layout and only detaches it. It turns off touch and
				// move callbacks and drops the drawable callback before destroyCut releases the
				// view's cut data.
				imgView.setOnTouchListener(false);
				imgView.setOnMoveListener(null);
				((BitmapDrawable) imgView.getDrawable()).setCallback(null);

				imgView.destroyCut();
				imgView = null;

				// Hides the button bar and re-enables the toolbar, then sends the sticker layout
				// back behind the other layouts.
				buttonStickerLayout(false);
				buttonImageLayout(false);
				stickerButtonClosed();
				stickerLayoutOnBack();

				visibleLayout(true);
			}
		});

		btnCut = (Button) findViewById(R.id.btnCut);
		btnCut.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				buttonStickerLayout(false);
				buttonImageLayout(false);

				imgView.setOnTouchListener(false);
				imgView.setOnMoveListener(null);

				// cutImage reads imgView's position, size and drawable, so it must run before the
				// view is removed and destroyed below.
				cutImage();

				((BitmapDrawable) imgView.getDrawable()).setCallback(null);
				stickerLayout.removeView(imgView);
				imgView.destroy();
				imgView = null;

				// Scrolls the strip to its last child.
				stickerListView.setSelection(stickerListView.getChildCount() - 1);

				stickerButtonClosed();
				stickerLayoutOnBack();
				
				visibleLayout(true);
			}
		});

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				imgView.setOnTouchListener(false);
				imgView.setOnMoveListener(null);
				// Cancel removes the sticker from the layout outright, unlike OK, which leaves it
				// on the photo.
				stickerLayout.removeView(imgView);
				
				((BitmapDrawable) imgView.getDrawable()).setCallback(null);
				imgView.destroy();
				imgView = null;

				buttonStickerLayout(false);
				buttonImageLayout(false);
				stickerButtonClosed();
				stickerLayoutOnBack();
				
				visibleLayout(true);
			}
		});
		
		imgPicture = (ImageView) findViewById(R.id.imagePicture);
		try {
			System.gc();

			int originalSize = 0;
			// The first decode only reads the image bounds, so the longer side can be found
			// without allocating pixels.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(pic_path, opt);
			originalSize = (opt.outHeight > opt.outWidth) ? opt.outHeight : opt.outWidth;
			opt = new BitmapFactory.Options();

			// Example: a 2400-pixel longer side on a 720-pixel-wide screen gives ceil(3.33) = 4,
			// which decodes at a quarter size. Images no larger than the screen width keep sample
			// size 1.
			if (originalSize > Constant.screenW) {
				int sampleSizes = (int) Math.ceil((float) originalSize / (float) Constant.screenW);
				opt.inSampleSize = sampleSizes;

				printLog("originalSize = " + originalSize + "  Constant.screenW = "
						+ Constant.screenW + "  = " + opt.inSampleSize);
			}

			opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
			opt.inInputShareable = true;
			opt.inPurgeable = true;
			
			// Any exception or OutOfMemoryError leaves bitmap null, and then the draw rectangle
			// stays at zero.
			bitmap = BitmapFactory.decodeFile(pic_path, opt);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Toast.makeText(getBaseContext(), "OutOfMemoryException", Toast.LENGTH_SHORT).show();
			System.gc();
		}
		
		// The draw rectangle is only known when the decode succeeded. The code assumes the photo
		// view fits the image inside the full screen.
		if (bitmap != null) {
			imgPicture.setImageBitmap(bitmap);

			final int layoutW = Constant.screenW;
			final int layoutH = Constant.screenH;
			final double bitmapRatio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
			final double imageViewRatio = (double) layoutW / (double) layoutH;

			printLog(bitmap.getWidth() + " ## " + bitmap.getHeight() + " ## " + layoutW + " ## "
					+ layoutH + " ## " + bitmapRatio + " ## " + imageViewRatio);

			// calculate the actual dimensions
			if (bitmapRatio > imageViewRatio) {
				// A photo wider than the screen's shape fills the full width and is centred
				// vertically. Example: a 600x400 bitmap (ratio 1.5) on a 720x1280 screen (0.5625)
				// gives drawHeight = 0.375 * 1280 = 480 and drawTop = (1280 - 480) / 2 = 400.
				drawLeft = 0;
				drawHeight = (int) ((imageViewRatio / bitmapRatio) * layoutH);
				drawTop = (layoutH - drawHeight) / 2;
				drawWidth = layoutW;
			} else {
				// A taller photo fills the full height and is centred horizontally. Example: a
				// 400x800 bitmap (0.5) on 720x1280 gives drawWidth = (0.5 / 0.5625) * 720 = 640
				// and drawLeft = 40.
				drawTop = 0;
				drawWidth = (int) ((bitmapRatio / imageViewRatio) * layoutW);
				drawLeft = (layoutW - drawWidth) / 2;
				drawHeight = layoutH;
			}
		}
		// The field is cleared once the photo view holds the bitmap. Later code reuses the field
		// for sticker decodes.
		bitmap = null;

		printLog(drawLeft + " ## " + drawTop + " ## " + drawWidth + " ## " + drawHeight);
		
		btnHome = (Button) findViewById(R.id.btnHome);
		btnHome.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		btnPreview = (Button) findViewById(R.id.btnPreview);
		btnPreview.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(getBaseContext(), PhotoList.class);
				startActivity(intent);
				finish();
			}
		});

		btnSave = (Button) findViewById(R.id.btnSave);
		// Save stays disabled until a sticker is added, because editCheck(true) turns it on.
		btnSave.setEnabled(false);
		btnSave.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				alertDialog.show();
				// The dialog opens with the next free IMG_ name already filled in.
				editTxtFileName.setText(getFilename());
			}
		});

		btnShare = (Button) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Shares whatever imageSavedPath holds. Before any save, that is the original
				// photo.
				String path = "file://" + imageSavedPath;
				
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("image/*");
				sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(path));
				startActivity(Intent.createChooser(sharingIntent,"選擇您要使用的分享方式"));
			}
		});

		// The file-name dialog is built once here and reused for each Save. Its own buttons
		// dismiss it.
		dialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		View setViews = factory.inflate(R.layout.filename_dialog, null);
		dialogBuilder.setView(setViews);
		dialogBuilder.setTitle(getString(R.string.str_filename_dialog_title));

		editTxtFileName = (EditText) setViews.findViewById(R.id.editTxtFileName);

		dialogButtonOK = (Button) setViews.findViewById(R.id.btnOk);
		dialogButtonOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty name skips the save but still closes the dialog and clears the edit
				// flag; a save that fails keeps it.
				boolean saved = true;
				if (!editTxtFileName.getText().toString().equals("")) {
					saved = saveResult(editTxtFileName.getText().toString());
				}
				alertDialog.dismiss();
				editCheck(!saved);
			}
		});

		dialogButtonCancel = (Button) setViews.findViewById(R.id.btnCancel);
		dialogButtonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog = dialogBuilder.create();

		stickerListView = (HorizontalListView) findViewById(R.id.horizontalListView);
		stickerListView.setOnItemClickListener(this);

		// The progress dialog is made here but never shown in this class; handleProgressDialog
		// only hides it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading_message));
		progressDialog.setCancelable(true);

		stickerGridView = (GridView) findViewById(R.id.stickerContent);
	}

	public void onResume() {
		super.onResume();

		// Each resume builds a new adapter and a new task, because an AsyncTask instance can only
		// be executed once.
		imageAdapter = new ImageAdapter(getApplicationContext());
		stickerListView.setAdapter(imageAdapter);
		syncLoadImagesFromSDCard = new LoadImagesFromSDCard();
		loadImages();

		System.gc();
		// The grid adapter decodes each row's thumbnails when the row is shown.
		stickerGridView.setAdapter(new GridAdapter(getApplicationContext()));
	}

	protected void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
			ImageView v;
			// Drops the drawable callbacks of the strip's and grid's children so the views let go
			// of this activity. The grid children are row layouts, so each one's left image is
			// looked up.
			int count  = stickerListView.getChildCount();
			
			for (int i = 0; i < count; i++) {
				v = (ImageView) stickerListView.getChildAt(i);
				((BitmapDrawable) v.getDrawable()).setCallback(null);
			}
			
			count = stickerGridView.getChildCount();
			for (int i = 0; i < count; i++) {
				v = (ImageView) stickerGridView.getChildAt(i).findViewById(R.id.ImageView01);
				((BitmapDrawable) v.getDrawable()).setCallback(null);
			}

			// close task
			syncLoadImagesFromSDCard.cancel(true);
			
			// The whole body sits in a try with an empty catch, so a failure here still reaches
			// unbindDrawables below.
			stickerGridView = null;
			drawerPanel = null;
			imgView = null;
			
			if(bitmap != null){
				bitmap.recycle();
			}
		} catch (Exception e) {

		}
		// Walks the whole layout tree to clear background callbacks and detach child views.
		unbindDrawables(findViewById(R.id.mainLayout));
		System.gc();
	}

	/**
	 * Resets both path lists before loading. When a retained LoadedImage array exists, its bitmaps
	 * refill the strip without touching storage.
	 */
	private void loadImages() {
		mUrls = new ArrayList<Uri>();
		mFiles = new ArrayList<String>();

		final Object data = getLastNonConfigurationInstance();
		if (data == null) {
			syncLoadImagesFromSDCard.execute();
		} else {
			final LoadedImage[] photos = (LoadedImage[]) data;

			// An empty retained array counts as nothing loaded, so the task still runs.
			if (photos.length == 0) {
				syncLoadImagesFromSDCard.execute();
			}
			for (LoadedImage photo : photos) {
				addImage(photo);
			}
		}
	}

	/**
	 * Appends each image at the end of the strip, matching the order the loader adds entries to
	 * mUrls.
	 */
	private void addImage(LoadedImage... value) {
		for (LoadedImage image : value) {
			imageAdapter.addPhoto(image);
			imageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Puts each image at the head of the strip, matching cutImage's insert at index 0 of mUrls.
	 */
	private void insertImage(LoadedImage... value) {
		for (LoadedImage image : value) {
			imageAdapter.insertPhoto(image);
			imageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Places the button bar at (x, y), lifted by half its own height and clamped onto the screen.
	 * Example: with a 100x60 bar, a 720-wide screen and x = 680, y = 10, y becomes -20 and then 0,
	 * and x becomes 620. b chooses whether Cut is offered.
	 */
	private void buttonImageStickerLayout(int x, int y, Boolean b) {
		int newX, newY;
		y = y - (buttonStickerLayout.getHeight() / 2);

		newX = (x < 0) ? 0 : x;
		newY = (y < 0) ? 0 : y;

		newY = (newY > (Constant.screenH - buttonStickerLayout.getHeight())) ? (Constant.screenH - buttonStickerLayout
				.getHeight()) : newY;
		newX = (newX > (Constant.screenW - buttonStickerLayout.getWidth())) ? (Constant.screenW - buttonStickerLayout
				.getWidth()) : newX;
		
		buttonStickerLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, newX, newY));
		buttonStickerLayout.setVisibility(View.VISIBLE);

		sticker_cut = b;

		// Hides the toolbars while a sticker is being placed.
		visibleLayout(false);
	}
	
	/**
	 * Shows or hides the button bar at imgView's top-left with the same clamping as
	 * buttonImageStickerLayout, and marks the sticker as cuttable. imgView must be non-null when b
	 * is true.
	 */
	private void buttonStickerLayout(boolean b) {
		int x, y;
		
		if (b) {
			x = imgView.getLeft();
			y = imgView.getTop();
			y = y - (buttonStickerLayout.getHeight() / 2);

			x = (x < 0) ? 0 : x;
			y = (y < 0) ? 0 : y;

			x = (x > (Constant.screenW - buttonStickerLayout.getWidth())) ? (Constant.screenW - buttonStickerLayout
					.getWidth()) : x;
			y = (y > (Constant.screenH - buttonStickerLayout.getHeight())) ? (Constant.screenH - buttonStickerLayout
					.getHeight()) : y;

			buttonStickerLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, x, y));
			buttonStickerLayout.setVisibility(View.VISIBLE);
			
			sticker_cut = true;
			enableButtons(false);
		} else {
			buttonStickerLayout.setVisibility(View.INVISIBLE);
			enableButtons(true);
		}
	}
	
	/**
	 * The same as buttonStickerLayout, except that Cut is not offered for the image shown.
	 */
	private void buttonImageLayout(boolean b) {
		int x, y;
		
		if (b) {
			x = imgView.getLeft();
			y = imgView.getTop();
			y = y - (buttonStickerLayout.getHeight() / 2);

			x = (x < 0) ? 0 : x;
			y = (y < 0) ? 0 : y;

			x = (x > (Constant.screenW - buttonStickerLayout.getWidth())) ? (Constant.screenW - buttonStickerLayout
					.getWidth()) : x;
			y = (y > (Constant.screenH - buttonStickerLayout.getHeight())) ? (Constant.screenH - buttonStickerLayout
					.getHeight()) : y;

			buttonStickerLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, x, y));
			buttonStickerLayout.setVisibility(View.VISIBLE);
			
			sticker_cut = false;
			enableButtons(false);
		} else {
			buttonStickerLayout.setVisibility(View.INVISIBLE);
			enableButtons(true);
		}
	}

	/**
	 * Crops the photo's on-screen rectangle from the root view's drawing cache and writes it as
	 * filename.png in the pet_snap folder on external storage. Returns true only when the PNG was
	 * written and flushed. Any exception brings the toolbars back and returns false.
	 */
	private boolean saveResult(String filename) {
		boolean saved = false;
		try {
			if (Utilities.isSdPresent()) {
				File dir = new File(Environment.getExternalStorageDirectory() + "/pet_snap");

				// Tries to create the folder when it is missing. A failure is only logged, and the
				// write below is skipped.
				if ((dir.exists() || dir.isDirectory()) == false) {
					if (dir.mkdirs() == false) {
						printLog("~~~~~~~~~~~create directory failed-"
								+ Environment.getExternalStorageDirectory() + "/pet_snap");
					}
				}

				int layoutH = Constant.screenH;
				// Example: with weightW = weightTotal = 10, layoutH stays screenH and Y = 0. A
				// weight of 8 out of 10 on a 1280 screen would give layoutH = 1024 and Y = 128.
				layoutH = (int) (layoutH * ((float) weightW / weightTotal));

				int Y = (Constant.screenH - layoutH) / 2;

				// The toolbars are hidden around the crop so that they stay out of the captured
				// pixels.
				visibleLayout(false);
				bmpResult = Bitmap.createBitmap(view.getDrawingCache(), drawLeft, drawTop + Y,
						drawWidth, drawHeight);
				visibleLayout(true);

				// The write needs both a bitmap and the folder. The path and media scan below run
				// even if the write threw.
				if (bmpResult != null && (dir.exists() && dir.isDirectory())) {
					File file = new File(Environment.getExternalStorageDirectory() + "/pet_snap/",
							(filename + ".png"));

					OutputStream fOut = null;
					try {
						fOut = new FileOutputStream(file);

						bmpResult.compress(Bitmap.CompressFormat.PNG, 100, fOut);

                        fOut.flush();
						saved = true;

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// closed on every path
						try {
							if (fOut != null) fOut.close();
						} catch (IOException e) {
						}
					}

					// Share sends this file from now on.
					imageSavedPath = file.getPath();
					scanFile(file);
				}

				// The crop is only needed for the file, so it is recycled right after the write.
				if (bmpResult != null) {
					bmpResult.recycle();
				}
				System.gc();
			} else {
				Utilities.popUpDialog(this, "", getString(R.string.str_no_sdcard));
			}
		} catch (Exception e) {
			// the toolbars hidden for the capture come back
			visibleLayout(true);
			if (bmpResult != null) {
				bmpResult.recycle();
			}
		}
		return saved;
	}

	/**
	 * Turns the sticker in imgView into a new saved sticker. It captures the screen under the
	 * sticker and copies the captured pixels into the sticker bitmap wherever its cut mask
	 * matches. It then trims the transparent border, scales the result back up and saves it as the
	 * next free sticker PNG. The new file goes at the head of mUrls, mFiles and the strip.
	 */
	private void cutImage() {
		try {
			if (Utilities.isSdPresent()) {
				File dir = new File(Environment.getExternalStorageDirectory() + "/pet_snap/sticker");

				if ((dir.exists() || dir.isDirectory()) == false) {
					if (dir.mkdirs() == false) {
						printLog("~~~~~~~~~~~create directory failed-"
								+ Environment.getExternalStorageDirectory() + "/pet_snap");
					}
				}

				// layoutH equals screenH here, so (Constant.screenH - layoutH) / 2 below is 0.
				int layoutW = Constant.screenW, layoutH = Constant.screenH;

				int orgW = 0, orgH = 0, scaleW = 0, scaleH = 0, left = 0, top = 0, right = 0,
						bottom = 0;

				int X = imgView.getLeft(), Y = imgView.getTop(), W = imgView.getWidth(), H = imgView
						.getHeight();

				printLog("CutImage~~~" + layoutW + " ## " + layoutH + " ## " + X + " ## " + Y
						+ " ## " + W + " ## " + H + " ## " + imgView.getLeft() + " ## "
						+ imgView.getTop());

				// The first branch handles a sticker lying fully on screen, where the capture
				// region is exactly its bounds.
				if (X >= 0 && (X + W) <= layoutW && Y >= 0 && (Y + H) <= layoutH) {
					printLog("cutImage1~~");
					printLog("cutImage~~" + X + " ## " + Y + " ## " + W + " ## " + H + " ## "
							+ imgView.getLeft() + " ## " + imgView.getTop());

					// The four toolbars are hidden so that they do not show up in the captured
					// region.
					horizontalLayout.setVisibility(View.INVISIBLE);
					panellLayout.setVisibility(View.INVISIBLE);
					topLayout.setVisibility(View.INVISIBLE);
					bottomLayout.setVisibility(View.INVISIBLE);

					System.gc();
					// Captures the sticker-sized region of the screen.
					bmpCut = Bitmap.createBitmap(view.getDrawingCache(), X, Y, W, H);
					
					horizontalLayout.setVisibility(View.VISIBLE);
					panellLayout.setVisibility(View.VISIBLE);
					topLayout.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.VISIBLE);

					orgW = imgView.imgOrgWidth;
					orgH = imgView.imgOrgHeight;

					bmpDraw = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
					int width = bmpDraw.getWidth();
					int height = bmpDraw.getHeight();

					// The target size follows the drawable's orientation. A wider bitmap gets the
					// larger original side as its width, and a taller one gets it as its height. A
					// square bitmap keeps imgOrgWidth and imgOrgHeight as they were.
					if (height < width) {
						orgH = Math.min(imgView.imgOrgWidth, imgView.imgOrgHeight);
						orgW = Math.max(imgView.imgOrgWidth, imgView.imgOrgHeight);
					}

					if (height > width) {
						orgH = Math.max(imgView.imgOrgWidth, imgView.imgOrgHeight);
						orgW = Math.min(imgView.imgOrgWidth, imgView.imgOrgHeight);
					}
					
					// A mutable ARGB copy at the original size, so that setPixel can write into it
					// below.
					bmpResult = Bitmap.createScaledBitmap(bmpDraw, orgW, orgH, false).copy(
							Bitmap.Config.ARGB_8888, true);
					
					// Switches the view to its cut drawable. The next read of getDrawable returns
					// the mask bitmap that the loop tests.
					imgView.setImageBitmapCut();
					
					bmpDraw = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
					bmpResult2 = Bitmap.createScaledBitmap(bmpDraw, orgW, orgH, false).copy(
							Bitmap.Config.ARGB_8888, true);
					if (bmpDraw != null) {
						bmpDraw.recycle();
					}

					// The capture is stretched to the sticker's original size so that pixel (i, j)
					// lines up across all three bitmaps.
					bmpScaled = Bitmap.createScaledBitmap(bmpCut, bmpResult.getWidth(),
							bmpResult.getHeight(), false);
					if (bmpCut != null) {
						bmpCut.recycle();
					}

					for (int i = 0; i < bmpResult2.getWidth(); i++) {
						for (int j = 0; j < bmpResult2.getHeight(); j++) {
							final int red = Color.red(bmpResult2.getPixel(i, j));
                            final int green = Color.green(bmpResult2.getPixel(i, j));
                            final int blue = Color.blue(bmpResult2.getPixel(i, j));

							// A mask pixel with zero red, zero blue and non-zero green takes the
							// captured pixel. Every other pixel keeps the sticker's own pixel.
							if (red == colorRed && green != colorGreen && blue == colorBlue) {
								bmpResult.setPixel(i, j, bmpScaled.getPixel(i, j));
							}
						}
					}

					if (bmpScaled != null) {
						bmpScaled.recycle();
					}
					if (bmpResult2 != null) {
						bmpResult2.recycle();
					}

					// Crops to the box around all pixels whose alpha is not zero.
					left = getLeft(bmpResult);
					top = getTop(bmpResult);
					right = getRight(bmpResult);
					bottom = getBottom(bmpResult);
					bmpSpace = Bitmap.createBitmap(bmpResult, left, top, right - left, bottom
							- top);

					// Integer division, so the scale is a whole factor of at least 1. Example:
					// orgW 300 over 140 gives 2, and orgH 200 over 120 gives 1. min is 1, so the
					// 140x120 crop stays at 140x120.
					scaleW = orgW / bmpSpace.getWidth();
					scaleH = orgH / bmpSpace.getHeight();

					bmpResult = Bitmap.createScaledBitmap(bmpSpace, (bmpSpace.getWidth() * Math.min(scaleW, scaleH)),
							(bmpSpace.getHeight() * Math.min(scaleW, scaleH)), false);

					if (bmpSpace != null) {
						bmpSpace.recycle();
					}
				} else if (X < layoutW && Y < ((Constant.screenH - layoutH) / 2 + layoutH)) {
					// Negative coordinates are clamped to the screen edge. W and H are then cut so
					// the region ends at the right and bottom edges.
					X = (X < 0) ? 0 : X;
					Y = (Y < 0) ? (Constant.screenH - layoutH) / 2 : Y;

					W = ((W + X) > layoutW) ? layoutW - X : W;
					H = ((H + Y) > ((Constant.screenH - layoutH) / 2 + layoutH)) ? ((Constant.screenH - layoutH) / 2 + layoutH)
							- Y
							: H;

					printLog("cutImage2~~");

					// The offset of the visible part inside the sticker. Example: getLeft() = -30
					// clamps X to 0, so left = 30.
					left = X - imgView.getLeft();
					top = Y - (imgView.getTop() + (Constant.screenH - layoutH) / 2);

					horizontalLayout.setVisibility(View.INVISIBLE);
					panellLayout.setVisibility(View.INVISIBLE);
					topLayout.setVisibility(View.INVISIBLE);
					bottomLayout.setVisibility(View.INVISIBLE);

					System.gc();

					// When the sticker starts past the left or top edge, the capture also shrinks
					// by that offset.
					if (imgView.getLeft() >= 0 && imgView.getTop() >= 0) {
						bmpCut = Bitmap.createBitmap(view.getDrawingCache(), X, Y, W, H);
					} else {
						bmpCut = Bitmap.createBitmap(view.getDrawingCache(), X, Y, W - left, H - top);
					}
					
					horizontalLayout.setVisibility(View.VISIBLE);
					panellLayout.setVisibility(View.VISIBLE);
					topLayout.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.VISIBLE);

					printLog("cutImage2~~" + left + " ## " + top + " ## " + X + " ## " + Y + " ## "
							+ W + " ## " + H + " ## " + imgView.getLeft() + " ## "
							+ imgView.getTop());

					orgW = imgView.imgOrgWidth;
					orgH = imgView.imgOrgHeight;

					bmpDraw = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
					int width = bmpDraw.getWidth();
					int height = bmpDraw.getHeight();

					if (height < width) {
						orgH = Math.min(imgView.imgOrgWidth, imgView.imgOrgHeight);
						orgW = Math.max(imgView.imgOrgWidth, imgView.imgOrgHeight);
					}

					if (height > width) {
						orgH = Math.max(imgView.imgOrgWidth, imgView.imgOrgHeight);
						orgW = Math.min(imgView.imgOrgWidth, imgView.imgOrgHeight);
					}

					// A sticker-sized black canvas, so that the parts off screen read as black.
					bmOverlay = Bitmap.createBitmap(imgView.getWidth(), imgView.getHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bmOverlay);
					canvas.drawColor(Color.BLACK);
					// Draws the captured part at its offset, so the canvas lines up pixel for
					// pixel with the sticker.
					canvas.drawBitmap(bmpCut, left, top, null);

					bmpResult = Bitmap.createScaledBitmap(bmpDraw, orgW, orgH, false).copy(
							Bitmap.Config.ARGB_8888, true);
					imgView.setImageBitmapCut();
					
					bmpDraw = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
					bmpResult2 = Bitmap.createScaledBitmap(bmpDraw, orgW, orgH, false).copy(
							Bitmap.Config.ARGB_8888, true);
					if (bmpDraw != null) {
						bmpDraw.recycle();
					}

					// The overlay takes the place of the plain capture used in the first branch.
					// From here on, the steps match that branch.
					bmpScaled = Bitmap.createScaledBitmap(bmOverlay, bmpResult.getWidth(),
							bmpResult.getHeight(), false);
					if (bmOverlay != null) {
						bmOverlay.recycle();
					}

					if (bmpCut != null) {
						bmpCut.recycle();
					}

					for (int i = 0; i < bmpResult2.getWidth(); i++) {
						for (int j = 0; j < bmpResult2.getHeight(); j++) {
							final int red = Color.red(bmpResult2.getPixel(i, j));
							final int green = Color.green(bmpResult2.getPixel(i, j));
							final int blue = Color.blue(bmpResult2.getPixel(i, j));

							if (red == colorRed && green != colorGreen && blue == colorBlue) {
								bmpResult.setPixel(i, j, bmpScaled.getPixel(i, j));
							}
						}
					}

					if (bmpScaled != null) {
						bmpScaled.recycle();
					}
					if (bmpResult2 != null) {
						bmpResult2.recycle();
					}

					left = getLeft(bmpResult);
					top = getTop(bmpResult);
					right = getRight(bmpResult);
					bottom = getBottom(bmpResult);
					bmpSpace = Bitmap.createBitmap(bmpResult, left, top, right - left, bottom
							- top);

					scaleW = orgW / bmpSpace.getWidth();
					scaleH = orgH / bmpSpace.getHeight();

					bmpResult = Bitmap.createScaledBitmap(bmpSpace, (bmpSpace.getWidth() * Math.min(scaleW, scaleH)),
							(bmpSpace.getHeight() * Math.min(scaleW, scaleH)), false);

					if (bmpSpace != null) {
						bmpSpace.recycle();
					}
				}

				printLog("CutImage Result  " + bmpResult.getWidth() + " ## " + bmpResult.getHeight());

				// The file name comes from getSticker, the next free sticker number in the folder.
				if (bmpResult != null && (dir.exists() && dir.isDirectory())) {
					File file = new File(Environment.getExternalStorageDirectory()
							+ "/pet_snap/sticker/", (getSticker() + ".png"));

					OutputStream fOut = null;
					try {
						fOut = new FileOutputStream(file);

						bmpResult.compress(Bitmap.CompressFormat.PNG, 100, fOut);
						
						fOut.flush();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// closed on every path
						try {
							if (fOut != null) fOut.close();
						} catch (IOException e) {
						}
					}

					// Index 0 in both lists matches insertImage below, which puts the preview at
					// the head of the strip.
					mFiles.add(0, file.getAbsolutePath());
					mUrls.add(0, Uri.parse(file.getAbsolutePath()));

					// The strip preview is decoded at 1/8 size, like the loader's previews.
					bitmap = getPreview(Uri.parse(file.getAbsolutePath()));

					if (bitmap != null) {
						insertImage(new LoadedImage(bitmap));
						bitmap = null;
					}

					scanFile(file);
				}

				if (bmpResult != null) {
					bmpResult.recycle();
				}

				System.gc();
			} else {
				Utilities.popUpDialog(this, "", getString(R.string.str_no_sdcard));
			}
		}  catch (Exception e) {
			// On failure, every working bitmap that was already made is recycled.
			e.printStackTrace();
			
			if (bmpCut != null) {
				bmpCut.recycle();
			}
			if(bmpDraw != null){
				bmpDraw.recycle();
			}
			if(bmpScaled != null){
				bmpScaled.recycle();
			}
			if(bmpResult2 != null){
				bmpResult2.recycle();
			}
			if(bmpSpace != null){
				bmpSpace.recycle();
			}
			if(bmOverlay != null){
				bmOverlay.recycle();
			}
			if (bmpResult != null) {
				bmpResult.recycle();
			}
		} catch (OutOfMemoryError e) {
			Toast.makeText(getBaseContext(), "OutOfMemoryException", Toast.LENGTH_SHORT).show();
			System.gc();
			
			if (bmpCut != null) {
				bmpCut.recycle();
			}
			if(bmpDraw != null){
				bmpDraw.recycle();
			}
			if(bmpScaled != null){
				bmpScaled.recycle();
			}
			if(bmpResult2 != null){
				bmpResult2.recycle();
			}
			if(bmpSpace != null){
				bmpSpace.recycle();
			}
			if(bmOverlay != null){
				bmOverlay.recycle();
			}
			if (bmpResult != null) {
				bmpResult.recycle();
			}
		}
		
		// Hides the progress dialog by posting to the main thread.
		handleProgressDialog();
	}

	/**
	 * Finds the first IMG_ name with no PNG in pet_snap, padded to three digits: 001…009, then
	 * 010…099, then 100 and up. Example: if IMG_001 and IMG_002 exist, it returns IMG_003.
	 */
	private String getFilename() {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath + "/pet_snap");

		if (!file.exists()) {
			file.mkdirs();
		}

		int countFile = 1;
		String name = "00" + countFile;
		File filename = new File(file.getAbsolutePath() + "/" + IMAGE_FILENAME + name + ".png");

		// Each pass raises the count and then pads it. The three checks run in order, so the last
		// one that matches decides the padding.
		while (filename.exists()) {
			if (++countFile >= 100) {
				name = "" + countFile;
			}
			if (countFile < 100) {
				name = "0" + countFile;
			}
			if (countFile < 10) {
				name = "00" + countFile;
			}

			filename = new File(Environment.getExternalStorageDirectory() + "/pet_snap/",
					(IMAGE_FILENAME + name + ".png"));
		}

		return IMAGE_FILENAME + name;
	}

	/**
	 * Works like getFilename, but uses the sticker folder and prefix.
	 */
	private String getSticker() {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath + "/pet_snap/sticker");

		if (!file.exists()) {
			file.mkdirs();
		}

		int countFile = 1;
		String name = "00" + countFile;
		File filename = new File(file.getAbsolutePath() + "/" + IMAGE_STICKER + name + ".png");

		while (filename.exists()) {
			if (++countFile >= 100) {
				name = "" + countFile;
			}
			if (countFile < 100) {
				name = "0" + countFile;
			}
			if (countFile < 10) {
				name = "00" + countFile;
			}

			filename = new File(Environment.getExternalStorageDirectory() + "/pet_snap/sticker/",
					(IMAGE_STICKER + name + ".png"));
		}

		return IMAGE_STICKER + name;
	}

	public void metricsData() {
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Constant.calculateMetrics(metrics);
	}

	/**
	 * Adds a saved sticker from the strip as a new image, and only when no other sticker is being
	 * placed. The strip position picks the file from mUrls.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			if (buttonStickerLayout.getVisibility() == View.INVISIBLE) {
				System.gc();
				final BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				// A full-size decode, unlike the 1/8 preview shown in the strip.
				bitmap = BitmapFactory.decodeFile(mUrls.get(position).getPath(), opt);
				// a file gone or unreadable since the strip was loaded places nothing
				if (bitmap == null) return;
				addImage(bitmap);

				printLog("onItemClick -------" + bitmap.getWidth() + " ## " + bitmap.getHeight()
						+ " ## ");
				bitmap = null;
			}
		} catch (OutOfMemoryError e) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			Toast.makeText(this, "OutOfMemoryException", Toast.LENGTH_SHORT).show();
			System.gc();
		}
	}

	/**
	 * Centres bmp on the screen as a new TouchImageView. It records the image's size and the
	 * photo's draw rectangle on the view, makes the view the current imgView, and shows the button
	 * bar without Cut.
	 */
	private void addImage(Bitmap bmp) {
		try {
			System.gc();
			
			int screenHalfW = Constant.screenW / 2;
			int screenHalfH = Constant.screenH / 2;
			int bmpW = bmp.getWidth();
			int bmpH = bmp.getHeight();

			// Example: a 200x100 bitmap on a 720x1280 screen starts at (260, 590).
			int x = screenHalfW - bmpW / 2, y = screenHalfH - bmpH / 2;

			TouchImageView img = new TouchImageView(this);
			img.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, x, y));
			img.setOnMoveListener(this);
			img.setScaleType(ScaleType.FIT_XY);
			// Inserts the view just below the sticker layout's last child.
			stickerLayout.addView(img, stickerLayout.getChildCount() - 1);
			img.imgOrgWidth = bmpW;
			img.imgOrgHeight = bmpH;
			img.imgWidth = bmpW;
			img.imgHeight = bmpH;
			// The view's parent bounds come from Constant's layout size and the photo's draw
			// offsets.
			img.parentWidth = Constant.layoutW;
			img.parentHeight = Constant.layoutH;
			img.parentX = drawLeft;
			img.parentY = drawTop;
			img.setImageBitmap(bmp);

			printLog("addImage -------" + bmpW + " ## " + bmpH + " ## " + img.imgWidth + " ## "
					+ img.imgHeight + " ## ");

			// Marks the change as unsaved, which enables Save and disables Share.
			imgView = img;
			editCheck(true);
			buttonImageStickerLayout(x, y, false);
			stickerLayoutOnTop();
		} catch (OutOfMemoryError e) {
			Toast.makeText(this, "OutOfMemoryException", Toast.LENGTH_SHORT).show();
			System.gc();
		}
	}

	/**
	 * The same as addImage(Bitmap) for a bundled sticker, plus the id of its cut resource. This
	 * sticker gets the Cut button.
	 */
	private void addSticker(Bitmap bmp, int bmpCut) {
	    try {
	        System.gc();
	        
			int screenHalfW = Constant.screenW / 2;
			int screenHalfH = Constant.screenH / 2;
			int bmpW = bmp.getWidth();
			int bmpH = bmp.getHeight();

			int x = screenHalfW - bmpW / 2, y = screenHalfH - bmpH / 2;

			TouchImageView img = new TouchImageView(this);
			img.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, x, y));
			img.setOnMoveListener(this);
			img.setScaleType(ScaleType.FIT_XY);
			stickerLayout.addView(img, stickerLayout.getChildCount() - 1);

			img.idBmpCut = bmpCut;
			img.imgOrgWidth = bmpW;
			img.imgOrgHeight = bmpH;
			img.imgWidth = bmpW;
			img.imgHeight = bmpH;
			img.parentWidth = Constant.layoutW;
			img.parentHeight = Constant.layoutH;
			img.parentX = drawLeft;
			img.parentY = drawTop;
			img.setImageBitmap(bmp);

			printLog("addSticker -------" + img.imgOrgWidth + " ## " + img.imgOrgHeight + " ## "
					+ img.imgWidth + " ## " + img.imgHeight + " ## ");

			imgView = img;
			editCheck(true);
			buttonImageStickerLayout(x, y, true);
			stickerLayoutOnTop();
		} catch (OutOfMemoryError e) {
			Toast.makeText(this, "OutOfMemoryException", Toast.LENGTH_SHORT).show();
			System.gc();
		}
	}

	/**
	 * Asks the media scanner to index the new file so that other apps can see it.
	 */
	private void scanFile(File file) {
		printLog("scanFile~~~~~~~~~~~~ " + file.getAbsolutePath());
		Uri contentUri = Uri.fromFile(file);
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Returns the first column, scanning left to right, that holds a pixel whose alpha is not
	 * zero. A fully transparent bitmap gives 0.
	 */
	private int getLeft(Bitmap bmp) {
		int color;
		int alpha;
		for (int i = 0; i < bmp.getWidth(); i++) {
			for (int j = 0; j < bmp.getHeight(); j++) {
				// Get the color of a pixel
				color = bmp.getPixel(i, j);
				alpha = Color.alpha(color);

				if (alpha != alpha0) {
					printLog("getLeft~~~~~~~~~~~~~returnnnnnnnnn~~~~~~~~~~~~ " + i);
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the first row from the top that holds a pixel whose alpha is not zero, or 0 if there
	 * is none.
	 */
	private int getTop(Bitmap bmp) {
		int color;
		int alpha;
		for (int j = 0; j < bmp.getHeight(); j++) {
			for (int i = 0; i < bmp.getWidth(); i++) {
				// Get the color of a pixel
				color = bmp.getPixel(i, j);
				alpha = Color.alpha(color);

				if (alpha != alpha0) {
					printLog("getTop~~~~~~~~~~~~~returnnnnnnnnn~~~~~~~~~~~~ " + j);
					return j;
				}
			}
		}
		return 0;
	}

	/**
	 * Returns one past the rightmost column that holds a pixel whose alpha is not zero. Column 0
	 * is never scanned. If no such pixel is found in the scanned columns, the full width is
	 * returned.
	 */
	private int getRight(Bitmap bmp) {
		int color;
		int alpha;
		for (int i = bmp.getWidth() - 1; i > 0; i--) {
			for (int j = 0; j < bmp.getHeight(); j++) {
				// Get the color of a pixel
				color = bmp.getPixel(i, j);
				alpha = Color.alpha(color);

				if (alpha != alpha0) {
					printLog("getRight~~~~~~~~~~~~~returnnnnnnnnn~~~~~~~~~~~~ " + i);
					// exclusive end, so the last opaque column is kept
					return i + 1;
				}
			}
		}
		return bmp.getWidth();
	}

	/**
	 * Returns one past the lowest row that holds a pixel whose alpha is not zero. Row 0 is never
	 * scanned, and the fallback is the full height.
	 */
	private int getBottom(Bitmap bmp) {
		int color, alpha;
		for (int j = bmp.getHeight() - 1; j > 0; j--) {
			for (int i = 0; i < bmp.getWidth(); i++) {
				// Get the color of a pixel
				color = bmp.getPixel(i, j);
				alpha = Color.alpha(color);

				if (alpha != alpha0) {
					printLog("getBottom~~~~~~~~~~~~~returnnnnnnnnn~~~~~~~~~~~~ " + j);
					// exclusive end, so the last opaque row is kept
					return j + 1;
				}
			}
		}
		return bmp.getHeight();
	}

	/**
	 * Closing the drawer re-enables the toolbar, shows the strip again, and brings the sticker
	 * layout to the front.
	 */
	public void onPanelClosed(Panel panel) {
		panelStat = false;
		enableButtons(true);
		drawerHandle.setEnabled(true);
		horizontalLayout.setVisibility(View.VISIBLE);
		stickerLayoutOnTop();
	}

	/**
	 * While the drawer is open, the toolbar and strip are disabled or hidden. panelStat lets grid
	 * taps through.
	 */
	public void onPanelOpened(Panel panel) {
		panelStat = true;
		enableButtons(false);
		drawerHandle.setEnabled(true);
		horizontalLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Save and Share are always opposite. Unsaved edits allow Save, and a saved or untouched state
	 * allows Share.
	 */
	private void editCheck(Boolean b) {
		edit = b;
		btnSave.setEnabled(edit);
		btnShare.setEnabled(!edit);
	}

	/**
	 * Disabling turns off every toolbar button. Enabling sets Save and Share back from edit
	 * instead of simply turning them on.
	 */
	private void enableButtons(Boolean b) {
		drawerPanel.setEnabled(b);
		drawerHandle.setEnabled(b);
		btnHome.setEnabled(b);
		btnPreview.setEnabled(b);

		if (!b) {
			btnSave.setEnabled(b);
			btnShare.setEnabled(b);
		} else {
			editCheck(edit);
		}
	}

	/**
	 * Moves the button bar to the dragged view's top-left with the same half-height lift and
	 * screen clamping. It also collapses the expanded buttons.
	 */
	public void onImageMoved(TouchImageView view) {
		int x = view.getLeft(), y = view.getTop();

		y = y - (buttonStickerLayout.getHeight() / 2);

		x = (x < 0) ? 0 : x;
		y = (y < 0) ? 0 : y;

		x = (x > (Constant.screenW - buttonStickerLayout.getWidth())) ? (Constant.screenW - buttonStickerLayout
				.getWidth()) : x;
		y = (y > (Constant.screenH - buttonStickerLayout.getHeight())) ? (Constant.screenH - buttonStickerLayout
				.getHeight()) : y;

		stickerButtonClosed();
		buttonStickerLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, x,
				y));
	}

	private void stickerButtonOpened() {
		btnOpen.setVisibility(View.INVISIBLE);
		btnClosed.setVisibility(View.VISIBLE);

		btnOK.setVisibility(View.VISIBLE);

		// Cut is shown only for stickers flagged as cuttable by addSticker or buttonStickerLayout.
		if (sticker_cut) {
			btnCut.setVisibility(View.VISIBLE);
		}

		btnCancel.setVisibility(View.VISIBLE);
	}

	private void stickerButtonClosed() {
		btnOpen.setVisibility(View.VISIBLE);
		btnClosed.setVisibility(View.INVISIBLE);

		btnOK.setVisibility(View.INVISIBLE);
		btnCut.setVisibility(View.INVISIBLE);
		btnCancel.setVisibility(View.INVISIBLE);
	}

	/**
	 * Re-adding a view changes its index, and a later child draws over an earlier one. Index 2
	 * sends the sticker layout back, and index 4 brings it forward. mainLayout needs at least that
	 * many other children.
	 */
	private void stickerLayoutOnBack() {
		mainLayout.removeView(stickerLayout);
		mainLayout.addView(stickerLayout, 2);
	}

	private void stickerLayoutOnTop() {
		mainLayout.removeView(stickerLayout);
		mainLayout.addView(stickerLayout, 4);
	}

	/**
	 * Decodes a bundled drawable at half size for the grid thumbnails. It returns null on
	 * OutOfMemoryError.
	 */
	private Bitmap getPreview(int id) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 2;
			opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			bitmap = BitmapFactory.decodeResource(getResources(), id, opt);
		} catch (OutOfMemoryError e) {
			Toast.makeText(this, "OutOfMemoryException", Toast.LENGTH_SHORT).show();
			System.gc();
		}
		return bitmap;
	}

	/**
	 * Decodes a file at 1/8 size for strip previews. It returns null when the file can't be
	 * decoded or memory runs out.
	 */
	private Bitmap getPreview(Uri uri) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 8;
			opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			bitmap = BitmapFactory.decodeFile(uri.getPath(), opt);
		} catch (OutOfMemoryError e) {
			Toast.makeText(this, "OutOfMemoryException", Toast.LENGTH_SHORT).show();
			System.gc();
		}

		return bitmap;
	}
	
	/**
	 * Posts the work to mHandler, which was made on the main thread, so the dialog is touched on
	 * the UI thread whatever thread calls this.
	 */
	public void handleProgressDialog() {
    	mHandler.post(new Runnable() {	        
	        @Override
	        public void run() {
	        	if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.hide();
				}
	        }
        });
    }
	
	/**
	 * Writes to the debug log only when Constant.TRACE is on.
	 */
	private void printLog(String msg) {
		if (Constant.TRACE)
			Log.d(TAG, msg);
	}
	
	private void visibleLayout(Boolean b){
		horizontalLayout.setVisibility((b)?View.VISIBLE:View.INVISIBLE);
		panellLayout.setVisibility((b)?View.VISIBLE:View.INVISIBLE);
		topLayout.setVisibility((b)?View.VISIBLE:View.INVISIBLE);
		bottomLayout.setVisibility((b)?View.VISIBLE:View.INVISIBLE);
	}
	
	/**
	 * Clears background callbacks through the whole tree and detaches children. Any exception is
	 * swallowed, which stops the walk.
	 */
	private void unbindDrawables(View view) {
		try{
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			
			// AdapterView is skipped because it throws on removeAllViews.
			if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				
				((ViewGroup) view).removeAllViews();
			}
		}catch(Exception e){
			
		}
	}

	/**
	 * Shows the bundled stickers two to a row in the drawer. Tapping a thumbnail while the drawer
	 * is open and no sticker is being placed closes the drawer and adds that sticker.
	 */
	public class GridAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		int div = 2;

		public GridAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			// Rows come from STICKER_LIST's length rounded over two. Example: 7 entries give
			// round(3.5) = 4 rows, and the empty right half of the last row is hidden.
			return Math.round((float) Constant.STICKER_LIST.length / div);
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Row position p shows sticker indexes 2p and 2p + 1. Each half is cleared first, so a
		 * recycled row shows nothing old when its index is past the end.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
            System.gc();
			try {
				ViewHolder holder;
				final int leftIndex;
				final int rightIndex;

				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.list_view_sticker, null);
					holder = new ViewHolder();
					holder.imageView01 = (ImageView) convertView.findViewById(R.id.ImageView01);
					holder.imageView02 = (ImageView) convertView.findViewById(R.id.ImageView02);
					holder.imageBg01 = (ImageView) convertView.findViewById(R.id.ImageBackGround01);
					holder.imageBg02 = (ImageView) convertView.findViewById(R.id.ImageBackGround02);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				leftIndex = position * div;
				rightIndex = position * div + 1;

				// left
				holder.imageView01.setImageBitmap(null);
				holder.imageBg01.setVisibility(View.INVISIBLE);
	            
				// The index is checked against STICKER_LIST_ID. The same index then picks the
				// thumbnail, full image and cut resource from the other arrays.
				if (leftIndex < Constant.STICKER_LIST_ID.length) {
					holder.imageView01
							.setImageBitmap(getPreview(Constant.STICKER_THUMB_ID[leftIndex]));
					holder.imageBg01.setVisibility(View.VISIBLE);

					holder.imageView01.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (buttonStickerLayout.getVisibility() == View.INVISIBLE && panelStat) {
								try {
									drawerPanel.setOpen(false, false);
									// Decodes the full sticker with the shared opts. The bitmap
									// goes to addSticker, and the field is then cleared.
									bitmap = BitmapFactory.decodeResource(getResources(),
											Constant.STICKER_LIST_ID[leftIndex], opts);

									addSticker(bitmap, Constant.STICKER_CUT_LIST_ID[leftIndex]);
									bitmap = null;
								} catch (OutOfMemoryError e) {
									if (bitmap != null && !bitmap.isRecycled()) {
										bitmap.recycle();
									}
									Toast.makeText(StickerPage.this, "OutOfMemoryException",
											Toast.LENGTH_SHORT).show();
									System.gc();
								}
							}
						}
					});
				}

				// right
				holder.imageView02.setImageBitmap(null);
				holder.imageBg02.setVisibility(View.INVISIBLE);
				
				// The right half works like the left, with index 2p + 1.
				if (rightIndex < Constant.STICKER_LIST_ID.length) {
					holder.imageView02
							.setImageBitmap(getPreview(Constant.STICKER_THUMB_ID[rightIndex]));
					holder.imageBg02.setVisibility(View.VISIBLE);

					holder.imageView02.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (buttonStickerLayout.getVisibility() == View.INVISIBLE && panelStat) {
								try {
									drawerPanel.setOpen(false, false);

									bitmap = BitmapFactory.decodeResource(getResources(),
											Constant.STICKER_LIST_ID[rightIndex], opts);

									addSticker(bitmap, Constant.STICKER_CUT_LIST_ID[rightIndex]);
									bitmap = null;
								} catch (OutOfMemoryError e) {
									if (bitmap != null && !bitmap.isRecycled()) {
										bitmap.recycle();
									}
									Toast.makeText(StickerPage.this, "OutOfMemoryException",
											Toast.LENGTH_SHORT).show();
									System.gc();
								}
							}
						}
					});
				}
			} catch (OutOfMemoryError e) {
				System.gc();
			}

			return convertView;
		}

		class ViewHolder {
			ImageView imageView01;
			ImageView imageView02;
			ImageView imageBg01;
			ImageView imageBg02;
		}
	}

	/**
	 * Holds the strip's preview bitmaps in display order. addPhoto appends and insertPhoto puts an
	 * item at the head, so positions stay aligned with mUrls.
	 */
	class ImageAdapter extends BaseAdapter {
		private ArrayList<LoadedImage> photos = new ArrayList<LoadedImage>();
		private Context mContext;

		public ImageAdapter(Context context) {
			mContext = context;
		}

		public void addPhoto(LoadedImage photo) {
			photos.add(photo);
		}

		public void insertPhoto(LoadedImage photo) {
			photos.add(0, photo);
		}

		public int getCount() {
			return photos.size();
		}

		public Object getItem(int index) {
			return photos.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		/**
		 * Each cell is a square 20 units across, with 5 units of padding, scaled by
		 * Constant.density. A recycled view is reused and its bitmap replaced.
		 */
		public View getView(int index, View convertView, ViewGroup parent) {
			ImageView imageView;
			int wh = (int) (20 * Constant.density);
			int padding = (int) (5 * Constant.density);

			if (convertView == null) {
				imageView = new ImageView(mContext);
			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setImageBitmap(photos.get(index).getBitmap());
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setPadding(padding, padding, padding, padding);
			imageView.setLayoutParams(new AbsListView.LayoutParams(wh, wh));
			return imageView;
		}
	}

	/**
	 * Finds the saved sticker PNGs on a background thread and publishes each preview to the strip,
	 * in mUrls order, on the UI thread.
	 */
	class LoadImagesFromSDCard extends AsyncTask<Object, LoadedImage, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			// listFiles returns null when the folder is missing or unreadable, and then nothing is
			// added.
			images = new File(Environment.getExternalStorageDirectory() + "/pet_snap/sticker/");
			imagelist = images.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".png") || name.endsWith(".PNG");
				}
			});

			if (imagelist != null) {
				for (int i = 0; i < imagelist.length; i++) {
					mFiles.add(imagelist[i].getAbsolutePath());
				}
			}

			if (mFiles != null) {
				for (int i = 0; i < mFiles.size(); i++) {
					mUrls.add(Uri.parse(mFiles.get(i)));

				}
			}

			
			// Runs through mUrls, including any entries already present before this loop.
			for (int i = 0; i < mUrls.size(); i++) {
				try{
					// Its own bitmap: a tap on a stored sticker uses the field on the UI thread.
					Bitmap bitmap = getPreview(mUrls.get(i));
					if (bitmap != null) {
						publishProgress(new LoadedImage(bitmap));
					} else {
						// a file that can't be shown leaves mUrls, whose positions are the strip's
						mUrls.remove(i--);
					}
				} catch (Exception e) {
				}
			}

			return null;
		}

		@Override
		public void onProgressUpdate(LoadedImage... value) {
			// Runs on the UI thread, so the adapter is only changed there.
			addImage(value);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Turns off the title-bar progress indicator once loading ends.
			setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Wraps a preview bitmap for the strip adapter and for loadImages' retained array.
	 */
	private static class LoadedImage {
		Bitmap mBitmap;

		LoadedImage(Bitmap bitmap) {
			mBitmap = bitmap;
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}
	}
}
