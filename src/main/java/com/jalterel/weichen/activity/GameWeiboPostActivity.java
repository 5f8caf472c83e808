package com.jalterel.weichen.activity;

import com.jalterel.weichen.R;
import com.jalterel.weichen.bean.GameRankBean;

/**
 * Shares the game score in "intent_data" (a GameRankBean; the caller may fill in only the score)
 * the way the photo share screen posts, with the game_share text and no picture.
 */
public class GameWeiboPostActivity extends GalleryPhotoShareActivity {
	@Override
	protected int layoutId() {
		return R.layout.game_weibo_post;
	}

	@Override
	protected String shareText() {
		return getString(R.string.game_share, ((GameRankBean) getIntent().getSerializableExtra("intent_data")).score);
	}
}
