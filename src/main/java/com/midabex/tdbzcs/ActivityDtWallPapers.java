/*
 * Shows one wallpaper item on its own screen, given as a single string of fields that initUI
 * splits on ＄ and keeps in ds. The two preview pictures are fetched by separate
 * ImageDownloadTasks, from the dt_demo_jpg prefix plus fields 3 and 4. The button's listener later
 * reads ds[0] for both the count request and the package address. Background tasks only touch
 * views in onPostExecute, on the main thread. A failed request or an undecodable picture leaves
 * the view as it was.
 */
package com.midabex.tdbzcs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The detail screen of one wallpaper. The lists hand over the whole item string as the extra
 * "Ds"; the download button counts the download on the server and hands the package's address
 * to the system.
 */
public class ActivityDtWallPapers extends Activity {

	/**
	 * Shared by every instance and reset from resources on each initUI, so both preview loads
	 * always use the dt_demo_jpg prefix.
	 */
	public static String PicUrl = "";
	/**
	 * Kept as a field because the download listener reads the id, ds[0], long after initUI has
	 * returned.
	 */
	String[] ds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.content);
		initUI();
	}

	void initUI() {
		PicUrl = getResources().getString(R.string.dt_demo_jpg);
		// The fields as the lists split them: 0 id, 1 name, 3 and 4 the preview pictures, 5 the
		// intro, 6 the size and 7 the download count.
		ds = getIntent().getExtras().getString("Ds").split("＄");
		((TextView) findViewById(R.id.Dt_Title)).setText(ds[1]);
		((TextView) findViewById(R.id.Dt_Size)).setText("大小：" + ds[6]);
		((TextView) findViewById(R.id.Dt_DownloadCount)).setText("下载：" + ds[7]);
		((TextView) findViewById(R.id.Dt_Descriptoin)).setText("简介：" + ds[5]);
		// Each load gets its own task object because an AsyncTask instance can be executed only
		// once. The URL and the target view travel as plain Objects and are cast back in
		// doInBackground.
		new ImageDownloadTask().execute(PicUrl + ds[3], findViewById(R.id.Dt_JPG_1));
		new ImageDownloadTask().execute(PicUrl + ds[4], findViewById(R.id.Dt_JPG_2));
		findViewById(R.id.Dt_Back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.Dt_DownloadBtn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The count request and the view intent start together on the same click.
						// The intent does not wait for the server, so the count label changes only
						// later, for example from 下载：990 to 下载：991 for item 12.
						new DiggTask().execute(getResources().getString(
								R.string.dt_digg) + ds[0]);
						Intent it = new Intent(Intent.ACTION_VIEW, Uri
								.parse(getResources().getString(R.string.dt_apk)
										+ ds[0]));
						startActivity(it);
					}
				});
	}

	/**
	 * Counts one download of the item on the server, which answers the new count.
	 */
	class DiggTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			HttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(new HttpGet(params[0]));
				return EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
			} finally {
				// Closes the reply's connection, whether the count succeeded or not.
				client.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// On null the label keeps the count that came with the item.
			if (result != null) {
				((TextView) findViewById(R.id.Dt_DownloadCount)).setText("下载："
						+ result);
			}
		}
	}

	/**
	 * The target view is taken in doInBackground and used again in onPostExecute, so one task
	 * serves exactly one view.
	 */
	private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
		private ImageView imageView = null;

		@Override
		protected Bitmap doInBackground(Object... params) {
			imageView = (ImageView) params[1];
			try {
				InputStream in = new URL((String) params[0]).openStream();
				// decodeStream gives null when the bytes are not a picture, and onPostExecute then
				// leaves the view empty.
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				return bmp;
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				imageView.setImageBitmap(result);
			}
		}
	}
}
