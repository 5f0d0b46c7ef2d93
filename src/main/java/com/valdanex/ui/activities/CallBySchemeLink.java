/*
 * Receives a link opened by URI and forwards it to MainActivity, then closes itself. A host of
 * "app" forwards a bare launch, an "acceptgrant" host with both code and state query parameters
 * forwards the normalized URI as data, and any other host sets the boolean extra unknown_path.
 */
package com.valdanex.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class CallBySchemeLink extends Activity{

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    Uri u = intent.getData();
    Log.d("myValdanexMobile", "CallBySchemeLink activity invoked with: " +  u.toString());
    Intent forwardTo = new Intent(Intent.ACTION_MAIN, null, this, MainActivity.class);
    // SINGLE_TOP lets a MainActivity already at the top receive this intent through onNewIntent
    // instead of a new instance being stacked.
    forwardTo.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (!"app".equals(u.getHost())) {
        if ("acceptgrant".equals(u.getHost())) {
          String code   = u.getQueryParameter("code");
          String state = u.getQueryParameter("state");
          // An acceptgrant link missing either parameter is forwarded with neither data nor the
          // unknown_path extra.
          if ((code != null) && (state != null)) {
              forwardTo.setDataAndNormalize(u);
              Log.d("myValdanexMobile", "inpassed params appear to be a grant; fwding");
          }
        }
        else {
          Log.d("myValdanexMobile", "unknown/missing path");
          forwardTo.putExtra("unknown_path", true);
        }
    }


    Log.d("myValdanexMobile", "invoking main activity");
    startActivity(forwardTo);
    // Finishing keeps this pass-through activity off the back stack.
    finish();
  }

}
