package com.ValteNor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.ValteNor.activity.action.DataStorage;
import com.ValteNor.activity.action.SysApplication;

/**
 * The guide shown on first use: four pages, turned by a swipe; the start button on the last page
 * marks the guide as seen ("GUIDE_INIT") and opens the main screen.
 */
public class GuideActivity extends Activity
{
	ViewFlipper guidePages = null;
	Button startBtn = null;
	GestureDetector mGestureDetector = null;

	/** The four guide pages, in the order they are shown. */
	private static final int[] GUIDE_PAGES = new int[]
	{
		R.layout.guide_item01, R.layout.guide_item02, R.layout.guide_item03, R.layout.guide_item04
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		SysApplication.getInstance().addActivity(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		guidePages = (ViewFlipper) findViewById(R.id.guidePages);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < GUIDE_PAGES.length; i++)
		{
			guidePages.addView(inflater.inflate(GUIDE_PAGES[i], guidePages, false));
		}
		startBtn = (Button) guidePages.findViewById(R.id.startBtn);
		startBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DataStorage.getInstance(GuideActivity.this).putBoolean("GUIDE_INIT", true);
				Intent intent = new Intent(GuideActivity.this, MainActivity.class);
				intent.putExtra("mainactivity", 0);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				finish();
			}
		});

		// A swipe to the left shows the next page, a swipe to the right the previous one; the
		// first and last pages stay put.
		mGestureDetector = new GestureDetector(this, new SimpleOnGestureListener()
		{
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				if (e1 == null)
				{
					return false;
				}
				float dx = e2.getX() - e1.getX();
				int icurr = guidePages.getDisplayedChild();
				if (dx < -80 && icurr < guidePages.getChildCount() - 1)
				{
					guidePages.setInAnimation(AnimationUtils.loadAnimation(GuideActivity.this, R.anim.push_left_in));
					guidePages.setOutAnimation(AnimationUtils.loadAnimation(GuideActivity.this, R.anim.push_left_out));
					guidePages.showNext();
					return true;
				}
				else if (dx > 80 && icurr > 0)
				{
					guidePages.setInAnimation(AnimationUtils.loadAnimation(GuideActivity.this, R.anim.push_right_in));
					guidePages.setOutAnimation(AnimationUtils.loadAnimation(GuideActivity.this, R.anim.push_right_out));
					guidePages.showPrevious();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The pages see every touch first as a possible swipe; the start button still gets its
		// click.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
