/*
 * Displays one or more image URLs passed in the launching Intent, closing on a tap and offering to
 * save on a long press. onCreate picks the URL list and the starting position. initView then uses
 * a ViewPager for two or more images or a single TouchImageView for one, loading each through the
 * shared ImageLoader with defaultOptions. A long press opens showSaveImgDialog, which starts a
 * saveImg task. Its background step calls upload to fetch and write the image, and onPostExecute
 * reports the loadImgSuccess value that upload set.
 */
package com.cysalio.buygo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysalio.buygo.Adapter.ViewPagerAdapter;
import com.cysalio.buygo.Const;
import com.cysalio.buygo.R;
import com.cysalio.buygo.base.BaseActivity;
import com.cysalio.buygo.view.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class ImageViewActivity extends BaseActivity {
	ViewPagerAdapter adapter;
	LinkedList<View> views;
	TouchImageView imageView;
	ProgressBar Progress;
	ViewPager viewPager;
	List<String> imageUrls;
	TextView tv_seqc;
	int count = 0;
	int position = 0;
	TextView tv_exit;
	DisplayImageOptions defaultOptions;
	RelativeLayout mRLayImage;

	/**
	 * Written by upload on the saveImg worker thread and read afterwards in onPostExecute; it
	 * holds only the outcome of the latest save.
	 */
	private boolean loadImgSuccess;
	/**
	 * Last file written by upload, named from the current time in milliseconds.
	 */
	private File fTemp1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pageritem_bigimage);

		// Shared by every load: the error icon for empty or failed URIs, taskcolor while loading,
		// exact scaling, memory and disk caching, and RGB_565 bitmaps at two bytes per pixel.
		defaultOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.mipmap.icon_error)
		.showImageOnFail(R.mipmap.icon_error)
		.showImageOnLoading(R.color.taskcolor)
		.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
		.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		imageUrls = this.getIntent().getStringArrayListExtra("images");

		position = this.getIntent().getIntExtra("position", 0);

		// The single "image" extra is used only when the "images" list is missing or empty;
		// wrapping it in a one-item list lets initView handle both launch styles the same way.
		if ((imageUrls == null || imageUrls.isEmpty())
				&& !TextUtils.isEmpty(this.getIntent().getStringExtra("image"))) {
			imageUrls = new LinkedList<String>();
			imageUrls.add(this.getIntent().getStringExtra("image"));
		}
		initView();
	}

	@Override
	protected void init() {
	}

	void initView() {

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		imageView = (TouchImageView) findViewById(R.id.imageview);
		Progress = (ProgressBar) findViewById(R.id.Progress);
		mRLayImage = (RelativeLayout) findViewById(R.id.RLayImage);
		tv_seqc = (TextView) findViewById(R.id.tv_seqc);
		tv_exit = (TextView) findViewById(R.id.tv_exit);
		tv_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		count = imageUrls.size();
		// Two or more URLs use the ViewPager and its counter, exactly one uses the RLayImage
		// container, and an empty list shows neither.
		if (imageUrls.size() > 1) {
			tv_seqc.setVisibility(View.VISIBLE);
			// Position is zero-based, so starting at position 2 of 5 shows "3/ 5".
			tv_seqc.setText(position + 1 + "/ " + count);
			viewPager.setVisibility(View.VISIBLE);
			views = new LinkedList<View>();
			for (int i = 0; i < imageUrls.size(); i++) {
				final View mImageView = LayoutInflater.from(this).inflate(
						R.layout.view_imagewithprogress, null);

				final TouchImageView iv = (TouchImageView) mImageView
						.findViewById(R.id.TIvImage);
				final ProgressBar mPbProgress = (ProgressBar) mImageView
						.findViewById(R.id.PbProgress);
				// The tag stores this view's index into imageUrls; the long-press handler reads it
				// back to choose the URL to save.
				iv.setTag(i);
				ImageLoader.getInstance().displayImage(imageUrls.get(i), iv,
						defaultOptions, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String s, View view) {
								mPbProgress.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String s, View view,
									FailReason failReason) {
								mPbProgress.setVisibility(View.GONE);
								iv.setImageResource(R.mipmap.icon_error);
							}

							@Override
							public void onLoadingComplete(String s, View view,
									Bitmap bitmap) {
								mPbProgress.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String s, View view) {
								mPbProgress.setVisibility(View.GONE);
								iv.setImageResource(R.mipmap.icon_error);
							}
						}, new ImageLoadingProgressListener() {

							@Override
							public void onProgressUpdate(String s, View view,
									int i, int i1) {

							}
						});

				// Views are added in URL order, so pager page i shows imageUrls entry i.
				views.add(mImageView);
				iv.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						int tag = (Integer) iv.getTag();
						showSaveImgDialog(tag);
						return false;
					}
				});
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

			}
			viewPager = (ViewPager) findViewById(R.id.viewpager);
			adapter = new ViewPagerAdapter(views);
			viewPager.setAdapter(adapter);
			viewPager.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			viewPager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							tv_seqc.setText((position + 1) + " / " + count);
						}

						@Override
						public void onPageScrolled(int arg0, float arg1,
								int arg2) {
						}

						@Override
						public void onPageScrollStateChanged(int arg0) {
						}
					});

			// The page-change listener is already attached, so moving to page 1 and back to 0 goes
			// through onPageSelected and rewrites the counter in its "1 / n" form. Page 1 always
			// exists in this branch because there are at least two views.
			if (position == 0) {
				viewPager.setCurrentItem(1);
				viewPager.setCurrentItem(0);

			}

			viewPager.setCurrentItem(position);
		} else if (!imageUrls.isEmpty()) {
			mRLayImage.setVisibility(View.VISIBLE);

			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			imageView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Only one URL exists in this branch, so index 0 is always the one saved.
					showSaveImgDialog(0);
					return false;
				}
			});

			ImageLoader.getInstance().displayImage(imageUrls.get(0),
					imageView, defaultOptions, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String s, View view) {
							Progress.setVisibility(View.VISIBLE);
						}

						// Here a failure only hides the progress bar; the error image comes from
						// showImageOnFail in defaultOptions.
						@Override
						public void onLoadingFailed(String s, View view,
								FailReason failReason) {
							Progress.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String s, View view,
								Bitmap bitmap) {
							Progress.setVisibility(View.GONE);

						}

						@Override
						public void onLoadingCancelled(String s, View view) {
							Progress.setVisibility(View.GONE);
						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String s, View view,
								int i, int i1) {

						}
					});
		}
	}

	protected void showSaveImgDialog(final int tag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("保存该图片至手机");
		builder.setTitle("图片");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Saves go into a pic folder under Const.FILE_PATH, which is created on
						// first use together with any missing parent folders.
						File path = new File(Const.FILE_PATH);
						File dir = new File(path, "pic");
						if (!dir.exists()) {
							dir.mkdirs();
						}

						// The tag picks the URL, and the download and file write run off the main
						// thread in saveImg.
						new saveImg(imageUrls.get(tag), dir).execute();
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	protected void copyFile(String imgUrl, String absolutePath2) {
	}

	/**
	 * Rotates the bitmap about its centre into a new filtered bitmap, and returns null instead of
	 * throwing if memory runs out.
	 */
	Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree) {
		Matrix m = new Matrix();
		m.setRotate(orientationDegree, (float) bm.getWidth() / 2,
				(float) bm.getHeight() / 2);
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), m, true);
		} catch (OutOfMemoryError ex) {
		}
		return bitmap;
	}

	/**
	 * Blocking download-and-save used by the saveImg background step. An HTTP 200 response is
	 * decoded into a bitmap, written as a quality-100 JPEG named by the current time, and
	 * announced to the media scanner. Any other status, an undecodable body or an IOException
	 * leaves loadImgSuccess false. The connection is disconnected on every path.
	 */
	private void upload(String imageurl,File myfile) {
		HttpURLConnection httpURLConnection = null;
		try {
			URL url = new URL(imageurl);
			httpURLConnection = (HttpURLConnection) url
					.openConnection();

			if (httpURLConnection.getResponseCode() == 200) {
				InputStream in = httpURLConnection.getInputStream();
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				if (bitmap != null)
				{

					try {
						fTemp1 = new File(myfile.getAbsolutePath(), System.currentTimeMillis()+".jpg");
						BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(fTemp1));

						try {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

							bos.flush();
						} finally {
							// Closing in finally releases the file handle even when compress or
							// flush throws.
							bos.close();
						}

						// let the media scanner pick up the saved file
						Intent intent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri uri = Uri.fromFile(fTemp1);
						intent.setData(uri);
						sendBroadcast(intent);

						loadImgSuccess = true;
					} catch (IOException e) {
						e.printStackTrace();
						loadImgSuccess = false;
					}
				} else
					loadImgSuccess = false;
			} else
				loadImgSuccess = false;
		} catch (IOException e) {
			e.printStackTrace();
			loadImgSuccess = false;
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}

	}

	/**
	 * Raw AsyncTask: doInBackground calls upload with the URL and folder passed to the
	 * constructor, and onPostExecute, back on the main thread, reads loadImgSuccess to choose
	 * which toast to show.
	 */
	class saveImg extends AsyncTask
	{
		private File file;
		private String imgUrl;
		saveImg(){}
		saveImg(String imageurl,File myfile)
		{
			file=myfile;
			imgUrl=imageurl;
		}
		@Override
		protected Object doInBackground(Object[] params) {
			upload(imgUrl,file);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if(loadImgSuccess)
				Toast.makeText(getApplicationContext(),
						"图片已保存到本地",Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getApplicationContext(),
						"图片保存失败",Toast.LENGTH_LONG).show();
		}

	}


}
