/*
 * Shows a list of items fetched as one delimited text reply from a URL in a string resource, with
 * more loaded on demand. PageTask downloads the reply in the background, and databind splits it
 * into records and calls CreateControls once per record. Each row starts an ImageDownloadTask that
 * fetches and rounds its picture, and opens ActivityDtWallPapers with the raw record when tapped.
 * A "more" footer after each page starts the next load through initData. The fields FIRST,
 * CurrentPageIndex, _Button and _ProgressBar are shared between the footer's click handler, the
 * PageTask constructor and databind, so they must be set in that order.
 */
package com.midabex.tdbzcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ActivityRandom extends Activity {
	/**
	 * Static, so it is shared by every instance; initUI sets it and each row's image URL is this
	 * prefix plus record field 2.
	 */
	public static String PicUrl = "";
	LinearLayout ControlPanel;
	/**
	 * Stays true until the first reply parses; while true, PageTask shows a modal dialog instead
	 * of a footer progress bar.
	 */
	boolean FIRST = true;
	/**
	 * Page number behind the footer view ids; the request URL itself does not depend on it.
	 */
	int CurrentPageIndex = 1;
	/**
	 * No footer is added once CurrentPageIndex reaches this cap.
	 */
	int TotalPageCount = 90000;
	/**
	 * Both stay null until the first footer tap, so PageTask wraps every use in a try that
	 * swallows the exception.
	 */
	Button _Button;
	ProgressBar _ProgressBar;
	PageTask pt;
	LinearLayout.LayoutParams LayoutStyle = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags are set before setContentView so the layout is sized for the full screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		// initUI must run first, since rows need ControlPanel and PicUrl.
		initUI();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen turned or closed while a page loads takes its loading dialog with it.
		if (pt != null)
			pt.pdialog.dismiss();
	}

	void initUI() {
		PicUrl = getResources().getString(R.string.dt_demo_jpg);
		ControlPanel = (LinearLayout) findViewById(R.id.ControlPanel);
		ImageButton TopBtn = (ImageButton) findViewById(R.id.TopBtn);
		ImageButton SearchBtn = (ImageButton) findViewById(R.id.SearchBtn);
		SearchBtn.setVisibility(View.GONE);
		ImageButton RandomBtn = (ImageButton) findViewById(R.id.RandomBtn);
		RandomBtn.setVisibility(View.GONE);
		TopBtn.setImageDrawable(getResources().getDrawable(R.drawable.back2xml));
		TopBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityRandom.this.finish();

			}
		});
	}

	void initData() {
		// With no active network nothing loads; the dialog's button ends the whole process.
		if (isConnectInternet()) {
			pt = new PageTask(ActivityRandom.this);
			pt.execute(getResources().getString(R.string.dt_random));
		} else {
			new AlertDialog.Builder(ActivityRandom.this)
					.setMessage(
							"没有找到可用的网络\n请确认WiFi、3G、2G\n至少一项可以使用.")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 结束程序
									System.exit(0);
								}
							}).show();
		}
	}

	void CreateControls(final String Ds) {
		// Fields are split on the fullwidth "＄". Field 0 must parse as an integer, and at least
		// eight fields must exist because index 7 is read, or this throws.
		final String[] ds = Ds.split("＄");
		RelativeLayout OutSideBig = new RelativeLayout(this);
		OutSideBig.setPadding(10, 50, 30, 50);
		ImageView iv = new ImageView(this);
		// View ids are the record id plus a fixed base, so record 5 gets 909095, 101015, 202025
		// and 303035 for its image, name, second line and description.
		iv.setId(909090 + Integer.valueOf(ds[0]));
		iv.setImageDrawable(getResources().getDrawable(R.drawable.icon));
		RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params0.setMargins(0, 10, 0, 0);
		iv.setLayoutParams(params0);
		try {
			// The row shows the icon until the download finishes and replaces it.
			new ImageDownloadTask()
					.execute(PicUrl + ds[2], iv);
		} catch (Exception e) {
		}
		OutSideBig.addView(iv);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView name = new TextView(this);
		name.setId(101010 + Integer.valueOf(ds[0]));
		name.setText(ds[1]);
		name.setTextColor(Color.parseColor("#FFFFFF"));
		name.setTextSize(16);
		name.setPadding(120, 0, 10, 10);
		OutSideBig.addView(name, LayoutStyle);
		TextView count = new TextView(this);
		count.setId(202020 + Integer.valueOf(ds[0]));
		count.setText("下载：" + ds[7]);
		count.setTextColor(Color.parseColor("#FFFFFF"));
		count.setTextSize(13);
		count.setPadding(120, 0, 10, 10);
		// Places the second line under the name by its id; with record 5, that is below view
		// 101015.
		params1.addRule(RelativeLayout.BELOW, 101010 + Integer.valueOf(ds[0]));
		OutSideBig.addView(count, params1);
		String content = ds[5];
		// A 100-character text becomes its first 90 characters plus "...", so 93 in all.
		if (content.length() > 90) {
			content = content.substring(0, 90) + "...";
		}
		TextView js = new TextView(this);
		js.setId(303030 + Integer.valueOf(ds[0]));
		js.setText("简介：" + content);
		js.setTextColor(Color.parseColor("#FFFFFF"));
		js.setTextSize(13);
		js.setPadding(120, 0, 10, 10);
		params2.addRule(RelativeLayout.BELOW, 202020 + Integer.valueOf(ds[0]));
		OutSideBig.addView(js, params2);
		LinearLayout LINE = new LinearLayout(this);
		LINE.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.line1));
		OutSideBig.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActivityRandom.this,
						ActivityDtWallPapers.class);
				// The whole unsplit record goes on, so the next screen parses it again.
				it.putExtra("Ds", Ds);
				startActivity(it);
			}
		});
		ControlPanel.addView(OutSideBig, LayoutStyle);
		ControlPanel.addView(LINE, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 2));
	}

	public boolean isConnectInternet() {
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false;
	}

	void databind(String result) {
		// A failed download reaches here as null and ends in the error toast, because "" holds
		// neither marker.
		if (result == null) {
			result = "";
		}
		if (result.contains("无内容")) {
			Toast.makeText(ActivityRandom.this, "没有相关内容", Toast.LENGTH_LONG)
					.show();
		} else if (result.contains("＾")) {
			FIRST = false;
			// Only the text between the first and second "＾" is used; its records are separated by
			// "#".
			String[] arr = result.split("＾")[1].split("#");
			for (int i = 0; i < arr.length; i++) {
				CreateControls(arr[i]);
			}
			// After page 1 loads, a tap raises CurrentPageIndex to 2, so this removes footer 60001
			// before footer 60002 is added.
			if (CurrentPageIndex > 1) {// 移除上一页的异步加载
				RelativeLayout RemoveFootLayout = (RelativeLayout) ControlPanel
						.findViewById(CurrentPageIndex - 1 + 60000);
				ControlPanel.removeView(RemoveFootLayout);
			}
			if (CurrentPageIndex < TotalPageCount) {
				RelativeLayout FootLayout = new RelativeLayout(
						ActivityRandom.this);
				// Page p uses 60000+p for the footer, 50000+p for its button and 40000+p for its
				// progress bar, which the click handler finds again.
				FootLayout.setId(CurrentPageIndex + 60000);// 某页的异步加载ID
				FootLayout.setPadding(0, 20, 0, 10);
				FootLayout.setGravity(Gravity.CENTER);
				Button MoreBtn = new Button(ActivityRandom.this);
				MoreBtn.setId(CurrentPageIndex + 50000);// 某个更多按钮
				MoreBtn.setText("更多");
				MoreBtn.setBackgroundColor(Color.parseColor("#00000000"));
				MoreBtn.setTextSize(30f);
				MoreBtn.setTextColor(Color.parseColor("#FFFFFF"));
				MoreBtn.setGravity(Gravity.CENTER);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				FootLayout.addView(MoreBtn, params);
				ProgressBar pBar = new ProgressBar(ActivityRandom.this);
				pBar.setId(CurrentPageIndex + 40000);
				pBar.setVisibility(View.GONE);
				pBar.setPadding(20, 0, 0, 0);
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				FootLayout.addView(pBar, params2);
				MoreBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The lookups must come before the increment. They fetch this footer's
						// views, which the PageTask constructor then uses, since FIRST is false by
						// now. The page is read from this button's id, so a tap after a failed load
						// asks for the same page again; the button stays disabled while it loads.
						CurrentPageIndex = v.getId() - 50000;
						v.setEnabled(false);
						_ProgressBar = (ProgressBar) ControlPanel
								.findViewById(CurrentPageIndex + 40000);
						_Button = (Button) ControlPanel
								.findViewById(CurrentPageIndex + 50000);
						CurrentPageIndex++;
						initData();
					}
				});
				ControlPanel.addView(FootLayout);
			}
			Toast.makeText(ActivityRandom.this, "随机选取", Toast.LENGTH_LONG)
					.show();
		} else {
			Toast.makeText(ActivityRandom.this, "获取内容错误,请退出重试",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Paints an opaque rounded rectangle, then draws the bitmap with SRC_IN so only pixels inside
	 * it stay; corners become transparent. A null bitmap throws inside the try and gives null.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Bitmap output = Bitmap.createBitmap(width, height,
					Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, width, height);
			RectF rectF = new RectF(rect);
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			paint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			return output;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Takes the image URL string and the target ImageView as its two parameters.
	 */
	private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
		private ImageView imageView = null;

		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bmp = null;
			imageView = (ImageView) params[1];
			try {
				InputStream in = new URL((String) params[0]).openStream();
				// decodeStream gives null for undecodable data, so this returns null and the
				// placeholder stays.
				bmp = getRoundedCornerBitmap(BitmapFactory
						.decodeStream(in),
						4f);
				in.close();
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Any failure leaves a null result, so the view keeps its icon.
			if (result != null)
				imageView.setImageBitmap(result);
		}
	}

	class PageTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;

		public PageTask(Context context) {
			pdialog = new ProgressDialog(context);
			pdialog.setMessage("   正在为您加载数据..");
			// Must run after the click handler has set _ProgressBar when FIRST is false, or this
			// throws.
			if (FIRST) {
				pdialog.show();
			} else {
				_ProgressBar.setVisibility(View.VISIBLE);
			}

		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();
			try {
				HttpGet get = new HttpGet(params[0]);
				HttpResponse response = client.execute(get);
				HttpEntity entity = response.getEntity();
				long length = entity.getContentLength();
				InputStream is = entity.getContent();
				String s = null;
				if (is != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[2048];
					int ch = -1;
					int count = 0;
					while ((ch = is.read(buf)) != -1) {
						baos.write(buf, 0, ch);
						count += ch;
						// Percent is only reported when the length is known; 2048 of 10000 bytes
						// gives 20.
						if (length > 0) {
							publishProgress((int) ((count / (float) length) * 100));
						}
						// Pauses 100 ms per 2048-byte chunk, so a 20 KB reply takes about a second
						// longer.
						Thread.sleep(100);
					}
					// Decodes with the platform's default charset.
					s = new String(baos.toByteArray());
				}
				return s;
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			} finally {
				// Closes the reply's connection, whether the load succeeded or not.
				client.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			pdialog.dismiss();
			try {
				// On the first load these fields are null and the exception is swallowed; the
				// reply is still bound.
				_ProgressBar.setVisibility(View.GONE);
				_Button.setText("更多");
				_Button.setEnabled(true);
			} catch (Exception e) {
			}
			databind(result);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Updates both the dialog and the footer button, whichever one is showing.
			pdialog.setMessage("    加载 " + values[0] + "%");
			try {
				_Button.setText(values[0] + "%");
			} catch (Exception e) {
			}
		}
	}
}
