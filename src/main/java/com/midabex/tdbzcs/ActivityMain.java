/*
 * Shows a paged list of items loaded as text from a server, with a thumbnail for each item.
 * Startup runs onCreate, then initUI, then initData, which starts a PageTask; the task downloads
 * one page and hands the text to databind, which calls CreateControls once per item and adds a
 * "more" footer while pages remain. Each row starts an ImageDownloadTask that loads its picture
 * and rounds its corners with getRoundedCornerBitmap. The page tasks and the footer's click
 * handler share CurrentPageIndex, FIRST, _ProgressBar and _Button, so a footer tap must set these
 * before initData starts the next load.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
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

public class ActivityMain extends Activity {
	/**
	 * Set once in initUI from a string resource; CreateControls appends each item's third field to
	 * it to build the thumbnail URL.
	 */
	public static String PicUrl = "";
	/**
	 * Stays true until the first page is parsed; PageTask reads it to choose between a modal
	 * dialog and the footer's progress bar.
	 */
	boolean FIRST = true;
	/**
	 * One-based page number that initData appends to the root URL; TotalPageCount comes from the
	 * header of each response.
	 */
	int CurrentPageIndex = 1;
	int TotalPageCount = 1;
	LinearLayout ControlPanel;
	ProgressBar _ProgressBar;
	Button _Button;
	/**
	 * Holds the most recent page task so that onDestroy can close its dialog.
	 */
	PageTask pt;
	/**
	 * One params object shared by every item row and every name label.
	 */
	LinearLayout.LayoutParams LayoutStyle = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		// initUI must run first, because the load that initData starts ends in databind and
		// CreateControls, which use ControlPanel and PicUrl.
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
		PicUrl = this.getResources().getString(R.string.dt_demo_jpg);
		ControlPanel = (LinearLayout) findViewById(R.id.ControlPanel);
		findViewById(R.id.TopBtn).setOnClickListener(handler);
		findViewById(R.id.SearchBtn).setOnClickListener(handler);
		findViewById(R.id.RandomBtn).setOnClickListener(handler);
	}

	void initData()  { 
        if(isConnectInternet())
        {
        	pt = new PageTask(this);
       	 	// The request URL is the root string with the page number appended, e.g. page 2 gives
       	 	// root + "2".
       	 	pt.execute(this.getResources().getString(R.string.dt_root)+CurrentPageIndex);
        }
        else
        {
        	new AlertDialog.Builder(ActivityMain.this).setMessage("没有找到可用的网络\n请确认WiFi、3G、2G\n至少一项可以使用.")    
        		.setPositiveButton("确定",     
                      new DialogInterface.OnClickListener() {     
                          public void onClick(DialogInterface dialog,int whichButton){     
                        	  // Without a network the only way out is to end the whole process.
                        	  System.exit(0);
                          }     
                       }).show();  
        }
	}
	
	/**
	 * Shared by the three top buttons; each opens another activity and leaves this list on the
	 * back stack.
	 */
	View.OnClickListener handler=new View.OnClickListener()
    {
      public  void onClick(View view) {
    	  switch (view.getId())
      	  {
    	  case R.id.TopBtn:
    		  Intent TopIntent = new Intent(ActivityMain.this,ActivityTop.class);
			  startActivity(TopIntent);
    		  break;
    	  case R.id.SearchBtn:
    		  Intent searchint = new Intent(ActivityMain.this,ActivitySearch.class);
			  startActivity(searchint);
    		  break;
    	  case R.id.RandomBtn:
    		  Intent RandomIntent = new Intent(ActivityMain.this,ActivityRandom.class);
			  startActivity(RandomIntent);
			  break;
      	  }
      }
    };
    
	/**
	 * Runs one page download off the UI thread. Its constructor runs on the UI thread in initData
	 * and shows either the dialog (first page) or the footer bar that the "more" handler stored in
	 * _ProgressBar.
	 */
	class PageTask extends AsyncTask<String, Integer , String> {
		ProgressDialog pdialog;  
		 public PageTask(Context context){
			  super();  
			  pdialog = new ProgressDialog(context);  
			  pdialog.setMessage("   正在为您加载数据..");  
			  if(FIRST)
				  pdialog.show();
			  else
				  _ProgressBar.setVisibility(View.VISIBLE);
		 }
	     @Override      
	     protected void onCancelled() {      
	          super.onCancelled();  
	     }  
	     @Override      
	     protected void onPostExecute(String result) {      
			 pdialog.dismiss();
			 // On the first page _ProgressBar and _Button are still null, so these calls throw and
			 // the empty catch skips them.
			 try {
				 _ProgressBar.setVisibility(View.GONE);
				 _Button.setText("更多");
				 _Button.setEnabled(true);
		 	 } catch (Exception e) {
			 }
			 // A failed download arrives here as null, and databind then shows an error toast.
			 databind(result);
	     }  
	     @Override      
	     protected void onPreExecute() {  
	     }  
	      
	     @Override      
	     protected void onProgressUpdate(Integer... values) { 
			 // Percent values come from doInBackground and are shown in the dialog and, for later
			 // pages, on the footer button.
			 pdialog.setMessage("    加载 "+values[0]+"%");
			 try {
				 _Button.setText(values[0]+"%");
		 	 } catch (Exception e) {
			 }
	     }  
	      
	     @Override  
	     protected String doInBackground(String... params) {  
	          HttpClient client = new DefaultHttpClient();  
	          try{  
	                 HttpGet get = new HttpGet(params[0]);  
	                 HttpResponse response = client.execute(get);  
	                 HttpEntity  entity = response.getEntity();  
	                 // Can be negative when the server sends no length; in that case no progress
	                 // is published.
	                 long length = entity.getContentLength();  
	                 InputStream is = entity.getContent();  
	                 String s = null; 
	                 if(is != null) {  
	                     ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	                     byte[] buf = new byte[2048];  
	                     int ch = -1;  
	                     int count = 0;  
	                     while((ch = is.read(buf)) != -1) {  
	                             baos.write(buf, 0, ch);  
	                             count += ch;  
	                             if(length > 0) {  
	                                 //取当前进度  
	                                 publishProgress((int) ((count / (float) length) * 100));  
	                             }  
	                             // Each read waits 100 ms, so a 20480-byte reply needs at least
	                             // ten reads and about one second or more.
	                             Thread.sleep(100);  
	                     }  
	                      
	                     // Decodes the bytes with the platform's default charset.
	                     s = new String(baos.toByteArray());  
	                 }  
	                 return s;  
	         }catch(ClientProtocolException e){  
	         }catch(IOException e){  
	         }catch(Exception e){  
	         }finally{  
	                 // Closes the reply's connection, whether the load succeeded or not.
	                 client.getConnectionManager().shutdown();  
	         }  
	         // Reached after any caught exception, so every failure becomes a null result.
	         return null;  
	     }  
	}
	
	// Response format: total page count, "＾", then items separated by "#"
	void databind(String result) {		
		if (result != null && result.contains("＾")) {
			FIRST = false;
			// E.g. "3＾a#b" gives TotalPageCount 3 and the items "a" and "b"; any text after a
			// second "＾" is ignored.
			TotalPageCount = Integer.valueOf(result.split("＾")[0]);
			String[] arr = result.split("＾")[1].split("#");
			for (int i = 0; i < arr.length; i++) {
				CreateControls(arr[i]);
			}
			// The footer made for the previous page, with id page + 60000, sits above the new
			// rows, so it is removed; loading page 3 removes id 60002.
			if (CurrentPageIndex > 1) {
				RelativeLayout RemoveFootLayout = (RelativeLayout) ControlPanel
						.findViewById(CurrentPageIndex - 1 + 60000);
				ControlPanel.removeView(RemoveFootLayout);
			}
			// The last page gets no footer, so the list ends without a "more" button.
			if (CurrentPageIndex < TotalPageCount) {
				RelativeLayout FootLayout = new RelativeLayout(this);
				FootLayout.setId(CurrentPageIndex + 60000);
				FootLayout.setPadding(0, 20, 0, 10);
				FootLayout.setGravity(Gravity.CENTER);
				Button MoreBtn = new Button(this);
				// Ids encode the page: after page 1 the footer is 60001, its button 50001 and its
				// bar 40001, which the click handler uses to find them again.
				MoreBtn.setId(CurrentPageIndex + 50000);
				MoreBtn.setText("更多");
				MoreBtn.setBackgroundColor(Color.parseColor("#00000000"));
				MoreBtn.setTextSize(30);
				MoreBtn.setTextColor(Color.parseColor("#FFFFFF"));
				MoreBtn.setGravity(Gravity.CENTER);
				FootLayout.addView(MoreBtn, new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				ProgressBar pBar = new ProgressBar(this);
				pBar.setId(CurrentPageIndex + 40000);
				pBar.setVisibility(View.GONE);
				pBar.setPadding(20, 0, 0, 0);
				FootLayout.addView(pBar, new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				MoreBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The progress bar and button of this footer (offsets 40000 and 50000) are
						// captured before the index increments. The next PageTask shows this bar
						// instead of a dialog, and its progress appears on this button. The page is
						// read from this button's id, so a tap after a failed load asks for the same
						// page again; the button stays disabled while its page loads.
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
		} else
			Toast.makeText(this, "获取内容错误,请退出重试", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Ds splits on "＄" into fields: [0] a numeric id, [1] the name, [2] the picture path, [5] the
	 * introduction, [7] the download count. Fewer than eight fields, or a non-numeric first field,
	 * throws out of databind.
	 */
	void CreateControls(final String Ds) {
		final String[] ds = Ds.split("＄");
		RelativeLayout OutSideBig = new RelativeLayout(this);
		OutSideBig.setPadding(10, 50, 30, 50);
		// ImageView
		ImageView iv = new ImageView(this);
		// Every view id in the row is offset by field 0, so the BELOW rules below refer to views
		// in this same row.
		iv.setId(909090 + Integer.valueOf(ds[0]));
		iv.setImageDrawable(this.getResources()
				.getDrawable(R.drawable.icon));

		RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params0.setMargins(0, 10, 0, 0);
		iv.setLayoutParams(params0);
		try {
			// The download runs in the background; the icon set above stays in place until a
			// bitmap arrives.
			new ImageDownloadTask().execute(PicUrl + ds[2], iv);
		} catch (Exception ex) {
		}
		OutSideBig.addView(iv);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// Name
		TextView name = new TextView(this);
		name.setId(101010 + Integer.valueOf(ds[0]));
		name.setText(ds[1]);
		name.setTextColor(Color.parseColor("#FFFFFF"));
		name.setTextSize(16);
		name.setPadding(120, 0, 15, 10);
		OutSideBig.addView(name, LayoutStyle);

		// Download count
		TextView count = new TextView(this);
		count.setId(202020 + Integer.valueOf(ds[0]));
		count.setText("下载：" + ds[7]);
		count.setTextColor(Color.parseColor("#FFFFFF"));
		count.setTextSize(13);
		count.setPadding(120, 0, 15, 10);
		params1.addRule(RelativeLayout.BELOW, 101010 + Integer.valueOf(ds[0]));
		OutSideBig.addView(count, params1);

		// E.g. a 120-character introduction shows its first 90 characters followed by "...".
		String content = ds[5];
		if(content.length()>90)
		{
			content = content.substring(0, 90) + "...";
		}
		// Introduction
		TextView js = new TextView(this);
		js.setId(303030 + Integer.valueOf(ds[0]));
		js.setText("简介：" + content);
		js.setTextColor(Color.parseColor("#FFFFFF"));
		js.setTextSize(13);
		js.setPadding(120, 0, 15, 10);
		params2.addRule(RelativeLayout.BELOW, 202020 + Integer.valueOf(ds[0]));
		OutSideBig.addView(js, params2);

		// LINE
		LinearLayout LINE = new LinearLayout(this);
		LINE.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.line1));

		OutSideBig.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(ActivityMain.this,
						ActivityDtWallPapers.class);
				// The whole raw item string is passed on, and the wallpaper activity gets every
				// field from it.
				it.putExtra("Ds", Ds);
				startActivity(it);
			}
		});

		ControlPanel.addView(OutSideBig, LayoutStyle);
		// A 2-pixel-high divider under each row.
		ControlPanel.addView(LINE, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 2));
	}
	
	/**
	 * Draws a rounded rectangle as a mask, then uses SRC_IN so the source pixels stay only where
	 * the mask was drawn. A null or unusable input throws inside the try and returns null.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output;
		try {
			output = Bitmap.createBitmap(
					bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff424242;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap
					.getHeight());
			final RectF rectF = new RectF(rect);

			paint.setAntiAlias(true);
			// Clears the new bitmap to fully transparent, so the corners outside the mask stay
			// see-through.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} catch (Exception ex) {
			output = null;
		}
		return output;
	}

	private class ImageDownloadTask extends
			AsyncTask<Object, Object, Bitmap> {
		private ImageView imageView = null;

		@Override
		protected Bitmap doInBackground(Object... arg) {
			Bitmap bmp = null;
			// The view is stored from the background thread and read again in onPostExecute on the
			// UI thread.
			imageView = (ImageView) arg[1];
			try {
				InputStream in = new URL((String) arg[0]).openStream();
				// Corner radius is 4 pixels.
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

		@Override
		protected void onPostExecute(Bitmap result) {
			// A failed download passes null and leaves the placeholder icon.
			if (result != null)
				imageView.setImageBitmap(result);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity does not finish unless the
		// dialog's confirm button is pressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The confirm button ends the process; the other button only closes the dialog.
	 */
	void exit() {
		new AlertDialog.Builder(this).setTitle("退出提示").setMessage(
				"确定要退出 \"" + this.getResources().getString(R.string.app_name)
						+ "\" 嘛?").setNegativeButton("退出",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				System.exit(0);
			}
		}).show();
	}
	
	/**
	 * True only when an active network exists and reports itself available; no active network
	 * gives false.
	 */
	public boolean isConnectInternet() {
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false;
	}
}
