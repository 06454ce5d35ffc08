package im.kuaipai.ui.activity;

import android.os.Bundle;
import android.view.View;

import im.kuaipai.R;
import im.kuaipai.commons.activity.BaseActivity;
import im.kuaipai.commons.utils.HeaderUtil;
import im.kuaipai.ui.fragments.TagFragment;

/**
 * A topic page: TagFragment reads "tag" and "KEY_COVER_URL" from the PARAMS_KEY Bundle. The header
 * shows the topic and shares it through the fragment.
 */
public class TagActivity extends BaseActivity {

    private TagFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);
        // Links carry "#name#" and topic rows the bare name: both show as "#name#".
        HeaderUtil.initHeader(this, "#" + getParams_2().getString("tag", "").replaceAll("#", "") + "#",
                R.drawable.titlebar_back_icon, 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, 0, R.string.share, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFragment.showShareWindow();
                    }
                });
        mFragment = (TagFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (mFragment == null) {
            mFragment = new TagFragment();
            mFragment.setArguments(getParams_2());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commit();
        }
    }
}
