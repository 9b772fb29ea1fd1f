/*
 * Shows the launch screen. When it is started with a message-centre id in its extras, it first
 * opens that message's detail screen on top of a fresh MainActivity.
 */
package com.ralrinix.fps;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralrinix.fps.messagecentre.MessageCentreDetailActivity;
import com.ralrinix.fps.model.Message;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.FragmentUtils;

public class LaunchActivity extends BaseActivity {
    private LaunchFragment rootFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("messageCenterId")) {
            // The extra can be of any type, so toString turns it into text. A non-numeric value
            // makes parseInt below throw.
            String messageCenterId = bundle.get("messageCenterId").toString();
            if(!TextUtils.isEmpty(messageCenterId)) {
                Intent backIntent = new Intent(this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK empties the task, so MainActivity sits under the detail
                // screen and Back returns to it. The launch fragment is still set up afterwards.
                backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Intent intent = new Intent(this, MessageCentreDetailActivity.class);
                Message messageCentre = new Message();
                messageCentre.setId(Integer.parseInt(messageCenterId));
                intent.putExtra("messageCentre", messageCentre);
                Intent[] intents = {backIntent, intent};
                startActivities(intents);
            }
        }
        setContentView(R.layout.activity_launch);
        hideLoading();
        rootFragment = LaunchFragment.newInstance();
        FragmentUtils.replaceFragment(this, rootFragment, R.id.fragmentLayout);
    }
}
