/*
 * Shows one search term's results as a paged list of cards fetched over HTTP, with a "more" footer
 * that loads the next page into the same list. onCreate runs initUI, which reads the term from the
 * intent, then initData, which checks the network and starts a PageTask for the current page.
 * PageTask downloads the reply off the UI thread, reports percent progress, and hands the text to
 * databind. databind splits the reply into rows, builds one card per row with CreateControls (each
 * card starts its own ImageDownloadTask), and replaces the footer. CurrentPageIndex,
 * TotalPageCount, FIRST, _ProgressBar and _Button are shared between the footer click, PageTask
 * and databind.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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

public class ActivitySearchList extends Activity
{
    /**
     * Prefix for card image addresses, set from a resource in initUI; each row's image name is
     * appended to it. Being static, it is shared by every instance of this activity.
     */
    public static String PicUrl = "";
    LinearLayout ControlPanel;
    /**
     * True until a reply carrying the page marker has been bound; the PageTask constructor uses it
     * to choose between the full-screen dialog and the footer's progress bar.
     */
    boolean FIRST = true;
    /**
     * One-based page number; it goes into the request and, plus 40000, 50000 or 60000, into the
     * ids of that page's footer views.
     */
    int CurrentPageIndex = 1;
    int TotalPageCount = 1;
    Bundle bl;
    /**
     * A single full-width, wrap-height params object, reused for every card and every name label.
     */
    LinearLayout.LayoutParams LayoutStyle = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    String TYPESTRING = "";
    /**
     * Most recently started page load, kept so onDestroy can reach its dialog.
     */
    PageTask pt;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);

        // initUI must run first, because initData encodes the TYPESTRING it reads.
        initUI();
        initData();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A screen turned or closed while a page loads takes its loading dialog with it.
        if (pt != null)
            pt.pdialog.dismiss();
    }

    void initUI()
    {
        PicUrl = this.getResources().getString(R.string.dt_demo_jpg);
        ControlPanel = (LinearLayout) findViewById(R.id.ControlPanel);

        // The launching intent must carry extras holding TYPESTRING.
        bl = this.getIntent().getExtras();

        TYPESTRING = bl.getString("TYPESTRING");

        ImageButton TopBtn = (ImageButton) findViewById(R.id.TopBtn);
        ImageButton SearchBtn = (ImageButton) findViewById(R.id.SearchBtn);
        // Only the top button is kept; it shows a back image and finishes the activity.
        SearchBtn.setVisibility(View.GONE);
        ImageButton RandomBtn = (ImageButton) findViewById(R.id.RandomBtn);
        RandomBtn.setVisibility(View.GONE);
        TopBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.back2xml));

        TopBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ActivitySearchList.this.finish();

            }
        });


    }

    void initData()
    {

        if (isConnectInternet())
        {
            pt = new PageTask(this);
            // The page number is appended directly after the dt_search resource, followed by the
            // name parameter taken from the intent, URL-encoded.
            pt.execute(this.getResources().getString(R.string.dt_search) + CurrentPageIndex + "&name=" + Uri.encode(TYPESTRING));
        } else
        {
            // With no usable network the dialog's button ends the whole process through
            // System.exit(0), not just this screen.
            new AlertDialog.Builder(this)
                    .setMessage("没有找到可用的网络\n请确认WiFi、3G、2G\n至少一项可以使用.")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            System.exit(0);
                        }
                    }).show();
        }


    }

    void CreateControls(final String Ds)
    {
        // A row's fields are separated by the full-width "＄": index 0 is a numeric id, 1 the name,
        // 2 the image name, 5 the description and 7 the download count. A non-numeric field 0
        // makes Integer.valueOf throw.
        String[] ds = Ds.split("＄");
        RelativeLayout OutSideBig = new RelativeLayout(this);
        OutSideBig
                .setPadding(10, 50, 30, 50);

        ImageView iv = new ImageView(this);
        // View ids are the row id plus fixed offsets so the RelativeLayout rules can refer to
        // them; row id 7 gives 909097 for the icon, 101017 for the name, 202027 for the count and
        // 303037 for the description.
        iv.setId(909090 + Integer.valueOf(ds[0]));
        iv.setImageDrawable(this.getResources().getDrawable(R.drawable.icon));
        RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params0.setMargins(0, 10, 0, 0);
        iv.setLayoutParams(params0);

        try
        {
            // The icon keeps its placeholder drawable until the download finishes and replaces it.
            new ImageDownloadTask().execute(PicUrl + ds[2], iv);

        } catch (Exception e)
        {
        }
        OutSideBig.addView(iv);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        TextView name = new TextView(this);
        name.setId(101010 + Integer.valueOf(ds[0]));
        name.setText(ds[1]);
        name.setTextColor(Color.parseColor("#FFFFFF"));
        name.setTextSize(16);
        // The 120-pixel left padding leaves room for the icon at the card's top left.
        name.setPadding(120, 0, 10, 10);

        OutSideBig.addView(name, LayoutStyle);

        TextView count = new TextView(this);
        count.setId(202020 + Integer.valueOf(ds[0]));
        count.setText("下载：" + ds[7]);
        count.setTextColor(Color.parseColor("#FFFFFF"));
        count.setTextSize(13);
        count.setPadding(120, 0, 10, 10);

        // The count sits below the name, and the description below the count, through these
        // id-based rules.
        params1.addRule(RelativeLayout.BELOW, 101010 + Integer.valueOf(ds[0]));
        OutSideBig.addView(count, params1);

        String content = ds[5];
        // Only descriptions longer than 90 characters are cut: 100 characters become the first 90
        // plus "...", while exactly 90 stay whole.
        if (content.length() > 90)
            content = content.substring(0, 90) + "...";

        TextView js = new TextView(this);
        js.setId(303030 + Integer.valueOf(ds[0]));
        js.setText("简介：" + content);
        js.setTextColor(Color.parseColor("#FFFFFF"));
        js.setTextSize(13);
        js.setPadding(120, 0, 10, 10);

        params2.addRule(RelativeLayout.BELOW, 202020 + Integer.valueOf(ds[0]));
        OutSideBig.addView(js, params2);


        // Two-pixel separator added under each card.
        LinearLayout LINE = new LinearLayout(this);
        LINE.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.line1));

        // The tapped card passes its whole unsplit row to ActivityDtWallPapers as "Ds".
        OutSideBig.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                Intent it = new Intent(ActivitySearchList.this, ActivityDtWallPapers.class);
                it.putExtra("Ds", Ds);
                startActivity(it);
            }
        });

        ControlPanel.addView(OutSideBig, LayoutStyle);
        ControlPanel.addView(LINE, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, 2));
    }

    /**
     * True only when an active network exists and reports itself available; no active network
     * gives false.
     */
    public boolean isConnectInternet()
    {
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
        if (networkInfo != null)
        {
            return networkInfo.isAvailable();
        }
        return false;
    }

    void databind(String result)
    {


        // A reply containing "无内容" means no matches and shows a toast. A reply without "＾", or a
        // null one from a failed load, shows the error toast instead.
        if (result != null && result.contains("无内容"))
        {
            Toast.makeText(ActivitySearchList.this, "没有相关内容",
                    Toast.LENGTH_LONG).show();
        } else
        {
            if (result != null && result.contains("＾"))
            {
                // From here on, loads show progress in the footer instead of the dialog.
                FIRST = false;
                // The reply is "total pages＾rows", rows joined by "#": "3＾a#b" sets TotalPageCount
                // to 3 and builds two cards.
                TotalPageCount = Integer.valueOf(result.split("＾")[0]);
                String[] arr = result.split("＾")[1].split("#");
                for (int i = 0; i < arr.length; i++)
                {
                    CreateControls(arr[i]);
                }

                // The new cards are appended after the old footer, and that footer is removed
                // afterwards, so the cards follow the earlier ones. Loading page 2 removes footer
                // 60001.
                if (CurrentPageIndex > 1)
                {
                    RelativeLayout RemoveFootLayout = (RelativeLayout) ControlPanel
                            .findViewById(CurrentPageIndex - 1 + 60000);
                    ControlPanel.removeView(RemoveFootLayout);
                }

                // A footer is added only while pages remain. With three pages, page 2 adds footer
                // 60002 holding button 50002 and bar 40002; page 3 adds none.
                if (CurrentPageIndex < TotalPageCount)
                {

                    RelativeLayout FootLayout = new RelativeLayout(this);
                    FootLayout.setId(CurrentPageIndex + 60000);
                    FootLayout.setPadding(0, 20, 0, 10);
                    FootLayout.setGravity(Gravity.CENTER);
                    Button MoreBtn = new Button(this);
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
                    // Hidden until the next PageTask constructor makes it visible.
                    pBar.setVisibility(View.GONE);
                    pBar.setPadding(20, 0, 0, 0);
                    FootLayout.addView(pBar, new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                    MoreBtn.setOnClickListener(new OnClickListener() {
                        public void onClick(View v)
                        {
                            // The footer's bar and button must be captured before the index is
                            // incremented and initData runs. The PageTask constructor shows
                            // _ProgressBar once FIRST is false, and onProgressUpdate writes into
                            // _Button. The page is read from this button's id, so a tap after a
                            // failed load asks for the same page again; the button stays disabled
                            // while its page loads.
                            CurrentPageIndex = v.getId() - 50000;
                            v.setEnabled(false);
                            _ProgressBar = (ProgressBar) ControlPanel
                                    .findViewById(CurrentPageIndex + 40000);
                            _Button = (Button) ControlPanel.findViewById(CurrentPageIndex + 50000);

                            CurrentPageIndex++;
                            initData();
                        }
                    });

                    ControlPanel.addView(FootLayout);

                }
            } else
            {
                Toast.makeText(ActivitySearchList.this,
                        "获取内容错误,请退出重试", Toast.LENGTH_LONG).show();
            }

        }


    }

    /**
     * Point at the footer that started the current load. They are still null during the first
     * load, so PageTask wraps every use of them in a try block.
     */
    ProgressBar _ProgressBar;
    Button _Button;

    /**
     * Takes one request address, publishes percent values and returns the reply text, or null on
     * failure.
     */
    class PageTask extends AsyncTask
            <String, Integer, String>
    {

        ProgressDialog pdialog;

        /**
         * Runs on the calling UI thread, so it can show the dialog or the footer bar before the
         * download starts.
         */
        public PageTask(Context context)
        {
            pdialog = new ProgressDialog(context);
            pdialog.setMessage("   正在为您加载数据..");
            if (FIRST)
                pdialog.show();
            else
                _ProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpClient client = new DefaultHttpClient();
            try
            {
                HttpGet get = new HttpGet(params[0]);
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();
                // The length may be unknown (zero or negative); then no progress is published and
                // the dialog keeps its first message.
                long length = entity.getContentLength();
                InputStream is = entity.getContent();
                String s = null;
                if (is != null)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[2048];
                    int ch = -1;
                    int count = 0;
                    while ((ch = is.read(buf)) != -1)
                    {
                        baos.write(buf, 0, ch);
                        count += ch;
                        if (length > 0)
                        {
                            // 4096 bytes read of 8192 publishes 50.
                            publishProgress((int) ((count / (float) length) * 100));
                        }
                        // Each read is followed by a 100 ms pause, so the load takes at least 100
                        // ms per chunk.
                        Thread.sleep(100);
                    }
                    // The bytes are decoded with the platform's default charset.
                    s = new String(baos.toByteArray());
                }
                return s;
            } catch (ClientProtocolException e)
            {
            } catch (IOException e)
            {
            } catch (Exception ex)
            {
            } finally
            {
                // Closes the reply's connection, whether the load succeeded or not.
                client.getConnectionManager().shutdown();
            }
            // Any exception ends here with null, which databind reports with the error toast.
            return null;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The dialog is dismissed even on later pages, where it was never shown.
            pdialog.dismiss();

            try
            {
                _ProgressBar.setVisibility(View.GONE);

                _Button.setText("更多");
                _Button.setEnabled(true);
            } catch (Exception ex)
            {
            }

            // The footer is reset before binding, so a failed load leaves the button usable for a
            // retry.
            databind(result);

        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // The same percent goes to the dialog and to the footer button.
            pdialog.setMessage("    加载 " + values[0] + "%");

            try
            {
                _Button.setText(values[0] + "%");
            } catch (Exception ex)
            {
            }
        }
    }

    /**
     * Expects two parameters: the image address as a String and the ImageView to fill.
     */
    private class ImageDownloadTask extends
            AsyncTask<Object, Object, Bitmap>
    {

        private ImageView imageView = null;

        @Override
        protected Bitmap doInBackground(Object... params)
        {
            Bitmap bmp = null;
            // Kept in a field because onPostExecute receives only the bitmap.
            imageView = (ImageView) params[1];
            try
            {
                InputStream in = new URL((String) params[0]).openStream();
                // Corners get a 4-pixel radius. If the data cannot be decoded, the bitmap is null;
                // getRoundedCornerBitmap then catches the failure and returns null.
                bmp = getRoundedCornerBitmap(BitmapFactory
                        .decodeStream(in), 4);
                in.close();
            } catch (MalformedURLException e)
            {
            } catch (IOException e)
            {
            } catch (Exception e)
            {
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {

            // A failed download yields null and leaves the placeholder icon.
            if (result != null)
                imageView.setImageBitmap(result);
        }
    }

    /**
     * Paints an opaque rounded rectangle as a mask, then draws the bitmap with SRC_IN so only
     * pixels inside the mask stay; the corners outside it remain transparent. The result is a new
     * bitmap of the same size, or null if anything throws.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx)
    {
        Bitmap output;
        try
        {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, width, height);
            final RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            // Starts from a fully transparent canvas so the cut corners stay see-through.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            // With SRC_IN only the mask's alpha matters, so its grey colour never shows in the
            // result.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        } catch (Exception ex)
        {
            output = null;
        }
        return output;
    }
}
