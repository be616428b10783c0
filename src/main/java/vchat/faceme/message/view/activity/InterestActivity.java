/*
 * Lets the user pick up to three interest tags, then opens group recommendations for them.
 * createIntent packs the TagLabel list, and initView turns it into one TextView per label in the
 * flow layout. Selection lives in each view's selected flag, and getSelectedTagIds maps selected
 * views back to label ids by index. The done button passes those ids to GroupRecommendActivity and
 * finishes.
 */
package vchat.faceme.message.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.internal.FlowLayout;
import com.innotech.deercommon.utils.StatusBarUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vchat.common.base.view.TitleBaseActivity;
import vchat.common.entity.response.TagLabel;
import vchat.faceme.message.R;
import vchat.faceme.message.R2;

public class InterestActivity extends TitleBaseActivity {

    @BindView(R2.id.flowLayout)
    FlowLayout flowLayout;
    @BindView(R2.id.done)
    TextView done;

    private ArrayList<TagLabel> labels = new ArrayList<>();
    private Integer[] selectedIds;

    @Override
	protected int getStatusBarColor() {
		StatusBarUtil.setLightStatusBar(this);
		return R.color.common_white;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_interest;
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		ButterKnife.bind(this);
		getTitleBar().setLeftTitle("");
		// The "labels" extra has to be present, because the loop below reads its size directly.
		labels= (ArrayList<TagLabel>) getIntent().getSerializableExtra("labels");
		for (int i = 0; i < labels.size(); i++) {
			TextView textView = (TextView) View.inflate(this, R.layout.flow_text, null);
			textView.setText(labels.get(i).name);
			textView.setOnClickListener((View v) -> {
				toggleTagSelection(textView, v);
			});
			// Children are added in label order, and getSelectedTagIds relies on that to pair
			// child i with label i.
			flowLayout.addView(textView);
		}
	}

	public static Intent createIntent(Context context, ArrayList<TagLabel> labels) {
		Intent intent = new Intent(context, InterestActivity.class);
		intent.putExtra("labels", labels);
		return intent;
	}

	/**
	 * 最多选3个
	 */
	private void toggleTagSelection(TextView selectedTag, View textView) {
		boolean selected = textView.isSelected();

		// 只在没选满3个或取消选中时改变选中状态。
		if (hasTooFewSelected() || selected) {
			// Example: with three tags selected, tapping a fourth leaves it unselected, while
			// tapping one of the three deselects it.
			selectedTag.setSelected(!selected);
		}
	}

	private boolean hasTooFewSelected() {
		Integer[] selectedTagIds = getSelectedTagIds();
		return selectedTagIds == null || selectedTagIds.length < 3;
	}

	public Integer[] getSelectedTagIds() {
		List<Integer> selectedTagIds = new ArrayList<>();

		for (int i = 0; i < labels.size(); i++) {
			// Assumes the flow layout holds only the label views, in label order.
			TextView textView = (TextView) flowLayout.getChildAt(i);

			if (textView.isSelected()) {
				selectedTagIds.add(labels.get(i).id);
			}
		}

		return selectedTagIds.toArray(new Integer[0]);
	}

	@OnClick(R2.id.done)
	public void onViewClicked() {

		selectedIds = getSelectedTagIds();

		ArrayList<Integer> tags = new ArrayList<>();

		// With nothing selected an empty list is passed, which GroupRecommendActivity turns into
		// an empty tag array.
		if (selectedIds != null && selectedIds.length > 0) {
			tags.addAll(Arrays.asList(selectedIds));
		}

		startActivity(new Intent(this, GroupRecommendActivity.class).putIntegerArrayListExtra("group_chat_groupid", tags));
		finish();
	}
}
