/*
 * Gives the shared photo-share flow its schedule layout and builds the post text from the schedule
 * entry passed in.
 */
package com.jalterel.weichen.activity;

import com.jalterel.weichen.R;
import com.jalterel.weichen.bean.ScheduleBean;

/**
 * Shares the schedule entry in "intent_data" the way the photo share screen posts: its subject,
 * time and place as the text, no picture.
 */
public class ScheduleShareActivity extends GalleryPhotoShareActivity {
	@Override
	protected int layoutId() {
		return R.layout.schedule_share;
	}

	@Override
	protected String shareText() {
		ScheduleBean schedule = (ScheduleBean) getIntent().getSerializableExtra("intent_data");
		// Each value follows its label with no separator, so any space between label and value has
		// to come from the string resources.
		return schedule.getSubject() + " " + getString(R.string.datetime) + schedule.getStartTime() + " "
				+ getString(R.string.address) + schedule.getAddress();
	}
}
