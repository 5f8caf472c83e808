/*
 * Supplies the layout and the post text for a score-sharing screen whose posting flow comes from
 * GalleryPhotoShareActivity.
 */
package com.jalterel.weichen.activity;

import com.jalterel.weichen.R;
import com.jalterel.weichen.bean.GameRankBean;

/**
 * Shares the game score and rank in "intent_data" (a GameRankBean; the caller may fill in only the
 * score, and the rank then shows as "-") the way the photo share screen posts, with no picture.
 */
public class GameWeiboPostActivity extends GalleryPhotoShareActivity {
	@Override
	protected int layoutId() {
		return R.layout.game_weibo_post;
	}

	@Override
	protected String shareText() {
		GameRankBean bean = (GameRankBean) getIntent().getSerializableExtra("intent_data");
		// The score is passed as it is; a null rank is replaced by "-" so the formatted text never
		// reads "null".
		return getString(R.string.game_share, bean.score, bean.rank == null ? "-" : bean.rank);
	}
}
