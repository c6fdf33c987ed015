/*
 * Shows a paged list fetched as text over HTTP, one tappable row per record, each row opening
 * ActivityDtWallPapers with that record's raw text. onCreate builds the UI and calls initData,
 * which starts a PageTask for the current page. The task's result goes to databind, which splits
 * it into records for CreateControls and appends a footer button that loads the next page into the
 * same ControlPanel. Each row's thumbnail is fetched on its own by an ImageDownloadTask and given
 * rounded corners. CurrentPageIndex, FIRST, _Button and _ProgressBar are shared by the footer
 * click handler and PageTask, so they must be set before a later page's task is built.
 */
package com.midabex.tdbzcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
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
import android.view.ViewGroup.LayoutParams;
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

public class ActivityTop extends Activity {

	/**
	 * Base address for thumbnails, read from resources in initUI; being static, every instance
	 * shares the last value set.
	 */
	public static String PicUrl = "";
	LinearLayout ControlPanel;
	/**
	 * True until a reply parses; while true, PageTask shows its modal dialog instead of the footer
	 * spinner.
	 */
	boolean FIRST = true;
	Button _Button;
	ProgressBar _ProgressBar;
	PageTask pt;
	/**
	 * The 1-based page being requested; TotalPageCount is replaced by the count the server sends.
	 */
	int CurrentPageIndex = 1;
	int TotalPageCount = 1;
	/**
	 * One params object, shared by every row added to ControlPanel and by the name labels.
	 */
	LinearLayout.LayoutParams LayoutStyle = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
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
				finish();
			}
		});
	}

	/**
	 * Requests dt_top with the page number appended, so page 2 becomes that string followed by
	 * "2". Without an active network it shows a dialog whose button ends the whole process, not
	 * just this screen.
	 */
	void initData() {
		if (isConnectInternet()) {
			pt = new PageTask(this);
			pt.execute(getResources().getString(R.string.dt_top)
					+ CurrentPageIndex);
		} else {
			new AlertDialog.Builder(this)
					.setMessage("没有找到可用的网络\n请确认WiFi、3G、2G\n至少一项可以使用.")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									System.exit(0);
								}
							}).show();
		}
	}

	/**
	 * Ds is one record whose fields are split on the full-width dollar sign: index 0 is a number
	 * used to derive view ids, 1 the name, 2 the image path, 5 the description and 7 the download
	 * count. A record with fewer than eight fields, or a non-numeric first field, throws.
	 */
	void CreateControls(String Ds)
	{
		final String[] ds=Ds.split("＄");

		RelativeLayout OutSideBig=new RelativeLayout(this);
		OutSideBig.setPadding(10, 50, 30, 50);
		
		//图片
		ImageView iv=new ImageView(this);
		iv.setId(909090 + Integer.valueOf(ds[0]));
		iv.setImageDrawable(getResources().getDrawable(R.drawable.icon));
		RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params0.setMargins(0, 10, 0, 0);
		iv.setLayoutParams(params0);
		try {
			// Image path ds[2] is appended to PicUrl. Failures inside the task leave the
			// placeholder icon set above.
			new ImageDownloadTask().execute(PicUrl+ds[2], iv);
		} catch (Exception e) {
		}
		OutSideBig.addView(iv);
		//Layout 控制
		RelativeLayout.LayoutParams params1= new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams params2= new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		//名称
		TextView name = new TextView(this);
		// Each view id adds the record number to a fixed base so the BELOW rules can find it; for
		// record 7 the name is 101017 and the count, placed below it, is 202027.
		name.setId(101010 + Integer.valueOf(ds[0]));
		name.setText(ds[1]);
		name.setTextColor(Color.parseColor("#FFFFFF"));
		name.setTextSize(16);
		name.setPadding(120, 0, 10, 10);
		OutSideBig.addView(name,LayoutStyle);
		//下载
		TextView count = new TextView(this);
		count.setId(202020 + Integer.valueOf(ds[0]));
		count.setText("下载：" + ds[7]);
		count.setTextColor(Color.parseColor("#FFFFFF"));
		count.setTextSize(13);
		count.setPadding(120, 0, 10, 10);
		params1.addRule(RelativeLayout.BELOW,101010 + Integer.valueOf(ds[0]));
		OutSideBig.addView(count,params1);
		//简介
		String content = ds[5];
		// Descriptions longer than 90 characters are cut to 90 and get an ellipsis; one of exactly
		// 90 is kept whole.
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
		OutSideBig.addView(js,params2);
		//下划线
		LinearLayout LINE = new LinearLayout(this);
		LINE.setBackgroundDrawable(getResources().getDrawable(R.drawable.line1));
		//控件事件
		OutSideBig.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The whole raw record is passed on, so the next screen parses the same field
				// layout.
				Intent it=new Intent(ActivityTop.this,ActivityDtWallPapers.class);
				it.putExtra("Ds", Ds);
				startActivity(it);
			}
		});
		//添加控件
		ControlPanel.addView(OutSideBig,LayoutStyle);
		// Separator line, as wide as the list and 2 pixels high.
		ControlPanel.addView(LINE,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,2));
	}

	public boolean isConnectInternet() {
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();

		// No active network counts as offline; otherwise the result is whether that network is
		// available.
		return networkInfo != null ? networkInfo.isAvailable() : false;
	}

	/**
	 * A reply has the form total＾record#record#..., so "3＾a＄...#b＄..." sets TotalPageCount to 3
	 * and adds two rows. A null reply from a failed load, or one without the separator, shows the
	 * error toast; a reply containing the no-content marker shows a different toast and adds
	 * nothing.
	 */
	void databind(String result) {
		if (result != null && result.contains("无内容")) {
			Toast.makeText(this, "没有相关内容", Toast.LENGTH_LONG).show();
		} else {
			if (result != null && result.contains("＾")) {
				FIRST = false;
				TotalPageCount = Integer.valueOf(result.split("＾")[0]);
				String[] arr = result.split("＾")[1].split("#");
				for (int i = 0; i < arr.length; i++) {
					CreateControls(arr[i]);
				}
				// Footers are numbered 60000 plus the page that made them, so on page 3 the footer
				// 60002 is removed. The new rows were appended after it, so removing it keeps the
				// list in order.
				if (CurrentPageIndex > 1) {
					RelativeLayout RemoveFootLayout = (RelativeLayout) ControlPanel
							.findViewById(60000 + (CurrentPageIndex - 1));
					ControlPanel.removeView(RemoveFootLayout);
				}
				// No footer is added on the last page, which ends paging.
				if (CurrentPageIndex < TotalPageCount) {
					RelativeLayout FootLayout = new RelativeLayout(this);
					FootLayout.setId(60000 + CurrentPageIndex);
					FootLayout.setPadding(0, 20, 0, 10);
					FootLayout.setGravity(Gravity.CENTER);
					Button MoreBtn=new Button(this);
					MoreBtn.setId(50000+CurrentPageIndex);
					MoreBtn.setText("更多");
					MoreBtn.setBackgroundColor(Color.parseColor("#00000000"));
					MoreBtn.setTextSize(30);
					MoreBtn.setTextColor(Color.parseColor("#FFFFFF"));
					MoreBtn.setGravity(Gravity.CENTER);
					FootLayout.addView(MoreBtn,new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
					// The spinner id, 40000 plus the page, and the button id, 50000 plus the page,
					// are what the click handler looks up again.
					ProgressBar pBar=new ProgressBar(this);
					pBar.setId(40000+CurrentPageIndex);
					pBar.setVisibility(View.GONE);
					pBar.setPadding(20, 0, 0, 0);
					FootLayout.addView(pBar,new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
					MoreBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The footer views must be looked up before the increment, because
							// their ids carry the page index they were created for. The page is read
							// from this button's id, so a tap after a failed load asks for the same
							// page again; the button stays disabled while its page loads.
							CurrentPageIndex = v.getId() - 50000;
							v.setEnabled(false);
							_ProgressBar=(ProgressBar)ControlPanel.findViewById(40000+CurrentPageIndex);
							_Button=(Button)ControlPanel.findViewById(50000+CurrentPageIndex);
							CurrentPageIndex++;
							initData();
						}
					});
					ControlPanel.addView(FootLayout);
				}
			} else {
				Toast.makeText(this, "获取内容错误,请退出重试", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Takes two parameters in this order: the image address as a String and the target ImageView.
	 */
	private class ImageDownloadTask extends
			AsyncTask<Object, Object, Bitmap> {
		private ImageView imageView = null;

		protected Bitmap doInBackground(Object... object) {
			Bitmap bmp = null;
			imageView = (ImageView) object[1];
			try {
				InputStream in = new URL((String) object[0]).openStream();
				// Uses a corner radius of 4 pixels. A stream that fails to decode gives null,
				// which getRoundedCornerBitmap passes back as null, so no image is set.
				bmp = getRoundedCornerBitmap(BitmapFactory
						.decodeStream(in),
						4);
				in.close();
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} catch (Exception ex) {
			}
			return bmp;
		}

		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread; a null bitmap leaves the placeholder icon.
			if (result != null)
				imageView.setImageBitmap(result);
		}
	}

	class PageTask extends AsyncTask<String, Integer, String> {
		ProgressDialog pdialog;

		/**
		 * The first load shows the modal dialog; later loads show the footer spinner instead, so
		 * the footer click must already have assigned _ProgressBar.
		 */
		public PageTask(Context context) {
			pdialog = new ProgressDialog(context);
			pdialog.setMessage("   正在为您加载数据..");
			if (FIRST) {
				pdialog.show();
			} else {
				_ProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(String... request) {
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet httpGet = new HttpGet(request[0]);
				HttpResponse response = httpClient.execute(httpGet);
				HttpEntity httpEntity = response.getEntity();
				// Negative when the server sends no length, in which case no progress is
				// published.
				long length = httpEntity.getContentLength();
				InputStream is = httpEntity.getContent();
				String s = null;
				if (is != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[2048];
					int ch = -1;
					int count = 0;
					while ((ch = is.read(buf)) != -1) {
						baos.write(buf, 0, ch);
						count += ch;
						if (length > 0) {
							// Percent of bytes read so far; 4096 of 10000 bytes gives 40 after
							// truncation.
							publishProgress((int) ((count / (float) length) * 100));
						}
						// Each chunk read adds a 100 ms pause, so a 20480-byte reply takes at
						// least ten pauses, about one second.
						Thread.sleep(100);
					}
					// Bytes are decoded with the platform's default charset.
					s = new String(baos.toByteArray());
				}
				return s;
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (Exception ex) {
			} finally {
				// Closes the reply's connection, whether the load succeeded or not.
				httpClient.getConnectionManager().shutdown();
			}
			// Any failure yields null, which databind reports with its error toast.
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			pdialog.dismiss();
			// On the first load _Button and _ProgressBar are still null, and the exception this
			// throws is caught, so databind still runs.
			try {
				_ProgressBar.setVisibility(View.GONE);
				_Button.setText("更多");
				_Button.setEnabled(true);
			} catch (Exception ex) {
			}
			databind(result);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pdialog.setMessage("    加载 " + values[0] + "%");
			try {
				// The footer button shows the percentage in place of its label until onPostExecute
				// restores it.
				_Button.setText(values[0] + "%");
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Paints an opaque rounded rectangle as a mask, then draws the bitmap with SRC_IN so only
	 * pixels inside the mask remain and the corners are transparent. A null or failing input
	 * returns null.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		try {
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			final Bitmap output = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(output);
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, width, height);
			final RectF rectF = new RectF(rect);
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			return output;
		} catch (Exception ex) {
			return null;
		}
	}
}
