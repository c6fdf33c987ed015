/*
 * Reads a keyword and opens ActivitySearchList with it under the extra "TYPESTRING", or shows a
 * toast asking for a keyword when the field is empty.
 */
package com.midabex.tdbzcs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

public class ActivitySearch extends Activity {

	EditText SearchKeyText;
	String TYPESTRING = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.search);
		SearchKeyText = (EditText) findViewById(R.id.SearchKeyText);
		findViewById(R.id.SearchKeyBtn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						TYPESTRING = SearchKeyText.getText().toString();
						// Only an exactly empty field is rejected; a keyword of spaces is passed
						// on unchanged.
						if ("".equals(TYPESTRING)) {
							Toast.makeText(ActivitySearch.this, "请输入关键字!",
									Toast.LENGTH_LONG).show();
						} else {
							Intent it = new Intent(ActivitySearch.this,
									ActivitySearchList.class);
							it.putExtra("TYPESTRING", TYPESTRING);
							startActivity(it);
						}
					}
				});
	}
}
