/*
 * Completion listener that launches the strategy's Google sign-in intent from the given activity
 * once the awaited task completes, whatever its outcome. It uses request code 20001, the code
 * GoogleActivityHandler checks for.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.galnotra.sdk.base.strategy.login.google.GoogleLoginStrategy;

public class GoogleSignInStarter implements OnCompleteListener<Void>
{
    final GoogleLoginStrategy strategy;
    final Activity activity;

    public GoogleSignInStarter(GoogleLoginStrategy s, Activity a)
    {
        strategy = s;
        activity = a;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task)
    {
        Intent intent = GoogleLoginStrategy.getSignInClient(strategy).getSignInIntent();
        activity.startActivityForResult(intent, 20001);
    }
}
